/*
 * Base for settings that edit JDBC connection parameters. Editor.process first clears earlier
 * messages, then asks the subclass to build parameters from the form and store. When the setting's
 * "test" flag is on, it tries the parameters. Finally it turns the collected errors into one HTML
 * error message and, on success, shows the configured confirmation text. Subclasses supply
 * processAndCreateParameters and may override testParameters.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.db.JdbcParameters;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractJdbcParametersSetting extends Setting {
  
  public static abstract class Editor <D extends JdbcParameters> extends AbstractSettingEditor {

    private final List<String> errors = new ArrayList<String>();
    public static final String 
      PROP_TEST = "test",
      FM_ACTION = "action";
    
    protected boolean
      test = false;
    
    private String confirmationMessage;
    
    @Override
    public void init(Setting setting) {
      super.init(setting);
      errors.clear();
      Configuration config = setting.getConfiguration();
      // Both the test flag and the confirmation text come from the setting's configuration once
      // per init, not per form submission.
      this.test = SimpleProperties.loadBoolean(config, PROP_TEST);
      this.confirmationMessage = SimpleProperties.loadTrimmedOrNull(config, "message_confirmation");
    }
    
    @Override
    public final boolean process(GetProperty form, GetPutProperty store) {
      // Clearing first keeps errors and confirmations from a previous process call from carrying
      // over into this one.
      clearMessages();
      boolean ret = processImpl(form, store);
      // Runs on both outcomes, so the error message always reflects only this call; the
      // confirmation is added only when processing succeeded.
      setErrorMessage();
      if (ret) {
        setConfirmationMessage();
      }
      return ret;
    }

    private final void setConfirmationMessage() {
      if (confirmationMessage != null) {
        this.mainConfirmationMessageHtml = HtmlUtil.getClassicHtmlText(confirmationMessage);
      }
    }
    
    private final void addError(String errMsg) {
      this.errors.add(errMsg);
    }
    
    private final void clearMessages() {
      this.errors.clear();
      this.mainErrorMessageHtml = null;
      this.mainConfirmationMessageHtml = null;
    }
    
    private final void setErrorMessage() {
      if (this.errors.isEmpty()) {
        this.mainErrorMessageHtml = null;
      } else {
        // Each error is converted with getClassicHtmlText, and the results are joined with <br>,
        // so two errors appear on separate lines.
        this.mainErrorMessageHtml =
            StringUtil.join(errors.stream().map(HtmlUtil::getClassicHtmlText).iterator(), "<br>");
      }
    }
    
    private final boolean processImpl(GetProperty form, GetPutProperty store) {
      D params;
      try {
        // processAndCreateParameters declares no checked exceptions, so ConfigurationException is
        // unchecked here. When it is thrown, its message becomes the only error and the connection
        // test is skipped.
        params = processAndCreateParameters(form, store);
      } catch (ConfigurationException e) {
        addError(e.getMessage());
        return false; // something was wrong with the parameters, we can't continue
      }
      
      if (test) {
        try {
          testParameters(params, form);
        } catch (Exception e) {
          addError(i18n.core("jdbc_error_message_connection_failed", new String[] {params.getDescription()}) + " " + e.getMessage());
          Debug.logError(e, "Failed to connect: " + params.getDescription()); 
          return false;
        }
      }
      
      return true;
    }
    
    /**
     * Return the instance for the configured values.
     * 
     * If the values are invalid, a ConfigurationException is thrown.
     */
    protected abstract D processAndCreateParameters(GetProperty form, GetPutProperty store);
    
    /**
     * The default test calls checkAvailableX on the parameters; overriders also receive the form
     * for extra inputs.
     */
    protected void testParameters(D params, GetProperty form) throws IOException, SQLException {
      params.checkAvailableX();
    }

  }

}
