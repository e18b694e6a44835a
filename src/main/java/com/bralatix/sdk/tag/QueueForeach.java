package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

/**
 * <P>Tag that supports a foreach loop over the elements in a persisted queue. This tag
 * consumes elements from the queue during reading and the queue is saved back when the loop completes.</P>
 * <P>The system stores each object in a variable, called <TT>foreach.current</TT> by default, or the name given
 * by the <TT>set</TT> attribute.</P>
 * <PRE>
 * &lt;queue:Foreach name=&quot;middlewareErrorQueue&quot;&gt;
 *   ${foreach.current}
 * &lt;/queue:Foreach&gt;
 * </PRE>
 */
public final class QueueForeach extends IteratorLoopTag<HashMap<?,?>, QueueForeach.PersistedMaps> {
	
	/** The name of the queue to consume. */
	public static final String ATTR_NAME = "name";
	
	/**
	 * Helper class that both lets us skip iterator creation if the queue is empty and records
	 * important information about the queue (including the name the system uses to store it).
	 */
	public static final class PersistedMaps implements Iterable<HashMap<?,?>> {
		
		/** The queue manager. */
		private final PersistentQueueManager queueManager;
		
		/** The queue we're iterating over, or null if it was empty. */
		private final Queue<HashMap> queue;
		
		/** The name of the queue, which is how we archive the queue. */
		private final String name;
		
		/** The variable holding the read queue entries. */
		private final String variableName;
		
		/** The iterator, created once and then reused. */
		private ConsumingQueuedMapIterator iter;

		/** How many read entries were handed to the loop body. */
		private int used;
		/**
		 * Constructs the object
		 * @param queueManager The queue manager
		 * @param queue The queue to iterate over
		 * @param name The name of the queue, which is how we archive the queue.
		 * @param variableName The variable holding the read queue entries.
		 */
		public PersistedMaps(PersistentQueueManager queueManager, Queue<HashMap> queue, String name, String variableName) {
			this.queueManager = queueManager;
			// An empty queue is stored as null so iteration is skipped and saveQueue writes
			// nothing.
			this.queue = queue.isEmpty() ? null : queue;
			this.name = name;
			this.variableName = variableName;
		}

		@Override
		public final Iterator<HashMap<?, ?>> iterator() {
			// Empty queues yield a fresh empty iterator each time.
			if (queue == null) {
				return Collections.emptyIterator();
			}
			// The same consuming iterator is returned every time; a second loop continues where
			// the first stopped and never restarts.
			if (iter == null) {
				iter = new ConsumingQueuedMapIterator(queue);
			}
			return iter;
		}
		
		/**
		 * Retrieves the name of the variable holding the read queue entries.
		 * @return The name of the variable in the UI
		 */
		public final String getVariableName() {
			return variableName;
		}
		
		/**
		 * Puts the entry that stopped the loop at max, read but never used, back at the head of
		 * the queue.
		 * @param loopCounter The loop counter, which exceeds the entries used only after such a stop
		 */
		final void putBackUnused(int loopCounter) {
			if (queue != null && iter != null && loopCounter > used) {
				final List<HashMap> rest = new ArrayList<>(queue);
				queue.clear();
				queue.add(iter.last);
				queue.addAll(rest);
			}
		}

		/**
		 * Stores the contents of this queue, if it was not empty
		 */
		public final void saveQueue() {
			if (queue != null) {
				// Saving after the loop persists the consumed state, so processed entries are
				// removed from the stored queue.
				queueManager.save(queue, name);
			}
		}
	}
	
	/**
	 * Iterator that consumes a queue of maps
	 */
	private static final class ConsumingQueuedMapIterator implements Iterator<HashMap<?,?>> {
	
		/** The queue */
		private final Queue<HashMap> queue;

		/** The entry last read from the queue. */
		private HashMap<?,?> last;
		
		/**
		 * Constructs the iterator
		 * @param queue The queue over which to iterate
		 */
		private ConsumingQueuedMapIterator(Queue<HashMap> queue) {
			this.queue = queue;
		}

		@Override
		public final boolean hasNext() {
			// A null head means the queue is exhausted; hasNext only peeks and removes nothing.
			if (queue.peek() == null) {
				return false;
			}
			return true;
		}

		@Override
		public final HashMap<?, ?> next() {
			// Polling removes the element, so reading consumes the queue.
			final HashMap<?,?> map = queue.poll();
			if (map == null) {
				throw new NoSuchElementException();
			}
			last = map;
			return map;
		}

		@Override
		public final void remove() {
			// we do nothing. The next, as a side effect, does a poll.
		}
	}
	
	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public QueueForeach(Configuration config) {
		super(config);
	}

	@Override
	protected final PersistedMaps getValues(Scope scope, Scope localScope) {
		
		final String name = getAttributeValue(ATTR_NAME, scope);
		if (StringUtils.isBlank(name)) {
			// A blank name stops the loop without touching any queue.
			logWarning(scope, new ConfigurationException("No persisted queue name was specified."), "name was missing or empty");
			return null;
		}
		final PersistentQueueManager queueManager = scope.getContext().getSdkFactory().getQueueManager();
		Queue<HashMap> queue = queueManager.get(HashMap.class, name);
		if (queue == null) {
			// A null queue means there is nothing to iterate and nothing to save.
			return null;
		}
		// Defaults to foreach.current when set is absent.
		String variableName = getAttributeValue("set", scope, "foreach.current");
		return new PersistedMaps(queueManager, queue, name, variableName);
	}

	@Override
	protected final void modifyScope(Scope scope, PersistedMaps values, HashMap<?, ?> current, int loopCounter) {
		values.used++;
		scope.setVariable(values.getVariableName(), current);
	}

	@Override
	protected final void onAfterLoop(Scope scope, PersistedMaps values, int loopCounter) {
		// Runs after the loop so consumed entries are removed from storage.
		values.putBackUnused(loopCounter);
		values.saveQueue();
	}

}
