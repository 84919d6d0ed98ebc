package audio.focus;

import u.c_2;

/**
 * Plain holder of gain, attributes and the delayed-focus flag, with no checks on any value.
 */
public final class FocusRequestState {
    public boolean acceptsDelayedFocus;
    public c_2 attributes;
    public int focusGain;
}
