/*
 * Turns playback engine callbacks into activity state and native events, with behaviour picked by
 * kind. Kind 0 reacts only to player errors, by calling the page's GV_onPip hook with 'error'. Any
 * other kind writes the listed audio tracks as JSON to tracksJson, mirrors keep-screen-on to the
 * window flag, turns ready, buffering and ended states into events, and sends player errors as
 * readable text. wasPlaying is shared with ActivityTask: once set on the first ready state, that
 * poll stops sending buffering-progress. The other callbacks return without doing anything for any
 * kind.
 */
package app.playback;

import android.view.WindowManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import events.Events;

import player.DeviceInfo;
import player.AudioAttributes;
import player.PlaybackEngine;
import player.PlaybackError;
import player.MediaItem;
import player.CueInfo;
import player.TrackSelectionParams;
import player.PlayerListener;
import player.PositionInfo;
import player.MediaItemList;
import player.TrackGroup;
import player.PlaylistMetadata;
import player.TrackInfo;
import player.Tracks;
import player.Timeline;
import player.TimelineItem;
import player.MediaMetadata;
import player.Format;

import uk.co.evrelin.iptv.MainActivity;

public final class PlayerEventHandler implements PlayerListener {
    /**
     * 0 selects the page-hook behaviour; any other value selects the event-reporting behaviour.
     */
    public final int kind;
    public final MainActivity activity;

    public PlayerEventHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Like most callbacks here, the switch holds only a default, so every kind returns at once.
     */
    @Override
    public void onEvents(Events events) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onCues(CueInfo cue) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onCueList(List list) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onPlayWhenReadyChanged(int reason, boolean playWhenReady) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onPlaybackSuppressionChanged(int reason, boolean suppressed) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onVolumeChanged(float volume) {
        switch (kind) {
            
            default:
                return;
        }
    }

    /**
     * Kind 0 leaves tracksJson as it was; other kinds rebuild it in full from the new tracks.
     */
    @Override
    public void onTracksChanged(Tracks tracks) {
        switch (kind) {
            case 0: {
                break;
            }
            default: {
                JSONArray jSONArray =  new JSONArray();
                // Any exception ends the loop early, but the tracks added so far are still saved
                // to tracksJson.
                try {
                    List groups = tracks.groups;
                    // index is the position in tracks.groups, skipped groups included, so indexes
                    // can have gaps; groups [type 2, type 1, type 1] give indexes 1 and 2.
                    for (int group_index = 0; group_index < groups.size(); group_index++) {
                        TrackInfo group = (TrackInfo) groups.get(group_index);
                        TrackGroup media_tracks = group.trackGroup;
                        // Only groups whose type is 1 and whose length is not zero are listed;
                        // each is labelled AUDIO below, and only its first format is read.
                        if (media_tracks.type != 1 || group.length == 0) continue;
                        // add new track
                        Format format_info = media_tracks.formats[0];
                        // lang
                        JSONObject extra_info = new JSONObject();
                        String lang = format_info.language;
                        // A null or "und" language becomes an empty string, so every entry carries
                        // a language key.
                        if (lang == null || "und".equals(lang)) {
                            lang = "";
                        } else {
                            lang = format_info.language;
                        }
                        extra_info.put("language", lang);
                        // add to list
                        JSONObject track_data =  new JSONObject();
                        track_data.put("index", group_index);
                        track_data.put("type", "AUDIO");
                        // extra_info is stored as a JSON string, not a nested object, e.g.
                        // {"index":1,"type":"AUDIO","extra_info":"{\"language\":\"en\"}"}, so a
                        // reader has to parse it a second time.
                        track_data.put("extra_info", extra_info.toString());
                        jSONArray.put(track_data);
                    }
                } catch (Exception e) {
                    // do nothing
                }
                // save
                activity.tracksJson = jSONArray.toString();
                break;
            }
        }
    }

