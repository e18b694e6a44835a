/*
 * Base for settings that edit log options. Editor.process reads options from the form and saves
 * them only when getDataError returns null. modifyScope exposes the options, the log file path,
 * its size and the archived files to the view. LogFileGetProperty presents each archived file as a
 * property source with lazily computed name, size and URL.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.util.log.LogManager;
import com.bralatix.sdk.util.log.LogOptions;
import com.bralatix.sdk.util.log.LogType;

import core.traction.Engine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLogOptionsSetting extends Setting {
  
  /**
   * Each value is computed on its first request and cached, so the formatted size reflects the
   * file length at that moment.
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
      // The null check is needed because switching on a null String would throw
      // NullPointerException.
      if (name == null) {
        return null;
      }
      switch (name) {
        case "name":
          return name();
        case "formattedSize":
          return formattedSize();
        case "url":
          return url();
        default:
          return null;
      }
    }
    
    @Override
    public final String[] getPropertyNames() {
      return new String[] {"name", "formattedSize", "url"};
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
        // The URL is "/logs/" plus the file name, fully qualified by the URL generator of the
        // scope that created this object.
        url = urlgen.fullyQualify("/logs/" + name());
      }
      return url;
    }
    
  }
  
  protected static abstract class Editor <T extends LogType, L extends LogOptions> extends AbstractSettingEditor {
    
    private String enabledCheckboxLabelText;
    
    @Override
    public void init(Setting setting) {
      super.init(setting);
      // The checkbox label falls back to the localized "Enabled" when the configuration has no
      // enabled_checkbox_label.
      this.enabledCheckboxLabelText = SimpleProperties.loadString(
          setting.getConfiguration(),
          "enabled_checkbox_label",
          i18n.core("Enabled"));
    }

    protected abstract T getLogType();

    protected abstract L getLogOptions(GetProperty form);
    
    protected abstract void onSuccessfulProcess(GetProperty form, GetPutProperty store, L options);
    
    @Override
    public final boolean process(GetProperty form, GetPutProperty store) {
      // A form without a "filename" property is treated as having nothing to save: nothing is
      // validated or stored, and process reports success.
      if (form.getProperty("filename") == null) {
        return true;
      }
      
      L options = getLogOptions(form);
      String errorMessage = options.getDataError();
      if (errorMessage == null) {
        // Options are saved before onSuccessfulProcess, so the subclass hook runs after the store
        // already holds the new values.
        options.saveInstance(store);
        onSuccessfulProcess(form, store, options);
        return true;
      } else {
        // On a data error the store is left untouched and the error text is shown as the main
        // error message.
        this.mainErrorMessage = errorMessage;
        return false;
      }
    }
    
    @Override
    public final boolean modifyScope(Scope scope, GetProperty store) {
      // When the base editor declines to fill the scope, none of the log variables are set.
      if (!super.modifyScope(scope, store)) {
        return false;
      }

      L options = getLogOptions(store);

      // The private helper fills the common variables first, then the subclass's three-argument
      // overload adds its own.
      modifyScope(scope, options);
      modifyScope(scope, store, options);

      return true;
    }

    private final void modifyScope(Scope scope, L options) {
      // The options are written into the scope as read-write properties so the view can show their
      // current values.
      options.saveInstance(scope.toReadWrite());

      File logFile = options.getFile();
      
      scope.setVariable("enabledCheckboxLabel", this.enabledCheckboxLabelText);
      
      File[] files = LogManager.getArchivedFiles(logFile, 1000);

      TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
      SimpleProperties.saveSystemFile(scope, "logFilePath", logFile);

      List<GetProperty> archive = new ArrayList<GetProperty>(files.length);

      for (File file : files) {
        // archive file name
        archive.add(new LogFileGetProperty(file, urlgen));
      }
      scope.setVariable("archive", archive);

      // File.length returns 0 for a missing file, so the "n/a" fallback applies only when reading
      // the length or formatting it throws.
      try {
        long sizeBytes = logFile.length();
        SimpleProperties.saveLong(scope, "sizeBytes", sizeBytes);
        SimpleProperties.saveString(scope, "sizeFormatted", AbstractFile.getFormattedSize(sizeBytes, 0));
      } catch (Exception e) {
        SimpleProperties.saveString(scope, "sizeFormatted", "n/a");
      }
    }
    
    /**
     * Returns the home-relative form of the log file when Engine.config provides one, and
     * otherwise the file unchanged.
     */
    private final File getFileForLocalFileUrl(File logFile) {
      String correctedPath = Engine.config.getHomeRelativePath(logFile);
      if (correctedPath == null) {
        return logFile;
      }
      return new File(correctedPath);
    }

    protected abstract void modifyScope(Scope scope, GetProperty store, L options);
    
  }

}
