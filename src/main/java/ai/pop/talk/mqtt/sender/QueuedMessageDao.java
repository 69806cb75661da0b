/*
 * Persistence operations on QueuedMessage rows: insert, delete, and load all rows.
 */
package ai.pop.talk.mqtt.sender;

import java.util.List;

public interface QueuedMessageDao {
    void insert(QueuedMessage message);

    void delete(QueuedMessage message);

    List<QueuedMessage> getAll();
}
