package callback;

import uk.co.evrelin.iptv.MainActivity;

/** Holds the activity the media session's callback belongs to. */
public final class ActivityListener {
    public final MainActivity activity;

    public ActivityListener(MainActivity activity) {
        this.activity = activity;
    }
}
