package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Queue;

/**
 * Processes all the items in a PersistentQueue.
 * 
 */
public final class QueueForeach
    extends LoopTag
{
    public QueueForeach(Configuration config)
    {
        super(config);
    }


    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        String name = getAttributeValue("name", scope, null);
        String set = getAttributeValue("set", scope, null);
        int max = getMaxAttribute(scope);
        int skip = getSkipAttribute(scope);
        int loopcounter = 0;
        Scope s = scope.create(this);
        PersistentQueueManager queueManager =
            scope.getContext().getSdkFactory().getQueueManager();
        // Items are polled, so processed and skipped items are removed from the queue.
        Queue<HashMap> queue = queueManager.get(HashMap.class, name);

        if (queue != null)
        {
            // skip over items
            while (skip-- > 0 && null != (queue.poll()))
            {
            }
            HashMap<?, ?> c = null;
            // Items are only polled once the loop decides to process them, so items beyond max
            // stay in the queue.
            while (null != (c = queue.peek()))
            {
                if (!shouldContinueLoop(loopcounter++, queue.size() > 1, s, max))
                {
                    break;
                }
                queue.poll();
                s.setVariable(set, c);
                evalChildren(s, out);
            }
        }
        evalNones(loopcounter, s, out);
        // Saves the queue, which persists the removals; runs even when queue is null.
        queueManager.save(queue, name);
    }

}
