/*
 * Mutable holder for a focus gain, its attributes and a delayed-focus flag.
 */
package audio.focus;

import player.AudioAttributes;

public final class FocusRequestState {
    public boolean acceptsDelayedFocus;
    public AudioAttributes attributes;
    public int focusGain;
}
