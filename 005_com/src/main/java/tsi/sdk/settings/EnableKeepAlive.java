package tsi.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.YesNo;

import tsi.auth.AuthProvider;

/**
 * A widget to enable or disable Keep Alive.
 * The widget is read-only when the current user directory requires keep alive.
 *
 */
public final class EnableKeepAlive extends com.bralatix.settings.YesNo {

	public static final class Editor extends YesNo.YesNoEditor {
        
		public Editor() {
			super();
		}
    
        /**
         * Read-only either by the parent rule or when the current user directory requires keep
         * alive for this request.
         */
        public final boolean isReadOnly(Scope scope, GetProperty store) {
            return super.isReadOnly(scope, store) ||
                AuthProvider.getCurrentUserDirectory().getRequiresKeepAlive(scope.getContext().getRequest());
		}
	}
    
    // Standard Setting implementation methods
    // =======================================
    
    public final SettingEditor getEditor(SettingContainer container) {
        final Editor ret = new Editor();
        // The container is not used; this editor depends only on the setting.
        ret.init(this);
        return ret;
    }
}
