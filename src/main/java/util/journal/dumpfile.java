/*
 * Copies the bytes of a journal file from an offset up to an end position, into an output file or
 * onto standard output when the output is "-". The end is an absolute position, or relative to the
 * offset when it starts with "+", and it defaults to the file length. Status messages go to
 * standard error, so standard output carries only the copied bytes.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class dumpfile {

    public static void main(String[] argv) {

        if (argv.length < 3 || argv.length > 4) {
            System.err.println("Syntax dumpfile journalfile outputfile offset [[+]end]");
            System.exit(1);
        }

        long seekpos = Long.parseLong(argv[2]);
        long endseekpos = -1;
        if (argv.length == 4) {
        	// With offset 100, "+50" gives end 150, while "50" gives end 50, which copies nothing.
        	if (argv[3].charAt(0) == '+') {
            	endseekpos = seekpos + Long.parseLong(argv[3].substring(1));
        	} else {
        		endseekpos = Long.parseLong(argv[3]);
        	}
        }

        try {
        	dumpfile pj = new dumpfile();
            pj.do_main(argv[0], argv[1], seekpos, endseekpos);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }

    }

    private void do_main(String jfile, String ofile, long seekpos, long endseekpos) throws IOException {
        BufferedRandomAccessFile f = null;
        BufferedRandomAccessFile outf = null;

        try {
            f = new BufferedRandomAccessFile(jfile, "r");
        } catch (FileNotFoundException e) {
            System.err.println("Cannot open journal \"" + jfile + "\".");
            System.exit(1);
        }
        try {
            f.seek(seekpos);
        } catch (IOException e) {
            System.err.println("Cannot seek in journal \"" + jfile + "\".");
            System.exit(1);
        }

        // With "-", outf stays null, and that selects standard output in the copy loop.
        if (!ofile.equals("-")) {
	        try {
	        	File of = new File(ofile);
	        	// An existing output file is deleted, so no older bytes remain after the copied
	        	// range.
	        	of.delete();
	            outf = new BufferedRandomAccessFile(ofile, "rw");
	        } catch (IOException e) {
	            System.err.println("Cannot open output \"" + ofile + "\".");
	            System.exit(1);
	        }
        }

        // A negative end, the default, means copying runs to the end of the file.
        if (endseekpos < 0) {
        	endseekpos = f.length();
        }

	    System.err.println("Writing from " + seekpos + " " + endseekpos + ".");

	    try {
	        while (seekpos < endseekpos) {
	        	int b = f.read();
	        	// Stops early if the file ends before the requested end.
	        	if (b < 0)
	        		break;
	        	if (outf == null)
	        		System.out.write(b);
	        	else
	        		outf.write(b);
        		// seekpos advances with each byte, so the end position itself is not copied.
        		seekpos++;
	        }
	    } catch (EOFException e) {
	    	System.err.println("\n\nEOF?.");
	    }

        f.close();
        // Standard output is flushed so that every copied byte reaches it.
        if (outf != null) { outf.close(); }
        else { System.out.flush(); }

        System.err.println("\n\nDone.");
    }
}
