/*
 * Server admin dialog for testing a user directory. init resolves the directory named by the name
 * parameter. modifyScopeOther then exposes to the dialog's scope the directory, the debug log file
 * path and a link to the server setup files page. Only a Close button is offered, and process
 * ignores every trigger.
 */
package tsi.sdk.view;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.util.Set;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;

/**
 * Test configurations for User Directories.
 * 
 */
public class UserDirectoryTester extends AdminDialog {

	public static final String	PARAM_NAME	= "name";

	private UserDirectory		userDirectory;

	/**
	 * Shared lookup, also used by UserDirectoryLoginTester.init, so both views resolve names the
	 * same way.
	 */
	public final static UserDirectory getUserDirectory(final String userDirectoryName) {
		return ConfigurationManager.getUserDirectories().getUserDirectoryForTesting(userDirectoryName);
	}

	@Override
	protected void init(final Context context) {
		// The parent dialog is initialised before the directory lookup.
		super.init(context);
		// Get the user directory.
		userDirectory = getUserDirectory(SimpleProperties.loadString(context.getUrl(), UserDirectoryTester.PARAM_NAME));
	}

	@Override
	protected final AdminView.AdminType getAdminType() {
		return AdminView.AdminType.SERVER;
	}

	@Override
	protected final Set<AdminView.StandardButtonType> getButtons() {
		return ImmutableSet.of(AdminView.StandardButtonType.CLOSE);
	}

	@Override
	protected final void process(final String trigger) throws IOException {
	}

	@Override
	protected final void modifyScopeOther(final Scope scope) {
		super.modifyScopeOther(scope);
		// The directory may be null when the name matched nothing; it is stored in the scope as
		// is.
		scope.setVariable("directory", userDirectory);
		SimpleProperties.saveFile(scope, "logpath", ServerAdmin.getServerDataInterpreter().getDebugLogOptions().getFile());
		SimpleProperties.saveString(scope, "serversetupfiles", context.getUrl().getUrlGenerator().serverSetup("files"));
	}

}
