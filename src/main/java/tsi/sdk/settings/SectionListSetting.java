package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.VisibleProjects;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.view.SectionList;

import core.traction.journal.atom.User_;
import core.traction.sdk.OtherUserContext;

import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.ClassicSectionListPropertyInterface;

/**
 * SectionListSetting is the Traction Engine implementation of {@link Setting}
 * associated with the {@link SectionList} value.
 */
public class SectionListSetting extends Setting
{
	public static class Editor extends AbstractSettingEditor
	{
		/**
		 * Construct an instance in the given container.
		 *
		 * @param container is the context for the edit session.
		 *
		 * @param setting is the associated {@link Setting}.
		 * This implementation reads the setting's configuration
		 * property named <code>type</code> with one of the
		 * values identified in {@link SectionList.Type}, defaulting
		 * to <code>NEWSPAGE</code>.
		 */
		public Editor(SettingContainer container, Setting setting)
		{
			super(container, setting);
			Configuration config = setting.getConfiguration();
			// A missing or unrecognised type falls back to NEWSPAGE.
			type = SectionList.Type.fromString(
					SimpleProperties.loadString(config, "type"),
					SectionList.Type.NEWSPAGE);
			project = container.getProject();
			user = container.getUser();
			entryId = container.getContext().getUrl().getEntry();
		}

		/**
		 * Handles the edit session returning <code>true</code> if the
		 * session succeeded and <tt>false</tt> if it did not.
		 * Causes resulting values to be stored using the provided storage target.
		 * Error messages are joined into the main error message.
		 *
		 * @param form contains changed property values
		 * @param store contains previous and to-be-changed property values
		 * @return <code>true</code> if the session succeeded
		 */
		@Override
		public boolean process(GetProperty form, GetPutProperty store)
		{
			ClassicSectionListProperty property =
				ClassicSectionListProperty.loadInstance(
						type,
						form,
						project,
						user,
						entryId);
			ClassicSectionListPropertyInterface sectionEdit =
				property.getSectionEditingInterface();

			PropEditingErrors errors = new PropEditingErrors();
			sectionEdit.parseFormComponent(form, store, errors);

			boolean hasErrors = errors.hasErrors();
			if (hasErrors)
			{
				String[] errMsgs = errors.getErrorMessages();
				int len = errMsgs.length;
				// Safe only because hasErrors guarantees at least one message; errors are joined
				// with HTML line breaks.
				StringBuilder errMsg = new StringBuilder(errMsgs[0]);
				for (int i = 1; i < len; i++)
				{
					errMsg.append("<br>");
					errMsg.append(errMsgs[i]);
				}
				mainErrorMessage = errMsg.toString();
			}
			return !hasErrors;
		}

		protected ProjectIterator getProjectIterator(Scope scope)
		{
			VisibleProjects projSet;
			switch (type) {
			case DIGEST:
			case SUBSCRIPTION:
				// For digests and subscriptions of another user, projects are listed as that user
				// sees them, not as the editor sees them.
				if (user == null || user.equals(scope.getContext().getUser()))
				{
					projSet = scope.getContext().getProjects();
				}
				else
				{
					// Assumes the container's user is a User_; any other implementation throws
					// ClassCastException.
					projSet = OtherUserContext.forUser((User_)user).getProjects();
				}
				break;
			default:
				projSet = scope.getContext().getProjects();
			}
			ProjectIterator projIt;
			switch (type) {
			case DIGEST:
			case SUBSCRIPTION:
			case USER_PROFILE:
			case ENTRY:
				// These per-user types list active projects visible to the user; all other types
				// list only projects the viewer can administer.
				projIt = projSet.getActiveVisibleIterator();
				break;
			default:
				projIt = projSet.getAdministerIterator();
				break;
			}
			return projIt;
		}

		@Override
		public boolean modifyScope(Scope scope, GetProperty store)
		{
			if (!super.modifyScope(scope, store))
			{
				return false;
			}

			ClassicSectionListProperty property =
				ClassicSectionListProperty.loadInstance(
						type,
						store,
						project,
						user,
						entryId);
			ClassicSectionListPropertyInterface sectionEdit =
				property.getSectionEditingInterface();
			sectionEdit.modifyScope(scope, store);
			scope.setVariable("current.SectionListProjects",
					getProjectIterator(scope));
			boolean forDefaults;
			switch (type) {
			case DIGEST:
			case SUBSCRIPTION:
			case USER_PROFILE:
			case OTHER:
				// With no user or project in the container, the editor edits the defaults rather
				// than one user's or project's list.
				forDefaults = (user == null);
				break;
			case NEWSPAGE:
				forDefaults = (project == null);
				break;
			default:
				forDefaults = false;
			}
			scope.setVariable("forDefaults", NativeTypeConversion.booleanToString(forDefaults));
			return true;
		}

		protected final SectionList.Type type;
		protected final Project project;
		protected final User user;
		protected final TractionId entryId;
	}

	/**
	 * Construct an instance.
	 *
	 * @param config not null.
	 */
	public SectionListSetting(Configuration config)
	{
		super(config);
	}

	/**
	 * Gets an editor for this setting within the given context.
	 *
	 * @param container is the context for the edit session.
	 *
	 * @return the {@link SettingEditor}
	 */
	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		return new Editor(container, this);
	}
}
