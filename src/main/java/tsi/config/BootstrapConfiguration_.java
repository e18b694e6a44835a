/*
 * Holds the bootstrap configuration that the rest of the code reads back through
 * getInternalInstance, and declares the typed factories each concrete configuration must supply.
 * start installs a configuration and returns a Resource whose close clears it. chain installs a
 * configuration derived from the current one and returns a Resource whose close reinstalls the
 * previous one, so scopes unwind correctly when closed in reverse order.
 */
package tsi.config;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.UserDirectoryComponentFactory;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.ThreadLocalData;

import java.util.Objects;
import java.util.function.Function;

import tsi.util.ThreadLocalData_;

public abstract class BootstrapConfiguration_
extends BootstrapConfiguration
{
    public static final BootstrapConfiguration_ getInternalInstance()
    {
        final BootstrapConfiguration retVal = ThreadLocalData.getBootstrapConfiguration();
        // Throws when no configuration is set. If the stored configuration is not a
        // BootstrapConfiguration_, the cast throws ClassCastException.
        if(retVal == null) throw new IllegalStateException();
        return (BootstrapConfiguration_)retVal;
    }
    
    public static final Resource start(final BootstrapConfiguration_ config)
    {
        Objects.requireNonNull(config, "BootstrapConfiguration_");
        config.makeCurrent();
        return
            ResourceUtil
            .createResourceWithTaskOnClose
            (ThreadLocalData_::clearBootstrapConfiguration);
    }

    public static final Resource chain(final Function<BootstrapConfiguration_, BootstrapConfiguration_> chainer)
    {
        Objects.requireNonNull(chainer, "chained BootstrapConfiguration_ provider");
        // chain needs a configuration already installed, because getInternalInstance throws
        // otherwise.
        final BootstrapConfiguration_ original     = getInternalInstance();
        final BootstrapConfiguration_ chained      = chainer.apply(original);
        Objects.requireNonNull(chained, "chained BootstrapConfiguration_");
        // Closing restores the original rather than clearing it, so the enclosing scope keeps a
        // configuration after the chained one ends.
        chained.makeCurrent();
        return
            ResourceUtil
            .createResourceWithTaskOnClose
            (original::makeCurrent);
    }
    
    /**
     * Delegates to the narrower abstract getUserDirectoryFactory, so subclasses implement only
     * that one.
     */
    @Override
    public final UserDirectoryComponentFactory getUserDirectoryComponentFactory()
    {
        return getUserDirectoryFactory();
    }
    
    @Override
    public abstract SettingFactory_ getSettingFactory();
    
    public abstract NormalSkinFactory getNormalSkinFactory();
    public abstract DigestSkinFactory getDigestSkinFactory();
    public abstract ActionFactory     getActionFactory();
    public abstract UserDirectoryFactory getUserDirectoryFactory();
    
    @Override
    public abstract IconFactory_ getIconFactory();
    
    private final void makeCurrent()
    {
        ThreadLocalData_.setBootstrapConfiguration(this);
    }
}
