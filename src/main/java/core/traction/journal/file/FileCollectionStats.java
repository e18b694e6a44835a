package core.traction.journal.file;

/**
 * Interface encapsulating collection stats (file count and total byte size).
 */
public interface FileCollectionStats {

    /**
     * Count and size of a file collection, as returned by the temp-file sweeps in FileFactory.
     */
    public int getFileCount();
    
    public double getTotalByteSize();
}
