/*
 * Evaluates its children only when the name attribute resolves to a locale, and records that
 * locale as the scope's current one. When setCurrent is true, the thread's locale is switched to
 * the scope's current locale while the children are evaluated, and restored afterwards.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;

import java.io.IOException;
import java.io.PrintWriter;

public class LocaleTag extends BooleanScopeTag {
    public LocaleTag(Configuration config) {
        super(config);
    }


    private static final String ATTR_NAME = "name";
    private static final String ATTR_SET_CURRENT = "setCurrent";

    @Override
    public final void evalTrueChildren(Scope scope, PrintWriter out) throws IOException {
        // Whatever setThreadLocale returns is passed back to ThreadLocalData.setLocale in the
        // finally block, even if a child throws; a null result means the thread locale was never
        // changed.
        TractionLocale restoreFromThread = setThreadLocale(scope);
        try {
            super.evalTrueChildren(scope, out);
        } finally {
            if (restoreFromThread != null) {
                ThreadLocalData.setLocale(restoreFromThread);
            }
        }
    }

    @Override
    public final boolean isTrue(Scope scope) {
        TractionLocale locale = getLocale(scope);
        if (locale != null) {
            LocalesTag.setCurrentLocale(scope, locale);
            return true;
        }
        return false;
    }

    protected TractionLocale getLocale(Scope scope) {
        return ServerConfiguration.getInstance().getI18nFactory().getLocale(getAttributeValue(ATTR_NAME, scope), false);
    }

    protected boolean shouldSetCurrentForThread(Scope scope) {
        // False is passed as the fallback, so the thread locale is left alone unless setCurrent
        // converts to true.
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SET_CURRENT, scope), false);
    }

    private final TractionLocale setThreadLocale(Scope scope) {
        if (shouldSetCurrentForThread(scope)) {
            TractionLocale current = LocalesTag.getCurrentLocale(scope);
            if (current != null) {
                return ThreadLocalData.setLocale(current);
            }
        }
        return null;
    }

}
