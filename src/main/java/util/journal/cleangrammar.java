/*
 * Copies a hex-encoded journal into a fresh Journal.db, one database entry per journal record, and
 * removes references that point beyond the entries their project has so far. do_main reads each
 * record through the dc* readers, which echo every consumed byte into the per-record buffer logsb,
 * and readbody parses the token stream of an entry body. Project-definition records fill projects
 * and pnames, and each entry record advances its project's counter, so references are judged only
 * against records read earlier. A rejected reference is cut out of logsb with delete before the
 * record is stored with writeEntry.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import tsi.journal.dbdriver;
import tsi.journal.dbfile;
import tsi.journal.servio;

public class cleangrammar {

    /**
     * These are the command codes dcreadstring returns. TextTypeLongStr and TextTypeEOF equal the
     * 254 and 255 prefixes that dcreadstring handles itself.
     */
    static final int TextTypeRaw     = 0;
    static final int TextTypeNL      = 1;
    static final int TextTypeMark    = 2;
    static final int TextTypeTag     = 4;
    static final int TextTypeRawW    = 5;
    static final int TextTypeItemS   = 8;
    static final int TextTypeItemE   = 9;
    static final int TextTypeCat     = 32;
    static final int TextTypeURL     = 33;
    static final int TextTypeURLA    = 34;
    static final int TextTypeURLB    = 35;
    static final int TextTypeImgRef  = 36;
    static final int TextTypeTraction = 37;
    static final int TextTypeTractionV = 38;
    static final int TextTypeURLimp  = 39;
    static final int TextTypeCatOn   = 40;
    static final int TextTypeCatOff  = 41;
    static final int TextTypeRel     = 42;
    static final int TextTypeRecat   = 43;
    static final int TextTypeSumm    = 44;

    static final int TextTypeEffectivity = 46;

    static final int TextTypeAdmin   = 50;
    static final int TextTypeEmailHeader = 51;
    static final int TextTypeEmailBody = 52;


    static final int TextTypeInflator = 60;
    static final int TextTypeInternal = 61;
    static final int TextTypeEntryProperties = 62;


    static final int TextTypeLongStr   = 0xfe;
    static final int TextTypeEOF     = 0xff;

    /**
     * Holds a copy of the record being read. do_main replaces it for each record and delete swaps
     * in a shortened copy, so a reference to it must not be kept across those calls.
     */
    servio logsb;

    /**
     * Maps a category id to its name line, filled from category definitions.
     */
    Hashtable<Integer, String> cats = new Hashtable<Integer, String>();
    /**
     * Both lists are indexed by project id and grow together in project definitions. projects
     * holds the next expected entry offset, and pnames holds the name.
     */
    Vector<Integer> projects = new Vector<Integer>();
    Vector<String> pnames = new Vector<String>();

    /**
     * main sets these from the command line before do_main runs.
     */
    static String output_dir;
    static String src_journal;

    // -----------------------------------------------------------------------
    // Drop the last off bytes written to the log buffer.

    private void delete(int off) throws IOException {
    	// Rebuilds the buffer from its leading bytes: with 100 bytes buffered, delete(48) keeps
    	// bytes 0 to 51.
    	servio tmp = new servio();
    	byte[] ba = logsb.getData();
    	byte[] nba = new byte[ba.length - off];
    	System.arraycopy(ba, 0, nba, 0, nba.length);
    	tmp.write(nba);
    	logsb = tmp;
    }

    /**
     * Reads one line and returns it without the newline, and does not copy it into logsb. Callers
     * pair it with dcputline to copy the line themselves.
     */
    private String dcgetline(BufferedRandomAccessFile f) throws IOException {
        StringBuffer sb = new StringBuffer();

        for (;;) {
            // At end of file read gives -1, which the char cast turns into 0xFFFF. The > 0xff test
            // then raises EOFException, and a line cut off by end of file is lost.
            char c = (char) f.read();
            if (c < 0 || c > 0xff) throw new EOFException();
            sb.append(c);
            if (c == '\n') break;
        }

        return sb.substring(0, sb.length() - 1);
    }

    // -----------------------------------------------------------------------
    // putline a line into the log buffer.

    private void dcputline(String str) throws IOException {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            logsb.write(c);
        }
        logsb.write('\n');
    }

    /**
     * Same as dcgetline, but every byte, the newline included, is also echoed into logsb.
     */
    private String dcreadline(BufferedRandomAccessFile f) throws IOException {
        StringBuffer sb = new StringBuffer();

        for (;;) {
            char c = (char) f.read();
            if (c < 0 || c > 0xff) throw new EOFException();
            sb.append(c);
            logsb.write(c);
            if (c == '\n') break;
        }

        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Reads exactly num bytes and echoes them to logsb. End of file inside the run throws
     * EOFException.
     */
    private String dcreadbytes(BufferedRandomAccessFile f, int num) throws IOException {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < num; i++) {
            char c = (char) f.read();
            if (c < 0 || c > 0xff) throw new EOFException();
            sb.append(c);
            logsb.write(c);
        }
        return sb.toString();
    }

    /**
     * Parses num hex digits, so the 2-digit "1A" gives 26. Sixteen Fs would overflow
     * Long.parseLong, so that value alone is returned as -1.
     */
    private long dchexbytes(BufferedRandomAccessFile f, int num) throws IOException {
        String str = dcreadbytes(f, num);
        if (num == 16 && str.equals("FFFFFFFFFFFFFFFF")) return -1;
        return Long.parseLong(str, 16);
    }

    /**
     * Reads one token, returns its command and appends its payload to sb when sb is not null.
     * Below 127, a 2-digit length follows; 255 ends the body and reads nothing more; 254 is
     * followed by the real command and an 8-digit length. Any other value carries a 4-digit length
     * and the command plus 128, so "85" then "0010" gives command 5 with 16 payload bytes.
     */
    private int dcreadstring(BufferedRandomAccessFile f, StringBuffer sb)
        throws IOException {
        int len;

        int cmd = (int) dchexbytes(f, 2);

        if (cmd < 127) {
            len = (int) dchexbytes(f, 2);
        } else {
            if (cmd == 255) return cmd;
            if (cmd == 254) {
                cmd = (int) dchexbytes(f, 2);
                len = (int) dchexbytes(f, 8);
            } else {
                len = (int) dchexbytes(f, 4);
                cmd -= 128;
            }
        }

        String st = dcreadbytes(f, len);
        if (sb != null) sb.append(st);
        return cmd;
    }

    // Read a grammar.
    void readbody(BufferedRandomAccessFile f, int pj, int off) throws IOException {
        // Consumes tokens until TextTypeEOF. dcreadstring has already read each payload, so most
        // cases do nothing, and the others read the extra tokens or hex fields that follow. pj and
        // off only label error messages.
        boolean loop = true;
        while (loop) {
            StringBuffer nsb = new StringBuffer();
            // Buffer size before the token is read, so a rejected relationship can be cut back to
            // here.
            int bufpos = logsb.size();
            int cmd = dcreadstring(f, nsb);
            switch (cmd) {
            case TextTypeRaw:
                break;
            case TextTypeNL:
            case TextTypeMark:
                break;
            case TextTypeTag:
                break;
            case TextTypeRawW:
                break;
            case TextTypeItemS:
                break;
            case TextTypeItemE:
                break;
            case TextTypeURLA:
                dcreadstring(f, null);
                break;
            case TextTypeURL:
                break;
            case TextTypeURLimp:
                break;
            case TextTypeURLB:
                dcreadstring(f, null);
                dcreadstring(f, null);
                dcreadstring(f, null);
                dcreadstring(f, null);
                break;
            case TextTypeCatOn:
                break;
            case TextTypeCatOff:
                break;
            case TextTypeCat:
                break;
            case TextTypeRel:
                // Relationships pointing past the end of their project are
                // invalid and get removed from the output.
                String st = nsb.toString();
                // The first 24 digits are only parsed, which throws NumberFormatException if they
                // are not hex. The target reference is digits 24 to 39.
                Long.parseLong(st.substring(0,  8), 16);
                Long.parseLong(st.substring(8, 24), 16);
                long obj1 = Long.parseLong(st.substring(24, 40), 16);
                // The high 32 bits of obj1 pick a project and the low 32 bits an offset. obj1
                // 0x0000000300000010 names offset 16 of project 3 and is dropped if projects holds
                // 12 there; a project id past the list throws.
                if ((obj1 & 0xFFFFFFFFL) > projects.elementAt((int) (obj1>>32)).intValue()) {
                	System.err.println("\n    Bad relationship found @ "+pnames.elementAt(pj)+off + "@" + (f.getFilePointer() - st.length()));
                	// Removes every byte the token wrote, from its command digits on.
                	delete(logsb.size() - bufpos);
                }
                break;
            case TextTypeSumm:
                // A 4-digit count of summary items, each led by a 4-digit type. Types outside 1 to
                // 4 have no further fields.
                int num = (int) dchexbytes(f, 4);
                while (num-- > 0) {
                    int type = (int) dchexbytes(f, 4);
                    switch (type) {
                    case 1:
                        dcreadstring(f, null);
                        break;
                    case 2:
                        dcreadstring(f, null);
                        dcreadstring(f, null);
                        break;
                    case 3:
                        dchexbytes(f, 16);
                        dchexbytes(f, 16);
                        break;
                    case 4:
                        dchexbytes(f, 16);
                        dchexbytes(f, 16);
                        break;
                    }
                }
                break;
            case TextTypeEffectivity:
                dcreadstring(f, null);
                dchexbytes(f, 16);
                dchexbytes(f, 16);
                break;
            case TextTypeInflator:
                break;
            case TextTypeInternal:
                break;
            case TextTypeEntryProperties:
                break;
            case TextTypeTraction:
                break;
            case TextTypeTractionV:
                dcreadstring(f, null);
                dcreadstring(f, null);
                break;
            case TextTypeImgRef:
                dcreadstring(f, null);
                dcreadstring(f, null);
                break;
            case TextTypeEmailBody:
                break;
            case TextTypeEmailHeader:
                // num is the variable declared in the TextTypeSumm case and is shared across the
                // switch; here it counts header strings.
                num = (int) dchexbytes(f, 4);
                while (num-- > 0) dcreadstring(f, null);
                break;
            case TextTypeEOF:
                loop = false;
                // One byte follows the EOF command and is copied with the body.
                dcreadbytes(f, 1);
                break;
            case TextTypeAdmin:
                break;

            default:
                System.err.println("\n\nBad tag "+ cmd + " " + f.getFilePointer());
                // An unknown tag ends the process with status 1, with the database holding only
                // the records written so far.
                System.exit(1);
            }
        }
    }

    public static void main(String[] argv) {
        try {

            if (argv.length != 2) {
                System.err.println("Syntax cleangrammar src_journal output_directory");
                System.exit(1);
            }

            src_journal = argv[0];
            output_dir = argv[1];

            // Any earlier Journal.db in the output directory is deleted before the database is
            // opened.
            File f = new File(output_dir + File.separator + "Journal.db");
            f.delete();

            cleangrammar pj = new cleangrammar();
            pj.do_main();
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    private void do_main() throws IOException {
        try (BufferedRandomAccessFile a_dclogf = new BufferedRandomAccessFile(src_journal, "r")) {

            File directory = new File(output_dir);

            if(!directory.isDirectory())
            {
                throw new IOException("The path " + output_dir + " is a file, not a directory.");
            }

            // Both drivers close when the block ends, the journal driver first and then the dbfile
            // that supplied it.
            try (dbdriver a_dbf = new dbfile(output_dir);
                    dbdriver a_realDriver = a_dbf.getJournalFd(true))
            {
                do_main(a_dclogf, a_realDriver);
            }

        } catch (FileNotFoundException e) {
            // Any FileNotFoundException from the block is reported as a journal that cannot be
            // opened.
            System.out.println("Cannot open journal");
            System.exit(1);
        }
    }

    private void do_main( BufferedRandomAccessFile f,
            dbdriver db) throws IOException {
        try {
            // Records are numbered from 1, and the loop runs until a reader throws EOFException. A
            // record cut short by end of file is not written.
            for (long pos = 1; ; ++pos) {
                logsb = new servio();
                String header = dcreadbytes(f, 36);
                // The first 8 digits decide the record kind. "FFFFFFFF" parses to 4294967295,
                // which the int cast makes -1 and marks a non-entry record; otherwise digits 0-3
                // give the project id and digits 4-11 the entry offset.
                int len = (int) Long.parseLong(header.substring(0, 8), 16);
                if (len != -1) {
                    int pj  = (int) Long.parseLong(header.substring(0,  4), 16);
                    int off = (int) Long.parseLong(header.substring(4, 12), 16);

                    // The project must already be defined, or elementAt throws. An unexpected
                    // offset only prints "off", and the counter is then set just past this offset
                    // either way.
                    Integer in = projects.elementAt(pj);
                    if (in.intValue() != off) System.err.println("off");
                    projects.setElementAt(off + 1, pj);

                    for (;;) {
                        // The entry's items each have a 4-digit type, an 8-digit index and 16 more
                        // digits, and type 65535 ends the list.
                        int type = (int) dchexbytes(f, 4);
                        if (type == 65535) break;
                        long index = dchexbytes(f, 8);
                        dcreadbytes(f, 16);
                        switch (type) {
                        case 1:
                            // The index counts two fields already read, so index 5 reads three
                            // more 8-digit values and index 2 or less reads none.
                            while (index-- > 2) {
                                dchexbytes(f, 8);
                            }
                            break;
                        case 4:
                            break;
                        case 5:
                            long n1 = dchexbytes(f, 16);
                            dchexbytes(f, 4);
                            boolean failed = false;
                            // The high 32 bits of n1 name the referenced project. A negative
                            // value, such as sixteen Fs read as -1, is reported as bad grammar.
                            int gpjid = (int)(n1>>32);
                            // Scan for bad references (need to know where)
                            if (index != 10) {
                                if (gpjid < 0) {
                                	System.err.println("\n    Bad grammar found in "+pnames.elementAt(pj)+off + ".");
                                	failed = true;
                                } else
                                if ((n1 & 0xffffffffL) > projects.elementAt(gpjid).intValue() ) {
                                	// Subtracting 20 steps back over the 16-digit reference and
                                	// the 4-digit field read after it.
                                	System.err.println("\n    Bad meta found in "+pnames.elementAt(pj)+off+ "@" + (f.getFilePointer() - 20));
                                	failed = true;
                                }
                            }
                            // Index 5, 6, 10 and 14 carry 8 more bytes, read whether the reference
                            // failed or not (index 10 is not checked, so it never fails).
                            long semanticlen = (index == 6 || index == 5 || index == 10 || index == 14) ? 8 : 0;
                            if (semanticlen != 0) {
                                dchexbytes(f, 8);
                            }
                            if (failed) {
                            	// This removes 4 + 16 + 16 + 8 + 4 = 48 bytes of the
                            	// reference, or 56 with those 8 more bytes. These must match
                            	// what was copied for it.
                            	delete((int)(4 + 16 + 16 + 8 + semanticlen + 4));
                            }
                            break;
                        case 6:
                            // An index above 4 carries index - 4 extra 4-digit values, so index 6
                            // reads two.
                            if (index > 4) {
                            	for (int i = 0; i < index - 4; i++) {
                                    dchexbytes(f, 4);
                            	}
                            }
                            break;
                        case 16:
                            readbody(f, pj, off);
                            break;
                        default:
                            System.err.println("\nUnknown token " + type);
                            System.err.println(f.getFilePointer());
                            System.exit(1);

                        }
                    }
                    // One trailing byte after the item list is copied too.
                    dcreadbytes(f, 1);
                } else {
                    // A non-entry record has one byte before its sub-records. Each sub-record is
                    // led by a 4-digit type, until type 65535.
                    dcreadbytes(f, 1);

                    boolean lp = true;
                    while (lp) {
                        int type = (int) dchexbytes(f, 4);
                        int pjid;
                        switch (type) {
                        case 0:
                            len = (int) dchexbytes(f, 4);
                            // Type 0 is an opaque block with a 4-digit length, copied as it is.
                            dcreadbytes(f, len);
                            break ;
                        case 1:
                            pjid = (int) dchexbytes(f, 4);
                            // Both lists are padded with placeholders so that pjid is a valid
                            // index. A new project starts at counter 0, while redefining an
                            // existing one keeps its counter.
                            while (pjid >= projects.size()) {
                                projects.addElement(0);
                                pnames.addElement("");
                            }
                            dcreadbytes(f, 8);

                            // Taking the name with dcgetline and writing it back with dcputline
                            // copies the same bytes as dcreadline would, and keeps the name.
                            String nstr = dcgetline(f);
                            dcputline(nstr);
                            pnames.setElementAt(nstr, pjid);
                            len = (int) dchexbytes(f, 4);

                            if (len != 0) {
                                // Each property is a pair of lines, and a value over 1024
                                // characters only prints a warning.
                                while (len-- > 0) {
                                    dcreadline(f);
                                    String str = dcreadline(f);
                                    if (str.length() > 1024) System.err.println(
                                    		"\n    Warning: Project \""+nstr+"\" properties unexpectedly large.");
                                }
                            } else {
                                // An empty property list is still followed by a line.
                                dcreadline(f);
                            }
                            break;
                        case 2:
                            // The category id is 8 digits, and its name line is kept in cats.
                            int catid = (int)dchexbytes(f, 8);
                            dcreadbytes(f, 8);
                            String str = dcreadline(f);
                            cats.put(catid, str);
                            len = (int) dchexbytes(f, 4);
                            if (len != 0) {
                                while (len-- > 0) {
                                    str = dcreadline(f);
                                    str = dcreadline(f);
                                    if (str.length() > 1024) System.err.println("\nproject prop too large");
                                }
                            } else {
                                // An empty property list is still followed by a line.
                                dcreadline(f);
                            }
                            break;
                        case 16:
                            dcreadline(f);
                            len = (int) dchexbytes(f, 4);
                            if (len != 0) {
                                while (len-- > 0) {
                                    str = dcreadline(f);
                                    // The pair's second line goes through dcgetline and dcputline,
                                    // which writes the same bytes dcreadline would.
                                    str = dcgetline(f);
                                    dcputline(str);
                                }
                            } else {
                                // An empty property list is still followed by a line.
                                dcreadline(f);
                            }
                            break;
                        case 17:
                            dcreadline(f);
                            break;
                        case 18:
                            dcreadline(f);
                            break;
                        case 19:
                            // A 4-digit value and one byte come before the property count.
                            dchexbytes(f, 4);
                            dcreadbytes(f, 1);
                            len = (int) dchexbytes(f, 4);
                            if (len != 0) {
                                while (len-- > 0) {
                                    dcreadline(f);
                                    dcreadline(f);
                                }
                            } else {
                                dcreadline(f);
                            }
                            break;
                        case 65535:
                            // One byte follows the end marker.
                            dcreadbytes(f, 1);
                            lp = false;
                            break;
                        default:
                            // An unknown sub-record type ends the process with status 1.
                            System.out.println("\nUnknown token in non-entry type " + type
                                    + "@" + f.getFilePointer());
                            System.exit(1);
                        }
                    }
                }

                // Every record, entry or not, becomes database entry pos holding the bytes left in
                // logsb.
                db.writeEntry(pos, logsb);

                // The carriage return keeps the progress count on one console line.
                System.out.print("Processing #" +  (pos + 1) + "\r");
            }
        } catch (EOFException e) {
        }

        // Reached once the EOFException that ends the record loop has been swallowed.
        System.out.println("\n\nDone.");
    }
}
