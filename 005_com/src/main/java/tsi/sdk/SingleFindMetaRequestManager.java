/*
 * Meta-request manager that works from one chunk only: it never loads another, and results remain
 * only while the current chunk has unread ones.
 */
package tsi.sdk;

final class SingleFindMetaRequestManager extends MetaRequestManager {
    protected SingleFindMetaRequestManager(
        MetaRequestParameters params,
        StandardMetaRequestFilter request
    ) {
        super( params, request );
    }

    @Override
    protected void onReset() {}

    @Override
    public boolean currentChunkHasMoreResults() {
        return nextResultIndex < currentChunkResultCount;
    }

    @Override
    public boolean willLoadAnotherChunk() {
        return false;
    }

    @Override
    public void loadAnotherChunk() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean fulfilledMaxWithAnotherChunkAvailable() {
        // Tells whether the underlying request holds more results beyond the loaded chunk.
        return request.hasMoreResults();
    }
}
