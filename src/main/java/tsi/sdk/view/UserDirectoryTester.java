/*
 * A server-admin dialog with only a Close button for testing one user directory. It resolves the
 * directory from the "name" parameter through getUserDirectory, which UserDirectoryLoginTester
 * also uses. The directory, the debug log file path and a server setup files URL are exposed to
 * the dialog's scope.
 */
package tsi.sdk.view;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.Set;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;

public class UserDirectoryTester extends AdminDialog {
	
	public static final String	PARAM_NAME	= "name";

	public static final UserDirectory getUserDirectory(String userDirectoryName) {
		return ConfigurationManager.getUserDirectories().getUserDirectoryForTesting(userDirectoryName);
	}
	
	private final UserDirectory userDirectory;

	public UserDirectoryTester(ViewAssembly viewParent) {
		super(viewParent);
		userDirectory = getUserDirectory(SimpleProperties.loadString(context.getUrl(), UserDirectoryTester.PARAM_NAME));
	}

	@Override
	protected final AdminType getAdminType() {
		return AdminType.SERVER;
	}

	@Override
	protected final Set<StandardButtonType> getButtons() {
		return ImmutableSet.of(StandardButtonType.CLOSE);
	}
	
	@Override
	protected final void process(String trigger) throws IOException {
		
	}
	
	@Override
	protected final void modifyScopeOther(Scope scope) {
		// The superclass scope entries are added first, then these three variables are set on top
		// of them.
		super.modifyScopeOther(scope);
		scope.setVariable("directory", userDirectory);
		SimpleProperties.saveFile(scope, "logpath", ServerAdmin.getServerDataInterpreter().getDebugLogOptions().getFile());
		SimpleProperties.saveString(scope, "serversetupfiles", context.getUrl().getUrlGenerator().serverSetup("files"));
	}

}
