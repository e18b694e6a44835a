/*
 * Text setting for a project's display name, whose default is the project's own name. The editor
 * binds to the container's project. process saves the trimmed input, or the project name when the
 * input is blank. modifyScope tells the template whether the stored value equals that default.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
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
 * Text input for a project's display name, which defaults to the project name.
 */
public class ProjectDisplayName extends TextInput
{
    /**
     * Entry point.
     * @param config the set of properties configured for this setting
     */
    public ProjectDisplayName( Configuration config )
    {
        super( config );
    }

    public static class Editor extends TextArea.Editor
    {
    	private final Project project;
    	
    	public Editor( SettingContainer container, Setting setting )
    	{
            super( container, setting );
            project = container.getProject();
            // The inherited use-default handling is switched off; modifyScope publishes its own
            // usedefault flag instead.
            supportsUseDefault_ = false;
    	}

    	/**
    	 * Returns null when the container has no project or the project is not valid, so callers
    	 * must expect null.
    	 */
    	@Override
    	public String getDefaultValue( GetProperty store )
    	{
    		if( project != null 
    				&& project.isValid() )
    		{
    			return project.getName();
    		}
    		else
    			return null;
    	}


        @Override
        public boolean process( GetProperty form, GetPutProperty store )
        {
        	// Without a valid project nothing is read or saved, yet the call still reports
        	// success.
        	if( project != null 
        			&& project.isValid() )
        	{
                String displayName = SimpleProperties.loadString( form, null, null );
                if( displayName == null )
                {
                	/*
                	 * Nothing submitted
                	 */
                    return true;
                }
                // Blank input, such as three spaces, is taken as a reset, and the project's name
                // is stored in place of the text.
                if( displayName.isBlank() )
                {
                	displayName = null;
                }
                
                if( displayName == null )
                {
                    SimpleProperties.saveString( store, null, project.getName() );
                }
                else
                {
                    // Trimming comes after the transform, so any whitespace the transform leaves
                    // is also stripped before saving.
                    displayName = Transformer.inputTextOnlySetting().transform( displayName ).trim();
                    SimpleProperties.saveString( store, null, displayName );
                }
                return true;
        	}
        	else
        		return true;
        }
        
        
        @Override
        public boolean modifyScope( Scope scope, GetProperty store )
        {
            if( !super.modifyScope( scope, store ) )
            {
                return false;
            }

            // This guard also makes getDefaultValue below return the project name rather than null
            // before equals is called on it.
            if( HasBasicProperties.isInvalidOrNull( project ) )
                return false;

            String defval = getDefaultValue( store );
            String curval = getCurrentValue( store );
            // True when the stored text equals the project name, for example a project named sales
            // whose display name is still sales.
            SimpleProperties.saveBoolean( scope, "usedefault", defval.equals( curval ) );
            return true;
        }
    }
    

	@Override
	public SettingEditor getEditor( SettingContainer container )
	{
		return new Editor( container, this );
	}
    
}
