/*
 * Command-line tool that merges two journal directories into a new output directory, optionally
 * guided by an instructions file. main reads both inputs with getproj. mergejournal then applies
 * the instructions through loadfile and calls mess_with_xlate_tables to renumber projects, rename
 * clashing project names and map the second journal's user ids onto the first's. It then writes
 * the entries of both journals in one date order. After that, main copies drafts, user properties,
 * db.properties, WebDAV work folders and attachments, staging the second journal's drafts in a
 * sibling "-1" directory. loadfile must run before the tables are built, because the renames it
 * records are read while they are made.
 */
package util.journal;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import tsi.journal.dbdriver;
import tsi.journal.dbfile;
import tsi.journal.servio;

import util.admin.Util;

/**
 * Merge two journals together with an optional instructions file
 */
public class mergeproj {

    /**
     * Builds the tables that let both journals be written as one: a shared project numbering,
     * suffix renames for clashing project names in the second journal, and a map from the second
     * journal's user ids to the first's; before that it marks pj1 as master and links each journal
     * to the other.
     */
    private static void mess_with_xlate_tables(getproj pj1, getproj pj2) {

        pj1.setprocess(false);
        pj2.setprocess(false);
        pj1.setOtherGetProj(pj2);
        pj2.setOtherGetProj(pj1);
        pj1.dontallprojects();
        pj2.dontallprojects();
        pj1.setMaster();

        // Pick off the project index and the date
        ArrayList<Integer> pj1pmap = pj1.getpmap();
        ArrayList<Date> pj1pmapdt = pj1.getpmapdt();
        ArrayList<Integer> pj2pmap = pj2.getpmap();
        ArrayList<Date> pj2pmapdt = pj2.getpmapdt();

        int i1, i2, cnt;

        i1 = i2 = cnt = 0;

        // Walks both project lists in date order like a merge step and gives each slot not holding
        // -1 the next number from cnt, while slots holding -1 keep it and use no number; on equal
        // dates pj2 goes first because before is strict. Example: pj1 dates t1,t3 and pj2 date t2,
        // all mapped, give pj1 slots 0 and 2 and pj2 slot 1.
        while ((i1 < pj1pmap.size()) || (i2 < pj2pmap.size())) {

            if ((i1 < pj1pmap.size()) && (i2 < pj2pmap.size())) {

                if ((pj1pmapdt.get(i1)).before(pj2pmapdt.get(i2))) {
                    if ((int) pj1pmap.get(i1) != -1)
                        pj1pmap.set(i1, cnt++);

                    ++i1;
                } else {
                    if ((int) pj2pmap.get(i2) != -1)
                        pj2pmap.set(i2, cnt++);

                    ++i2;
                }

            } else if (i1 < pj1pmap.size()) {

                if ((int) pj1pmap.get(i1) != -1)
                    pj1pmap.set(i1, cnt++);

                ++i1;
            } else {
                if ((int) pj2pmap.get(i2) != -1)
                    pj2pmap.set(i2, cnt++);

                ++i2;
            }
        }

        /*
         * Find any conflicts in the project names and rename them in the second journal
         */
        String pjn, origpjn, npj;

        // For each numbered project in pj2, the name it will end up with (its own rename if it has
        // one, else its name, lowercased) is checked against pj1. The project is renamed with "ab"
        // appended only if pj1 has that name, is not renaming it, and has no project already named
        // with the suffix. Example: pj2 "Sales" with no rename, against pj1's "sales", becomes
        // "Salesab".
        for (cnt = 0; cnt < pj2pmap.size(); ++cnt) {
            int v = pj2pmap.get(cnt);
            if (v != -1) {
                origpjn = pj2.getProjectName(cnt);
                pjn = origpjn.toLowerCase();
                if ((npj = pj2.getNewProjName(pjn)) != null)
                    pjn = npj.toLowerCase();

                if ((pj1.projexists(pjn) != null) &&
                    (pj1.getNewProjName(pjn) == null) &&
                    (pj1.projexists(pjn + "ab") == null)) {
                    String basepjn = (npj != null) ? npj : origpjn;
                    System.err.println("Conflict project " + origpjn + " renamed to " + basepjn + "ab");
                    pj2.addren(origpjn.toLowerCase(), basepjn + "ab");
                }
            }
        }

        /*
         * Put the userlist from the second project into the userlist
         */
        HashMap<String, Integer> p1u = pj1.getUserList();
        HashMap<String, Integer> p2u = pj2.getUserList();
        HashMap<Integer, Integer> newmap = new HashMap<>();
        Iterator<Map.Entry<String, Integer>> ti = p2u.entrySet().iterator();
        int i;
        Integer uid;

        // Each pj2 user is matched to pj1 by exact key string; a match reuses pj1's id, otherwise
        // pj1's max uid is raised by one and used. Example: pj1 max uid 10 and an unmatched pj2
        // user with id 3 give 3 -> 11 and a new max uid of 11.
        while (ti.hasNext()) {
            Map.Entry<String, Integer> mt = ti.next();
            Integer newId = p1u.get(mt.getKey());
            if (newId != null) {
                newmap.put(mt.getValue(), newId);
            } else {
                /*
                 * Add to user list. Add back to hash,value pair
                 */
                i = pj1.getMaxUid();
                i++;
                pj1.setMaxUid(i);
                newmap.put(mt.getValue(), i);
            }
        }

        // These special ids map to themselves
        uid = -1;
        // These two entries are put last, so they override any mapping for -1 or -126 taken from
        // pj2's user list.
        newmap.put(uid, uid);

        uid = -126;
        newmap.put(uid, uid);

        pj2.setXlateUserList(newmap);
    }

