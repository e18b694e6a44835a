package tsi.sdk.settings;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A wrapper for a text input which can either validate a host or ip address
 * or check for an empty string in addition to the base validation.
 * This is used primarily for the bind address.
 */
public class InternetAddress extends TextArea{
    /**
     * Returns this package's editor so the validate and allow_empty options are honoured.
     */
    @Override
    public SettingEditor getEditor(SettingContainer container) {
        InternetAddress.Editor ret = new InternetAddress.Editor();
        ret.init(this);
        return ret;
    }

    /**
     * Editor used for bind address.
     * Allows for validation of the inputted bind address.
     *
     */
    public static class Editor extends TextArea.Editor{
        public static final String PROP_NAME_VALIDATE ="validate";
        public static final String PROP_NAME_ALLOW_EMPTY ="allow_empty";

        protected boolean validate = false;
        protected boolean allowEmpty = false;

        @Override
        public void init(Setting setting) {
            super.init(setting);
            // Both flags default to false, so with no configuration the input is accepted without
            // any address check.
            validate = SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_NAME_VALIDATE, false);
            allowEmpty = SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_NAME_ALLOW_EMPTY, false);
        }
        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            // Cleared first so an error from an earlier submission does not block this one.
            mainErrorMessage = null;
            // When "usedefault" is set the value is null and all address checks are skipped.
            String newValue = SimpleProperties.loadBoolean(form, "usedefault", false) ? null : form.getProperty(null);

            if ((newValue != null) && (validate)) {
                if (!newValue.isBlank()) {
                    try {
                        // The result is discarded; only the lookup failure matters. A host name
                        // may cause a DNS lookup here.
                        InetAddress.getByName(newValue);
                    } catch (UnknownHostException uhe) {
                        mainErrorMessage = i18n.core("ssetup_network_invalid_bind_address_message", new String[] {newValue});
                    }
                }
                else{// if we are allowing empty values for this, that is fine.
                    // A blank value passes only when allow_empty is configured; otherwise it is
                    // rejected.
                    if(!allowEmpty){
                        mainErrorMessage = "You must enter an address.";
                    }
                }
            }
            // The base processing runs only when this validation passed, so an invalid address is
            // never stored.
            return ((mainErrorMessage == null) && super.process(form, store));
        }
    }
}
