package app.service;

/** The controller a command came from. */
public final class Session {
    public final String packageName;

    public Session(String packageName) {
        this.packageName = packageName;
    }
}
