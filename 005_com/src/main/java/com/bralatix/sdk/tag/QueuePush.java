/*
 * Tag that appends the HashMap held in a scope variable to a named persisted queue, creating the
 * queue when needed, and saves it at once. The name and variable attributes are both required. A
 * blank attribute, a null variable or a value that is not a HashMap is logged as a warning, and
 * nothing is queued.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

public final class QueuePush extends Tag {

    /** {@code variable}: The name of the variable holding the map to enqueue. Required. */
    public static final String ATTR_VARIABLE = "variable";

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        // Uses the same name attribute as QueueForeach, so both tags address a queue by the same
        // key.
        final String queueName = getAttributeValue(QueueForeach.ATTR_NAME, scope);
        if(StringUtils.isBlank(queueName)) {
            logWarning(scope, new ConfigurationException("No persisted queue name was specified."), "name was missing or empty");
            return;
        }
        final String variableName = getAttributeValue(ATTR_VARIABLE, scope);
        if(StringUtils.isBlank(variableName)) {
            logWarning(scope, new ConfigurationException("No variable name was specified."), "variable was missing or empty");
            return;
        }
        final PersistentQueueManager queueManager = scope.getContext().getSdkFactory().getQueueManager();
        final Queue<HashMap> queue = queueManager.getOrCreate(HashMap.class, queueName);
        final Object o = scope.getVariable(variableName);
        if(o == null) {
            logWarning(scope, new ConfigurationException("The variable " + variableName + " was null."), "No object could be found to the queue");
        } else if(o instanceof HashMap) {
            queue.add((HashMap) o);
            // Saving straight after add makes the new map visible to a later QueueForeach on the
            // same name.
            queueManager.save(queue, queueName);
        } else {
            logWarning(scope, new ConfigurationException("Unsupported object type " + o.getClass().getName() + "."), "This tag supports enqueuing HashMaps only");
        }
    }
}
