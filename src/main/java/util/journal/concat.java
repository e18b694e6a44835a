/*
 * Joins all input files, in argument order, into the last argument by copying one byte at a time.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.IOUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class concat {
    public static void main(String[] argv) {

        // At least one input and the output are needed.
        if (argv.length < 2) {
            System.err.println("Syntax concat inputfiles... outputfile");
            System.exit(1);
        }

        try {
        	concat pj = new concat();
            pj.do_main(argv);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }

    }

    private void do_main(String[] argv) throws IOException {

    	BufferedRandomAccessFile outf = null;

    	String ofile = argv[argv.length - 1];
        try {
        	File of = new File(ofile);
        	// Any existing output file is deleted first, so the result holds only the joined
        	// inputs.
        	of.delete();
            outf = new BufferedRandomAccessFile(ofile, "rw");
        } catch (IOException e) {
            System.err.println("Cannot open output \"" + ofile + "\".");
            System.exit(1);
        }

        // Every argument but the last is an input. One that cannot be opened ends the process with
        // status 1 before the output is closed.
        for (int i = 0; i < argv.length - 1; i++) {
	        BufferedRandomAccessFile f = null;
	        try {
	            String jfile = argv[i];
	            try {
	                f = new BufferedRandomAccessFile(jfile, "r");
	            } catch (FileNotFoundException e) {
	                System.err.println("Cannot open file \"" + jfile + "\".");
	                System.exit(1);
	            }
	            for (;;) {
	            	int b = f.read();
	            	// A negative read marks the end of this input, which is closed before moving
	            	// to the next.
	            	if (b < 0) {
	            		f.close();
	            		break;
	            	}
	            	outf.write(b);
	            }
	        } catch (EOFException e) {
	        	// An EOFException also ends this input after closing it.
	        	IOUtil.close(f);
	        }
        }

        outf.close();

        System.err.println("\n\nDone.");
    }
}
