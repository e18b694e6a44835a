/*
 * Looks up localized messages and formats numbers for the current thread's locale. Every lookup
 * goes through msg with a bundle, key, default and locale. The bundle name is mapped through the
 * i18n factory of the bootstrap configuration when it is ready, or else of the server
 * configuration, and a missing locale falls back to the thread's. The core methods fix the bundle
 * to @core, and the MessageFormat variants substitute arguments into the pattern they look up.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.i18nFactory;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.ResourceBundle;

public class i18n
{
    public static final String ERROR_STRING_PREFIX = "I18N ERROR: ";
    
    public static final String BUNDLE_CORE = "@core";

    public static final String core(final String key)
    {
        return msg(BUNDLE_CORE, key);
    }
    
    public static final String core(final String key, String def)
    {
        return msg(BUNDLE_CORE, key, def);
    }
    
    public static final String core(final String key, final TractionLocale locale)
    {
        return msg(BUNDLE_CORE, key, locale);
    }
    
    public static final String core(final String key, String def, final TractionLocale locale)
    {
        return msg(BUNDLE_CORE, key, def, locale);
    }

    /**
     * Arguments fill {0}, {1} and so on in the pattern. In MessageFormat an apostrophe quotes
     * text, so a literal apostrophe in a message must be written twice.
     */
    public static final String core(final String key, String def, final Object[] args)
    {
        return new MessageFormat(core(key, def)).format(args);
    }
    
    /**
     * A call with exactly one String after the key, such as core(k, "x"), resolves to core(key,
     * def) rather than to this varargs form. The String then becomes the default and is not
     * substituted.
     */
    public static final String core(final String key, final Object... args)
    {
        return new MessageFormat(core(key)).format(args);
    }
    
    public static final String msg(final String bundle, final String key)
    {
        return msg(bundle, key, null, null);
    }
    
    public static final String msg(final String bundle, final String key, final String def)
    {
        return msg(bundle, key, def, null);
    }
    
    public static final String msg(final String bundle, final String key, final TractionLocale locale)
    {
        return msg(bundle, key, null, locale);
    }
    
    private static final i18nFactory getI18nFactory( ) 
    {
        // Falls back to the server configuration while the bootstrap configuration is not ready.
        final BootstrapConfiguration bootstrap = BootstrapConfiguration.getInstanceIfReady();
        if ( bootstrap == null )
        {
            return ServerConfiguration.getInstance().getI18nFactory();
        }
        return bootstrap.getI18nFactory();
    }

    public static final String msg(final String bundle, final String key, final String def, TractionLocale locale)
    {
        try
        {
            final i18nFactory factory = getI18nFactory(); 
            String realbundle = factory.getBundle(bundle);
            
            if (locale == null)
            {
                locale = ThreadLocalData.getLocale();
            }
                
            ResourceBundle rb = ResourceBundle.getBundle(realbundle, locale.getLocale());
            return rb.getString(key);
        }
        catch (Exception e)
        {
            Debug.i18n.printStackTrace(e);
        }
        
        return def != null
            ? def 
            : ERROR_STRING_PREFIX + ((bundle != null) ? bundle : "") + '#' +  key;
    }
    
    public static final String msg(final String bundle, final String key, final Object[] args)
    {
        return new MessageFormat(msg(bundle, key)).format(args);
    }
    
    public static final TractionLocale getLocale()
    {
        return ThreadLocalData.getLocale();
    }
    
    public static final List<TractionLocale> getLocales()
    {
        return ServerConfiguration.getInstance().getI18nFactory().getSelectableLocales();
    }
    
    public static final List<TractionLocale> getLoginLocales()
    {
        return ServerConfiguration.getInstance().getI18nFactory().getLoginLocales();
    }
    
    public static final TractionLocale getDefaultLocale()
    {
        return ServerConfiguration.getInstance().getServer().getSettings().getDefaultLocale();
    }

    /**
     * Creates a new NumberFormat on each call and uses the thread locale's grouping, so 1234567
     * gives 1,234,567 in an English locale and 1.234.567 in a German one.
     */
    public static final String getFormattedNumber(long num)
    {
        return NumberFormat.getInstance(getLocale().getLocale()).format(num);
    }

    public static final String getFormattedNumber(BigInteger num)
    {
        return NumberFormat.getInstance(getLocale().getLocale()).format(num);
    }
    
    public static final String getFormattedNumber(int num)
    {
        return NumberFormat.getInstance(getLocale().getLocale()).format(num);
    }
    
    public static final boolean isBasicLatin(final String name)
    {
        // A null or empty name counts as basic Latin. Any character outside U+0000 to U+007F, such
        // as é, gives false.
        if (name == null)
        {
            return true;
        }
        
        final int sz = name.length();
        
        for (int i = 0; i < sz; i++)
        {
            if (!isBasicLatin(name.charAt(i)))
            {
                return false;
            }
        }
        
        return true;
    }
    
    public static final boolean isBasicLatin(final char c)
    {
        return Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN;
    }
    
    /**
     * Returns false when the server configuration is missing or not yet initialized, or
     * when the thread locale or time zone cannot be read.
     */
    public static final boolean isReady()
    {
        ServerConfiguration serverConfig = ServerConfiguration.getInstance();
        
        if (serverConfig == null)
        {
            return false;
        }
        
        if (!serverConfig.isInitialized())
        {
            return false;
        }
        
        try
        {
            ThreadLocalData.getLocale();
            ThreadLocalData.getTimeZone();
        }
        catch (Exception e)
        {
            return false;
        }
        
        return true;
    }
}
