/*
 * Provides a text setting whose editor checks a file-journal directory path sent from a form
 * before saving it. process reads an action and a path, then acts in one of three ways: it saves
 * at once when skip-test is set, checks for "create" that a new directory could be made there, or
 * checks for "add" that an existing directory is readable, not yet registered and holds a usable
 * journal. Each failed check leaves a message in mainErrorMessage, and process then returns false
 * without saving. A passed "add" check keeps the inspected journal info on the editor, and
 * modifyScope later publishes it with the canonical form of the stored path.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.TestResult;
import com.bralatix.settings.TextArea;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.DbList;
import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbFileJournalInfo;
import tsi.admin.TsiDbJournalInfo;
import tsi.config.AbstractTsiDbJournalConfig;
import tsi.config.TsiDbFileJournalConfig;

public class TsiDbJournalPath extends TextArea
{
    @Override
    public SettingEditor getEditor(SettingContainer container)
    {
        return new Editor(container, this);
    }

    public static final class Editor extends TextArea.Editor
    {
        /**
         * The checks and modifyScope all turn the raw path string into a File through this one
         * helper, so they resolve relative paths the same way.
         */
        private static final File getDirectory(String path)
        {
            return Engine.config.getFileOrHomeDirectoryRelativeFile(path);
        }

        public Editor(SettingContainer container, Setting setting)
        {
            super(container, setting);
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store)
        {
            // A null action means the form carried nothing for this setting, so there is nothing
            // to process and the call reports success.
            String action = SimpleProperties.loadString(form, FM_ACTION, null);
            if (action == null) return true;

            // isWhitespace is also true for an empty string, so both "" and "   " end up here.
            if (StringUtils.isWhitespace(action))
            {
                mainErrorMessage = "No action specified. What am I doing with this path?";
                return false;
            }

            // The path is read, and later saved, under a null key, so the value being checked is
            // the same one the save calls write.
            String path = SimpleProperties.loadString(form, null, null);
            if (StringUtils.isBlank(path))
            {
                mainErrorMessage = i18n.core("jsetup_invalid_journal_path_message", new String[] {path});
                return false;
            }

            // With skip-test set, the path is saved as given before the action is compared, so any
            // non-blank action, even an unknown one, succeeds here.
            if (SimpleProperties.loadBoolean(form, FM_SKIP_TEST, false))
            {
                SimpleProperties.saveString(store, null, path);
                return true;
            }

            // "create" only checks that the directory could be made; nothing on disk is created
            // here.
            if (ACTION_CREATE.equals(action))
            {
                if (!testAllowedToCreate(path)) return false;
                
                SimpleProperties.saveString(store, null, path);
                return true;
            }

            if (ACTION_ADD.equals(action))
            {
                if (!testExistenceAndValidity(path)) return false;
                
                SimpleProperties.saveString(store, null, path);
                return true;
            }

            // Reached for any non-blank action other than the create and add constants.
            mainErrorMessage = "Unrecognized action '" + action + "'.";
            return false;
        }

        /**
         * The checks run in this order and stop at the first failure, so the journal inspection
         * only runs for a readable directory that is not yet registered.
         */
        private final boolean testExistenceAndValidity(String path)
        {
            File dir = getDirectory(path);
            if (!canFindAndReadJournalDirectory(dir, path)) return false;
            if (journalDirectoryAlreadyRegistered(dir, path)) return false;
            if (!directoryHasValidJournal(dir, path)) return false;
            return true;
        }

        private final boolean canFindAndReadJournalDirectory(File dir, String path)
        {
            // A regular file at the path gets the same invalid-path message as a missing
            // directory.
            if (!(dir.exists() && dir.isDirectory()))
            {
                mainErrorMessage = i18n.core("jsetup_invalid_journal_path_message", new String[] {path});
                return false;
            }
            if (!dir.canRead())
            {
                mainErrorMessage = i18n.core("jsetup_unable_to_read_journal_message", new String[]{path});
                return false;
            }
            return true;
        }

        private final boolean journalDirectoryAlreadyRegistered(File dir, String path)
        {
            // Registered journals are matched by exact string equality against the canonical path,
            // so a typed /data/./j matches an entry stored as /data/j.
            String canonicalPath;
            try
            {
                canonicalPath = dir.getCanonicalPath();
            }
            catch (IOException ioe)
            {
                mainErrorMessage = "Could not get canonical path for " + path + ": " + ioe.getMessage();
                return false;
            }

            // Only known databases of type "file" are listed, and each is cast to the file journal
            // info to read its stored path; a match returns true, which makes the caller fail.
            for (JournalInfo<?> journalInfo : ServerAdmin.getDbList().getKnownDbs(Collections.singleton("file")))
            {
                TsiDbFileJournalInfo tsiDbJournalInfo = (TsiDbFileJournalInfo)journalInfo;
                if (tsiDbJournalInfo.getPath().equals(canonicalPath))
                {
                    mainErrorMessage = i18n.core("jsetup_journal_already_added_message", new String[] {tsiDbJournalInfo.getPath()});
                    return true;
                }
            }
            return false;
        }

        private final boolean directoryHasValidJournal(File dir, String path)
        {
            // A null here means no journal config could be built from the path.
            TsiDbJournalInfo ji = getJournalInfo(path);
            if (ji == null)
            {
                mainErrorMessage = "Can't find journal path " + path;
                return false;
            }

            // When the journal cannot be found or used, the message shown is taken from the
            // exception carried in the test result.
            TestResult result = ji.canFindAndUse();
            if (!result.succeeded)
            {
                mainErrorMessage = result.exception.getMessage();
                return false;
            }

            this.testedJournalInfo = ji;
            return true;
        }
        /**
         * Set only when an "add" check fully passes, and nothing in this editor clears it;
         * modifyScope exposes it to the scope when it is present.
         */
        private TsiDbJournalInfo testedJournalInfo;

        /**
         * Builds throwaway properties naming the file journal config class and the path, asks the
         * db list for a testing config of the abstract type, and opens its journal info in
         * INSPECTION mode.
         */
        private final TsiDbJournalInfo getJournalInfo(String path)
        {
            // build a single-use journal config from this newly set property
            Properties journalConfigProps = new Properties();
            journalConfigProps.put("class", TsiDbFileJournalConfig.class.getName());
            journalConfigProps.put("path", path);
            AbstractTsiDbJournalConfig journalConfig =
                    DbList.getInstance().createJournalConfigForTesting(journalConfigProps, AbstractTsiDbJournalConfig.class);
            if (journalConfig == null) return null;
            else return journalConfig.getJournalInfo(JournalInfo.Mode.INSPECTION);
        }

        /**
         * Inverts journalDirectoryInvalidOrExists, whose true result means reject.
         */
        private final boolean testAllowedToCreate(String path)
        {
           File dir = getDirectory(path);
           if (journalDirectoryInvalidOrExists(dir, path))
           {
              return false;
           }
           else return true;
        }

        /**
         * Returns true for every rejection. The path is canonicalized first, then an existing file
         * or directory is rejected, and otherwise the canonical parent must be writable; for
         * example, /srv/journals/new passes only if it does not exist and /srv/journals is
         * writable.
         */
        private final boolean journalDirectoryInvalidOrExists(File dir, String path)
        {
            File canonicalDir;
            try
            {
                canonicalDir = dir.getCanonicalFile();
            }
            catch (IOException | SecurityException e)
            {
                mainErrorMessage = "Could not get canonical path for " + path + ": " + e.getMessage();
                return true;
            }

            if (dir.exists())
            {
                // The message shows both the given and the canonical form of the path.
                String[] args = new String[] {JavaFileUtil.getFileDebugString(dir, canonicalDir)};
                mainErrorMessage = i18n.core("jsetup_file_or_dir_already_exists", args);
                return true;
            }

            // The parent is taken from the canonical file, so ".." is already resolved;
            // /srv/a/../new yields /srv as the parent.
            File parentDir = canonicalDir.getParentFile();

            try
            {
                boolean canWrite = parentDir.canWrite();
                if (!canWrite)
                {
                    mainErrorMessage = i18n.core("jsetup_unable_to_create_dir_message", new String[]{path});
                    return true;
                }
                return false; // Hooray, we get to create it!
            }
            catch (SecurityException e)
            {
                mainErrorMessage = "Could not get parent directory for " + path + ": " + e.getMessage();
                return true;
            }
        }

        /**
         * Form field names and action values that process compares against.
         */
        private static final String FM_ACTION = "action";
        private static final String ACTION_CREATE = "create";
        private static final String FM_SKIP_TEST = "skiptest";
        private static final String ACTION_ADD = "add";

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store)
        {
            if (!super.modifyScope(scope, store)) return false;

            // A null stored value publishes an empty canonicalPath; otherwise the stored path is
            // resolved like the checks do and then canonicalized.
            String path = getCurrentValue(store);
            String canonicalPath;
            if (path == null) canonicalPath = "";
            else
            {
               File dir = getDirectory(path);
               File canonical = JavaFileUtil.getCanonicalFile(dir);
               canonicalPath = canonical.getPath();
            }
            scope.setVariable("canonicalPath", canonicalPath);
            // Only present after a successful "add" check on this editor instance.
            if (testedJournalInfo != null)
            {
                scope.setVariable("current.JournalInfo", testedJournalInfo);
            }
            return true;
        }
    }

    public TsiDbJournalPath(Configuration config)
    {
        super(config);
    }
}
