/*
 * Yes/no setting for whether server digests are on, whose editor also fills the display scope with
 * digest details. modifyScope runs the parent first and stops if that returns false. It then sets
 * "digests.server" from all server digest infos, corrected through DigestList.Editor using the
 * user's time zone when a valid user exists, or null otherwise. For a valid user it also adds the
 * preferred email address and the digest format code.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;
import com.bralatix.settings.YesNo;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

import tsi.admin.ServerAdmin;

public class ServerDigestsOn extends YesNo
{

	public static class Editor extends Select.SingleSelectEditor
	{

		public Editor(SettingContainer container, Setting setting)
		{
			super(container, setting);
		}

		@Override
		public boolean modifyScope(Scope scope, GetProperty store)
		{
			boolean ret = super.modifyScope(scope, store);
			if (!ret)
			{
				return false;
			}

			// A null or invalid container user still gets the server digest list, only without the
			// user-specific values.
			User_ user = (User_)container.getUser();
			if ((user == null) || !user.isValid())
			{
				modifyScopeForNoUser(scope, store);
			}
			else
			{
				modifyScopeForUser(scope, store, user);
			}
			return true;
		}

		protected void modifyScopeForNoUser(Scope scope, GetProperty store)
		{
			scope.setVariable("digests.server", DigestList.Editor.getCorrectedServerDigests(
				ServerAdmin.getServerDataInterpreter().getAllDigestInfos(),
				null));
		}

		protected void modifyScopeForUser(Scope scope, GetProperty store, User_ user)
		{
			UserDataInterpreter userData = user.getUserDataInterpreter();
			scope.setVariable("preferredEmailAddress", userData.getPreferredEmail());
			scope.putIntProperty("serverDigestFormat", userData.getServerDigestMessageFormat().classicTypeCode());
			scope.setVariable("digests.server", DigestList.Editor.getCorrectedServerDigests(
				ServerAdmin.getServerDataInterpreter().getAllDigestInfos(),
				userData.getTimeZone()));
		}

	}

	public ServerDigestsOn(Configuration config)
	{
		super(config);

	}

	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		Editor editor = new Editor(container, this);
		// The options carry "true" and "false" as their values, with localized yes and no labels.
		editor.addOption("true", i18n.core("yes"));
		editor.addOption("false", i18n.core("no"));
		return editor;
	}

}
