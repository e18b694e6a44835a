/*
 * A text-area setting for the server base address: its editor trims a submitted URL down to scheme
 * and host before storing it, stores null when the default flag is set, and fills the current base
 * URL into the setting description.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;

import java.text.MessageFormat;

import tsi.admin.ServerAdmin;

public class ServerAddress extends TextArea {

    @Override
    public SettingEditor getEditor( SettingContainer container ) {
        Editor ret = new Editor();
        ret.init(this);
        return ret;
    }

    public class Editor extends TextArea.Editor {
        @Override
        public boolean process( GetProperty form, GetPutProperty store ) {
            String useDefaultStr = SimpleProperties.loadString(form, "usedefault", null);
            String newValueRaw = SimpleProperties.loadString(form, null, null);
            // When neither the value nor the default flag was submitted, nothing is stored, and
            // processing still counts as successful.
            if ( newValueRaw==null && useDefaultStr==null )
                return true;
            // A true-like usedefault value overrides any typed text, so null is stored.
            String serverBase =
                    NativeTypeConversion.stringToBoolean(useDefaultStr, false)
                    ? null // user wants default, flagged by the "usedefault" field
                    : form.getProperty(null);

            if (serverBase != null) {
                // if the user has entered a full URL, cut it clean at the domain
                int colonSlashSlash = serverBase.indexOf("://");
                if (colonSlashSlash != -1) {
                    int slash = serverBase.indexOf('/', colonSlashSlash + 3);
                    if(slash != -1) {
                        serverBase = serverBase.substring(0, slash);
                    }
                }
            }

            storeProcessedValue(form, store, serverBase);

            return true;
        }


        @Override
        public boolean modifyScope( Scope scope, GetProperty store ) {
            boolean ret = super.modifyScope(scope, store);
            if ( ret ) {
                String desc = SimpleProperties.loadString(scope, "setting.description", null);
                // The description is a MessageFormat pattern whose placeholder receives the
                // current base URL in bold, followed by a line break.
                if ( desc!=null )
                    scope.setVariable("setting.description", MessageFormat.format(desc,
                        "<b>"+ServerAdmin.getServerDataInterpreter().getServerBaseURL()+"</b><br>"));
            }
            return ret;
        }

    }

}
