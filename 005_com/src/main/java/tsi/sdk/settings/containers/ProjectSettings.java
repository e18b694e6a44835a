/*
 * Binds a settings container to one project and gives out that project's property store. init
 * finds the project from request parameters, whose names are read from the config, and caches the
 * project's data interpreter. getPropertyStore then checks that the caller is an admin of that
 * project before returning a read-write store for the current user. init must run before
 * getProject or getPropertyStore, because both read the fields it sets.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import tsi.sdk.Context_;

/**
 * Settings for Project
 */
public class ProjectSettings extends SettingContainer {
	@Override
	public SettingType getDefaultSettingType() {
		return SettingType.PROJECT;
	}

	/**
	 * Project data to help get property store.
	 */
	protected ProjectDataInterpreter projData = null;

	protected Project_ proj = null;

	@Override
	public void init(final Context context, final GetProperty config, final String name) {
		super.init(context, config, name);

		proj = getMyProject(config, context);

		projData = getProjectDataInterpreter();
	}

	/**
	 * Returns null when no project was found. It throws MessageException when a project was found
	 * but is not valid, so init fails instead of keeping an unusable project.
	 */
	private ProjectDataInterpreter getProjectDataInterpreter() {
		if (proj != null) {
			if (proj.isValid()) {
					return proj.getProjectDataInterpreter();
			}
			throw new MessageException("Sorry, but there is no valid project specified.");
		}
		return null;
	}

	@Override
	public Project getProject() {
		return proj;
	}

	/**
	 * Get the project to which these settings refer.
	 *
	 * @return project
	 */
	public final static Project_ getMyProject(final GetProperty config, final Context context) {
		// The config maps the keys "projid" and "proj" to the real URL parameter names, and each
		// key is its own default. A pid of -1 means the id parameter is absent or unset.
		final String projid = SimpleProperties.loadString(config, PARAM_PROJID, PARAM_PROJID);
		final String proj = SimpleProperties.loadString(config, PARAM_PROJ, PARAM_PROJ);
		final int pid = SimpleProperties.loadInt(context.getUrl(), projid, -1);
		if (pid != -1) {
			return Engine.atoms.getProject((short)pid);
		}
		final String p = SimpleProperties.loadString(context.getUrl(), proj, null);
		if (p != null) {
			return Engine.atoms.getProject(p);
		}

		// Used only when neither URL parameter is present: the project of the default journal
		// request, cast to the internal project type.
		return (Project_)context.getDefaultJournalRequest().getProject();
	}

	/**
	 * Parameter when project id is specified.
	 */
	public final static String PARAM_PROJID = "projid";

	/**
	 * Parameter when project name is specified.
	 */
	public final static String PARAM_PROJ = "proj";

	@Override
	public PropStore getPropertyStore() throws AuthenticationException {
		// When init found no project, callers get null rather than an exception.
		if (projData == null) {
			return null;
		}
		// The admin check runs before the store is fetched. It throws AuthenticationException when
		// the user lacks rights on this project.
		context.getSecurityManager().checkAdminX(proj);

		return projData.getPropStoreForReadWrite(ctx().getUserContext());
	}

	@Override
	public void notifyApplyChanges(final GetProperty result) {}

	private final Context_ ctx() {
		return (Context_)context;
	}
}
