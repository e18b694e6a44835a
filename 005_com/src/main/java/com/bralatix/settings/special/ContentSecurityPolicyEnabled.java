/*
 * A yes/no setting whose editor also shows the server's current Content Security Policy headers,
 * rendered as HTML text with line breaks.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.settings.YesNo;

/**
 * Setting type for enabling Content Security Policy (CSP) headers.
 */
public final class ContentSecurityPolicyEnabled extends YesNo {

    private static final class Editor extends YesNoEditor {

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            boolean ret = super.modifyScope(scope, store);
            // The headers variable is set whatever the superclass returned, and that result is
            // passed through unchanged. The headers come from the server settings reached through
            // the scope's context, not from the stored value.
            scope.setVariable("currentHeadersHtml", HtmlUtil.getLiteralTextWithLineBreaks(scope.getContext().getServer().getSettings().getContentSecurityPolicy().toHeadersString()));
            return ret;
        }
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        SettingEditor editor = new Editor();
        editor.init(this);
        return editor;
    }
}
