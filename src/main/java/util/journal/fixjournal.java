/*
 * Reads the mostly hex-text journal file Journal.db, checks each record, and writes each record
 * that parses to a new store through a dbdriver. Every character the readers consume is echoed
 * into the per-record buffer logsb, so the bytes written are the record as read, plus filler
 * entries for gaps in a project's entry numbers and synthesized records for missing categories.
 * main handles the flags; do_main opens the files and can load category names, flags and
 * properties from meta_meta.data; it then calls doparse again and again. A NumberFormatException
 * from malformed hex or an unknown tag leads to a bad-range report and a resync through lookeom,
 * and an EOFException ends the run. The parsing methods share state through instance fields:
 * logsb, admsb, cats, projmax and the entry_pj, entry_off and entry_dt values of the current
 * header.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import tsi.journal.dbdriver;
import tsi.journal.dbfile;
import tsi.journal.servio;

import util.admin.Util;

public class fixjournal {

    // TAGS 

    static final int TextTypeRaw = 0;	    // Raw Data
    static final int TextTypeNL = 1;	    // Raw Data/With Newlines
    static final int TextTypeMark = 2;	    // Marker
    static final int TextTypeErr = 3;	    // Error Denotation
    static final int TextTypeTag = 4;
    static final int TextTypeRawW = 5;	    // Raw Data/With Highlights
    static final int TextTypeItemS = 8;	    // Beginning of an item
    static final int TextTypeItemE = 9;	    // End of an item
    static final int TextTypeCat = 32;	    // Category Link
    static final int TextTypeURL = 33;	    // HTML link with text
    static final int TextTypeURLA = 34;	    // HTML link without text
    static final int TextTypeURLB = 35;	    // HTML link with text to another narrative
    static final int TextTypeImgRef = 36;   // An imbedded foreign image
    static final int TextTypeTraction = 37; // Traction Link with text.
    static final int TextTypeTractionV = 38;// Traction Link without text.
    static final int TextTypeURLimp = 39;   // HTML Link without Text to another narrative
    static final int TextTypeCatOn = 40;    // Category Linked To
    static final int TextTypeCatOff = 41;   // Category Unlinked To
    static final int TextTypeRel = 42;	    // Relations
    static final int TextTypeRecat = 43;    // ReCategorization of entry
    static final int TextTypeSumm = 44;	    // Summary attributes
    static final int TextTypeEffectivity = 46; // Effectivity
    static final int TextTypeAdmin = 50;    // Admin Note Text (from browsing duplicate, recat, create, etc)
    static final int TextTypeEmailHeader = 51;	    // Email Header (from addressees, authon, date in journal entry)
    static final int TextTypeEmailBody = 52;	    // Email body
    static final int TextTypeInflator = 60; // Restart or re-initialize the inflator
    static final int TextTypeInternal = 61; // Internal Note Text
    static final int TextTypeEntryProperties = 62;
    static final int TextTypeConfigureToken = 63;
    static final int TextTypeWikiLink = 64;	    // Text refers to wiki page
    static final int TextTypeWikiLinkOp = 65;
    static final int TextTypeLink = 66;
    static final int TextTypeLinkOptions = 67;  // Options
    static final int TextTypeParsedConfig = 69; // Used to record the changes (state) of a skeleton (dyn ref)
    static final int TextTypeOpaqueType = 70;   // A block of opaque data
    static final int TextTypeTractionU = 71;    // Traction Link Variable text (no formatting).
    static final int TextTypeLongStr = 254; // Long-form string
    /**
     * dcreadstring returns 0xFF for its terminator without reading a payload, so readbody stops on
     * this value.
     */
    static final int TextTypeEOF = 255;	    // EOF Marker

    /**
     * Reads one line without echoing it; dcputline is paired with it to copy the line into logsb.
     */
    private String dcgetline(BufferedRandomAccessFile f) throws IOException {
        String str = f.readLineUTF8();
        return str;
    }

    /**
     * Appends the line to logsb as UTF-8 followed by a newline.
     */
    private void dcputline(String str) throws IOException {
        logsb.write(str.getBytes(StandardCharsets.UTF_8));
        logsb.write('\n');
    }

    /**
     * Reads a line and echoes it plus a newline into logsb; when no line is returned, only the
     * newline is echoed and an empty string is returned.
     */
    private String dcreadline(BufferedRandomAccessFile f) throws java.io.IOException {
        String rv = "";
        String ln = f.readLineUTF8();
        if (ln != null) {
            logsb.write(ln.getBytes(StandardCharsets.UTF_8));
        }
        logsb.write('\n');
        rv = (ln != null) ? ln : "";

        return rv;
    }

    /**
     * Reads num single-byte characters, appends each as a char and echoes each into logsb, so
     * anything parsed later is also copied to the output buffer.
     */
    private String dcreadbytes(BufferedRandomAccessFile f, int num) throws java.io.IOException {
        StringBuffer sb = new StringBuffer();
        char c;

        for (int i = 0; i < num; i++) {
            c = (char) f.read();
            // A -1 from read becomes 0xFFFF once cast to char, so it fails the > 255 test and ends
            // the parse with EOFException; c < 0 is never true for a char.
            if (c < 0 || c > 255) {
                throw new java.io.EOFException();
            }
            sb.append(c);
            logsb.write(c);
        }

        return sb.toString();
    }

    /**
     * Reads num characters and parses them as hexadecimal, so non-hex text throws
     * NumberFormatException, which do_main treats as corruption.
     */
    private long dchexbytes(BufferedRandomAccessFile f, int num) throws java.io.IOException {
        String str = dcreadbytes(f, num);
        if (num == 16) {
            // Sixteen F digits exceed Long.MAX_VALUE, so Long.parseLong would throw; this marker
            // is mapped to -1 instead.
            if (str.equals("FFFFFFFFFFFFFFFF")) {
                return -1;
            }

        }

        return Long.parseLong(str, 16);
    }

    // generic database string - UTF8 functions

    private int dcreadstring(BufferedRandomAccessFile f, StringBuffer sb) throws java.io.IOException {
        int len;
        String st;
        // Two hex digits choose the string form; for example 0103abc gives command 1 with length 3
        // and payload abc, and 8A0005hello gives command 0x0A with length 5.
        int cmd = (int) dchexbytes(f, 2);

        // Values below 0x7F are the command itself with a two-digit length.
        if (cmd < 0x7F) {
            // short form: 2 hex digit length
            len = (int) dchexbytes(f, 2);
        } else if (cmd == 0xFF) {
	    // no more entries
            return cmd;
        } else if (cmd == 0xFE) {
	    // really long
            cmd = (int) dchexbytes(f, 2);
            // 0xFE introduces the real command in the next two digits and an eight-digit length.
            len = (int) dchexbytes(f, 8);
        } else {
	    // normal 
            len = (int) dchexbytes(f, 4);
            // Values 0x80 to 0xFD carry the command in their low bits and use a four-digit length.
            cmd -= 0x80;
        }
        // The payload is always read, even when sb is null, so that the stream stays aligned for
        // the next field.
        st = dcreadbytes(f, len);

        if (sb != null) {
            sb.append(st);
        }

        return cmd;
    }

    /**
     * Skips a property block while echoing it: a four-hex-digit count of line pairs, or, when the
     * count is zero, one line that ends the block.
     */
    private void rwprops(BufferedRandomAccessFile f) throws java.io.IOException {
        int len = (int) dchexbytes(f, 4);

        // With a count of 3, six lines are read; with 0000 only the rest of the current line is
        // read.
        if (len != 0) {
            while (len-- > 0) {
                dcreadline(f);
                dcreadline(f);
            }

        } else {
            dcreadline(f);
        }
    }

    /**
     * Scans forward to resynchronize after a parse error and returns the position where parsing
     * should resume.
     */
    long lookeom(BufferedRandomAccessFile f) throws java.io.IOException {
        int fcnt = 0;
        char c;

        while (true) {
            // Counts the run of consecutive F characters; any other character resets the count.
            c = (char) f.read();
            if (c < 0 || c > 255) {
                throw new java.io.EOFException();
            }
            if (c == 'F') {
                fcnt++;
            } else if (c == '\n') {
                // A line ending in at least four Fs matches the FFFF section terminator that
                // closes a record, as in FFFF followed by a newline and then 0.
                if (fcnt >= 4) {
                    long p = f.getFilePointer();
                    c = (char) f.read();
                    if (c < 0 || c > 255) {
                        throw new java.io.EOFException();
                    } else if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
                        // The next character is an uppercase hex digit, so it can start a header;
                        // the pointer is moved back so doparse reads that character again.
                        f.seek(p);
                        return p;
                    }

                }
                fcnt = 0;
            } else {
                fcnt = 0;
            }
        }

    }

    /**
     * When catid is not in cats, adds synthesized category records to admsb for every missing
     * index up to and including catid's offset.
     */
    void verifycat(BufferedRandomAccessFile f, int catid) {

	// check that this catid is in sync with our database
        if (cats.get(catid) == null) {

            // A category id packs the project number in its high 16 bits and the category offset
            // in its low 16 bits; 0x00030005 is project 3, category 5.
            int projid = (catid >> 16) & 0xffff;
            int catoff = catid & 0xffff;

            // admsb is created only when needed; doparse checks it for null to decide whether to
            // write an admin record, and then clears it.
            if (admsb == null) {
                admsb = new servio();
            }
            // generate tbl_category
            admsb.writeshort((short) 2);        // type 2

            // Passing catid+1 makes createcats cover offsets 0 through catoff, so the referenced
            // category itself is created too.
            createcats(admsb, f, catid+1);

            System.err.println("Warning - Bad category reference.  Project#" + projid + " Category#" + catoff + "(" + catid + ") in " + entry_pj + "-" + entry_off);
        }
    }

    /**
     * Walks the tagged strings of an entry body until the 0xFF terminator and reads the extra
     * fields each tag carries; the values are only checked and echoed.
     */
    void readbody(BufferedRandomAccessFile f) throws java.io.IOException {
        boolean loop = true;

        while (loop) {
            int cmd;
            StringBuffer nsb = new StringBuffer();
            short op;
            int num;
            String lstr;
            // nsb receives the payload, which some tags parse further for counts, flags or ids.
            cmd = dcreadstring(f, nsb);

            switch (cmd) {
                case TextTypeRaw:
                case TextTypeNL:
                case TextTypeMark:
                case TextTypeErr:
                case TextTypeTag:
                case TextTypeRawW:
                case TextTypeItemS:
                case TextTypeItemE:
                case TextTypeURL:
                case TextTypeTraction:
                case TextTypeURLimp:
                case TextTypeRel:
                case TextTypeAdmin:
                case TextTypeEmailBody:
                case TextTypeOpaqueType:
                    break;
                case TextTypeEmailHeader:
                    // The header tag is followed by a four-digit count of extra strings.
                    num = (int) dchexbytes(f, 4);
                    while (num-- > 0) {
                        dcreadstring(f, null);
                    }
                    break;
                case TextTypeWikiLinkOp:
                    // The first four hex digits of the payload form a flag word; when either bit
                    // of the value 20 is set, one more string follows.
                    op = Short.parseShort(nsb.toString().substring(0, 4), 16);
                    if ((op & 20) != 0) {
                        dcreadstring(f, null);
                    }
                    break;

                case TextTypeCatOn:
                case TextTypeCatOff:
                case TextTypeCat:
                    // The payload is the category id in hex; malformed text throws
                    // NumberFormatException and starts a resync.
                    int catid = Integer.parseInt(nsb.toString(), 16);

		    // check that this catid is in sync with our database

                    verifycat(f, catid);

                    break;

                case TextTypeRecat:
                    // A 16-digit value and a 4-digit value are read and discarded before the old
                    // list of category ids.
                    dchexbytes(f, 16);
                    dchexbytes(f, 4); // ignore first ones
                    // Each list is a four-digit count followed by that many eight-digit category
                    // ids, and each id is checked with verifycat.
                    num = (int) dchexbytes(f, 4);
                    while (num-- > 0) {
                        catid = (int) dchexbytes(f, 8);

                        // check that this catid is in sync with our database
                        verifycat(f, catid);
                    }
                    // this guy is the new list
                    num = (int) dchexbytes(f, 4);
                    // The new list of category ids follows in the same count-then-ids form and is
                    // checked the same way.
                    while (num-- > 0) {
                        catid = (int) dchexbytes(f, 8);
                        verifycat(f, catid);
                    }
                    break;

                case TextTypeURLA:
                    dcreadstring(f, null);	    // anchor
                    break;

                case TextTypeImgRef:
                    dcreadstring(f, null);	    // url
                    dcreadstring(f, null);	    // comment
                    break;

                case TextTypeTractionV:
                    dcreadstring(f, null);
                    dcreadstring(f, null);
                    break;

                case TextTypeURLB:
                    dcreadstring(f, null);	    // url
                    dcreadstring(f, null);	    // anchor
                    dcreadstring(f, null);	    // class
                    dcreadstring(f, null);	    // style
                    break;

                case TextTypeSumm:
                    // A count of attributes, each starting with a four-digit type: type 1 has one
                    // string, type 2 has two, types 3 and 4 have two 16-digit values, and other
                    // types have nothing further.
                    num = (int) dchexbytes(f, 4);

                    int type;

                    while (num-- > 0) {
                        type = (int) dchexbytes(f, 4);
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
                            default:
                                // nothing to do here..
                                break;
                        }
                    }
                    break;
                case TextTypeEffectivity:
                    // sum only gathers payload lengths for a few tags; nothing in this class reads
                    // it.
                    sum += nsb.length();
                    dcreadstring(f, null);
                    dchexbytes(f, 16);
                    dchexbytes(f, 16);
                    break;

                case TextTypeLink:
                    lstr = nsb.toString();
                    // The payload packs a link subtype in two hex digits and a four-digit pair
                    // count; for example 220003 gives subtype 0x22 (TextTypeURLA) and 3 pairs.
                    short typ = Short.parseShort(lstr.substring(0, 2), 16);
                    String amt = nsb.toString().substring(2, 6);
                    short len;
                    // A count whose first digit is F is treated as having no pairs.
                    if (amt.charAt(0) == 'F') {
                        len = -1;
                    } else {
                        len = Short.parseShort(amt, 16);
                    }
                    if (len > 0) {
                        while (len-- > 0) {
                            dcreadstring(f, null);
                            dcreadstring(f, null);
                        }
                    }

                    // Every link has one string after its pairs; the subtype then decides how many
                    // more strings follow.
                    dcreadstring(f, null);
                    switch (typ) {
                        case TextTypeURLA:
                            dcreadstring(f, null);
                            break;
                        case TextTypeURLB:
                            dcreadstring(f, null);
                            dcreadstring(f, null);
                            dcreadstring(f, null);
                            break;
                        case TextTypeTractionV:
                            dcreadstring(f, null);
                            break;
                        case TextTypeTractionU:
                            dcreadstring(f, null);
                            break;
                        case TextTypeImgRef:
                            dcreadstring(f, null);
                            dcreadstring(f, null);
                            dcreadstring(f, null);
                            break;
                        case TextTypeWikiLink:
                            dcreadstring(f, null);
                            break;
                    }
                    break;
                case TextTypeParsedConfig:
                    while (true) {
                        // Items continue until type 255; each has a two-digit version, and type 0
                        // carries a 16-digit value while type 1 carries a string.
                        int itype = (int) dchexbytes(f, 2);
                        if (itype == 255) {
                            break;
                        }
                        dchexbytes(f, 2); // version
                        switch (itype) {
                            case 0:
                                dchexbytes(f, 16);
                                break;
                            case 1:
                                dcreadstring(f, null);
                                break;
                            default:
                                // An unknown item type is only reported; nothing further is read
                                // for it.
                                System.err.println("Unknown ParsedConfig Type");
                                break;
                        }
                    }
                    break;
                case TextTypeConfigureToken:
                    dcreadstring(f, null);
                    // After a leading string, a four-digit count of string pairs follows.
                    num = (int) dchexbytes(f, 4);
                    while (num > 0) {
                        num--;
                        dcreadstring(f, null);
                        dcreadstring(f, null);
                    }
                    break;
                case TextTypeInflator:
                case TextTypeInternal:
                case TextTypeEntryProperties:
                    sum += nsb.length();
                    break;

                case TextTypeEOF:
                    loop = false;
                    // Consumes the one character after the terminator so the next section type
                    // starts at the right place.
                    dcreadbytes(f, 1);
                    break;
                default:
                    System.out.println("\n  Bad tag " + cmd + "@" + f.getFilePointer());
                    // Throwing NumberFormatException routes unknown tags to the same resync path
                    // as malformed hex.
                    throw new NumberFormatException("bad tag " + cmd);
            }
        }
    }
    /**
     * Running total of payload lengths for several body tags; it is static, so it is shared by all
     * instances.
     */
    static int sum = 0;
    /**
     * Set by -e: parse and report ranges without writing any output.
     */
    boolean parseOnly = false;
    /**
     * Set by -n: skip loading meta_meta.data, so missing categories get Missing names and default
     * flags.
     */
    boolean noMeta = false;

    public static void main(String[] argv) {
        ThreadsUtil.tryToSetCurrentThreadName("fixjournal");
        Util.basicInitForOtherProcess(argv);

	int argc = argv.length;
	try {
	    // Two arguments are required, or three when a leading -e or -n flag is given.
	    if (argc < 2 || argc > 3) {
		System.err.println("Syntax fixjournal [-e][-n] journaldir NewDirectory");
		System.exit(1);
	    }

	    int firstparam = 0;
	    fixjournal pj = new fixjournal();
	    if (argv[0].equals("-e")) {
		argc--;
		pj.parseOnly = true;
		firstparam++;
	    } else if (argv[0].equals("-n")) {
		argc--;
		pj.noMeta = true;
		firstparam++;
	    }
	    // In parse-only mode no output directory is passed, so two arguments with -e still work.
	    pj.do_main(argv[0+firstparam], (pj.parseOnly ? null : argv[1+firstparam]));
	} catch (IOException e) {
	    // Only IOException is caught here; the other errors are reported inside do_main.
	    e.printStackTrace(System.err);
	}
    }

    private void do_main(String input_dir, String output_dir) throws IOException {
        // The journal is expected to be named Journal.db inside the input directory.
        String input_file = input_dir + File.separator + "Journal.db";

        try (BufferedRandomAccessFile f
                = new BufferedRandomAccessFile(input_file, "r")) {

            if (parseOnly) {
                do_main(f, null, input_dir);
            } else {
                // mkdir creates only the last directory level, so a missing parent leads to the
                // isDirectory error below.
                File outdir = new File(output_dir);
                if (!outdir.exists()) {
                    outdir.mkdir();
                }

                if (!outdir.isDirectory()) {
                    System.err.println("fixjournal error - NewDirectory is not a directory.");
                    System.exit(1);

                }

                // Both drivers are closed by try-with-resources after parsing ends.
                try (dbdriver dbf = new dbfile(output_dir);
                         dbdriver realDriver = dbf.getJournalFd(true)) {
                    do_main(f, realDriver, input_dir);
                }
            }
        } catch (FileNotFoundException e) {
            System.out.println("Cannot open journal");
            System.exit(1);
        }
    }

    /**
     * Runs doparse in a loop, turning parse errors into good-range and bad-range reports until end
     * of file.
     */
    private void do_main(BufferedRandomAccessFile f, dbdriver db, String input_dir) throws IOException {

        // Metadata must be loaded before parsing, because createcats looks up origcats,
        // origcatflags and origcatprops.
        if (!noMeta) {
            loadmeta(input_dir);
        }

        boolean looping = true;
        long good_start = 0;
        while (looping) {
            try {
                // doparse returns only by throwing, either a NumberFormatException for bad data or
                // an EOFException at the end.
                doparse(db, f);
            } catch (NumberFormatException e1) {
                // last_good_pos is the start of the last record that parsed fully, so the good
                // range ends just before it.
                if (good_start < last_good_pos) {
                    System.out.println("Good Range " + good_start + " - " + (last_good_pos - 1) + "(" + (last_good_pos - good_start) + ").");
                }
                // Moves the pointer past the damaged bytes; the loop then calls doparse again at
                // that header, and doparse restarts its pos counter at 1.
                good_start = lookeom(f);
                System.out.println("Bad Range " + last_good_pos + " - " + (good_start - 1) + "(" + (good_start - last_good_pos) + ").");

            } catch (EOFException e) {
                // The final good range is reported only after a resync has happened, since
                // good_start stays 0 otherwise.
                if (good_start != 0) {
                    long eofpos = f.getFilePointer();
                    System.out.println("Good Range " + good_start + " - " + (eofpos - 1) + "(" + (eofpos - good_start) + ").");
                }
                System.out.println("\nDone.");
                if (!parseOnly) {
                    // In parse-only mode db is null, so it is closed only when output was
                    // requested.
                    db.close();
                }
                looping = false;
            }
        }
    }

    /**
     * Writes a category record into sb for each offset below catid's offset that has no entry in
     * cats, registers it in cats, and returns whether anything was written.
     */
    boolean createcats(servio sb, BufferedRandomAccessFile f, int catid) {
        int projid = ((catid >> 16) & 0xffff);
        int catoff = (catid & 0xffff);
        boolean retval = false;

        // Offset 0 has nothing below it, so nothing is written.
        if (catoff > 0) {
            // If the offset just below is already known, the loop is skipped; the lower offsets
            // are assumed to have been filled earlier.
            int checkid = (projid << 16) | (catoff - 1);


            if (cats.get(checkid) == null) {
                // For example, catid 0x00020003 checks offsets 0, 1 and 2 of project 2 and writes
                // records only for those missing from cats.
                for (int i = 0; i < catoff; i++) {
                    checkid = (projid << 16) | i;
                    Integer cintobj = checkid;
                    if (cats.get(cintobj) == null) {
                        String newcatname;

                        // Names from meta_meta.data are used when present; otherwise a placeholder
                        // is built from the full id.
                        if ((newcatname = origcats.get(cintobj)) == null) {
                            newcatname = "Missing" + checkid;
                        }

                        cats.put(cintobj, newcatname);
                        Integer cobjflag;
                        // The flag falls back to 1 when the metadata has none.
                        if ((cobjflag = origcatflags.get(cintobj)) == null) {
                            cobjflag = 1;
                        }
                        servio csb = origcatprops.get(cintobj);
                        // The caller has already written the type word for the first record, so a
                        // type word of 2 is added only before the later ones.
                        if (retval) {
                            sb.writeshort((short) 0x0002);
                        }
                        sb.writeint(checkid);
                        sb.writeint(cobjflag);
                        sb.writestringUTF8(newcatname);
                        sb.writestringUTF8("\n");

                        // 0000 plus a newline is an empty property block in the format rwprops
                        // reads.
                        if (csb == null) {
                            sb.writestringUTF8("0000\n");
                        } else {
                            sb.write(csb.getData());
                        }
                        retval = true;
                        System.err.println("Warning - Missing category .  Project#" + projid + " Category#" + i + " " + newcatname);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Parses records one after another, each a 36-character header followed by sections, and after
     * each clean record writes the logsb buffer as an entry.
     */
    private void doparse(dbdriver db, BufferedRandomAccessFile f) throws java.io.IOException {
        // pos is the entry number passed to writeEntry; it also counts skipped duplicates and
        // admin records.
        long pos = 1;
        while (true) {
            boolean skipmsg = false;
            // A fresh buffer per record makes sure that only the bytes of this record, plus any
            // fillers, are written.
            logsb = new servio();

            // The record start is remembered and becomes last_good_pos only after the whole record
            // parses.
            long som = f.getFilePointer();

            String header = dcreadbytes(f, 12 * 3);

            // A header starting with FFFFFFFF parses to 0xFFFFFFFF, which is -1 once cast to int,
            // and marks a non-entry record.
            int len = (int) Long.parseLong(header.substring(0, 8), 16);
            if (len != -1) {
                // The project number overlaps the first four digits of len, and the entry offset
                // spans digits 4 to 12.
                entry_pj = (int) Long.parseLong(header.substring(0, 4), 16);
                entry_off = (int) Long.parseLong(header.substring(4, 12), 16);
                // Digits 12 to 28 hold the entry timestamp; it is also used for filler and admin
                // records.
                entry_dt = Long.parseLong(header.substring(12, 28), 16);

                boolean added = false;
                // projmax holds, for each project, the next expected entry offset; it grows with
                // zeros when a new project number appears.
                while (projmax.size() <= entry_pj) {
                    projmax.addElement(0);
                    added = true;
                }

                // A new project is expected to start at entry 0; anything else is only reported.
                if (added && entry_off != 0) {
                    System.out.println("\n  Initial project entry id not zero for project " + entry_pj);
                }

                Integer ival = projmax.elementAt(entry_pj);
                int maxval = ival;
                if (maxval != entry_off) {
                    System.out.println();
                    servio tmpsb = new servio();
                    // If the expected offset is already above this one, the entry is a duplicate:
                    // it is parsed to advance the file but not written.
                    if (maxval > entry_off) {

                        System.err.println("Found dup in proj=" + entry_pj + " entry=" + entry_off);
                        // Clearing the echo buffer drops the header that was already read.
                        logsb.reset();
                        skipmsg = true;

                    } else {
                        // For each missing offset a filler entry is built, so the new store has no
                        // gaps; for example, expected 5 and found 8 makes fillers for 5, 6 and 7.
                        while (maxval < entry_off) {
                            tmpsb.writeshort((short) entry_pj);
                            tmpsb.writeint(maxval);
                            // Fillers take the timestamp of the following entry plus one.
                            tmpsb.writelong(entry_dt + 1);
                            tmpsb.writeint(-1);
                            tmpsb.writeshort((short) 0x0010); //counts
                            tmpsb.writeint(1);
                            tmpsb.writelong(1);
                            // The filler body is a single item holding the text Filler Entry,
                            // followed by the end tag.
                            tmpsb.writebyte((byte) TextTypeItemS);
                            tmpsb.writebyte((byte) 0);
                            tmpsb.writebyte((byte) 0);
                            String str = "Filler Entry";
                            byte[] b = str.getBytes(StandardCharsets.UTF_8);
                            tmpsb.writebyte((byte) b.length);
                            tmpsb.write(b);
                            tmpsb.writebyte((byte) TextTypeItemE);
                            tmpsb.writebyte((byte) 0);
                            tmpsb.writebyte((byte) 255);
                            tmpsb.writepad();

                            tmpsb.writeshort((short) 0xFFFF);
                            tmpsb.writepad();
                            System.out.println("Hole discovered.  Filling " + entry_pj + "-" + maxval);
                            maxval++;
                        }
                        // Fillers are placed before the echoed header, so one writeEntry call
                        // stores them ahead of the real entry.
                        tmpsb.write(logsb.getData());
                        logsb.reset();
                        logsb.write(tmpsb.getData());
                        tmpsb.reset();
                    }
                }
                // The expected next offset is always set from this entry, duplicates included.
                projmax.set(entry_pj, entry_off + 1);
                // Parse each section
                loop1:
                while (true) {
                    // Each section starts with a four-digit type; FFFF ends the entry and is
                    // followed by one more character.
                    int type = (int) dchexbytes(f, 4);

                    if (type == 65535) {
                        dcreadbytes(f, 1);
                        break loop1;
                    }

                    // Every section has an eight-digit index and a 16-digit offset, whose meaning
                    // depends on the type.
                    long index = dchexbytes(f, 8);
                    long offset = dchexbytes(f, 16);

                    switch (type) {
                        case 1:
                            // the first two category ids are packed into offset, the rest follow
                            for (int i = 0; i < index; i++) {
                                int catid;
                                // For example, an index of 3 and an offset of 0x0001000200010005
                                // give ids 0x00010002 and 0x00010005, and a third id is read from
                                // the file.
                                if (i < 2) {
                                    if (i == 0) {
                                        catid = (int) (offset >> 32);
                                    } else {
                                        catid = (int) (offset & 0xFFFFFFFF);
                                    }
                                } else {
                                    catid = (int) (dchexbytes(f, 8));
                                }
                                verifycat(f, catid);
                            }
                            break;

                        case 4:
                            break;

                        case 5:
                            dchexbytes(f, 16);
                            dchexbytes(f, 4);

                            // Only these index values carry an extra eight-digit field.
                            if (index == 6 || index == 5 || index == 10 || index == 14) {
                                dchexbytes(f, 8);
                            }

                            break;

                        case 6:
			    // skip values
                            if (index > 4) {
                                // For an index above 4, index - 4 four-digit values follow; for
                                // example, an index of 6 reads two.
                                for (int i = 0; i < (index - 4); i++) {
                                    dchexbytes(f, 4);
                                }
                            }
                            break;

                        case 16:
			    // read the body of the journal entry.
                            readbody(f);
                            break;

                        default:
                            System.out.println("\n  Unknown token " + type + "@" + f.getFilePointer());
                            // Unknown section types trigger a resync from do_main.
                            throw new NumberFormatException("unknown token " + type);
                    }
                }       // loop1: while true

            } else {                      // if len = -1 (non entry)
                // Non-entry records hold project and category definitions and other metadata, as a
                // list of typed sections ending in FFFF.
                int type;
                // Consumes the one character that follows the 36-character header.
                dcreadbytes(f, 1);
                boolean lp = true;
                while (lp) {
                    type = (int) dchexbytes(f, 4);
                    switch (type) {
                        case 0:
			    // project or category (skipped)
                            int cntchars = (int) dchexbytes(f, 4);
                            // The four-digit count is the number of characters to skip.
                            dcreadbytes(f, cntchars);
                            break;

                        case 1:
			    // dc4project
                            dcreadbytes(f, 12);
                            // The line is copied through dcgetline and dcputline, which gives the
                            // same echo as dcreadline.
                            String nstr = dcgetline(f);
                            dcputline(nstr);
                            rwprops(f);
                            break;

                        case 2:
			    //dc4category
                            int catid = servio.readint(f);
                            // Offsets below catid with no known category get synthesized records
                            // first; if any were written, a type word of 2 starts the original
                            // record after them.
                            if (createcats(logsb, f, catid)) {
                                logsb.writeshort((short) 2);
                            }
                            // The id read above is not echoed by the shown code, so it is written
                            // back into the buffer here.
                            logsb.writeint(catid);
                            dcreadbytes(f, 8);
                            String str = dcreadline(f);
                            // The category name is recorded, so later references to this id pass
                            // verifycat.
                            cats.put(catid, str);
                            rwprops(f);                            
                            break;

                        case 16:
			    // dc4entry
                            dcreadline(f);
                            rwprops(f);
                            break;

                        case 17:
                            // dc4store
                            dcreadline(f);
                            break;

                        case 18:
                            // dc4glossary
                            dcreadline(f);
                            break;

                        case 19:
                            // A four-digit value and one character come before this section's
                            // property block.
                            dchexbytes(f, 4);
                            dcreadbytes(f,1);
                            rwprops(f);
                            break;
                        // FFFF ends the non-entry record; the character after it is consumed as
                        // well.
                        case 0xFFFF:
                            dcreadbytes(f, 1);  // also eat the '\n'
                            lp = false;
                            break;
                        default:
                            System.out.println("\n  Unknown token in non-entry type " + type + "@" + f.getFilePointer());
                            // Unknown non-entry section types also trigger a resync.
                            throw new NumberFormatException("non-entry tag " + type);
                    }
                }
            } // end if len

            // record the last good position
            last_good_pos = som;

            // update our pos
            if (!parseOnly) {
		// only write if we have data
                if (admsb != null) {
                    // Synthesized categories go out as a separate admin entry with id -1, timed
                    // just before the current record and written ahead of it.
                    servio sb = new servio();
                    sb.writeshort((short) -1);
                    sb.writeint(-1);
                    sb.writelong(entry_dt - 1);
                    sb.writeint(0);
                    sb.writestringUTF8("\n");
                    sb.write(admsb.getData());
                    sb.writeshort((short) -1);
                    sb.writestringUTF8("\n");
                    // The admin entry is passed with -1 as its position, and pos is still advanced
                    // for it.
                    db.writeEntry(-1, sb);
                    pos++;
                    admsb = null;
                }
                // Duplicates are not written, but pos still advances below.
                if (!skipmsg) {
                    db.writeEntry(pos, logsb);
                }
                pos++;
                System.out.print("Processing #" + pos + "\r");
            }
        } // while
    }

    /**
     * Project names from meta_meta.data, keyed by project index.
     */
    HashMap<Integer, String> origprojs = new HashMap<>();
    /**
     * Category names from meta_meta.data, keyed by the stored id minus one.
     */
    HashMap<Integer, String> origcats = new HashMap<>();
    /**
     * Category flags from meta_meta.data under the same keys as origcats.
     */
    HashMap<Integer, Integer> origcatflags = new HashMap<>();
    /**
     * Captured property blocks from meta_meta.data; createcats copies them into synthesized
     * records.
     */
    HashMap<Integer, servio> origcatprops = new HashMap<>();

    /**
     * Captures a property block by pointing logsb at a new buffer so the readers echo into it; it
     * returns that buffer and leaves logsb null.
     */
    servio popattribs(BufferedRandomAccessFile f) throws java.io.IOException {
        logsb = new servio();
        int num = (int) dchexbytes(f, 4);
        if (num > 0) {
            while (num-- > 0) {
                dcreadline(f);
                dcreadline(f);
            }
        } else {
            dcreadline(f);
        }
        // logsb is left null, so this must run before doparse, which sets a fresh logsb for each
        // record.
        servio tmp = logsb;
        logsb = null;
        return tmp;
    }

    void loadcat(BufferedRandomAccessFile f, int pid) throws IOException {

        String name = f.readLineUTF8();
        // The long and int that follow the name are read and discarded.
        f.readLong();
        f.readInt();
        int catf = f.readInt();
        int catid = f.readInt();
        // The stored id is decremented before it is used as the map key.
        catid--;
        Integer cobj = catid;
        origcats.put(cobj, name);
        origcatflags.put(cobj, catf);
        servio sb = popattribs(f);
        origcatprops.put(cobj, sb);
    }

    void loadproj(BufferedRandomAccessFile f, int pid) throws IOException {
        String name = f.readLineUTF8();
        origprojs.put(pid, name);
        // The int after the project name is skipped; the next int is the category count.
        f.readInt();

        int num = f.readInt();
        for (int i = 0; i < num; i++) {
            loadcat(f, i);
        }
        // processes attributes
        popattribs(f);
    }

    /**
     * Loads project and category metadata from the binary file meta_meta.data in the input
     * directory; a missing or mistyped file ends the process.
     */
    void loadmeta(String input_dir) throws java.io.IOException {
        BufferedRandomAccessFile f = null;
        String input_file = input_dir + File.separator + "meta_meta.data";

        try {
            f = new BufferedRandomAccessFile(input_file, "r");
        } catch (FileNotFoundException e) {
            System.err.println("Cannot open journal " + input_file + ".");
            System.exit(1);

        }

        // check the file type marker at offset 8
        f.seek(8);
        // The four characters at offset 8 must read Meta.
        if (f.read() != 'M' || f.read() != 'e' || f.read() != 't' || f.read() != 'a') {
            System.err.println(input_file + " does not appear to be of the correct type.");
            System.exit(1);
        }

        // After the version, four ints are skipped; the long that follows is the last processed
        // position, which is only printed.
        int ver = f.readInt();
        System.out.println("Version: " + ver);
        f.readInt();
        f.readInt();
        f.readInt();
        f.readInt();
        long lastproc = f.readLong();
        System.out.println("Last current processed position: " + lastproc);
        f.readInt();
        // The project count comes after one more skipped int, and each project's categories are
        // loaded in order.
        int numproj = f.readInt();
        for (int i = 0; i < numproj; i++) {
            loadproj(f, i);
        }
        f.close();
    }

    /**
     * Start of the last record that parsed fully; set only after a whole record has been read.
     */
    long last_good_pos;
    /**
     * logsb collects the bytes of the current record; admsb collects synthesized category records
     * until doparse writes and clears them.
     */
    servio logsb, admsb = null;
    /**
     * Category ids seen or synthesized so far, mapped to their names; verifycat and createcats
     * check against it.
     */
    Hashtable<Integer, String> cats = new Hashtable<>();
    /**
     * For each project index, the next expected entry offset, used to find holes and duplicates.
     */
    Vector<Integer> projmax = new Vector<>();
    /**
     * Project of the current header; non-entry records and warnings use these values left over
     * from the last entry header.
     */
    int entry_pj;
    int entry_off;
    long entry_dt;
}
