/*
 * Tests two audio-focus helpers. FocusRequest wraps a platform AudioFocusRequest and compares by
 * value, and HandlerFocusListener hands focus changes to a handler's looper.
 */
package audio.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FocusRequestTest {
    @Test
    public void buildsThePlatformRequestAndComparesByValue() {
        AudioManager.OnAudioFocusChangeListener listener = change -> { };
        Handler handler = new Handler(android.os.Looper.getMainLooper());
        player.AudioAttributes attributes = new player.AudioAttributes(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MOVIE);
        // Gain, the media usage from the app's AudioAttributes wrapper and the pause-when-ducked
        // flag must all reach the platform request.
        FocusRequest request = new FocusRequest(AudioManager.AUDIOFOCUS_GAIN, listener, handler, attributes, true);
        AudioFocusRequest platform = (AudioFocusRequest) request.platformRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, platform.getFocusGain());
        assertEquals(AudioAttributes.USAGE_MEDIA, platform.getAudioAttributes().getUsage());
        assertTrue(platform.willPauseWhenDucked());

        FocusRequest same = new FocusRequest(AudioManager.AUDIOFOCUS_GAIN, listener, handler, attributes, true);
        assertEquals(request, same);
        assertEquals(request.hashCode(), same.hashCode());
        // A separately built but equal attributes object still gives an equal request, while a
        // different gain or pause flag does not.
        assertEquals(request, new FocusRequest(AudioManager.AUDIOFOCUS_GAIN, listener, handler,
                new player.AudioAttributes(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MOVIE), true));
        assertNotEquals(request, new FocusRequest(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, listener, handler, attributes, true));
        assertNotEquals(request, new FocusRequest(AudioManager.AUDIOFOCUS_GAIN, listener, handler, attributes, false));
    }

    @Test
    public void handlerListenerHandsTheChangeToItsLooper() throws Exception {
        HandlerThread thread = new HandlerThread("focus");
        thread.start();
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        // The inner listener records its thread; idling the background looper runs the posted
        // change, which must land on that HandlerThread rather than the test thread.
        HandlerFocusListener wrapped = new HandlerFocusListener(change -> ranOn.set(Thread.currentThread()), new Handler(thread.getLooper()));
        wrapped.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(thread.getLooper()).idle();
        assertSame(thread, ranOn.get());
        // Quit so the background thread does not outlive the test.
        thread.quit();
    }
}
