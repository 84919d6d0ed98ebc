package util;

/** Takes one value. */
public interface Listener {
    void accept(Object o);
}
