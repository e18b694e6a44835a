/*
 * Bootstrap configuration with typed access to this package's factories. The current instance is
 * read from thread-local data. The generic setting type and user directory accessors are answered
 * by the typed setting and user directory factories.
 */
package tsi.config;

import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.UserDirectoryComponentFactory;
import com.bralatix.sdk.settings.SettingTypeProvider;
import com.bralatix.sdk.util.ThreadLocalData;

public abstract
class
BootstrapConfiguration_
extends
BootstrapConfiguration
{
    public
    static
    final
    BootstrapConfiguration_
    getInternalInstance
    (
    )
    {
        final
        BootstrapConfiguration
        ret =
            ThreadLocalData
            .getBootstrapConfiguration();

        // A thread with no configuration is treated as a state error rather than given a null
        // result.
        if (ret == null)
        {
            throw new IllegalStateException();
        }

        // The cast fails with ClassCastException if the thread holds a configuration of another
        // type.
        return (BootstrapConfiguration_) ret;
    }

    @Override
    public
    final
    SettingTypeProvider
    getSettingTypeProvider
    (
    )
    {
        return getSettingFactory();
    }

    @Override
    public
    final
    UserDirectoryComponentFactory
    getUserDirectoryComponentFactory
    (
    )
    {
        return getUserDirectoryFactory();
    }

    public
    abstract
    SettingFactory
    getSettingFactory
    (
    );

    public
    abstract
    NormalSkinFactory
    getNormalSkinFactory
    (
    );

    public
    abstract
    DigestSkinFactory
    getDigestSkinFactory
    (
    );

    public
    abstract
    ActionFactory
    getActionFactory
    (
    );

    public
    abstract
    UserDirectoryFactory getUserDirectoryFactory();

    public
    abstract
    IconFactory getIconFactory();
}
