package com.bralatix.sdk.tag;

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
 * Repeatedly modifies the scope by setting a variable to equal the next HashMap from a persisted queue.
 * The modification is one map at a time, iterated through a single map iterator.
 */
public final class QueueForeach extends IteratorLoopTag<HashMap<?, ?>, QueueForeach.PersistedMaps> {
    /** {@code name}: The name of the queue to iterate over. Required. */
    public static final String ATTR_NAME = "name";

    /**
     * The maps of a persisted queue, consumed while iterating; the remaining queue can be saved back afterwards.
     */
    public static final class PersistedMaps implements Iterable<HashMap<?, ?>> {
        private final PersistentQueueManager queueManager;
        private final Queue<HashMap> queue;
        private final String name;
        private final String variableName;
        private ConsumingQueuedMapIterator iter ;
        /** How many read maps were handed to the loop body. */
        private int used;

        public PersistedMaps(final PersistentQueueManager queueManager, final Queue<HashMap> queue, final String name, final String variableName) {
            super();
            this.queueManager = queueManager;
            // An empty queue is stored as null so that iteration yields nothing and saveQueue
            // never writes it.
            this.queue = queue.isEmpty() ? null : queue;
            this.name = name;
            this.variableName = variableName;
        }

        @Override
        public final Iterator<HashMap<?, ?>> iterator() {
            if(queue == null) {
               return Collections.emptyIterator();
            } else if(iter == null) {
                // The same consuming iterator is reused, so a second iterator() call continues
                // where the first stopped and does not restart.
                iter = new ConsumingQueuedMapIterator(queue);
            }
            return iter;
        }

        public final String getVariableName() {
            return variableName;
        }

        /**
         * Puts the map that stopped the loop at max, read but never used, back at the head of the
         * queue; only after such a stop does the loop counter exceed the maps used.
         */
        final void putBackUnused(final int loopCounter) {
            if(queue != null && iter != null && loopCounter > used) {
                final List<HashMap> rest = new ArrayList<>(queue);
                queue.clear();
                queue.add(iter.last);
                queue.addAll(rest);
            }
        }

        /**
         * Saves the queue with the consumed maps already removed, so maps handed to the loop body
         * are not seen again.
         */
        public final void saveQueue() {
            if(queue != null) {
                queueManager.save(queue, name);
            }
        }

    }


    /**
     * Each next() removes the map from the queue, so iteration is destructive.
     */
    private static final class ConsumingQueuedMapIterator implements Iterator<HashMap<?, ?>> {

        private final Queue<HashMap> queue;
        private HashMap<?, ?> last;

        private ConsumingQueuedMapIterator(final Queue<HashMap> queue) {
            super();
            this.queue = queue;
        }

        @Override
        public final boolean hasNext() {
            // peek() keeps the head in place, so hasNext() alone never consumes.
            return queue.peek() != null ;
        }

        @Override
        public final HashMap<?, ?> next() {
            final HashMap<?, ?> map = queue.poll();
            if(map == null) {
                throw new NoSuchElementException();
            }
            last = map;
            return map;
        }

        /**
         * Does nothing because next() has already removed the element.
         */
        @Override
        public final void remove() {
            // NOOP
        }

    }

	@Override
	protected final PersistedMaps getValues(final Scope scope, final Scope localScope) {
		final String name = getAttributeValue(ATTR_NAME, scope);
        if (StringUtils.isBlank(name)) {
            logWarning(scope, new ConfigurationException("No persisted queue name was specified."), "name was missing or empty");
            return null;
        }
		final PersistentQueueManager queueManager = scope.getContext().getSdkFactory().getQueueManager();
		final Queue<HashMap> queue = queueManager.get(HashMap.class, name);
		// A queue that does not exist ends the loop with nothing to iterate and without creating
		// the queue.
		if(queue == null) {
			return null;
		}
		// Each map is exposed under "foreach.current" unless the "set" attribute names another
		// variable.
		final String variableName = getAttributeValue("set", scope, "foreach.current");
		return new PersistedMaps(queueManager, queue, name, variableName);
	}

	@Override
	protected final void modifyScope(final Scope scope, final PersistedMaps values, final HashMap<?, ?> current, final int loopCounter) {
		 values.used++;
		 scope.setVariable(values.getVariableName(), current);
	}

	@Override
	protected final void onAfterLoop(final Scope scope, final PersistedMaps values, final int loopCounter) {
		// Persists the remaining queue once after the loop, not after each item.
		values.putBackUnused(loopCounter);
		values.saveQueue();
	}

}
