/*
 * Walks a journal file record by record, patching oversized user ids in place and reading past
 * everything else. Each record starts with a 36-character hex header. do_main may rewrite the
 * header's last field, then parses either a non-entry token stream or an entry token stream whose
 * body tokens go to readbody. All parsing goes through dcreadbytes and dchexbytes, which read one
 * character per byte and echo it into logsb, a fresh servio for each record. There is no end
 * marker: reading past the end throws EOFException, which do_main catches to finish the scan.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import tsi.journal.servio;

import util.admin.Util;

/*
 * Scans Journal.db and truncates user ids that do not fit in 16 bits.
 */
public class fixuid {

    /**
     * Tag codes that dcreadstring returns and readbody switches on; the same codes appear as the
     * link type in the first two hex characters of a TextTypeLink text.
     */
    static final int TextTypeRaw = 0;
    static final int TextTypeNL = 1;
    static final int TextTypeMark = 2;
    static final int TextTypeErr = 3;
    static final int TextTypeTag = 4;
    static final int TextTypeRawW = 5;
    static final int TextTypeItemS = 8;
    static final int TextTypeItemE = 9;
    static final int TextTypeCat = 32;
    static final int TextTypeURL = 33;
    static final int TextTypeURLA = 34;
    static final int TextTypeURLB = 35;
    static final int TextTypeImgRef = 36;
    static final int TextTypeTraction = 37;
    static final int TextTypeTractionV = 38;
    static final int TextTypeURLimp = 39;
    static final int TextTypeCatOn = 40;
    static final int TextTypeCatOff = 41;
    static final int TextTypeRel = 42;
    static final int TextTypeRecat = 43;
    static final int TextTypeSumm = 44;
    static final int TextTypeEffectivity = 46;
    static final int TextTypeAdmin = 50;
    static final int TextTypeEmailHeader = 51;
    static final int TextTypeEmailBody = 52;
    static final int TextTypeInflator = 60;
    static final int TextTypeInternal = 61;
    static final int TextTypeEntryProperties = 62;
    static final int TextTypeConfigureToken = 63;
    static final int TextTypeWikiLink = 64;
    static final int TextTypeWikiLinkOp = 65;
    static final int TextTypeLink = 66;
    static final int TextTypeLinkOptions = 67;
    static final int TextTypeLongStr = 254;

    /**
     * A tag of 255 makes dcreadstring return at once without a length or text, and it ends
     * readbody's loop.
     */
    static final int TextTypeEOF = 255;

    /**
     * Running total of text lengths for internal, inflator, entry-properties and effectivity
     * strings; being static, it spans all records and instances.
     */
    static int sum = 0;

    /**
     * Sink for every character echoed by the read helpers; do_main replaces it at the start of
     * each record.
     */
    servio logsb;
    /**
     * Category id to line text, filled by type-2 tokens of non-entry records.
     */
    Hashtable<Integer, String> cats = new Hashtable<Integer, String>();

    // Reads one line without echoing it to the log
    private String dcgetline(BufferedRandomAccessFile file) throws IOException {
        StringBuffer sb = new StringBuffer();
        char c;

        do {
            c = (char) file.read();
            // Since char is unsigned, an end-of-file result of -1 arrives as 0xFFFF and fails the
            // > 255 test; the resulting EOFException is what ends do_main's scan.
            if (c < 0 || c > 255) {
                throw (new EOFException());
            }
            sb.append(c);
        } while (c != '\n');

        // Drops the trailing newline; the loop only stops at '\n' or at end of file.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Writes a line read by dcgetline into logsb followed by a newline, giving the same echo
     * dcreadline would have written.
     */
    private void dcputline(String str) throws IOException {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            logsb.write(c);
        }
        logsb.write('\n');
    }

