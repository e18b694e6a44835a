/*
 * Holds a file count and total byte size fixed at construction, returns them through the
 * FileCollectionStats getters, and renders both as one readable line.
 */
package core.traction.journal.file;

import com.bralatix.sdk.File;

/**
 * Fixed file count and total byte size of a collection of files.
 */
public final class ComputedFileCollectionStats implements FileCollectionStats {
    
    /**
     * Both values are stored as given with no range checks.
     */
    public ComputedFileCollectionStats(int fileCount, double totalByteSize) {
        
        this.fileCount = fileCount;
        this.totalByteSize = totalByteSize;
    }

    @Override
    public final int getFileCount() { return fileCount; }
    
    private final int fileCount;
    
    @Override
    public final double getTotalByteSize() { return totalByteSize; }
    
    private final double totalByteSize;
    
    @Override
    public final String toString() {
     
        final StringBuilder ret = new StringBuilder();
        
        // For a count of 3 this yields "3 files taking up " plus the SDK's formatted byte total.
        ret.append(fileCount);
        ret.append(" files taking up ");
        ret.append(com.bralatix.sdk.AbstractFile.getFormattedSize(totalByteSize));
        
        return ret.toString();
    }
}
