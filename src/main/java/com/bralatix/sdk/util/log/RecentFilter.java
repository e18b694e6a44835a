package com.bralatix.sdk.util.log;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts files that start with the given name and end with the given extension, plain or zipped,
 * except the file named exactly like the given name
 */
class RecentFilter implements FilenameFilter {
    /** the file name */
    private final String fname;
    /** the file extension */
    private final String ext;

    /**
     * constructor
     *
     * @param fname the file name
     * @param ext   the file extension
     */
    public RecentFilter(final String fname,
                        final String ext) {
        this.fname = fname;
        this.ext = ext;
    }

    @Override
    public boolean accept(final File dir,
                          final String f) {
        final File t = new File(dir,
                                f);
        // The check requires a real file; it accepts names with the extension or with the
        // extension plus ".zip", and excludes the file named exactly fname. For example, fname
        // "app.log" with ext ".log" accepts "app.log.1.log" and "app.log.1.log.zip", but not
        // "app.log" itself.
        return t.isFile() && f.startsWith(fname) && (f.endsWith(ext) || f.endsWith(ext + ".zip")) && !f.equals(fname);
    }
}
