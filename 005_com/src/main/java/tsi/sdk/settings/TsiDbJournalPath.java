/*
 * Text setting for a journal directory path whose editor checks the path before storing it, driven
 * by the form's "action" field. With no action nothing is stored. "create" requires that the path
 * not yet exist and that its canonical parent be writable. "add" requires an existing readable
 * directory, not already registered as a file journal, in which a test journal configuration can
 * find and use a journal. A successful "add" check keeps the tested JournalInfo in the editor, and
 * modifyScope later exposes it alongside the canonical form of the current value. Each failing
 * check sets mainErrorMessage and makes process return false.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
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

public class TsiDbJournalPath
    extends TextArea
{
    @Override
    public SettingEditor getEditor(SettingContainer container)
    {
        TsiDbJournalPath.Editor ret = new TsiDbJournalPath.Editor();
        ret.init(this);
        return ret;
    }

    public static final class Editor
        extends TextArea.Editor
    {
        private static final String FM_ACTION = "action";
        private static final String ACTION_CREATE = "create";
        private static final String FM_SKIP_TEST = "skiptest";
        private static final String ACTION_ADD = "add";

        private TsiDbJournalInfo testedJournalInfo;

        public Editor()
        {
        }

        /**
         * Every check and modifyScope resolve the entered text through the engine configuration,
         * so they all judge the same File.
         */
        private static final File getDirectory(String path)
        {
            return Engine.config.getFileOrHomeDirectoryRelativeFile(path);
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store)
        {
            String action = SimpleProperties.loadString(form, FM_ACTION, null);
            if (action == null)
            {
                return true;
            }

            // StringUtils.isWhitespace is also true for an empty string, so an empty action is
            // rejected here rather than treated as absent.
            if (StringUtils.isWhitespace(action))
            {
                mainErrorMessage = "No action specified. What am I doing with this path?";
                return false;
            }

            String path = SimpleProperties.loadString(form, null, null);
            // Blank covers null, empty and whitespace-only text; the message receives the value as
            // submitted.
            if (StringUtils.isBlank(path))
            {
                mainErrorMessage = i18n.core("jsetup_invalid_journal_path_message", new String[]{path});
                return false;
            }

            // The skip flag is read before the action is compared, so any non-blank action, even
            // an unrecognised one, stores the path unchecked when skiptest is true.
            if (SimpleProperties.loadBoolean(form, FM_SKIP_TEST, false))
            {
                SimpleProperties.saveString(store, null, path);
                return true;
            }

            if (ACTION_CREATE.equals(action))
            {
                if (!testAllowedToCreate(path))
                {
                    return false;
                }
                SimpleProperties.saveString(store, null, path);
                return true;
            }

            if (ACTION_ADD.equals(action))
            {
                if (!testExistenceAndValidity(path))
                {
                    return false;
                }
                SimpleProperties.saveString(store, null, path);
                return true;
            }

            mainErrorMessage = "Unrecognized action '" + action + "'.";
            return false;
        }

        /**
         * Runs the checks in order and stops at the first failure, so the journal probe and the
         * cached JournalInfo are reached only for a readable, unregistered directory.
         */
        private final boolean testExistenceAndValidity(String path)
        {
            File dir = getDirectory(path);

            if (!canFindAndReadJournalDirectory(dir, path))
            {
                return false;
            }

            if (journalDirectoryAlreadyRegistered(dir, path))
            {
                return false;
            }

            if (!directoryHasValidJournal(dir, path))
            {
                return false;
            }

            return true;
        }

        private final boolean canFindAndReadJournalDirectory(File dir, String path)
        {
            if (!dir.exists() || !dir.isDirectory())
            {
                mainErrorMessage = i18n.core("jsetup_invalid_journal_path_message", new String[]{path});
                return false;
            }
            if (!dir.canRead())
            {
                mainErrorMessage = i18n.core("jsetup_unable_to_read_journal_message", new String[]{path});
                return false;
            }
            return true;
        }

        /**
         * Returns true when the path is already known, which the caller treats as a failure.
         */
        private final boolean journalDirectoryAlreadyRegistered(File dir, String path)
        {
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

            // Only journals of type "file" are listed, and each entry is cast to
            // TsiDbFileJournalInfo. The match is exact string equality against the canonical path,
            // so different spellings of one directory still meet here.
            for (JournalInfo<?> existing : ServerAdmin.getDbList().getKnownDbs(Collections.singleton("file")))
            {
                TsiDbFileJournalInfo tsiDbExisting = (TsiDbFileJournalInfo) existing;
                if (tsiDbExisting.getPath().equals(canonicalPath))
                {
                    mainErrorMessage = i18n.core("jsetup_journal_already_added_message",
                        new String[]{tsiDbExisting.getPath()});
                    return true;
                }
            }

            return false;
        }

        private final boolean directoryHasValidJournal(File dir, String path)
        {
            TsiDbJournalInfo ji = getJournalInfo(path);
            if (ji == null)
            {
                mainErrorMessage = "Can't find journal path " + path;
                return false;
            }

            TestResult result = ji.canFindAndUse();
            if (!result.succeeded)
            {
                // The failure text comes from the exception carried in the test result.
                mainErrorMessage = result.exception.getMessage();
                return false;
            }

            // Kept for modifyScope, which publishes it as current.JournalInfo.
            this.testedJournalInfo = ji;
            return true;
        }

        /**
         * Builds the same class and path properties a file journal configuration would have and
         * asks DbList for a configuration meant for testing. A null result means none could be
         * made; otherwise the JournalInfo is opened in INSPECTION mode.
         */
        private final TsiDbJournalInfo getJournalInfo(String path)
        {
            Properties journalConfigProps = new Properties();
            journalConfigProps.put("class", TsiDbFileJournalConfig.class.getName());
            journalConfigProps.put("path", path);

            AbstractTsiDbJournalConfig journalConfig = DbList.getInstance().createJournalConfigForTesting(
                journalConfigProps,
                AbstractTsiDbJournalConfig.class);
            if (journalConfig == null)
            {
                return null;
            }

            return journalConfig.getJournalInfo(JournalInfo.Mode.INSPECTION);
        }

        private final boolean testAllowedToCreate(String path)
        {
            File dir = getDirectory(path);

            if (journalDirectoryInvalidOrExists(dir, path))
            {
                return false;
            }

            return true;
        }

        /**
         * Returns true to reject. The path is canonicalized first, and a failure there ends the
         * check. An existing file or directory is then refused, and finally the canonical parent
         * must be writable.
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

            // The existence test uses the File as entered, while the message shows both it and its
            // canonical form.
            if (dir.exists())
            {
                mainErrorMessage = i18n.core(
                    "jsetup_file_or_dir_already_exists",
                    new String[]{JavaFileUtil.getFileDebugString(dir, canonicalDir)});
                return true;
            }

            // Taking the parent of the canonical form yields an absolute directory even for a
            // relative entry such as "journal".
            File parentDir = canonicalDir.getParentFile();
            try
            {
                if (!parentDir.canWrite())
                {
                    mainErrorMessage = i18n.core("jsetup_unable_to_create_dir_message", new String[]{path});
                    return true;
                }
                return false;
            }
            catch (SecurityException e)
            {
                mainErrorMessage = "Could not get parent directory for " + path + ": " + e.getMessage();
                return true;
            }
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store)
        {
            if (!super.modifyScope(scope, store))
            {
                return false;
            }

            String path = getCurrentValue(store);
            String canonicalPath;
            // With no stored value, canonicalPath is still set, as an empty string.
            if (path == null)
            {
                canonicalPath = "";
            }
            else
            {
                canonicalPath = JavaFileUtil.getCanonicalFile(getDirectory(path)).getPath();
            }
            scope.setVariable("canonicalPath", canonicalPath);

            // Set only after a successful "add" check on this editor instance.
            if (this.testedJournalInfo != null)
            {
                scope.setVariable("current.JournalInfo", this.testedJournalInfo);
            }

            return true;
        }

    } // end static class "Editor"
}
