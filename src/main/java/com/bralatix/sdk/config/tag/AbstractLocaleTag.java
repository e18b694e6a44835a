package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.ThreadLocalData;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class AbstractLocaleTag extends BooleanScopeTag {

    private static final String ATTR_SET_CURRENT = "setCurrent";
    
    public AbstractLocaleTag(Configuration configuration) {
        super(configuration);
    }
    
    /**
     * Sets the current thread locale to the desired locale for the scope of this tag.
     * 
     * {@inheritDoc}
     */
    @Override
    public final void evalTrueChildren(Scope scope, PrintWriter out)
            throws IOException {
        
        // Returns null when the thread locale was left unchanged, so the finally block below
        // restores only what this tag actually replaced.
        TractionLocale oldLocale = setThreadLocale(scope);
        try {
            super.evalTrueChildren(scope, out);
        } finally {
            // Restoring in finally keeps a failing child evaluation from leaving the swapped
            // locale on a pooled thread.
            if (oldLocale != null)
                ThreadLocalData.setLocale(oldLocale);
        }
    }

    
    /**
     * Returns the locale to include in the tag.
     */
    protected abstract TractionLocale getLocale (Scope scope);
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isTrue(Scope scope) {
        // A null locale makes the tag false, so the body is skipped and the thread locale is never
        // touched.
        TractionLocale locale = getLocale(scope);
        
        if (locale != null) {
            // Must run before evalTrueChildren, which reads this current locale back out of the
            // scope to set the thread locale.
            scope.setCurrent(TractionLocale.class, locale);
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns true if this tag should set the desired locale as the current thread locale when evaluated, allowing for things like
     * data lookups to occur in the requested locale.
     * 
     * By default, returns the value of the setCurrent attribute.
     */
    protected boolean shouldSetCurrentForThread (Scope scope) {
        return getBooleanAttributeValue(ATTR_SET_CURRENT, scope);
    }
    
    /**
     * Set the requested locale as the current thread locale.
     * 
     * The locale will only be set as the current thread locale, as per shouldSetCurrentForThread(Scope).
     * 
     * @param scope
     * @return The current thread locale before being changed, to be used to restore the thread locale once the tag body has been evaluated.
     */
    private final TractionLocale setThreadLocale (Scope scope) {
        TractionLocale oldLocale = null;
        
        if (shouldSetCurrentForThread(scope)) {
            // Read from the scope rather than calling getLocale again, so the locale is resolved
            // only once per evaluation.
            TractionLocale locale = scope.getCurrent(TractionLocale.class);
            if (locale != null) {
                // ThreadLocalData.setLocale returns the previous value, which the caller needs for
                // the restore.
                oldLocale = ThreadLocalData.setLocale(locale);
            }
        }
        
        return oldLocale;
    }

}