    @Override
    public void onPlayerErrorChanged(PlaybackError error) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onRepeatModeChanged(int mode) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onKeepScreenOn(boolean keepScreenOn) {
        // Kind 0 leaves the window flag alone; other kinds add or clear FLAG_KEEP_SCREEN_ON to
        // match the engine.
        switch (kind) {
            case 0: {
                break;
            }
            default: {
                if (keepScreenOn) {
                    this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                return;
            }
        }
    }

    @Override
    public void onShuffleModeChanged(int mode) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        switch (kind) {
            case 0: {
                break;
            }
            default: {
                // The first ready state sends prepared and later ones send buffering-done;
                // buffering-start goes out only after that first ready, and ended is sent whatever
                // wasPlaying is. Example: READY, BUFFERING, READY, ENDED gives prepared,
                // buffering-start, buffering-done, ended.
                if (state == PlaybackEngine.STATE_READY) {
                    // ready
                    if (!activity.wasPlaying) {
                        // Setting wasPlaying here also ends ActivityTask's buffering-progress
                        // events; nothing in this class sets it back to false.
                        activity.wasPlaying = true;
                        activity.sendNativeEvent("prepared", null);
                    } else {
                        activity.sendNativeEvent("buffering-done", null);
                    }
                } else if (state == PlaybackEngine.STATE_BUFFERING && activity.wasPlaying) {
                    // buffering started
                    activity.sendNativeEvent("buffering-start", null);
                } else if (state == PlaybackEngine.STATE_ENDED) {
                    // ended
                    activity.sendNativeEvent("ended", null);
                }
                // The snapshot runs after every state change, including states that send no event.
                MainActivity.snapshotPlayer(activity);
                return;
            }
        }
    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onDeviceVolumeChanged(int volume) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onSkipSilenceChanged(boolean skipSilenceEnabled) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onAudioSessionIdChanged(int sessionId) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onMaxSeekToPreviousChanged(MediaMetadata l) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParams parameters) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onTimelineItemChanged(TimelineItem timeline, int timelineChangeReason) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onPlayerError(PlaybackError error) {
        // Kind 0 only calls the page hook and returns; every other kind breaks out to build and
        // send the error text.
        switch (kind) {
            default: {
                break;
            }
            case 0: {
                // The && guard calls GV_onPip only when the page defines it.
                activity.runScript("window.GV_onPip&&GV_onPip('error')");
                return;
            }
        }
        String errorCodeName;
        // Each known engine code maps to its constant name; any other code falls to the default
        // below.
        switch (error.errorCode) {
            case -110: {
                errorCodeName = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                break;
            }
            case -109: {
                errorCodeName = "ERROR_CODE_END_OF_PLAYLIST";
                break;
            }
            case -108: {
                errorCodeName = "ERROR_CODE_SETUP_REQUIRED";
                break;
            }
            case -107: {
                errorCodeName = "ERROR_CODE_SKIP_LIMIT_REACHED";
                break;
            }
            case -106: {
                errorCodeName = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                break;
            }
            case -105: {
                errorCodeName = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                break;
            }
            case -104: {
                errorCodeName = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                break;
            }
            case -103: {
                errorCodeName = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                break;
            }
            case -102: {
                errorCodeName = "ERROR_CODE_AUTHENTICATION_EXPIRED";
                break;
            }
            case -100: {
                errorCodeName = "ERROR_CODE_DISCONNECTED";
                break;
            }
            case -6: {
                errorCodeName = "ERROR_CODE_NOT_SUPPORTED";
                break;
            }
            case -4: {
                errorCodeName = "ERROR_CODE_PERMISSION_DENIED";
                break;
            }
            case -3: {
                errorCodeName = "ERROR_CODE_BAD_VALUE";
                break;
            }
            case -2: {
                errorCodeName = "ERROR_CODE_INVALID_STATE";
                break;
            }
            case 1000: {
                errorCodeName = "ERROR_CODE_UNSPECIFIED";
                break;
            }
            case 1001: {
                errorCodeName = "ERROR_CODE_REMOTE_ERROR";
                break;
            }
            case 1002: {
                errorCodeName = "ERROR_CODE_BEHIND_LIVE_WINDOW";
                break;
            }
            case 1003: {
                errorCodeName = "ERROR_CODE_TIMEOUT";
                break;
            }
            case 1004: {
                errorCodeName = "ERROR_CODE_FAILED_RUNTIME_CHECK";
                break;
            }
            case 2000: {
                errorCodeName = "ERROR_CODE_IO_UNSPECIFIED";
                break;
            }
            case 2001: {
                errorCodeName = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                break;
            }
            case 2002: {
                errorCodeName = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                break;
            }
            case 2003: {
                errorCodeName = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                break;
            }
            case 2004: {
                errorCodeName = "ERROR_CODE_IO_BAD_HTTP_STATUS";
                break;
            }
            case 2005: {
                errorCodeName = "ERROR_CODE_IO_FILE_NOT_FOUND";
                break;
            }
            case 2006: {
                errorCodeName = "ERROR_CODE_IO_NO_PERMISSION";
                break;
            }
            case 2007: {
                errorCodeName = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                break;
            }
            case 2008: {
                errorCodeName = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                break;
            }
            case 3001: {
                errorCodeName = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                break;
            }
            case 3002: {
                errorCodeName = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                break;
            }
            case 3003: {
                errorCodeName = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                break;
            }
            case 3004: {
                errorCodeName = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                break;
            }
            case 4001: {
                errorCodeName = "ERROR_CODE_DECODER_INIT_FAILED";
                break;
            }
            case 4002: {
                errorCodeName = "ERROR_CODE_DECODER_QUERY_FAILED";
                break;
            }
            case 4003: {
                errorCodeName = "ERROR_CODE_DECODING_FAILED";
                break;
            }
            case 4004: {
                errorCodeName = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                break;
            }
            case 4005: {
                errorCodeName = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                break;
            }
            case 4006: {
                errorCodeName = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                break;
            }
            case 5001: {
                errorCodeName = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                break;
            }
            case 5002: {
                errorCodeName = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                break;
            }
            case 5003: {
                errorCodeName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
                break;
            }
            case 5004: {
                errorCodeName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                break;
            }
            case 6000: {
                errorCodeName = "ERROR_CODE_DRM_UNSPECIFIED";
                break;
            }
            case 6001: {
                errorCodeName = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                break;
            }
            case 6002: {
                errorCodeName = "ERROR_CODE_DRM_PROVISIONING_FAILED";
                break;
            }
            case 6003: {
                errorCodeName = "ERROR_CODE_DRM_CONTENT_ERROR";
                break;
            }
            case 6004: {
                errorCodeName = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                break;
            }
            case 6005: {
                errorCodeName = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                break;
            }
            case 6006: {
                errorCodeName = "ERROR_CODE_DRM_SYSTEM_ERROR";
                break;
            }
            case 6007: {
                errorCodeName = "ERROR_CODE_DRM_DEVICE_REVOKED";
                break;
            }
            case 6008: {
                errorCodeName = "ERROR_CODE_DRM_LICENSE_EXPIRED";
                break;
            }
            case 7000: {
                errorCodeName = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                break;
            }
            case 7001: {
                errorCodeName = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
                break;
            }
            default: {
                // Example: 1000000 or more gives "custom error code"; 999 or -101, which are not
                // in the table, give "invalid error code".
                errorCodeName = error.errorCode >= 1000000 ? "custom error code" : "invalid error code";
                break;
            }
        }
        // Example: 2001 gives "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", then
        // "IO_NETWORK_CONNECTION_FAILED", then "io network connection failed"; the two fallback
        // texts pass through unchanged.
        String formatted = errorCodeName.replace("ERROR_CODE_", "").replace('_', ' ').toLowerCase();
        Throwable cause = error.getCause();
        // A cause with a message is appended in brackets, e.g. "timeout (read timed out)"; with no
        // cause, or a cause without a message, the bare text is sent.
        if (cause != null && cause.getMessage() != null) {
            formatted += " (" + cause.getMessage() + ")";
        }
        // send error
        // Every kind other than 0 ends here with exactly one "error" event.
        activity.sendNativeEvent("error", formatted);
    }

    /**
     * No kind reacts to playlist changes; the switch returns at once.
     */
    @Override
    public void onMediaItemsChanged(MediaItemList mediaItem, int timelineChangeReason) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onDeviceMuteChanged(boolean muted) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onPlaylistMetadataChanged(PlaylistMetadata playlistMetadata) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        switch (kind) {
            
            default:
                return;
        }
    }

    @Override
    public void onMediaItemMetadata(MediaMetadata mediaMetadata) {
        switch (kind) {
            
            default:
                return;
        }
    }

    /**
     * Timeline changes are ignored for every kind.
     */
    @Override
    public void onTimelineChanged(Timeline timeline) {
        switch (kind) {
            
            default:
                return;
        }
    }

    /**
     * Position jumps are ignored for every kind, so no event is sent for them.
     */
    @Override
    public void onPositionDiscontinuity(int reason, PositionInfo oldPosition, PositionInfo newPosition) {
        switch (kind) {
            
            default:
                return;
        }
    }
}
