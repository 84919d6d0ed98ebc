package app.service;

import java.util.List;

/** Hands a list of items to the player. */
public interface Task {
    void deliverList(Player player, Session session, List items);
}
