/*
 * Tallies directories, files and total bytes as a FileUtil callback, with each notify call
 * counting one entry. Getters return the raw totals or locale-formatted strings. Instances start
 * at zero or from given totals.
 */
package com.bralatix.sdk.file;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.File;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.FileUtil;

@SDL
public final class DirectorySize implements FileUtil.FileCallback {

    public int directoryCount;
    public int fileCount;
    public long byteSize;

    public DirectorySize() {
        this.directoryCount = 0;
        this.fileCount = 0;
        this.byteSize = 0L;
    }

    public DirectorySize(int directories, int files, long byteSize) {
        this.directoryCount = directories;
        this.fileCount = files;
        this.byteSize = byteSize;
    }

    public final int getDirectories() { return directoryCount; }

    public final int getFiles() { return fileCount; }

    public final String getFormattedDirectories() {
        return i18n.getFormattedNumber(directoryCount);
    }

    public final String getFormattedFiles() {
        return i18n.getFormattedNumber(fileCount);
    }

    public final long getByteSize() { return byteSize; }

    public final String getFormattedSize() {
        // Gives a size string through AbstractFile, while getFormattedByteSize formats the raw
        // byte count as a plain number.
        return AbstractFile.getFormattedSize(getByteSize());
    }

    public final String getFormattedByteSize() {
        return i18n.getFormattedNumber(getByteSize());
    }

    @SDL(ignore = true)
    @Override
    public final void notify(File file, int currentCount) {
        // A directory only raises the directory count and adds no bytes, so byteSize sums file
        // sizes alone.
        if(file.isDirectory()) {
            directoryCount++;
        }
        else {
            fileCount++;
            // For example, two files of 100 and 250 bytes give fileCount 2 and byteSize 350.
            byteSize += file.getByteSize();
        }
    }
    
}
