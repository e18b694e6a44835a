/*
 * Setting whose editor edits a list of sections through ClassicSectionListProperty, tied to the
 * project, user and entry of the container it was opened from. init must run before process or
 * modifyScope, because it captures the section type, project, user, context and entry id that both
 * methods use. process builds a property from the form, hands parsing to its editing interface and
 * joins any errors into one message. modifyScope rebuilds the property from stored values, adds
 * the projects the list may draw from and flags whether default values are being edited.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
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
import com.bralatix.sdk.view.Section;

import core.traction.journal.atom.User_;
import core.traction.sdk.OtherUserContext;

import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.ClassicSectionListPropertyInterface;

/*
 * TODO extend from a Settings.List
 */
public class SectionList
	extends Setting
{

	public SectionList(Configuration config) {
		super(config);
	}

	@Override
	public SettingEditor getEditor (SettingContainer container)
	{
		SectionList.Editor ret = new SectionList.Editor();
		ret.init(this, container);
		return ret;
	}
	
	
	// ---------------------------------------------------------------------------------
	// EDITOR
	
	public static class Editor
		extends AbstractSettingEditor
	{
		protected Context context = null;
		protected Section.PropertyType type;
		protected Project project = null;
		protected User user = null;
		protected TractionId entryId = null;
		
		
		public void init (Setting setting, SettingContainer container)
		{
			this.init(setting);
			
			// The section type comes from the setting's "type" configuration, with NEWSPAGE as the
			// fallback.
			this.type = Section.PropertyType.fromString(SimpleProperties.loadString(setting.getConfiguration(), "type", null), Section.PropertyType.NEWSPAGE);
			
			this.project = container.getProject();
			this.user = container.getUser();
			this.context = container.getContext();
			// The entry comes from the current request URL, so the same setting edits entry-level
			// sections only when an entry is in the address.
			this.entryId = context.getUrl().getEntry();
		}
		
		
		@Override
		public boolean process (GetProperty form, GetPutProperty store)
		{
			// A fresh property is built on each call, so nothing parsed in an earlier request
			// carries over.
			ClassicSectionListProperty property = new ClassicSectionListProperty(this.type, this.project, this.user, this.entryId);
			
			property.loadInstance(form);
			ClassicSectionListPropertyInterface sectionEdit = property.getSectionEditingInterface();
			
			PropEditingErrors errors = new PropEditingErrors();
			sectionEdit.parseFormComponent(form, store, errors);
			boolean hasErrors = errors.hasErrors();
			
			if (hasErrors)
			{
				String[] errMsgs = errors.getErrorMessages();
				int len = errMsgs.length;
				// The first message seeds the builder and each later one is prefixed with <br>,
				// e.g. messages A and B become "A<br>B" with no leading separator.
				StringBuilder errMsg = new StringBuilder(errMsgs[0]);
				for (int i = 1 ; i < len; ++i) {
					errMsg = errMsg.append("<br>").append(errMsgs[i]);
				}
				this.mainErrorMessage = errMsg.toString();
			}
			return !hasErrors;
		}
		
		
		protected ProjectIterator getProjectIterator (Scope scope)
		{
			ProjectSet projSet;
			switch (this.type)
			{
				case DIGEST :
				case SUBSCRIPTION :
					// For another user's digest or subscription, the projects come from that
					// user's context, which needs the User_ implementation. With no user, or the
					// viewer's own, control falls through to the viewer's projects.
					if ((this.user != null) && !(this.user.equals(scope.getContext().getUser())))
					{
						projSet = OtherUserContext.forUser((User_)this.user).getProjects();
						break;
					}
					
				default :
					projSet = scope.getContext().getProjects();
					break;
			}
			
			// Digest, subscription, user profile and entry lists offer active projects; every
			// other type, NEWSPAGE and OTHER among them, is limited to projects the viewer can
			// administer.
			switch (this.type) {
				case DIGEST: case SUBSCRIPTION: case USER_PROFILE: case ENTRY:
					return projSet.getActive();
				default :
					return projSet.getCanAdminister();
			}
		}
		
		
		@Override
		public boolean modifyScope (Scope scope, GetProperty store)
		{
			if (!super.modifyScope(scope, store)) return false;
			
			ClassicSectionListProperty property = new ClassicSectionListProperty(this.type, this.project, this.user, this.entryId);
			property.loadInstance(store);
			ClassicSectionListPropertyInterface sectionEdit = property.getSectionEditingInterface();
			// The editing interface fills its own scope variables first; the project list and
			// forDefaults flag are added on top.
			sectionEdit.modifyScope(scope, store);
			
			scope.setVariable("current.SectionListProjects", this.getProjectIterator(scope));
			
			// A missing owner means defaults are being edited, e.g. NEWSPAGE with project null
			// gives "true"; ENTRY and any unlisted type always give false.
			boolean forDefaults;
			switch(this.type)
			{
				case DIGEST :
				case SUBSCRIPTION :
				case USER_PROFILE :
				case OTHER :
					forDefaults = this.user == null;
					break;
				case NEWSPAGE :
					forDefaults = this.project == null;
					break;
				default :
					forDefaults = false;
			}
			scope.setVariable("forDefaults", NativeTypeConversion.booleanToString(forDefaults));
					
			return true;
		}
		
		
	} //end editor
	
}
