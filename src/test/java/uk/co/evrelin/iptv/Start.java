/*
 * Launches MainActivity through create, start, resume and visible under Robolectric, then prints
 * the HTML last loaded into its WebView as plain text: br, closing h1 and closing p tags become
 * newlines, other tags are dropped, two entities become ASCII, and blank lines collapse.
 */
package uk.co.evrelin.iptv;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: launches MainActivity as Android does and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        String page = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
        System.out.println("SCREEN: " + page.replaceAll("<br>|</h1>|</p>", "\n").replaceAll("<[^>]+>", "").replaceAll("&hellip;", "...")
                .replaceAll("&middot;", "-").replaceAll("\n\\s*\n+", "\n").trim());
    }
}
