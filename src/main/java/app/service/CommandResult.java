package app.service;

/** The result code of a session command (0 success, -6 not supported). */
public final class CommandResult {
    public final int resultCode;

    public CommandResult(int resultCode) {
        this.resultCode = resultCode;
    }
}
