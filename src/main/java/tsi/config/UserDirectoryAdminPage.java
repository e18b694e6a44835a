/*
 * Builds the admin edit page for a user directory's configuration. fromUserDirectoryConfig looks
 * up the file template named by the directory. It then layers a synthetic property source over the
 * directory's configuration through getEffectiveConfiguration; that source declares one setting
 * container "file" of type userdirectory, whose settings list comes from the template. The
 * resulting page adds dir and name URL parameters, fixes the popup window's features and size, and
 * hands out container properties bound back to this page.
 */
package tsi.config;

import com.google.common.collect.ImmutableSet;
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

import java.util.Set;

import tsi.sdk.settings.containers.UserDirectoryEdit;

public final class UserDirectoryAdminPage extends AdminViewPage implements SettingContainerPropertiesProvider<AdminViewPage> {
	
	/**
	 * Answers only the four names listed in getPropertyNames and returns null for any other name,
	 * which lets the wrapped configuration supply everything else.
	 */
	private static final class SettingContainerGetProperty implements GetProperty {
		
		private final String settingsListSpec;

		private SettingContainerGetProperty(String settingsListSpec){
			this.settingsListSpec = settingsListSpec;
		}
		
		@Override
		public final String getProperty(String name) {

			if ("setting_containers".equals(name)) { //$NON-NLS-1$
				return "file"; //$NON-NLS-1$
			}
			
			if (SimplePropertyNameMapper.ns("file","settings").equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				return settingsListSpec;
			}
			
			if (SimplePropertyNameMapper.ns("file","type").equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				return "userdirectory"; //$NON-NLS-1$
			}
			
			if (SimplePropertyNameMapper.ns("file","class").equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				return UserDirectoryEdit.class.getName();
			}
			
			return null;
		}

		@Override
		public final Set<String> getPropertyNames() {
			return ImmutableSet.of("setting_containers", SimplePropertyNameMapper.ns("file","settings"), SimplePropertyNameMapper.ns("file","type"), SimplePropertyNameMapper.ns("file","class")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}
	
	/**
	 * Returns null, rather than a page, when the directory is null, has no template name, or has
	 * no matching template.
	 */
	public static final UserDirectoryAdminPage fromUserDirectoryConfig(UserDirectory userDirectory) {
		
		final FileTemplate_ userDirTemplate = getMatchingTemplate(userDirectory);
		if (userDirTemplate == null) {
			return null;
		}
		
		return new UserDirectoryAdminPage(getEffectiveConfiguration(
			userDirectory.getConfiguration(),
			new SettingContainerGetProperty(userDirTemplate.getSettings())));
	}

	private static final FileTemplate_ getMatchingTemplate(final UserDirectory userDir) {

		final String templateName;
		
		// templateName is assigned inside the condition, so it is only read after userDir has been
		// checked for null.
		if (userDir == null || (templateName = userDir.getTemplateName()) == null) {
			return null;
		}
		
		// The same directories path is passed as both path arguments to getTemplate.
		final String path = UserDirectoryFactory.getDirectoriesDirectoryPath("config"); //$NON-NLS-1$

		return ConfigurationManager.getFileTemplates().getTemplate(path, path, templateName);
	}
	
	private UserDirectoryAdminPage(Configuration config) {
		super(config);
	}
	
	@Override
	public final SettingType getMasterSettingType() {
		return ConfigurationManager.getSettingFactory().getSettingType("userdirectory"); //$NON-NLS-1$
	}
	
	@Override
	protected TractionUrlGenerator getBaseUrlGenerator(Context context,TractionUrlGenerator urlgen) {
		// The dir and name parameters identify which directory configuration the generated URLs
		// edit.
		final TractionUrl modified = urlgen.getUrl(context).copy();
		modified.setParameter("dir",UserDirectoryFactory.getDirectoriesDirectoryPath("config")); //$NON-NLS-1$ //$NON-NLS-2$
		modified.setParameter("name",getConfiguration().getName()); //$NON-NLS-1$
		return modified.getUrlGenerator();
	}
	
	@Override
	public String getWindowName(Context context) {
		// An empty window name is returned, with no named target window.
		return ""; //$NON-NLS-1$
	}
	
	@Override
	public String getWindowFeatures(Context context) {
		return "scrollbars=yes, titlebar=no, resizable=yes, " +
			"alwaysRaised=yes, menubar=no, location=no, status=no, " +
			"toolbar=no, directories=no";
	}
	
	@Override
	public int getWindowWidth(Context context) {
		return 720;
	}
	
	@Override
	public int getWindowHeight(Context context) {
		return 725;
	}

	@Override
	protected String getViewType() {
		return "userdiredit"; //$NON-NLS-1$
	}

	/**
	 * The anonymous subclass ties each container's containing page to this instance.
	 */
	public SettingContainerProperties<AdminViewPage> getSettingContainerProperties(final String containerName, final GetProperty containerProperties, final String containingConfigurationName) {
		return new SettingContainerProperties<AdminViewPage>(containerName, containerProperties, containingConfigurationName) {

			@Override
			public final AdminViewPage getContainingPage() {
				return UserDirectoryAdminPage.this;
			}
		};
	}

	@Override
	public SettingContainerProperties<AdminViewPage> getContainerProperties(final String containerName, final GetProperty containerProperties, final String containingConfigurationName) {
		// Delegates so that both interface methods return identical container properties.
		return getSettingContainerProperties(containerName, containerProperties, containingConfigurationName);
	}
}