    /**
     * build a single journal
     */
    private static void mergejournal(
        getproj pj1,
        getproj pj2,
        String outputdir,
        String lf) throws IOException {
        // try-with-resources closes the driver from getJournalFd(true) first and then the dbfile,
        // even when the merge throws.
        try (dbdriver db = new dbfile(outputdir);
             dbdriver realDriver = db.getJournalFd(true)) {
            mergejournal(pj1, pj2, realDriver, lf);
        }
    }

    private static void mergejournal(getproj pj1,
        getproj pj2,
        dbdriver db,
        String lf) throws IOException {

        servio lg;
        Date dt1, dt2;
        long opos;    // Output journal position

        // Instructions are applied before the tables are built, since mess_with_xlate_tables reads
        // renames through getNewProjName.
        if (lf != null)
            loadfile(lf, pj1, pj2);

        /*
         * Replace user ids from pj2 with that in pj1
         */
        mess_with_xlate_tables(pj1, pj2);

        // Output positions start at 1 and rise by one per entry; after rewind, dt1 and dt2 hold
        // the date of each journal's next unwritten entry, or null once that journal has none
        // left.
        opos = 1;
        pj1.rewind();
        pj2.rewind();

        dt1 = pj1.nextEntry();
        dt2 = pj2.nextEntry();

        // Every entry, including each journal's first, is written inside the loop, starting at
        // position 1.
        while ((dt1 != null) || (dt2 != null)) {

            // Two-way merge by date: the earlier entry is written and ties go to pj2. Each entry
            // is fetched with getEntry before nextEntry moves that journal on. Example: pj1 at
            // t1,t3 and pj2 at t2 give positions 1, 2, 3 from pj1, pj2, pj1.
            if ((dt1 != null) && (dt2 != null)) {

                if (dt1.before(dt2)) {
                    lg = pj1.getEntry();
                    dt1 = pj1.nextEntry();
                } else {
                    lg = pj2.getEntry();
                    dt2 = pj2.nextEntry();
                }

            } else if (dt1 == null) {
                lg = pj2.getEntry();
                dt2 = pj2.nextEntry();
            } else {
                lg = pj1.getEntry();
                dt1 = pj1.nextEntry();
            }
            db.writeEntry(opos, lg);
            ++opos;
        }
    }

    /**
     * Load the instructions for renaming and removing projects
     */
    static void loadfile(String filename, getproj p1, getproj p2) throws IOException {
        try (var bra = new BufferedRandomAccessFile(filename, "r")) {
            loadfile(bra, p1, p2);
        }
    }

