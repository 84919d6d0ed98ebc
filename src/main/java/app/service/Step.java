package app.service;

/** A session command that answers with a result. */
public interface Step {
    Object handle(Host host, Session session, int token);
}
