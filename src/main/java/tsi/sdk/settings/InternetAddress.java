/*
 * A text setting whose editor can check that a submitted value resolves as a host name or IP
 * address before it is stored. When constructed, the editor reads two flags from the setting's
 * configuration, "validate" and "allow_empty". process uses them to decide whether to try
 * resolution and whether a blank value is an error. Any error is left in mainErrorMessage and
 * keeps the superclass from storing the value.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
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
 * A setting appropriate for an IP address or domain name, the main feature of
 * which is that it can validate values.
 *
 */
public class InternetAddress extends com.bralatix.settings.TextArea {
    /**
     * The TMPL Editor.
     */
    public static class Editor extends com.bralatix.settings.TextArea.Editor {

        /**
         * Configuration keys read once in the editor constructor; both default to false when
         * absent.
         */
        public static final String PROP_NAME_VALIDATE = "validate";
        public static final String PROP_NAME_ALLOW_EMPTY = "allow_empty";

        protected boolean validate;
        protected boolean allowEmpty;

        public Editor(SettingContainer container, Setting setting) {
            super(container, setting);

            Configuration settingConfig = setting.getConfiguration();
            validate = SimpleProperties.loadBoolean(settingConfig, PROP_NAME_VALIDATE, false);
            allowEmpty = SimpleProperties.loadBoolean(settingConfig, PROP_NAME_ALLOW_EMPTY, false);
        }

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            // Cleared first so that an error left from an earlier call cannot block this
            // submission.
            mainErrorMessage = null;

            // A "usedefault" submission yields null and so skips validation entirely.
            String newValue = SimpleProperties.loadBoolean(form, "usedefault", false) ? null : form.getProperty(null);

            if (newValue != null && validate) {
                if (!newValue.isBlank()) {
                    try {
                        // Resolution goes through java.net and may involve a name lookup; the
                        // returned address is discarded, and only an UnknownHostException matters.
                        InetAddress.getByName(newValue);
                    } catch (UnknownHostException uhe){
                        mainErrorMessage = i18n.core("ssetup_network_invalid_bind_address_message", new String[] { newValue });
                    }
                } else if (! allowEmpty) {
                    mainErrorMessage = "You must enter an address.";
                }
            }

            // Short-circuit: super.process runs, and the value is stored, only when no error was
            // recorded above.
            return (mainErrorMessage == null
                    && super.process(form, store));
        }

    }

    public InternetAddress(Configuration config) {
        super(config);
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }
}
