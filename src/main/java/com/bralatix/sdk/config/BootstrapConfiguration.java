/*
 * Gives access to the bootstrap configuration held in thread-local data and declares the factories
 * it must supply, such as plugins, settings, search, data, entry fields, icons and query types.
 * Use getInstance once the current thread has a configuration set. Use getInstanceIfReady to probe
 * for one during early startup.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.settings.SettingFactory;
import com.bralatix.sdk.util.ThreadLocalData;

/**
 * A configuration factory that is available early during server bootstrap.
 */
public abstract class BootstrapConfiguration  {

    /**
     * Throws IllegalStateException when the current thread holds no bootstrap configuration, so
     * code that may run before one is set should use getInstanceIfReady and handle null.
     */
    public static final BootstrapConfiguration getInstance() {
        BootstrapConfiguration ret = getInstanceFromThreadLocal();
        if(ret==null)
            throw new IllegalStateException();
        return ret;
    }

    public static final BootstrapConfiguration getInstanceIfReady() {
        return getInstanceFromThreadLocal();
    }

    private static final BootstrapConfiguration getInstanceFromThreadLocal() {
        return ThreadLocalData.getBootstrapConfiguration();
    }

    public abstract PluginFactory getPluginFactory();

    public abstract i18nFactory getI18nFactory();

    public abstract SettingFactory getSettingFactory();

    public abstract SearchFactory getSearchFactory();

    public abstract UserDirectoryComponentFactory getUserDirectoryComponentFactory();

    public abstract DataFactory getDataFactory();

    public abstract EntryFieldFactory getEntryFieldFactory();

    public abstract EntryClassFactory getEntryClassFactory();

    public abstract QueryTypeFactory getQueryTypes();

    public abstract IconFactory getIconFactory();

}
