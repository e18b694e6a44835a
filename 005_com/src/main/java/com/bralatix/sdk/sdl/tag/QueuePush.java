/*
 * Pushes a map-valued scope variable onto a named persistent queue while a template is evaluated,
 * and saves the queue right away. The queue is fetched, or created on first use, through the queue
 * manager reached from the scope's context and SDK factory. Both the name and variable attributes
 * must be present; if either is missing, the tag writes a note to the SDL debug channel and does
 * nothing else.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Queue;

public final class QueuePush extends Tag
{
    public QueuePush(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        String queueName = getAttributeValue("name", scope, null);
        if (queueName == null) {
            Debug.sdl.println("No name attribute specified on queue.push tag?");
            return;
        }
        String variable = getAttributeValue("variable", scope, null);
        if (variable == null) {
            Debug.sdl.println("No variable name specified for a value to push in queue.push tag?");
            return;
        }

        PersistentQueueManager queueManager = scope.getContext().getSdkFactory().getQueueManager();
        Queue<HashMap> queue = queueManager.getOrCreate(HashMap.class, queueName);
        Object value = scope.getVariable(variable);
        // A variable that is unset or null is skipped without any log line, and the queue is not
        // saved.
        if (value == null) {
            return;
        }
        // Only HashMap values are queued; any other type is logged with its class name and
        // dropped.
        if (value instanceof HashMap) {
            queue.add((HashMap) value);
            queueManager.save(queue, queueName);
        }
        else {
            Debug.sdl.println("Cannot add object of type ", value.getClass().getName(), " to queue ", queueName, " (HashMaps only).");
        }
    }
}
