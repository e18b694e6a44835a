package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.SettingContainer;

import core.traction.Engine;

/**
 * Visible only to project administrators, and only when the journal manager supports project
 * deletion; both conditions must hold.
 */
public final class ProjectsDeleteCollection extends AdminObjectCollection {

	/**
	 * Construct an instance.
	 * @param config not null.
	 */
	public ProjectsDeleteCollection(final Configuration config) {
		super(config);
	}

	/**
	 * Tests whether the current active context has the needed permissions to
	 * view the collection.
	 * @param container not null.
	 * @return true if the current active context has the needed permissions
	 * to view the collection.
	 */
	@Override
	public final boolean hasRequiredPermission(final SettingContainer container) {
		final var targetProject = container.getProject();
		// A container with no project never grants access, even to a site administrator.
		if (targetProject == null) {
			return false;
		} else if (container.getContext().getSecurityManager().checkAdminQ(targetProject) &&
				Engine.admin.getJournalManager().supportsProjectDelete()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Test whether the context has the needed permissions to view the
	 * collection.
	 * 
	 * @param context not null.
	 * @return true if the context has the needed permissions to view the
	 * collection.
	 */
	@Override
	public final boolean hasRequiredPermission(final Context context) {
		// Passing null to checkAdminQ asks for administration rights without a target project.
		if (context.getSecurityManager().checkAdminQ(null) && Engine
				.admin
				.getJournalManager()
				.supportsProjectDelete()) {
			return true;
		} else {
			return false;
		}
	}
}
