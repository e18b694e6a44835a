/*
 * Copies the drafts directory of one journal to another, then rewrites the collections stored in
 * the destination copy. Each drafts subdirectory with an all-digit name is taken as a user id. Its
 * collections properties file marks each collection with a "<space>.title" key and lists members
 * under numbered "<space>.ids<n>.fqid" keys. fixCollection maps each member through qp.getNewFqid,
 * drops members that map to -1 or are not numbers, and renumbers the rest from 0 before the file
 * is saved back.
 */
package util.journal;

import com.bralatix.sdk.util.PropertiesUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Copies the drafts and migrates the collections stored in them.
 */
public class cpdct extends mvdir {

    protected File sourceJournalDir;
    protected File destJournalDir;
    protected getproj qp;

    public cpdct(getproj qp, File sourceJournalDir, File destJournalDir) {
        this.qp = qp;
        this.sourceJournalDir = sourceJournalDir;
        this.destJournalDir = destJournalDir;
    }

    /**
     * Migration reads the destination copy, so the copy must be made first.
     */
    public void copyDraftsCollectionsAndTempFiles() throws IOException {
        // copy the drafts directory over to a new location and fix up contents
        mvdir.copytree(sourceJournalDir, "drafts", destJournalDir, "drafts");
        migrateCollections();
    }

    public void migrateCollections() throws IOException {
        File draftsDir = new File(destJournalDir, "drafts");
        if (!draftsDir.exists()) {
            return;
        }
        File[] draftDirectories = draftsDir.listFiles(DRAFT_DIRECTORY_FILTER);
        for (File draftDirectory : draftDirectories) {
            // The filter only lets through digit-only names, so parsing gives the user id that is
            // written into the saved file's comment.
            int userid = Integer.parseInt(draftDirectory.getName(), 10);
            File collectionTableFile = new File(draftDirectory, "collections");
            migrateCollections(collectionTableFile, userid);
        }
    }

    public static final Pattern NUMERIC = Pattern.compile("^[0-9]+$");
    public static final FileFilter DRAFT_DIRECTORY_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory() && NUMERIC.matcher(file.getName()).matches();
        }
    };

    protected final void migrateCollections(File collectionTableFile, int userId) throws IOException {
        if (collectionTableFile.exists()) {
            final Properties p = PropertiesUtil.loadProperties(collectionTableFile);
            // The keys are copied first because fixCollection removes and adds properties.
            // Iterating the Properties key set while it changes would throw
            // ConcurrentModificationException.
            final ArrayList<Object> keys = new ArrayList<Object>(p.keySet());
            for (Object keyObj : keys) {
                if (keyObj == null) continue;
                final String key = keyObj.toString();
                if (key.endsWith(".title")) {
                    // For "work.title", the collection space is "work".
                    final String space = key.substring(0, key.indexOf(".title"));
                    fixCollection(space, p);
                }
            }
            PropertiesUtil.saveProperties(p, collectionTableFile, "Collection for user ID " + userId);
        }
    }

    protected final void fixCollection(String space, final Properties p) {
        ArrayList<Long> collapsedList = new ArrayList<Long>();
        int idx = 0;
        String key = getCollectionPropertyName(space, idx);
        Object valObj = p.get(key);
        // Members are read from index 0 up to the first missing index, and keys after such a gap
        // are left untouched.
        while (valObj != null) {
            final String val = valObj.toString();
            try {
                final long oldfqid = Long.parseLong(val.toString());
                final long fqid = qp.getNewFqid(oldfqid);
                if (fqid != -1) {
                    collapsedList.add(fqid);
                }
            } catch (NumberFormatException e) {
            } catch (NullPointerException e) {
            }
            p.remove(key);
            idx++;
            key = getCollectionPropertyName(space, idx);
            valObj = p.get(key);
        }

        // With ids0=11, ids1=x and ids2=12, where 11 maps to 40 and 12 to -1, only ids0=40
        // remains.
        final int sz = collapsedList.size();
        for (idx = 0; idx < sz; idx++) {
            p.put(getCollectionPropertyName(space, idx), collapsedList.get(idx).toString());
        }
    }

    public static final String getCollectionPropertyName(String space, int idx) {
        // For space "work" and idx 2, this gives "work.ids2.fqid".
        return space + ".ids" + String.valueOf(idx) + ".fqid";
    }
}
