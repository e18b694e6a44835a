/*
 * Extends the yes/no editor so that, besides the usual options, the template receives the server's
 * current Content-Security-Policy headers as HTML with line breaks.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.settings.YesNo;

/**
 * A yes/no setting for the {@code Content-Security-Policy} (CSP) header; its editor also shows
 * the headers of the server's current policy.
 */
public final class ContentSecurityPolicyEnabled extends YesNo {

    private static final class Editor extends YesNoEditor {
        public Editor(SettingContainer container, YesNo setting) {
            super(container, setting);
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            // The headers variable is set even when the superclass returns false, and that result
            // is passed on unchanged.
            boolean ret = super.modifyScope(scope, store);
            // The policy is read from the server settings of the scope's context when the editor
            // renders, not from this setting's stored value.
            scope.setVariable(
                    "currentHeadersHtml",
                    HtmlUtil.getLiteralTextWithLineBreaks(
                            scope.getContext()
                                    .getServer()
                                    .getSettings()
                                    .getContentSecurityPolicy()
                                    .toHeadersString()
                    )
            );
            return ret;
        }
    }

    public ContentSecurityPolicyEnabled(Configuration config) {
        super(config);
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }
}
