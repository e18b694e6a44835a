/*
 * Base class for the singleton descriptors of the built-in logs, each bound to one `LogOptions`
 * subtype. The static helpers map text mnemonics to these singletons and list all of them.
 * Instance methods read the type's current options from the server settings and push them to the
 * type's `LogWriter`, then to `onUpdateOptions`, which by default toggles the log on or off.
 * `rotate` archives the current log file and returns a localised status message. Subclasses supply
 * the options source, empty-options factory, writer and enable switch.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Descriptor for a built-in log file, with common functionality.
 *
 */
public abstract class BuiltInLogType<L extends LogOptions> implements LogType {
    private final String name;

    protected static final Server server() {
        return ServerConfiguration.getInstance().getServer();
    }

    /**
     * Convenience shortcut
     */
    protected static final ServerSettings serverSettings() {
        return server().getSettings();
    }

    /**
     * Tries to map a mnemonic to the respective built-in log type.
     *
     * @param mnemonic
     * @param defaultValue
     * @return defaultValue if the mnemonic is null or unknown
     */
    public static final BuiltInLogType<?> fromMnemonic(String mnemonic, BuiltInLogType<?> defaultValue) {
         // Matching ignores case because the mnemonic is lower-cased first, and a null mnemonic is
         // handled by the `case null` branch. For example, `"W3C"` gives `W3cLogType`, while
         // `"foo"` or null gives `defaultValue`.
         return switch (StringUtils.lowerCase(mnemonic)) {
             case "log", "activity" -> ActivityLogType.getInstance();
             case "debug" -> DebugLogType.getInstance();
             case "stats", "statistic" -> StatsLogType.getInstance();
             case "w3c", "exlf" -> W3cLogType.getInstance();
             case "usercreation", "user_creation" -> UserCreationLogType.getInstance();
             case null, default -> defaultValue;
         };
    }

    /**
     * The order is fixed, with user creation deliberately last. The list comes from
     * `Arrays.asList`, so elements cannot be added or removed.
     */
    public static final List<BuiltInLogType<?>> getAllTypes() {
        return Arrays.asList(
                ActivityLogType.getInstance(),
                DebugLogType.getInstance(),
                StatsLogType.getInstance(),
                W3cLogType.getInstance(),
                // user creation last
                UserCreationLogType.getInstance()
                );
    }

    /**
     * Rotates the built in log for the passed value
     *
     * @param targetLogType
     *    either 'log', 'debug', 'stats', 'w3c', or 'userCreation'
     * @return the status message of the rotation
     * @throws IllegalArgumentException
     *   if the given log type does not exist
     */
    public static final String rotateForBuiltInLogType(String targetLogType) {
        // A null default is passed on purpose, so an unknown or null name reaches the
        // `IllegalArgumentException` below instead of rotating some other log.
        final BuiltInLogType<?> type = fromMnemonic(targetLogType, null);

        if (type == null) {
            throw new IllegalArgumentException("Unknown log type '" + targetLogType + "'.");
        }

        return type.rotate();
    }

    protected BuiltInLogType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "BuiltInLogType:" + this.name;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    /**
     * When requested, the log file's parent directory is checked and created before the options
     * reach the writer. A failure there raises `MessageException`, and the options are then not
     * applied.
     */
    public final void initOptions(boolean ensureContainingFolder) throws MessageException {
        final L options = getOptions();
        if (ensureContainingFolder) {
            JavaFileUtil.checkAndCreateDir(options.getFile().getParentFile(), "Directory for " + getName(), MessageException.class);
        }
        updateOptions(options);
    }

    public final void updateOptions() {
        updateOptions(getOptions());
    }

    /**
     * Only `RuntimeException`s are caught. They are logged through `Debug` instead of propagating,
     * so one failing log type does not abort the caller.
     */
    public final void updateOptionsSafe() {
        try {
            updateOptions();
        } catch (RuntimeException e) {
            Debug.logError(e, "Failed to update the options for " + this);
        }
    }

    /**
     * The writer receives the options before `onUpdateOptions` runs, so by the time the enable
     * switch is flipped the writer already holds the new options.
     */
    private final void updateOptions(L options) {
        getLogWriter().updateOptions(options);
        onUpdateOptions(options);
    }

    /**
     * Log rotation
     *
     * @return status message
     */
    public final String rotate() {
        // The file name is read from the current options before rotating, so the message can name
        // the old file. A null result from `rotate` gives the "empty log file not archived"
        // message.
        final File currentFile = getOptions().getFile();

        final File newFile = rotate(currentFile, new Date());

        if (newFile != null) {
            return i18n.core("ssetup_serverfiles_moved_file_message", currentFile.getName(), newFile.getName());
        } else {
            return i18n.core("ssetup_serverfiles_empty_logfile_not_archived_message");
        }
    }

    public abstract L getOptions();

    /**
     * Builds fresh options from the given properties rather than reading the server settings, so
     * the live configuration is left unchanged.
     */
    @Override
    public final L createOptions(GetProperty config) {
        final L options = createEmptyOptions();
        options.loadInstance(config);
        return options;
    }

    protected abstract L createEmptyOptions();

    protected abstract LogWriter getLogWriter();

    /**
     * The default reaction just applies the enabled flag; subclasses can override this and should
     * call `super` to keep that behaviour.
     */
    protected void onUpdateOptions(L options) {
        setEnabled(options.isEnabled());
    }
}
