package tsi.sdk.settings;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.settings.TextArea;
import com.bralatix.settings.TextInput;

/**
 * Extends TextInput to support the default project display name.
 *
 */
public class ProjectDisplayName extends TextInput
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
		Project project = null;
		
		/**
		 * Initialize the editor
		 *
		 */
		public void init( SettingContainer container, Setting setting)
		{
			init( setting );
			this.project = container.getProject();
			// Use-default is turned off; a blank entry instead stores the project name in
			// process().
			this.supportsUseDefault_ = false;
		}
		
		/**
		 * Get the default value of the setting 
		 *
		 */
		public String getDefaultValue(GetProperty store)
		{
			if ( this.project != null && this.project.isValid() )
			{
				return project.getName();
			}		
			return null;
		}
		
		/**
		 * Update the project if this display name has changed.
		 * If the input is blank, the project name is stored as
		 * the display name.
		 *
		 */
		public boolean process(GetProperty form, GetPutProperty store)
		{
			if( this.project == null || ! this.project.isValid() )
			{
				return true;
			}
			// Null means the field was not submitted, so the stored value is left as it is.
			String displayName = SimpleProperties.loadString(form, null, null);
			//No change
			if ( displayName == null)
			{
				return true;
			}
			else if ( displayName.isBlank() )
			{
				SimpleProperties.saveString(store, null, project.getName() );
			}
			else
			{
				// Input is run through the text-only transformer before trimming, and the trimmed
				// result is stored.
				displayName = Transformer.inputTextOnlySetting().transform(displayName).trim();
				SimpleProperties.saveString(store, null, displayName);
			}
			return true;
		}
		
		/** 
		 * Modify the scope
		 *
		 * @see com.bralatix.sdk.settings.SettingEditor#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.props.GetProperty)
		 */
		public boolean modifyScope( Scope scope, GetProperty store )
		{
			//Basics from super
			if ( ! super.modifyScope( scope, store ) )
			{
				return false;
			}
			//Invalid project
			if ( HasBasicProperties.isInvalidOrNull( project ) )
			{
				return false;
			}
			
			String defval = getDefaultValue( store );
			String curval = getCurrentValue( store );
			
			// Reached only with a valid project, so defval is the project name and not null here.
			SimpleProperties.saveBoolean( scope, "usedefault", defval.equals( curval ) );
			
			return true;
		}
	}
}
