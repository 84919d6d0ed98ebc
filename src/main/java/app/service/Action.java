package app.service;

/** A command carried out on a controller's behalf. */
public interface Action {
    void apply(Session session);
}
