/*
 * Passes each factory lookup of BootstrapConfiguration_ straight to the object returned by
 * delegate(), so a subclass can override only the lookups it wants to change and inherit the rest
 * unchanged.
 */
package tsi.config;

import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.EntryClassFactory;
import com.bralatix.sdk.config.EntryFieldFactory;
import com.bralatix.sdk.config.PluginFactory;
import com.bralatix.sdk.config.QueryTypeFactory;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.i18nFactory;

/**
 * Passes every factory lookup on to {@link #delegate()}.
 */
public abstract class ForwardingBootstrapConfiguration extends BootstrapConfiguration_ {
    /**
     * Called again on every lookup rather than stored, so each answer comes from whatever
     * configuration this method returns at the time of that call.
     */
    protected abstract BootstrapConfiguration_ delegate();

    @Override
    public SettingFactory_ getSettingFactory() {
        return delegate().getSettingFactory();
    }

    @Override
    public NormalSkinFactory getNormalSkinFactory() {
        return delegate().getNormalSkinFactory();
    }

    @Override
    public DigestSkinFactory getDigestSkinFactory() {
        return delegate().getDigestSkinFactory();
    }

    @Override
    public ActionFactory getActionFactory() {
        return delegate().getActionFactory();
    }

    @Override
    public UserDirectoryFactory getUserDirectoryFactory() {
        return delegate().getUserDirectoryFactory();
    }

    @Override
    public PluginFactory getPluginFactory() {
        return delegate().getPluginFactory();
    }

    @Override
    public i18nFactory getI18nFactory() {
        return delegate().getI18nFactory();
    }

    @Override
    public SearchFactory getSearchFactory() {
        return delegate().getSearchFactory();
    }

    @Override
    public DataFactory getDataFactory() {
        return delegate().getDataFactory();
    }

    @Override
    public EntryFieldFactory getEntryFieldFactory() {
        return delegate().getEntryFieldFactory();
    }

    @Override
    public EntryClassFactory getEntryClassFactory() {
        return delegate().getEntryClassFactory();
    }

    /**
     * A subclass that overrides only this lookup swaps in its own icon factory, while every other
     * factory still comes from the delegate.
     */
    @Override
    public IconFactory_ getIconFactory() {
        return delegate().getIconFactory();
    }

    /**
     * Unlike the other getters, this one is not named after a factory, but it forwards the same
     * way.
     */
    @Override
    public QueryTypeFactory getQueryTypes() {
        return delegate().getQueryTypes();
    }
}
