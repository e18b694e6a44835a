/*
 * Lets an admin setting editor turn submitted form values into JDBC parameters and, when the
 * setting's "test" flag is on, try the connection before accepting them. A call to process clears
 * old messages, runs processImpl, then builds the error HTML and, only on success, the
 * confirmation HTML. Subclasses build the parameters and may replace the connection test, while
 * the base class owns the error list and the messages.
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
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base setting for editing JDBC parameters, optionally testing the connection before accepting them.
 */
public abstract class AbstractJdbcParametersSetting extends Setting {

   /**
    * D is the concrete parameter type that the subclass's processAndCreateParameters returns and
    * that testParameters checks.
    */
   public abstract static class Editor<D extends JdbcParameters> extends AbstractSettingEditor {
      private final List<String> errors = new ArrayList<>();

      public final static String PROP_TEST = "test";
      public final static String FM_ACTION = "action";

      protected final boolean test;
      private final String confirmationMessage;

      public Editor(SettingContainer container, Setting setting) {
         super(container, setting);

         errors.clear();
         Configuration config = setting.getConfiguration();
         // Read once when the editor is built, so it decides for the editor's whole life whether
         // processImpl runs a connection test.
         test = SimpleProperties.loadBoolean(config, PROP_TEST);
         // Null when the setting has no "message_confirmation" value, in which case a successful
         // process leaves the confirmation empty.
         confirmationMessage = SimpleProperties.loadTrimmedOrNull(config, "message_confirmation");
      }

      @Override
      public final boolean process(GetProperty form, GetPutProperty store) {
         // run processImpl() method
         clearMessages();

         // setErrorMessage runs whatever processImpl returns, so a failed run always shows the
         // errors it collected, and clearMessages above keeps errors from an earlier submission
         // out of them.
         boolean ret = processImpl(form, store);

         setErrorMessage();
         if (ret) {
            setConfirmationMessage();
         }

         return ret;
      }

      private final void setConfirmationMessage() {
         if (confirmationMessage != null) {
            mainConfirmationMessageHtml = HtmlUtil.getClassicHtmlText(confirmationMessage);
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
            // Each error is made HTML on its own before joining, so errors "A" and "B" give the
            // HTML of A, then "<br>", then the HTML of B.
            this.mainErrorMessageHtml = StringUtil.join(this.errors.stream().map(HtmlUtil::getClassicHtmlText).iterator(), "<br>");
         }
      }

      private final boolean processImpl(GetProperty form, GetPutProperty store) {
         final D params;

         try {
            params = processAndCreateParameters(form, store);
         } catch (ConfigurationException e) {
            addError(e.getMessage());
            return false;
         }

         if (test) {
            try {
               testParameters(params, form);
            } catch (Exception e) {
               addError(i18n.core("jdbc_error_message_connection_failed", new String[] { params.getDescription() }) + " " + e.getMessage());

               Debug.logError(e, "Failed to connect: " + params.getDescription());
               return false;
            }
         }

         return true;
      }

      /**
       * Must return usable parameters or throw ConfigurationException, whose message is shown to
       * the user.
       */
      protected abstract D processAndCreateParameters(GetProperty form, GetPutProperty store);

      /**
       * @param form
       *           in case implementations need to add more fields to the properties
       */
      protected void testParameters(D params, GetProperty form) throws IOException, SQLException {
         // Default test; overriders can also read extra fields from form before checking.
         params.checkAvailableX();
      }

   }

   public AbstractJdbcParametersSetting(Configuration config) {
      super(config);
   }

}
