/*
 * Provides a file-template selection setting for user directory configurations, limited to server
 * administrators. Each hook the base class calls is answered from the user directories held by
 * ConfigurationManager or from a fixed value: the selectable configs, their directory path, the
 * ".properties" extension and no custom template directory.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.settings.SettingContainer;

import java.util.List;

import tsi.config.ConfigurationManager;
import tsi.config.UserDirectoryConfig;

public final class UserDirectorySelect extends FileTemplateSelect<UserDirectoryConfig>
{
    @Override
    public final Permission getRequiredPermission()
    {
        return Permission.SERVERADMIN;
    }

    /**
     * The root path, prefix and custom template directory arguments are ignored; the list always
     * comes from the configured user directories.
     */
    @Override
    protected final List<UserDirectoryConfig> getElements(SettingContainer context, String rootPath, String prefix, String customTemplateDirectoryPath)
    {
        return ConfigurationManager.getUserDirectories().getSelectableConfigs();
    }

    @Override
    protected final String getDirectory(SettingContainer context)
    {
        return ConfigurationManager.getUserDirectories().getDirectoryPath();
    }

    @Override
    protected final Permission getEditSavedFilesPermission(SettingContainer context)
    {
        return Permission.SERVERADMIN;
    }

    @Override
    protected final String getExtension(SettingContainer context)
    {
        return ".properties";
    }

    /**
     * Returning null means this setting has no separate custom template directory.
     */
    @Override
    protected final String getCustomTemplateDirectory(SettingContainer context)
    {
        return null;
    }

    public UserDirectorySelect(Configuration config)
    {
        super(config);
    }
}
