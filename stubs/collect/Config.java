// Stand-in for an empty configuration value passed to the media session.
package collect;

public final class Config {
}
