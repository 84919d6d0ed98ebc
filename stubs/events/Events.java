// Stand-in for media3's Player.Events (the onEvents argument); it carries nothing.
package events;

public final class Events {
}
