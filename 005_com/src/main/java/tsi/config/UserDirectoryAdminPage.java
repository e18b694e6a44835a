/*
 * Builds an admin view page for editing one user directory. The static factory finds the file
 * template named by the directory's template name, takes its settings list, and gives the page the
 * directory's own Configuration. setConfiguration layers a fixed property source over that
 * configuration. The source declares one setting container named "file", of type userdirectory,
 * handled by UserDirectoryEdit, whose settings list is the template's. The page also supplies the
 * URL parameters, popup window features and view type used to open it.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.settings.SettingContainerProperties;
import com.bralatix.sdk.settings.SettingContainerPropertiesProvider;
import com.bralatix.sdk.settings.SettingType;

import tsi.sdk.settings.containers.UserDirectoryEdit;

/**
 * Admin page for editing a user directory's configuration.
 */
public final class UserDirectoryAdminPage extends AdminViewPage
    implements SettingContainerPropertiesProvider<AdminViewPage>
{
    /**
     * Returns null when the directory, its template name or the matching template is missing, so
     * callers must handle null.
     */
    public static final UserDirectoryAdminPage fromUserDirectoryConfig(final UserDirectory userDirectory)
    {
        // The page shares the Configuration of the user directory; its settings list
        // comes from the file template matching the user directory's template.
        final FileTemplate_ userDir = UserDirectoryAdminPage.getMatchingTemplate(userDirectory);
        if (userDir == null)
            return null;
        
        final Configuration config = userDirectory.getConfiguration();
        // The constructor stores the settings spec before setConfiguration runs, because the
        // property source reads it.
        final UserDirectoryAdminPage page = new UserDirectoryAdminPage(userDir.getSettings());
        page.setConfiguration(config);
        return page;
    }
    
    private static final FileTemplate_ getMatchingTemplate(final UserDirectory userDir)
    {
        if (userDir == null)
            return null;
        
        final String templateName = userDir.getTemplateName();
        if (templateName == null)
            return null;
        
        // The same directories path, built from the "config" base, is passed as both path
        // arguments of getTemplate.
        final String path = UserDirectoryFactory.getDirectoriesDirectoryPath("config");
        return ConfigurationManager.getFileTemplates().getTemplate(path, path, templateName);
    }
 
    /**
     * Create an instance via factory method, not ctor.
     */
    private
    UserDirectoryAdminPage(final String settingListSpec)
    {
        super();
        this.settingsListSpec = settingListSpec;
    }

    /**
     * Substitutes the setting container properties into the given configuration.
     * 
     * @see UserDirectoryEdit
     */
    @Override
    public final void setConfiguration(final Configuration config)
    {
        // The superclass receives the effective configuration combining the given one with the
        // property source, not the given one alone.
        super.setConfiguration(getEffectiveConfiguration(config, getSettingContainerProperties()));
    }
    
    @Override
    public final SettingType getMasterSettingType()
    {
        // Same type name that the property source reports for the "file" container.
        return ConfigurationManager.getSettingFactory().getSettingType("userdirectory");
    }
    
    /**
     * Set by the constructor from the template's settings and read by the property source.
     */
    private volatile String settingsListSpec;

    /**
     * Use the setting _list_ from the object template instead of the editing container.
     */
    private final GetProperty getSettingContainerProperties()
    {
        return new GetProperty()
        {
            @Override
            public final String getProperty(final String key)
            {
                // Only these four keys are answered; any other key yields null.
                if ("setting_containers".equals(key))
                    return "file";
                else if (SimplePropertyNameMapper.ns("file", "settings").equals(key))
                    return UserDirectoryAdminPage.this.settingsListSpec;
                else if (SimplePropertyNameMapper.ns("file", "type").equals(key))
                    return "userdirectory";
                else if (SimplePropertyNameMapper.ns("file", "class").equals(key))
                    return UserDirectoryEdit.class.getName();
                else
                    return null;
            }

            @Override
            public final String[] getPropertyNames()
            {
                // Must list exactly the keys getProperty answers, so a key added to one must be
                // added to the other.
                return new String[]
                    {
                        "setting_containers",
                        SimplePropertyNameMapper.ns("file", "settings"),
                        SimplePropertyNameMapper.ns("file", "type"),
                        SimplePropertyNameMapper.ns("file", "class")
                    };
            }
        };
    }

    @Override
    protected TractionUrlGenerator getBaseUrlGenerator(final Context context, final TractionUrlGenerator baseUrl)
    {
        final TractionUrl url = baseUrl.getUrl(context);
        // Point the URL at the directories config dir and the configuration's name.
        final TractionUrl modified = url.copy();
        modified.setParameter("dir", UserDirectoryFactory.getDirectoriesDirectoryPath("config"));
        modified.setParameter("name", this.getConfiguration().getName());
        return modified.getUrlGenerator();
    }
    
    @Override
    public String getWindowName(Context context)
    {
        return "";
    }

    @Override
    public String getWindowFeatures(Context context)
    {
        // Popup features for the editing window, whose size comes from the width and height
        // methods below (720 by 725).
        return
              "scrollbars=yes, "
            + "titlebar=no, "
            + "resizable=yes, "
            + "alwaysRaised=yes, "
            + "menubar=no, "
            + "location=no, "
            + "status=no, "
            + "toolbar=no, "
            + "directories=no";
    }

    @Override
    public int getWindowWidth(Context context)
    {
        return 720;
    }

    @Override
    public int getWindowHeight(Context context)
    {
        return 725;
    }

    @Override
    protected String getViewType()
    {
        return "userdiredit";
    }

    public SettingContainerProperties<AdminViewPage> getSettingContainerProperties(
        String suffix,
        GetProperty supplyingProperties,
        String settingContainerName)
    {
        return new SettingContainerProperties<AdminViewPage>(suffix, supplyingProperties, settingContainerName)
        {
            @Override
            public final AdminViewPage getContainingPage()
            {
                // Ties every container created here back to this page instance.
                return UserDirectoryAdminPage.this;
            }
        };
    }

    @Override
    public SettingContainerProperties<AdminViewPage> getContainerProperties(
        final String baseProperty,
        final GetProperty supplyingProperties,
        final String valueName)
    {
        // Delegates with baseProperty as the suffix and valueName as the container name.
        return getSettingContainerProperties(baseProperty, supplyingProperties, valueName);
    }
}
