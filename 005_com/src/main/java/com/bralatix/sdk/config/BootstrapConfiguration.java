package com.bralatix.sdk.config;

import com.bralatix.sdk.settings.SettingTypeProvider;
import com.bralatix.sdk.util.ThreadLocalData;

/**
 * The Traction Bootstrap Configuration is used to get at
 * early lifecycle configuration objects, that are used to
 * set up more complicated ones.
 *
 */
public abstract class BootstrapConfiguration
{
    /**
     * Return the single instance, throws IllegalStateException if no instance
     * has been registered.
     */
    public static final BootstrapConfiguration getInstance()
    {
        // The instance is looked up per thread, so a thread that never had one registered sees
        // none even if another thread did.
        BootstrapConfiguration instance = getInstanceFromThreadLocal();

        if (instance == null) {
            // Callers that can run before bootstrap should use getInstanceIfReady and test for
            // null instead.
            throw new IllegalStateException();
        }

        return instance;
    }

    /**
     * Return the single instance or null if there is no instance.
     */
    public static final BootstrapConfiguration getInstanceIfReady()
    {
        // Unlike getInstance, this never throws; null means nothing is registered for the current
        // thread.
        return getInstanceFromThreadLocal();
    }

    //=============================================================================
    // singleton management
    //=============================================================================

    private static final BootstrapConfiguration getInstanceFromThreadLocal()
    {
        // All lookups go through here so both public accessors share one source for the instance.
        return ThreadLocalData.getBootstrapConfiguration();
    } 

    //=============================================================================
    // Abstract Interface
    //=============================================================================

    /**
     * Get the plugin factory, we need access to this pretty early on.
     */
    public abstract PluginFactory getPluginFactory();

    /**
     * Get the I18n factory, we need access to this pretty early on.
     */
    public abstract i18nFactory getI18nFactory();

    /**
     * Get the setting type factory
     */
    public abstract SettingTypeProvider getSettingTypeProvider();

    /**
     * Get the search factory
     */
    public abstract SearchFactory getSearchFactory();

    /**
     * Get the user directory component factory
     */
    public abstract UserDirectoryComponentFactory getUserDirectoryComponentFactory();

    /**
     * Get the data factory
     */
    public abstract DataFactory getDataFactory();

    /**
     * Get the entry field factory
     */
    public abstract EntryFieldFactory getEntryFieldFactory();

    /**
     * Get the entry class factory
     */
    public abstract EntryClassFactory getEntryClassFactory();

    /**
     * Get the Query types
     */
    public abstract QueryTypeFactory getQueryTypes();

}
