/*
 * Shared editor for settings that configure and view a log. process saves options built from the
 * form when they report no data error, and modifyScope puts the stored options, the current log
 * file's path and size, and a list of archived files into the page scope. Each archived file is
 * wrapped so its name, formatted size and download URL are worked out only when asked for and then
 * kept. Subclasses supply the log type, how options are built from properties, a hook run after
 * saving, and extra scope variables.
 */
package tsi.sdk.settings;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.log.LogManager;
import com.bralatix.sdk.util.log.LogOptions;
import com.bralatix.sdk.util.log.LogType;

import core.traction.Engine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Base class for the log viewing {@link Setting}s. Each log is just a different implementation of the {@link LogType}, so this
 * class just manages the generic UI.
 */
public abstract class AbstractLogOptionsSetting extends Setting {

   /**
    * Each value is computed on first request and cached, so the size shown is the file length at
    * that first read.
    */
   private static final class LogFileGetProperty implements GetProperty {
      private final File file;
      private final TractionUrlGenerator urlgen;
      private String name;
      private String formattedSize;
      private String url;

      private LogFileGetProperty(File file, TractionUrlGenerator urlgen) {
         this.file = file;
         this.urlgen = urlgen;
      }

      @Override
      public final String getProperty(String name) {
         // The null check is needed because a switch on a null String throws NullPointerException;
         // unknown names also give null.
         return name == null ? null : switch (name) {
         case "name" -> name();
         case "formattedSize" -> formattedSize();
         case "url" -> url();
         default -> null;
         };
      }

      @Override
      public final Set<String> getPropertyNames() {
         // These are the same three keys getProperty answers, so callers that loop over the names
         // get a value for each.
         return ImmutableSet.of("name", "formattedSize", "url");
      }

      private final String name() {
         if (name == null) {
            name = file.getName();
         }
         return name;
      }

      private final String formattedSize() {
         if (formattedSize == null) {
            formattedSize = AbstractFile.getFormattedSize(file.length(), 0);
         }
         return formattedSize;
      }

      private final String url() {
         if (url == null) {
            // Uses name(), so the file name is cached too, and the generator taken from the scope
            // turns the "/logs/" path into a full URL.
            url = urlgen.fullyQualify("/logs/" + name());
         }
         return url;
      }
   }

   protected static abstract class Editor<T extends LogType, L extends LogOptions> extends AbstractSettingEditor {
      private final String enabledCheckboxLabelText;

      public Editor(SettingContainer container, Setting setting) {
         super(container, setting);

         enabledCheckboxLabelText = SimpleProperties.loadString(setting.getConfiguration(), "enabled_checkbox_label", i18n.core("Enabled"));
      }

      protected abstract T getLogType();

      protected abstract L getLogOptions(GetProperty form);

      protected abstract void onSuccessfulProcess(GetProperty form, GetPutProperty store, L options);

      @Override
      public final boolean process(GetProperty form, GetPutProperty store) {
         // A submission without a "filename" field counts as success and saves nothing.
         if (form.getProperty("filename") == null) {
            return true;
         }

         L options = getLogOptions(form);
         // A null data error means the options are valid; they are then saved to store before the
         // subclass hook runs, while on error nothing is saved and the message is shown.
         String errorMessage = options.getDataError();
         if (errorMessage == null) {
            options.saveInstance(store);
            onSuccessfulProcess(form, store, options);
            return true;
         } else {
            mainErrorMessage = errorMessage;
            return false;
         }
      }

      @Override
      public final boolean modifyScope(Scope scope, GetProperty store) {
         // If the base scope setup fails, none of the log variables are set.
         if (!super.modifyScope(scope, store)) {
            return false;
         }

         // Options come from the stored values, not a form, and the common variables are set
         // before the subclass hook is called.
         L options = getLogOptions(store);
         modifyScope(scope, options);
         modifyScope(scope, store, options);
         return true;
      }

      private final void modifyScope(Scope scope, L options) {
         // expose the options in the scope
         options.saveInstance(scope.toReadWrite());

         File logFile = options.getFile();
         scope.setVariable("enabledCheckboxLabel", enabledCheckboxLabelText);
         File[] files = LogManager.getArchivedFiles(logFile, 1000);

         TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
         SimpleProperties.saveSystemFile(scope, "logFilePath", logFile);

         // Sized to the archived file count, with one lazy wrapper per file.
         List<GetProperty> archive = new ArrayList<>(files.length);
         for (File file : files) {
            archive.add(new LogFileGetProperty(file, urlgen));
         }
         scope.setVariable("archive", archive);

         // If reading or saving the size throws, "n/a" is shown and sizeBytes may be missing from
         // the scope.
         try {
            long sizeBytes = logFile.length();
            SimpleProperties.saveLong(scope, "sizeBytes", sizeBytes);
            SimpleProperties.saveString(scope, "sizeFormatted", AbstractFile.getFormattedSize(sizeBytes, 0));
         } catch (Exception e) {
            SimpleProperties.saveString(scope, "sizeFormatted", "n/a");
         }
      }

      private final File getFileForLocalFileUrl(File logFile) {
         String correctedPath = Engine.config.getHomeRelativePath(logFile);
         if (correctedPath == null) {
            // no home relative path, so fall back to the original file
            return logFile;
         } else {
            File tmp = new File(correctedPath);
            return tmp;
         }
      }

      /**
       * Called after the common log variables are in the scope, with the same options object.
       */
      protected abstract void modifyScope(Scope scope, GetProperty store, L options);
   }

   public AbstractLogOptionsSetting(Configuration config) {
      super(config);
   }

}
