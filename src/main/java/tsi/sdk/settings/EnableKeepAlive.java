/*
 * A yes/no setting whose editor is forced read-only when the current user directory reports that
 * keep-alive is required for the current request. Otherwise it keeps the read-only state of the
 * base YesNo editor.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.YesNo;

import tsi.auth.AuthProvider;

public final class EnableKeepAlive extends YesNo {
  
    public static final class Editor extends YesNoEditor {

        public Editor(SettingContainer container, YesNo setting) {
            super(container, setting);
        }

        @Override
        public final boolean isReadOnly(Scope scope, GetProperty store) {
          // A read-only result from the base editor wins. Only when it is false does the
          // directory's keep-alive requirement for this request decide.
          if (super.isReadOnly(scope, store)) return true;
          return AuthProvider.getCurrentUserDirectory()
                             .getRequiresKeepAlive(scope.getContext().getRequest());
        }
    }

    public EnableKeepAlive(Configuration config) {
        super(config);
    }


    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }
}
