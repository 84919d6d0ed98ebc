package items;

/** A change to the current media item. */
public final class ItemUpdate {
}
