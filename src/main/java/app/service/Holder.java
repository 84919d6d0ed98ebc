package app.service;

/** Gives the actions their session host. */
public final class Holder {
    public final Host host;

    public Holder(Host host) {
        this.host = host;
    }
}
