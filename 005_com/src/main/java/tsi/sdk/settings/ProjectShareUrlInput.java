/*
 * Text input editor whose default value can fall back to the share URL of the single project named
 * by the context's default journal request. init computes that URL once, only when the request
 * names exactly one project and READ is granted on its share URL; getDefaultValue then uses it
 * when the stored default is missing or "/db/share/".
 */
package tsi.sdk.settings;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;
import com.bralatix.settings.TextInput;

/**
 * Extends TextInput to support the default shared link for the project.
 *
 */
public class ProjectShareUrlInput extends TextInput
{
	@Override
	public SettingEditor getEditor( SettingContainer container )
	{
		Editor ret = new Editor();
		ret.init( container, this );
		return ret;
	}
	
	public static class Editor extends TextArea.Editor
	{
		protected String jreqProjShareURL = null;
		
		/**
		 * Initialize the editor
		 *
		 */
		public void init( SettingContainer container, Setting setting)
		{
			super.init( setting );
			
            CJournalRequest jreq = container.getContext().getDefaultJournalRequest();
			
			if ( ! jreq.includesAllProjects() )
			{
				Project[] jreqProjs = jreq.getProjects();
				if ( jreqProjs.length == 1 )
				{
					// Permission is checked against the URL built with a null generator, while the
					// kept value uses the context's URL generator.
					if ( container.getContext().getSecurityManager().checkFileQ( jreqProjs[0].getShareURL( null ), Permission.READ ) )
					{
						jreqProjShareURL = jreqProjs[0].getShareURL( container.getContext().getUrl().getUrlGenerator() );
					}
				}
			}
		}
		
		/**
		 * Get the default value of the setting 
		 *
		 */
		public String getDefaultValue(GetProperty store)
		{
			String defValue = null;
			GetProperty defStore = store.getDefaults();
			if ( defStore != null )
			{
				defValue = SimpleProperties.loadString( defStore, null, null );
				// If the stored default equals the inactive marker, the "__inactivevalue" entry is
				// read instead, falling back to the active default.
				if ( (defValue != null) && defValue.equals( this.defaultValueInactive_ ) )
				{
					defValue = SimpleProperties.loadString( defStore, "__inactivevalue", this.defaultValueActive_ );
				}
			}
			if ( (defValue == null || "/db/share/".equals( defValue )) && jreqProjShareURL != null )
			{
				defValue = jreqProjShareURL;
			}
			
			return defValue;
		}		
	}
}
