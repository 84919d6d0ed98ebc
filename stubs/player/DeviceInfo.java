// Stand-in for the media3 value type named here DeviceInfo; it carries nothing.
package player;

public final class DeviceInfo {
}
