/*
 * Static helpers over Android notification-channel, foreground-service, broadcast-receiver,
 * audio-focus and picture-in-picture calls used by the app's activities and services. The two
 * channel ids, "gv_voice" and "gv_rec", link the methods together. The create methods build
 * channels under these ids, and the lookup and builder methods refer to them by the same strings,
 * so renaming an id means changing every place it appears.
 */
package app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

import receiver.InstallReceiver;
import uk.co.evrelin.iptv.FloatActivity;
import uk.co.evrelin.iptv.MainActivity;
import uk.co.evrelin.iptv.RecordService;
import uk.co.evrelin.iptv.VoiceService;

public abstract class NotificationHelper {

  /**
   * Returns null until a channel with id "gv_voice" has been created through this manager.
   */
  public static NotificationChannel getVoiceChannel(NotificationManager notificationManager) {
    return notificationManager.getNotificationChannel("gv_voice");
  }

  public static void prepareRecordingChannel() {}

  /**
   * IMPORTANCE_LOW lets recording notifications show without making a sound.
   */
  public static NotificationChannel createRecordingChannel() {
    return new NotificationChannel("gv_rec", "Recording", NotificationManager.IMPORTANCE_LOW);
  }

  public static void register(final MainActivity activity, final InstallReceiver receiver,
      final IntentFilter intentFilter) {
    // RECEIVER_NOT_EXPORTED stops other apps from sending broadcasts to this receiver.
    activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
  }

  public static NotificationChannel getRecordingChannel(
      NotificationManager notificationManager) {
    return notificationManager.getNotificationChannel("gv_rec");
  }

  public static PendingIntent foregroundServiceIntent(MainActivity activity,
                                                        Intent intent,
      int flags) {
    // With request code 0, intents that differ only in extras share one PendingIntent, and flags
    // decide whether it is updated or reused.
    return PendingIntent.getForegroundService(activity, 0, intent,
        flags);
  }

  public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(
      int focusGain) {
    return new AudioFocusRequest.Builder(focusGain);
  }

  public static Intent registerReceiver(MainActivity activity,
      InstallReceiver receiver, IntentFilter filter) {
    // Registers the receiver the same way as register, and also returns the sticky Intent matching
    // filter, or null when there is none.
    return activity.registerReceiver(receiver, filter,
        Context.RECEIVER_NOT_EXPORTED);
  }

  public static void startForegroundCompat(Context context, Intent intent) {
    context.startForegroundService(intent);
  }

  public static Notification.Builder voiceNotification(VoiceService context) {
    return new Notification.Builder(context, "gv_voice");
  }

  public static Notification.Builder recordingNotification(RecordService context) {
    return new Notification.Builder(context, "gv_rec");
  }

  public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
    return new PictureInPictureParams.Builder();
  }

  public static void enterPictureInPictureMode(FloatActivity activity,
      PictureInPictureParams pictureInPictureParams) {
    activity.enterPictureInPictureMode(pictureInPictureParams);
  }

  public static void prepareVoiceChannel() {}

  public static void startForegroundService(MainActivity activity, Intent intent) {
    activity.startForegroundService(intent);
  }

  public static NotificationChannel createVoiceChannel() {
    // IMPORTANCE_MIN keeps the voice-control notification silent and collapsed in the shade.
    return new NotificationChannel("gv_voice", "Alexa voice control",
        NotificationManager.IMPORTANCE_MIN);
  }
}
