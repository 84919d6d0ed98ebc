// Stand-in for media3's Player.Listener: every callback the app overrides, each doing nothing by default.
package player;

import java.util.List;

import events.Events;

public interface PlayerListener {
    default void onEvents(Events events) {}
    default void onLoadingChanged(boolean isLoading) {}
    default void onMediaItemTransition(MediaItem mediaItem) {}
    default void onRenderedFirstFrame() {}
    default void onCues(CueInfo cue) {}
    default void onIsPlayingChanged(boolean isPlaying) {}
    default void onCueList(List list) {}
    /**
     * Unlike media3, where playWhenReady comes first and the reason second, this stub takes the
     * reason first.
     */
    default void onPlayWhenReadyChanged(int reason, boolean playWhenReady) {}
    default void onPlaybackSuppressionChanged(int reason, boolean suppressed) {}
    default void onVolumeChanged(float volume) {}
    default void onTracksChanged(Tracks tracks) {}
    default void onPlayerErrorChanged(PlaybackError error) {}
    default void onRepeatModeChanged(int mode) {}
    default void onKeepScreenOn(boolean keepScreenOn) {}
    default void onShuffleModeChanged(int mode) {}
    default void onDeviceInfoChanged(DeviceInfo deviceInfo) {}
    default void onPlaybackStateChanged(int state) {}
    default void onAudioAttributesChanged(AudioAttributes audioAttributes) {}
    default void onDeviceVolumeChanged(int volume) {}
    default void onSkipSilenceChanged(boolean skipSilenceEnabled) {}
    default void onAudioSessionIdChanged(int sessionId) {}
    default void onMaxSeekToPreviousChanged(MediaMetadata metadata) {}
    default void onTrackSelectionParametersChanged(TrackSelectionParams parameters) {}
    default void onTimelineItemChanged(TimelineItem timeline, int reason) {}
    default void onPlayerError(PlaybackError error) {}
    default void onMediaItemsChanged(MediaItemList mediaItems, int reason) {}
    default void onDeviceMuteChanged(boolean muted) {}
    default void onPlaylistMetadataChanged(PlaylistMetadata playlistMetadata) {}
    default void onSurfaceSizeChanged(int width, int height) {}
    default void onMediaItemMetadata(MediaMetadata mediaMetadata) {}
    default void onTimelineChanged(Timeline timeline) {}
    /**
     * Media3 passes the reason last, after both positions; this stub takes it first.
     */
    default void onPositionDiscontinuity(int reason, PositionInfo oldPosition, PositionInfo newPosition) {}
}
