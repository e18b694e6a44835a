/*
 * Copies each wanted project's attachment tree from srcdir/attachments to dstdir/attachments under
 * the name q.cvtProj gives it. mvattach picks the project directories, and processfiledatafiles
 * walks each one recursively, creating destination directories as it goes. Ordinary files go
 * through mvdir.copytree, while every Filedata.txt is rewritten by mungefiledatafile so that its
 * third line carries the new project name.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.File;
import java.io.IOException;

import tsi.journal.servio;

class attachprocs extends mvdir {

    private void mungefiledatafile(File sd, String fn, File dd, String dfn,
            String newfn, boolean isTopDir) throws IOException {
        File nsd = new File(sd, fn);
        File ndd = new File(dd, dfn);
        BufferedRandomAccessFile inpf = new BufferedRandomAccessFile(nsd, "r");
        BufferedRandomAccessFile outf = null;
        try {
        outf = new BufferedRandomAccessFile(ndd, "rw");

        // The first two lines are copied unchanged; a missing line here gives null, which
        // writestringUTF8 does not accept.
        for (int i = 0; i < 2; i++) {
            String istr = inpf.readLineUTF8();
            servio.writestringUTF8(outf, istr);
            outf.write('\n');
        }
        // The third line is rewritten so that newfn replaces everything before its first '/'. With
        // newfn "p2", the line "p1/a/b.txt" becomes "p2/a/b.txt".
        String istr = inpf.readLineUTF8();
        servio.writestringUTF8(outf, newfn);
        servio.writestringUTF8(outf, istr.substring(istr.indexOf('/')));
        outf.write('\n');
        // At most three more lines are copied, and anything after them is dropped. A shorter
        // source simply stops early.
        for (int i = 0; i < 3; i++) {
            if ((istr = inpf.readLineUTF8()) == null) break;
            servio.writestringUTF8(outf, istr);
            outf.write('\n');

        }

        } finally {
            // The nested finally closes the output first and still closes the input if closing the
            // output throws.
            try {
                if (outf != null) outf.close();
            } finally {
                inpf.close();
            }
        }
    }

    private void processfiledatafiles(File sd, File dd, String nfn)
            throws IOException {
        if (!dd.exists()) dd.mkdir();

        String[] slist = sd.list();
        for (String fn : slist) {
            File sf = new File(sd, fn);
            if (sf.isDirectory()) {
                processfiledatafiles(sf, new File(dd, fn), nfn);
            }
            else {
                // The name match ignores case, and the rewritten file keeps the source's spelling
                // of the name.
                if (fn.equalsIgnoreCase("Filedata.txt")) {
                    mungefiledatafile(sd, fn, dd, fn, nfn, false);
                }
                else mvdir.copytree(sd, fn, dd, fn);
            }
        }
    }

    void mvattach(qproject q, String srcdir, String dstdir) throws IOException {
        File sd = new File(srcdir + File.separator + "attachments");

        if (!sd.exists()) throw new RuntimeException();

        File dd = new File(dstdir + File.separator + "attachments");
        if (!dd.exists()) dd.mkdirs();

        String[] slist = sd.list();
        for (String fn : slist) {
            // Only project directories the qproject accepts are copied. The converted name is used
            // both as the destination directory and as the name written into each Filedata.txt
            // beneath it.
            if (!q.wanted(fn)) continue;
            String nfn = q.cvtProj(fn);
            processfiledatafiles(new File(sd, fn), new File(dd, nfn), nfn);
        }
    }
}
