package app.service;

/** A named command, as a Dispatcher constructor takes it. */
public final class StringActionRunnable {
}
