package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

/**
 * <P>Tag that pushes a variable holding a HashMap into a persisted queue. </P>
 * <P>This code puts the existing variable <tt>e</tt> into a queue called middlewareErrorQueue:</P>
 * <PRE>
 *   &lt;queue:Push name=&quot;middlewareErrorQueue&quot; variable=&quot;e&quot;&gt;
 * </PRE>
 */
public final class QueuePush extends Tag {
	
	/** The attribute delivering the name of the variable we might store into a queue. */
	public static final String ATTR_VARIABLE = "variable";
	
	/**
	 * Constructs the object
	 * @param config The configuration
	 */
	public QueuePush(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		
		final String name = getAttributeValue("name", scope);
		if (StringUtils.isBlank(name)) {
			logWarning(scope, new ConfigurationException("No persisted queue name was specified."), "name was missing or empty");
			return;
		}
		final String variableName = getAttributeValue(ATTR_VARIABLE, scope);
		if (StringUtils.isBlank(variableName)) {
			logWarning(scope, new ConfigurationException("No variable name was specified."), "variable was missing or empty");
			return;
		}
		final PersistentQueueManager queueManager = scope.getContext().getSdkFactory().getQueueManager();
		// The queue is fetched or created before the variable is checked, so a bad variable still
		// creates an empty queue without saving it.
		final Queue<HashMap> queue = queueManager.getOrCreate(HashMap.class, name);
		final Object o = scope.getVariable(variableName);
		if (o == null) {
			logWarning(scope, new ConfigurationException("The variable " + variableName + " was null."), "No object could be found to the queue");
			return;
		}
		// Only HashMap values are enqueued, matching the HashMap type QueueForeach reads back.
		if (o instanceof HashMap m) {
			queue.add(m);
			// Saved immediately after each push, so every push is persisted on its own.
			queueManager.save(queue, name);
		} else {
			logWarning(scope, new ConfigurationException("Unsupported object type " + o.getClass().getName() + "."), "This tag supports enqueuing HashMaps only");
		}
	}
}
