/*
 * Implements FileCollectionStats by forwarding each of the three getters to the object that
 * subclasses return from delegate(), calling delegate() again on every read.
 */
package com.bralatix.sdk.file;

import java.math.BigInteger;

public abstract class ForwardingFileCollectionStats
implements FileCollectionStats
{
    protected abstract FileCollectionStats delegate();

    @Override
    public int getDirectoryCount()
    {
        return delegate().getDirectoryCount();
    }

    @Override
    public int getFileCount()
    {
        return delegate().getFileCount();
    }

    @Override
    public BigInteger getByteSize()
    {
        return delegate().getByteSize();
    }

}