    /**
     * Each line is one instruction: character 0 is '0' for the first journal or '1' for the
     * second, characters 1-2 are a command in any letter case, and the rest is its argument, so
     * lines need at least three characters. A trailing carriage return is removed so CRLF files
     * parse. Any other journal digit or command throws TractionRuntimeException and stops the load
     * at that line.
     */
    static void loadfile(BufferedRandomAccessFile bra, getproj p1, getproj p2) throws IOException {
        String s;

        while ((s = bra.readLineUTF8()) != null) {

            getproj p;

            int lastchar = s.length() - 1;
            if (s.charAt(lastchar) == '\r') {
                s = s.substring(0, lastchar);
            }

            if (s.charAt(0) == '0')
                p = p1;
            else if (s.charAt(0) == '1')
                p = p2;
            else
                throw new TractionRuntimeException("Bad Journal Id in loadfile");

            String st = s.substring(1, 3);

            switch(st.toLowerCase()) {
                case "rp":
                {
                    // The old name is the text from index 3 up to the first '=' and the new name
                    // is the text after it. Example: "1rp Sales=Old Sales" renames Sales in the
                    // second journal; a line with no '=' is rejected.
                    int equalsIndex = s.indexOf('=');
                    if (equalsIndex < 1) {
                        throw new TractionRuntimeException("Need '=' for project rename.");
                    }
                    String oldstr = StringUtil.getTrimmedSubstring(s, 3, equalsIndex);
                    String newstr = StringUtil.getTrimmedSubstring(s, equalsIndex + 1);
                    p.addren(oldstr, newstr);
                    break;
                }
                case "du":
                // Both commands are accepted and change nothing.
                case "ru": {
                    break;
                }
                case "dp":
                {
                    // The whole rest of the line, including any spaces, is taken as the project
                    // name; a name with no old project id throws.
                    int opjid = p.getOldProjectId(s.substring(3));
                    if (opjid == -1) {
                        throw new TractionRuntimeException("Couldn't find old project to remove (" + s.substring(3) + ")");
                    }
                    p.delpmap(opjid);
                    break;
                }
                default:
                    throw new TractionRuntimeException("Unknown command in loadfile " + st);
            }
        }
    }

    /**
     * Supplies the timer's start text for true and its finish text for false.
     */
    private static final Function<Boolean, String> MASTER_TIMER_MESSAGES = (starting) -> starting
            ? "Extracting Projects...\n"
            : "Finished.";

