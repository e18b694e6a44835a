/*
 * Recursively copies one named file or directory from a parent directory into another, possibly
 * under a new name, and recursively deletes trees. copytree starts ctree at depth 0. ctree copies
 * files byte by byte, recurses into directories with depth raised by one, and calls handlenode
 * after each copied file so a subclass can react. main copies one named entry between two existing
 * directories.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import util.admin.Util;

/**
 * Copy an entire directory structure
 */
public class mvdir {

    /**
     * Uses a plain mvdir, whose handlenode does nothing.
     */
    public static void copytree(File sd, String sfn, File dd, String dfn) throws IOException {

        mvdir md = new mvdir();
        md.ctree(sd, sfn, dd, dfn, 0, md);

    }

    public void copytree(File sd, String sfn, File dd, String dfn, mvdir cl) throws IOException {

        ctree(sd, sfn, dd, dfn, 0, cl);

    }

    /**
     * Copy the tree into place
     */
    private void ctree(File sd, String sfn, File dd, String dfn, int depth, mvdir md) throws IOException {

        File nsd, ndd;

        nsd = new File(sd, sfn);
        ndd = new File(dd, dfn);

        // An existing destination file is replaced. An existing non-empty directory cannot be
        // deleted by File.delete, so it stays and the source is merged into it.
        if (ndd.exists())
            ndd.delete();

        if (nsd.isFile()) {

            try {

                BufferedRandomAccessFile bi, bo;
                bi = new BufferedRandomAccessFile(nsd, "r");
                try {
                    bo = new BufferedRandomAccessFile(ndd, "rw");
                    try {
                        int ch;
                        // The copy goes one byte at a time through the buffered file. Both
                        // files are closed even if an exception occurs.
                        while((ch = bi.read()) != -1) {
                            bo.write(ch);
                        }
                    } finally {
                        bo.close();
                    }
                } finally {
                    bi.close();
                }

                handlenode(depth);
            } catch (FileNotFoundException e) {
                System.err.println("Cannot find file: " + sfn);
                throw e;
            }
        } else if(nsd.isDirectory()) {
            // mkdir fails harmlessly when the directory remains from above; each child keeps its
            // own name at the destination.
            ndd.mkdir();
           
            String[] slist = nsd.list();
            for (String fname : slist) {
                ctree(nsd, fname, ndd, fname, depth+1, md);
            }
        } else {
            // A source that is neither a file nor a directory, such as a missing one, is only
            // reported and nothing is thrown.
            System.err.println("Unknown file type: " + nsd);
        }
    }

    /**
     * Hook called after each file is copied; does nothing by default.
     */
    void handlenode(int depth) {
    }

    /**
     * Delete a tree
     */
    public static boolean deltree(File dir) {

        // Children are deleted first because File.delete removes only empty directories; the first
        // failure returns false, and whatever was deleted before it stays gone.
        if (dir.isDirectory())
        {
            String[] slist = dir.list();
            for (String fname : slist)
            {
                boolean success = deltree(new File(dir,fname));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
 
    /**
     * Copy a file or directory from one directory to another
     */
    public static void main(String[] argv) throws IOException {
            
        ThreadsUtil.tryToSetCurrentThreadName(mvdir.class.getSimpleName());

        Util.basicInitForOtherProcess(argv);

        File sd = new File(argv[0]);
        if (!sd.exists())
            throw new RuntimeException("Source directory doesn't exist.");
        if (!sd.isDirectory())
            throw new RuntimeException("Source is not a directory.");

        File dd = new File(argv[1]);
        if (!dd.exists())
            throw new RuntimeException("Destination directory doesn't exist.");
        if (!dd.isDirectory())
            throw new RuntimeException("Destination is not a directory.");

        // A fourth argument gives the new name; otherwise the entry keeps its name.
        copytree(sd, argv[2], dd, argv.length >= 4 ? argv[3] : argv[2]);
    }
}