    /**
     * Same as dcgetline, but echoes every character, newline included, into logsb.
     */
    private String dcreadline(BufferedRandomAccessFile file) throws IOException {
        StringBuffer sb = new StringBuffer();
        char c;

        do {
            c = (char) file.read();
            if (c < 0 || c > 255) {
                throw (new EOFException());
            }
            sb.append(c);
            logsb.write(c);
        } while (c != '\n');

        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Reads exactly num single-byte characters and echoes them; a num of zero returns an empty
     * string without reading.
     */
    private String dcreadbytes(BufferedRandomAccessFile file, int num) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < num; i++) {
            char c = (char) file.read();
            if (c < 0 || c > 255) {
                throw (new EOFException());
            }
            sb.append(c);
            logsb.write(c);
        }
        return sb.toString();
    }

    /**
     * Parses num hex characters as an unsigned value, e.g. '002A' with num 4 gives 42.
     */
    private long dchexbytes(BufferedRandomAccessFile file, int num) throws IOException {
        String str = dcreadbytes(file, num);
        // Sixteen F's are taken as -1, since Long.parseLong rejects base-16 values above
        // Long.MAX_VALUE.
        if (num == 16 && str.equals("FFFFFFFFFFFFFFFF")) {
            return -1;
        }
        return Long.parseLong(str, 16);
    }

    /**
     * Reads one tagged string and returns its tag; the text is appended to sb only when sb is not
     * null, so callers pass null to skip a field.
     */
    private int dcreadstring(BufferedRandomAccessFile file, StringBuffer sb) throws IOException {
        int lenlen;
        int cmd = (int) dchexbytes(file, 2);
        boolean isSmall = cmd < 127;

        // Short form: tag and length are two hex digits each, so '0003' followed by three
        // characters is a tag-0 text of length 3.
        if (isSmall) {
            lenlen = (int) dchexbytes(file, 2);
        } else {
            // Tag 255 carries no length or text.
            if (cmd == 255) {
                return cmd;
            } else if (cmd == 254) {
                // Long form: the real tag follows in two hex digits, then an 8-digit length.
                cmd = (int) dchexbytes(file, 2);
                lenlen = (int) dchexbytes(file, 8);
            } else {
                // Otherwise the tag has 128 added and a 4-digit length follows, e.g. tag 'A1'
                // (161) with length '0010' yields tag 33 and 16 characters of text.
                lenlen = (int) dchexbytes(file, 4);
                cmd -= 128;
            }
        }
        String text = dcreadbytes(file, lenlen);
        if (sb != null) {
            sb.append(text);
        }
        return cmd;
    }

    /**
     * Consumes one entry body: tagged strings until tag 255, where each tag decides how many extra
     * strings or hex fields follow its text.
     */
    void readbody(BufferedRandomAccessFile file) throws IOException {
        boolean loop = true;
        while (loop) {
            StringBuffer nsb = new StringBuffer();
            int cmd = dcreadstring(file, nsb);

            switch (cmd) {
            case (TextTypeRaw):
            case (TextTypeNL):
            case (TextTypeMark):
            case (TextTypeErr):
            case (TextTypeTag):
            case (TextTypeRawW):
            case (TextTypeItemS):
            case (TextTypeItemE):
            case (TextTypeCat):
            case (TextTypeURL):
            case (TextTypeTraction):
            case (TextTypeURLimp):
            case (TextTypeCatOn):
            case (TextTypeCatOff):
            case (TextTypeRel):
            case (TextTypeAdmin):
            case (TextTypeEmailBody):
                // These tags carry only their own text, so nothing more is read.
                continue;

            case (TextTypeURLA):
                dcreadstring(file, null);
                continue;

            case (TextTypeURLB):
                dcreadstring(file, null);
                dcreadstring(file, null);
                dcreadstring(file, null);
                dcreadstring(file, null);
                continue;

            case (TextTypeImgRef):
                dcreadstring(file, null);
                dcreadstring(file, null);
                continue;

            case (TextTypeTractionV):
                dcreadstring(file, null);
                dcreadstring(file, null);
                continue;

            case (TextTypeSumm): {
                // A count of summary items follows; item type 1 has one string, 2 has two, 3 and 4
                // have two 16-digit values, and any other type reads nothing more.
                int num = (int) dchexbytes(file, 4);

                while (num-- > 0) {
                    int type = (int) dchexbytes(file, 4);

                    switch (type) {
                    case 1:
                        dcreadstring(file, null);
                        break;

                    case 2:
                        dcreadstring(file, null);
                        dcreadstring(file, null);
                        break;

                    case 3:
                        dchexbytes(file, 16);
                        dchexbytes(file, 16);
                        break;

                    case 4:
                        dchexbytes(file, 16);
                        dchexbytes(file, 16);
                        break;
                    }
                }
                continue;
            }


            case (TextTypeRecat): {
                int num;
                // Layout: a 16-digit value, a 4-digit value, then two counted lists of 8-digit
                // values, e.g. counts 2 and 0 read 2 + 0 values.
                dchexbytes(file, 16);

                dchexbytes(file, 4);
                num = (int) dchexbytes(file, 4);

                while (num-- > 0) {
                    dchexbytes(file, 8);
                }

                num = (int) dchexbytes(file, 4);
                while (num-- > 0) {
                    dchexbytes(file, 8);
                }
                continue;
            }


            case (TextTypeInternal):
            case (TextTypeInflator):
            case (TextTypeEntryProperties):
                // Only the text length is used, added to sum.
                sum += nsb.length();
                continue;

            case (TextTypeEffectivity): {
                sum += nsb.length();
                // Besides its text, one more string and two 16-digit values follow.
                dcreadstring(file, null);
                dchexbytes(file, 16);
                dchexbytes(file, 16);
                continue;
            }


            case (TextTypeConfigureToken): {
                // One string, then a 4-digit count of string pairs.
                dcreadstring(file, null);
                int num = (int) dchexbytes(file, 4);
Loop:
                while (true) {
                    if (num <= 0) {
                        break Loop;
                    } else {
                        num--;
                    }
                    dcreadstring(file, null);
                    dcreadstring(file, null);
                }
                continue;
            }


            case (TextTypeEmailHeader):
                // A 4-digit count of strings follows.
                int num = (int) dchexbytes(file, 4);
Loop:
                while (true) {
                    if (num <= 0) {
                        break Loop;
                    } else {
                        num--;
                    }
                    dcreadstring(file, null);
                }
                continue;


            case (TextTypeWikiLinkOp): {
                // The first four hex characters of the text are a flag word; with bit 0x04 or 0x10
                // set, as in '0014' or '0004', one more string follows.
                short op = Short.parseShort(nsb.toString().substring(0, 4), 16);

                if ((op & 0x14) != 0) {
                    dcreadstring(file, null);
                }
                continue;
            }


            case (TextTypeLink): {
                String lstr = nsb.toString();

                // The text starts with a 2-digit link type and a 4-digit pair count, where a count
                // whose first digit is F means no pairs; for text starting '210002', type 0x21 is
                // 33 (TextTypeURL), so two string pairs and then one string are read, with nothing
                // extra.
                short typ = Short.parseShort(lstr.substring(0, 2), 16);
                String amt = nsb.toString().substring(2, 6);

                short len;
                if (amt.charAt(0) == 'F') {
                    len = -1;
                } else {
                    len = Short.parseShort(amt, 16);
                }
                if (len > 0) {
                    while (len-- > 0) {
                        dcreadstring(file, null);
                        dcreadstring(file, null);
                    }
                }
                dcreadstring(file, null);
                // The link type decides how many more strings follow; an unknown type only prints
                // a message, and parsing goes on with the next tag.
                switch (typ) {
                case (TextTypeURL):
                case (TextTypeTraction):
                case (TextTypeURLimp):
                    break;

                case (TextTypeURLA):
                    dcreadstring(file, null);
                    break;

                case (TextTypeURLB):
                    dcreadstring(file, null);
                    dcreadstring(file, null);
                    dcreadstring(file, null);
                    break;

                case (TextTypeImgRef):
                    dcreadstring(file, null);
                    dcreadstring(file, null);
                    dcreadstring(file, null);
                    break;

                case (TextTypeTractionV):
                    dcreadstring(file, null);
                    break;

                case (TextTypeWikiLink):
                    dcreadstring(file, null);
                    break;

                default:
                    System.err.println("Unknown link type " + typ);
                }
                continue;
            }


            case (TextTypeEOF):
                // A tag of 255 is followed by one more character before the body ends.
                loop = false;
                dcreadbytes(file, 1);
                continue;

            default:
                // Any other tag stops the program, since the layout that follows it is unknown.
                System.err.println("\n\nBad tag " + cmd + " " + file.getFilePointer());
                System.exit(1);
            }
        }
    }

    /**
     * Takes exactly one argument, the journal path; IOExceptions from the scan are printed rather
     * than rethrown.
     */
    public static void main(String[] args) {
        ThreadsUtil.tryToSetCurrentThreadName("fixuid");

        Util.basicInitForOtherProcess(args);

        try {
            if (args.length != 1) {
                System.err.println("Syntax: fixuid /path/to/Journal.db");
                System.exit(1);
            }
            fixuid pj = new fixuid();
            pj.do_main(args[0]);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    private void do_main(String journal) throws IOException {
        BufferedRandomAccessFile file = null;
        try {
            // Opened read-write so user ids can be patched in place while the rest of each record
            // is only read.
            file = new BufferedRandomAccessFile(journal, "rw");
        } catch (FileNotFoundException e) {
            System.out.println("Cannot open journal");
            System.exit(1);
        }

        try {
            // Record counter for the progress line; it is incremented before printing, so the
            // first finished record prints #2.
            long pos = 1L;
            while (true) {
                logsb = new servio();

                // Header layout in hex characters: 0-4 curproj, 4-12 curcatter, 12-28 curdate used
                // as milliseconds for java.util.Date, 28-36 curuid; len re-reads characters 0-8,
                // overlapping the first two fields.
                String header = dcreadbytes(file, 36);

                long curproj = (int) Long.parseLong(header.substring(0, 4), 16);
                long curcatter = Long.parseLong(header.substring(4, 12), 16);
                long curdate = Long.parseLong(header.substring(12, 28), 16);
                long curuid = Long.parseLong(header.substring(28, 36), 16);
                int len = (int) Long.parseLong(header.substring(0, 8), 16);

                // Keep only the low 16 bits of an oversized user id and write it back in place
                if ((curuid & 0xffff0000L) != 0 && curuid != 0xffffffffL) {
                    // For example, a user id of 00012345 is reported and becomes 0x2345, while an
                    // all-F id is left as is.
                    System.err.println("uid adjusted " + curproj + " " + curuid + " " + new Date(curdate).toString() + " to " + (curuid & 0xffff));
                    // The header was just read, so the pointer sits 8 characters past the start of
                    // the user id field; stepping back 8 places the write over that field.
                    file.seek(file.getFilePointer() - 8);
                    servio.writeint(file, (int)(curuid & 0xffff));
                    file.seek(file.getFilePointer());
                }

                // A non-entry record has FFFFFFFF in its first 8 characters; the int cast turns
                // 0xFFFFFFFF into -1, which equals the int literal 0xffffffff.
                if (len == 0xffffffff) {
                    // One character is skipped before the 4-digit token types.
                    dcreadbytes(file, 1);
                    boolean running = true;
                    while (running) {
                        int type = (int) dchexbytes(file, 4);
                        switch (type) {
                        case 0:
                            // Type 0 is a counted blob: a 4-digit length, then that many
                            // characters.
                            len = (int) dchexbytes(file, 4);
                            dcreadbytes(file, len);
                            break;

                        case 1: {
                            // Twelve characters, then a line echoed through dcgetline and
                            // dcputline, then a property block.
                            dcreadbytes(file, 12);
                            String nstr = dcgetline(file);
                            dcputline(nstr);
                            rwprops(file);
                            break;
                        }

                        case 2: {
                            // An 8-digit category id and 8 more characters precede the line stored
                            // in cats; a repeated id replaces the earlier text.
                            int	catid = (int) dchexbytes(file, 8);
                            dcreadbytes(file, 8);
                            String str = dcreadline(file);
                            cats.put(catid, str);
                            rwprops(file);
                            break;
                        }

                        case 16: {
                            dcreadline(file);
                            rwprops(file);
                            break;

                        }
                        case 17:
                            dcreadline(file);
                            break;

                        case 18:
                            dcreadline(file);
                            break;

                        case 19:
                            dcreadline(file);
                            rwprops(file);
                            break;

                        // FFFF ends the token stream, followed by one more character.
                        case 65535:
                            dcreadbytes(file, 1);
                            running = false;
                            break;

                        default:
                            System.out.println("\nUnknown token in non-entry type " + type + "@" + file.getFilePointer());
                            System.exit(1);
                        }
                    }
                } else {

// Entry tokens have a 4-digit type, an 8-digit index and 16 skipped characters before their
// type-specific fields; FFFF plus one character ends the record.
Loop:
                    while (true) {
                        int type = (int) dchexbytes(file, 4);
                        if (type == 0xffff) {
                            dcreadbytes(file, 1);
                            break Loop;
                        }
                        long index = dchexbytes(file, 8);
                        dcreadbytes(file, 16);

                        switch (type) {
                        case 1:
                            // Reads index - 2 more 8-digit values, so index 5 reads 3 and an index
                            // of 2 or less reads none.
                            while (index-- > 2) {
                                dchexbytes(file, 8);
                            }
                            break;

                        case 4:
                            break;

                        case 5:
                            dchexbytes(file, 16);
                            dchexbytes(file, 4);
                            // Only these index values carry an extra 8-digit value.
                            if (index == 6 || index == 5 || index == 14 || index == 10) {
                                int val = (int) dchexbytes(file, 8);
                                if (index == 5) {
                                    cats.get(val);
                                }
                            }
                            break;

                        case 6:
                            // An index above 4 gives index - 4 4-digit values, e.g. 7 reads 3.
                            if (index > 4) {
                                for (int i = 0; i < index - 4; i++) {
                                    dchexbytes(file, 4);
                                }
                            }
                            break;

                        case 16:
                            // Type 16 carries the entry body's tagged text stream.
                            readbody(file);
                            break;

                        default:
                            System.err.println("\nUnknown token " + type);
                            System.err.println(file.getFilePointer());
                            System.exit(1);
                        }
                    }
                }
                pos++;
                System.out.print("Processing #" + pos + "\r");
            }
        } catch (EOFException e) {
            System.out.println("\n\nDone.");
            return;
        }
    }


    /**
     * Property block: a 4-digit count of line pairs, or, when the count is zero, a single line.
     */
    void rwprops(BufferedRandomAccessFile file) throws IOException {
        int len = (int) dchexbytes(file, 4);

        if (len != 0) {
            while (len-- > 0) {
                dcreadline(file);
                dcreadline(file);
            }
        } else {
            dcreadline(file);
        }
    }
}
