package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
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
 * Text input whose default falls back to the share URL of the request's only project.
 */
public class ProjectShareUrlInput
	extends TextInput
{
	public ProjectShareUrlInput( Configuration config )
	{
		super( config );
	}

	@Override
	public SettingEditor getEditor( SettingContainer container )
	{
		return new Editor( container, this );
	}

	public static class Editor
		extends TextArea.Editor
	{
		public Editor( SettingContainer container, Setting setting )
		{
			super( container, setting );
		}


		@Override
		public String getDefaultValue( GetProperty family )
		{
			String defValue = getBaseDefaultValue( family );
			
			/*
			 * With no default, or only the generic share path, use the only project's
			 * share URL if it can be read.
			 */
			if( defValue == null ||
					"/db/share/".equals( defValue ) )
			{
				String projShareUrl = getProjectShareUrl();
				
				if( projShareUrl != null )
					return projShareUrl;
			}
			
			return defValue;
		}

		/**
		 * Extracted to avoid recursion in {@link #getDefaultValue(GetProperty)}. Reads
		 * the value from the defaults store, using the "__inactivevalue" property when
		 * the value is the inactive default.
		 */
		protected String getBaseDefaultValue( GetProperty store )
		{
			GetProperty defStore = store.getDefaults();
			if( defStore == null )
				return null;
			String defValue =
				SimpleProperties.loadString( 
					defStore, 
					null, 
					null );
			
			// The inactive marker is swapped for the stored inactive value, or the active default
			// when none is stored.
			if( defValue != null &&
				defValue.equals( defaultValueInactive_ ) )
			{
				defValue =
					SimpleProperties.loadString( 
						defStore, 
						"__inactivevalue", 
						defaultValueActive_
					);
			}
			
			return defValue;
		}
		
		/**
		 * Share URL of the request's only project if it can be read, otherwise null.
		 */
		protected final String getProjectShareUrl()
		{
			Context context = getContext();

			Project only = context.getDefaultJournalRequest().getOnlyProject();

			// Needs one project on the request and read access to its share path.
			if( only != null 
					&& context.getSecurityManager()
						.checkFileQ( 
							only.getShareURL( null ), 
							Permission.READ ) )
			{
					return only.getShareURL( 
						context.getUrl().getUrlGenerator() );
			}
			
			return null;
		}
	}
}
