package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;

/**
 * A simple abstraction for immutable instances of {@link IndexingContext}.
 * 
 * @see PushingIndexBuilder
 * 
 * @param <B> The type of batch
 */
public abstract class SimpleAbstractIndexingContext<B extends Batch>
        implements IndexingContext<B>
{
    /**
     * These values are fixed at construction; the batch object is shared with the caller, not
     * copied.
     */
    private final Context context;
    private final B batch;
    private final boolean includeData;

    /**
     * Constructs an instance.
     * 
     * @param context
     *            The context
     * @param batch
     *            The batch
     * @param includeData
     *            Include data
     */
    public SimpleAbstractIndexingContext(Context context, B batch, boolean includeData)
    {
        this.context = context;
        this.batch = batch;
        this.includeData = includeData;
    }

    @Override
    public final B getBatch()
    {
        return this.batch;
    }

    @Override
    public final Context getContext()
    {
        return this.context;
    }

    @Override
    public final boolean includeData()
    {
        return this.includeData;
    }
}
