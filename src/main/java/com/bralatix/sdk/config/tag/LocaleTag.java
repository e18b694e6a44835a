/*
 * Evaluates its body in the locale named by the name attribute, looked up through the server's
 * i18n factory; when the lookup yields null the tag is false and the body is skipped.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

public class LocaleTag extends AbstractLocaleTag {

    private static final String ATTR_NAME = "name";
    
    public LocaleTag(Configuration configuration) {
        super(configuration);
    }
    
    @Override
    protected TractionLocale getLocale(Scope scope) {
        return ServerConfiguration.getInstance().getI18nFactory().getLocale(getAttributeValue(ATTR_NAME, scope), false);
    }
}