    public static void main(String[] argv) {

        int exitCode;

        ThreadsUtil.tryToSetCurrentThreadName(mergeproj.class.getSimpleName());

        Util.basicInitForOtherProcess(new String[0]);

        // With fewer than three arguments, the usage is printed and the process exits with status
        // 1 before anything is read.
        if (argv.length < 3) {
            System.err.println("Syntax mergeproj [-keepUnmappedFqids] [ @parms ] input_dir1 input_dir2 output_dir");
            System.exit(1);
        }

        getproj pj = new getproj();
        getproj pj2 = new getproj();

        pj.userlist = new HashMap<>();
        pj.userperm = new HashMap<>();

        pj2.userlist = new HashMap<>();
        pj2.userperm = new HashMap<>();

        try (Resource runningTimer = pj.getTimer(MASTER_TIMER_MESSAGES).start()) {

            int input_jindex = 0;
            String lf = null;

            // A leading '@' argument names the instructions file and shifts every index by one, so
            // argv[j], argv[j+1] and argv[j+2] are the first input, second input and output.
            if (argv[input_jindex].charAt(0) == '@') {
                lf = argv[input_jindex].substring(1);
                ++input_jindex;
            }

            // The output directory must not exist yet; it is created below along with any missing
            // parents.
            File newDirectory = new File(argv[input_jindex + 2]);
            if (newDirectory.exists()) {
                throw new TractionRuntimeException("You must specify a non-existent directory as an output directory.");
            }
            // The sibling "-1" directory used for the second journal's drafts is deleted at the
            // end, so it must not exist yet either.
            if (new File(argv[input_jindex + 2] + "-1").exists()) {
                throw new TractionRuntimeException("Temporary directory " + argv[input_jindex + 2] + "-1 already exists.");
            }
            Files.createDirectories(newDirectory.toPath());

            /*
             * First, get user list, project list, static properties, etc
             */

            pj.doallprojects();
            // Each input's Journal.db is read, with the output directory passed along.
            pj.do_main(argv[input_jindex] + File.separator + "Journal.db", argv[input_jindex + 2]);

            pj2.doallprojects();
            pj2.do_main(argv[input_jindex + 1] + File.separator + "Journal.db", argv[input_jindex + 2]);

            /*
             * Now, build journals
             */
            File ojf = new File(argv[input_jindex + 2] + File.separator + "Journal.db");
            // Any Journal.db already in the output directory is removed before the merged journal
            // is written there.
            Files.deleteIfExists(ojf.toPath());

            /*
             * Get rid of the user permissions data
             */
            pj.userperm = new HashMap<>();
            pj2.userperm = new HashMap<>();

            mergejournal(pj, pj2, argv[input_jindex + 2], lf);

            /*
             * Now move drafts
             */

            long start = pj.timedStart("* Processing Drafts for Journal #1...");

            // Journal 1's drafts are copied straight into the output directory.
            cpdct dr = new cpdct(pj, new File(argv[input_jindex]), new File(argv[input_jindex + 2]));
            dr.copyDraftsCollectionsAndTempFiles();

            pj.timedEnd(start);

            /*
             * Now move user properties
             */
            start = pj.timedStart("* Processing user properties for Journal#1...");
            pj.mvuserproperties(argv[input_jindex], argv[input_jindex + 2]); // Move user properties
            pj.timedEnd(start);

            /*
             * Now move static data
             */
            start = pj.timedStart("* Processing db.properties...");
            pj.mvdbproperties(argv[input_jindex], argv[input_jindex + 2]); // Move db.properties
            pj.timedEnd(start);

            /*
             * Second Journal Now move project work directories
             */

            start = pj.timedStart("* Processing WebDAV Share Folders for Journal#2...");
            mvwebdav.move_work_dirs(pj2, argv[input_jindex + 1], argv[input_jindex + 2]);
            pj.timedEnd(start);

            /*
             * Now move Attachments Directories
             */
            start = pj.timedStart("* Processing Raw Attachments for Journal#2...");
            mvwebdav.move_attach_dirs(pj2, argv[input_jindex + 1], argv[input_jindex + 2]);
            pj.timedEnd(start);

            /*
             * Project #1
             */
            start = pj.timedStart("* Processing WebDAV Share Folders for Journal#1...");
            mvwebdav.move_work_dirs(pj, argv[input_jindex], argv[input_jindex + 2]);

            pj.timedEnd(start);

            start = pj.timedStart("* Processing Raw Attachments for Journal#1...");
            mvwebdav.move_attach_dirs(pj, argv[input_jindex], argv[input_jindex + 2]);

            pj.timedEnd(start);

            start = pj.timedStart("* Processing Drafts for Journal #2...");

            // Journal 2's drafts go to the new sibling "-1" directory; only its drafts subtree is
            // copied into the output, and the sibling is then deleted.
            File newDirectory1 = new File(argv[input_jindex + 2] + "-1");
            Files.createDirectory(newDirectory1.toPath());
            dr = new cpdct(pj2, new File(argv[input_jindex + 1]), new File(argv[input_jindex + 2] + "-1"));
            dr.copyDraftsCollectionsAndTempFiles();
            pj.timedEnd(start);

            // File.delete cannot remove a non-empty directory, so if the output already has a
            // drafts folder with files, it stays; journal 2's files are added to it, replacing
            // same-named ones.
            mvdir.copytree(newDirectory1, "drafts", newDirectory, "drafts");
            mvdir.deltree(newDirectory1);

            start = pj.timedStart("* Processing user properties for Journal#2...");
            pj2.mvuserproperties(argv[input_jindex + 1], argv[input_jindex + 2]); // Move user properties#2
            pj.timedEnd(start);

            exitCode = 0;
        } catch (IOException e) {
            // I/O and runtime failures are logged and give exit code 1, while success gives 0.
            pj.logError(e, "Unexpected I/O error");
            exitCode = 1;

        } catch (RuntimeException e) {
            pj.logError(e, "Operation failed");
            exitCode = 1;
        }
        System.exit(exitCode);
    }
}
