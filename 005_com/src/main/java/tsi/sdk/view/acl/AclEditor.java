/*
 * Edits an access control list through PropertyView in one of three modes chosen from URL flags:
 * the server ACL, the default ACL for new projects, or the current project's ACL. init fixes the
 * mode before the base class initialises. The title, help text, admin type and property editor are
 * then all chosen from the same two flags.
 */
package tsi.sdk.view.acl;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import tsi.admin.ServerAdmin;
import tsi.sdk.props.PropertyEditor;
import tsi.sdk.view.AdminView;
import tsi.sdk.view.PropertyView;

public class AclEditor extends PropertyView {
	public static final String KEY_SERVER = "server";
	public static final String KEY_PROJECT_DEFAULT = "project_default";
	/**
	 * Taken from the default journal request in init; only dereferenced in project mode, by
	 * getTitle and getPropertyEditor.
	 */
	private Project_ project;
	private boolean isServer = false;
	private boolean isProjectDefault = false;

	/**
	 * @see tsi.sdk.view.PropertyView#init(com.bralatix.sdk.Context)
	 */
	protected void init(Context context) {
		this.project = (Project_)context.getDefaultJournalRequest().getProject();
		// The copy lets the sticky parameters be added without touching the original URL, and
		// setUrl then puts the modified copy into the context.
		TractionUrl url = context.getUrl().copy();
		isServer = SimpleProperties.loadBoolean(url, KEY_SERVER, false);
		isProjectDefault = SimpleProperties.loadBoolean(url, KEY_PROJECT_DEFAULT, false);
		if (isProjectDefault && isServer)
			isServer = false;	// if both server=true and project_default=true are given, project_default wins.
		// Sticking both keys keeps the chosen mode on URLs built from this context, so later
		// requests from the page resolve to the same ACL.
		url.stickParameter(KEY_SERVER);
		url.stickParameter(KEY_PROJECT_DEFAULT);
		context.setUrl(url);
		// Runs last, so the flags and the modified URL are already in place for anything the base
		// init reads through the context or this view's overrides.
		super.init(context);
	}

	/**
	 * @see tsi.sdk.view.PropertyView#getAdminType()
	 */
	protected AdminView.AdminType getAdminType() {
		// Project-default mode needs server-level administration like server mode; only plain
		// project mode is PROJECT.
		return (!isServer && !isProjectDefault) ? AdminView.AdminType.PROJECT : AdminView.AdminType.SERVER;
	}

	/**
	 * @see tsi.sdk.view.PropertyView#getTitle()
	 */
	protected String getTitle() {
		if (isServer)
			return i18n.core("acladmin_server_access_control_list_title");
		else if (isProjectDefault)
			return i18n.core("acladmin_projectdefault_access_control_list_title");

		// The project's display name fills the title placeholder; this line is reached only when
		// neither flag is set.
		return i18n.core("acladmin_project_access_control_list_title", new String[] { project.getDisplayName() });
	}

	/**
	 * @see tsi.sdk.view.PropertyView#modifyScopeOther(com.bralatix.sdk.sdl.Scope)
	 */
	protected void modifyScopeOther(Scope scope) {
		String help;
		// The help text is read from the view assembly configuration under a key per mode. A
		// missing key yields null, which is still stored in the scope.
		if (isServer)
			help = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(), "help_server", null);
		else if (isProjectDefault)
			help = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(), "help_project_default", null);
		else
			help = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(), "help_project", null);
		scope.setVariable("help", help);
	}

	/**
	 * @see tsi.sdk.view.PropertyView#getPropertyEditor()
	 */
	protected PropertyEditor getPropertyEditor() {
		PropStore propStore;
		if (isServer) {
			// Server and project-default modes share the current journal's data interpreter and
			// read-write prop store. They differ only in which ACL editing interface the editor
			// wraps.
			JournalDataInterpreter journalData = ServerAdmin.getDbList().getCurrent().getJournalDataInterpreter();
			propStore = journalData.getPropStoreForReadWrite(ctx().getUserContext());
			return new PropertyEditor(journalData.getAclEditingInterface(), propStore);
		} else if (isProjectDefault) {
			JournalDataInterpreter journalData = ServerAdmin.getDbList().getCurrent().getJournalDataInterpreter();
			propStore = journalData.getPropStoreForReadWrite(ctx().getUserContext());
			return new PropertyEditor(journalData.getNewProjectAclEditingInterface(), propStore);
		} else {
			// Project mode uses the project's own data interpreter for both the ACL interface and
			// the prop store.
			ProjectDataInterpreter projData = project.getProjectDataInterpreter();
			propStore = projData.getPropStoreForReadWrite(ctx().getUserContext());
			return new PropertyEditor(projData.getAclEditingInterface(), propStore);
		}
	}

	/**
	 * @see tsi.sdk.view.PropertyView#reloadAfterSubmit(tsi.sdk.props.PropertyEditor)
	 */
	protected void reloadAfterSubmit(PropertyEditor pe) {
		// nothing to reload
	}

}
