/*
 * Multi-select setting that lists journal users and lets an admin switch the server digest on or
 * off for each of them. The editor fills its options from the journal's users when it is built and
 * keeps those users in candidateUsers. getSelectedValues reads that list to preselect users whose
 * digest is on, and namesToIds reads it to translate names. process only queues a Runnable on the
 * container; when that runs, processChanges parses the on and off lists into integer ids and hands
 * both to the user manager with the acting user's id.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Select;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class ServerDigestUsers extends Select
{

	private static final void processChanges(final int adminUserId,
											 final String setOnStr,
											 final String setOffStr
											 ) throws IOException
	{
		// A LinkedHashSet drops repeated ids while keeping the submitted order of the
		// comma-separated list.
		final Set<Integer> setServerDigestsOn = new LinkedHashSet<Integer>();
		NativeTypeConversion.stringToList(setOnStr, setServerDigestsOn, false, NativeTypeConversion.STRING2INTEGER, ",");

		final Set<Integer> setServerDigestsOff = new LinkedHashSet<Integer>();
		NativeTypeConversion.stringToList(setOffStr, setServerDigestsOff, false, NativeTypeConversion.STRING2INTEGER, ",");

		// Both sets go to the user manager in a single call, together with the id of the user
		// making the change.
		Engine.admin.getUserManager().setServerDigestUsers(setServerDigestsOn, setServerDigestsOff, adminUserId);
	}

	@Override
	public final SettingEditor getEditor(SettingContainer container)
	{
		return new Editor(container, this);
	}

	private static final class Editor extends Select.MultiSelectEditor
	{
		/**
		 * Users shown as options, in ascending display-name order; this list is the only source
		 * for preselection and for name-to-id lookup.
		 */
		private final List<User_> candidateUsers = new ArrayList<User_>();
		private final boolean active;
		private final boolean byId;

		private Editor(SettingContainer container, Setting setting)
		{
			super(container, setting);
			final Configuration config = setting.getConfiguration();
			// Both flags default to true, meaning only active users are listed and numeric ids
			// serve as option values.
			this.active = SimpleProperties.loadBoolean(config, "active", true);
			this.byId = SimpleProperties.loadBoolean(config, "id", true);
			final UserIterator users = getUsers(container.getContext());
			while (users.hasNext())
			{
				final User user = users.next();
				final String label = getLabel(user);
				final String val = getValue(user);
				addOption(val, label);
				// Kept as User_ so that getSelectedValues can read each user's server-digest flag
				// through its user data.
				this.candidateUsers.add((User_)user);
			}
		}

		private final UserIterator getUsers(Context context)
		{
			final UserSet uSet = context.getJournal().getUsers();
			if (this.active) {
				return uSet.getActive(UserSet.SortOrder.DISPLAY_NAME_ALPHABETICAL_ASCENDING);
			}
			return uSet.getAll(UserSet.SortOrder.DISPLAY_NAME_ALPHABETICAL_ASCENDING);
		}

		private final String getValue(User user)
		{
			if (this.byId) {
				return String.valueOf(user.getId());
			}
			return user.getName();
		}

		/**
		 * Map a comma-separated string of user names to a comma-separated string of user ids.
		 */
		private final String namesToIds(String names)
		{
			final List<String> ids = new ArrayList<String>();
			// Each name is trimmed before matching, and names with no matching candidate are
			// dropped, so "ann, bob" becomes, for example, "3,8" when both users are listed.
			for (String name : StringUtils.split(names, ',')) {
				for (User_ user : this.candidateUsers) {
					if (user.getName().equals(name.trim())) {
						ids.add(String.valueOf(user.getId()));
						break;
					}
				}
			}
			return StringUtils.join(ids, ",");
		}

		private final String getLabel(User user)
		{
			final String fullName = user.getFullName();
			if (StringUtils.isBlank(fullName)) {
				return user.getName();
			}
			// The label is the full name with the login name in parentheses, or just the login
			// name when the full name is blank.
			return fullName + " (" + user.getName() + ")";
		}


		@Override
		protected final List<String> getSelectedValues(GetProperty store)
		{
			// Ignores store; the selection reflects each candidate's current server-digest flag
			// rather than a saved setting value.
			List<String> ret = new ArrayList<String>();
			for (User_ user : this.candidateUsers) {
				if (user.getUserDataInterpreter().getServerDigestsOn()) {
					ret.add(getValue(user));
				}
			}
			return ret;
		}

		@Override
		public final boolean process(GetProperty form, GetPutProperty store)
		{
			// The unnamed form value carries the users to switch on, and the "unused" value
			// carries those to switch off.
			String setOnStr = SimpleProperties.loadString(form, null, null);
			String setOffStr = SimpleProperties.loadString(form, "unused", null);
			if ((setOnStr == null) && (setOffStr == null)) {
				return true;
			}
			// Once either list is present, a missing one becomes an empty string so the later name
			// mapping and parsing still run.
			setOnStr = StringUtils.defaultString(setOnStr);
			setOffStr = StringUtils.defaultString(setOffStr);
			if (!this.byId) {
				setOnStr = namesToIds(setOnStr);
				setOffStr = namesToIds(setOffStr);
			}

			// The change is deferred to the container's apply-changes step, registered under the
			// container's name, rather than written during processing.
			addContainerProcessorApplyChangesAction(this.getContext(),
													this.container.getName(),
													getProcessAction(setOnStr, setOffStr));
			return true;
		}

		private final Runnable getProcessAction(final String setOnStr, final String setOffStr)
		{
			return new Runnable()
			{
				@Override
				public final String toString()
				{
					return "ProcessAction for ServerDigestUsers";
				}

				@Override
				public final void run()
				{
					try {
						// Values reach processChanges as integer ids; process maps names to ids
						// first when options are by name.
						processChanges(Editor.this.getContext().getUser().getId(), setOnStr, setOffStr);
					}
					catch (IOException | RuntimeException e) {
						// A failure is reported through mainErrorMessage and logged rather than
						// thrown, so the queued action ends normally.
						Editor.this.mainErrorMessage = e.getMessage();
						Debug.logError(e, "Failed while updating server digest subscribed users");
					}
				}
			};
		}
	}

	public ServerDigestUsers(Configuration config)
	{
		super(config);
	}
}
