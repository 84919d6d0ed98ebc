/*
 * Launches MainActivity as is, where the integrity gate fails, and checks the locked-down result:
 * a static page in the web view, no script bridge, scripting, file-URL and mixed-content access
 * all off, and no player created.
 */
package uk.co.evrelin.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntegrityGateTest {
    @Test
    public void launchShowsTheReinstallPageWithNoBridgeAndNoPlayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.integrityFailed);
        // The loaded page must contain this marker text, so rewording the fallback page can break
        // the test.
        assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("Code sig"));
        assertNull(shadowOf(activity.webView).getJavascriptInterface("GVAndroid"));
        assertFalse(activity.webView.getSettings().getJavaScriptEnabled());
        assertFalse(activity.webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(activity.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        assertNull(activity.player);
    }
}
