package com.bralatix.sdk;

import java.util.Queue;

public interface PersistentQueueManager {
    /**
     * Saves the queue under the given name.
     */
    <E> void save(Queue<E> notificationQueue, String queueTypeName);

    /**
     * Retrieve the queue for parameter type; creating if necessary.
     */
    <E> Queue<E> getOrCreate(Class<E> notificationQueueType, String queueTypeName);

    /**
     * Retrieve the queue for parameter type, returning NULL if none is known
     */
    <E> Queue<E> get(Class<E> notificationQueueType, String queueTypeName);
}
