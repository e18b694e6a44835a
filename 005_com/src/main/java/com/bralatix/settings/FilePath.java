package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.file.FileType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * A setting which references a file on the server.  It handles validation of the referenced file.
 */
public final class FilePath extends Setting {
	/**
	 * Builds a fresh editor on each call, so validation state such as the main error message never
	 * carries over between requests.
	 */
	@Override
	public final SettingEditor getEditor(SettingContainer container) {
		// All file requirements live under the "require" namespace of the setting configuration.
		Configuration requirements = getConfiguration().getNamespace("require");
		Editor ret = new Editor(
				container.getContext(),
				FileType.get(requirements),
				requirements.getBooleanProperty("exists"),
				requirements.getBooleanProperty("read"),
				requirements.getBooleanProperty("write"));
		ret.init(this);
		return ret;
	}

	/**
	 * An editor for {@link FilePath} settings.
	 */
	private static final class Editor extends AbstractSettingEditor {
		// Cached from context
		private final Context context;
		
		// Required attributes of the file
		private final FileType requiredType;
		private final boolean requireExistence;
		private final boolean requireRead;
		private final boolean requireWrite;
		
		/**
		 * Constructs a new editor.
		 * 
		 * @param context The context for lookups.
		 * @param requiredType Reference to the required type of this node. Must not be null.
		 * @param exists True to check that this file exists.
		 * @param read True to check that this file can be read.
		 * @param write True to check that this file can be written to.
		 */
		private Editor(Context context, FileType requiredType, boolean exists, boolean read, boolean write) {
			this.context = context;
			this.requiredType = requiredType;
			this.requireExistence = exists;
			this.requireRead = read;
			this.requireWrite = write;
		}
		
		@Override
		public boolean process(GetProperty form, GetPutProperty store) {
			// The null property name reads the setting's own value from the form.
			String pathSpec = form.getProperty(null);
			
			// Don't process if null
			if (pathSpec == null)
				return true;
        	
        	// If you don't have the rights to choose this path, just skip it.
        	if (!context.getSecurityManager().checkServerAdminQ())
        		return true;
			
			// If the path is blank, go with removing this setting.
			if (StringUtils.isBlank(pathSpec)) {
				// A blank path removes the stored value instead of saving whitespace, and it skips
				// file validation.
				store.removeProperty(null);
				return true;
			}
			
			// Otherwise, save the given path
			store.putProperty(null, pathSpec);
			
			// Now let's see if we have a valid file
			File file = new File(pathSpec);
			
			// The path has already been stored at this point, so a failed check reports an error
			// but does not undo the save.
			try {
				// Make sure it's not relative link and stuff like that first.
				file = file.getCanonicalFile();
				
				// Then do the usual checks
				checkFile(file);

				return true;
			} catch (Exception e) {
				// The stored path is the raw text the user entered, but the checks run against the
				// canonical file.
				Debug.logWarning(e, "Failed to validate file path "+pathSpec);
				
				mainErrorMessage = e.getMessage();
				return false;
			}
		}
		
		/**
		 * Check order matters: type first, then existence, then read and write access; the first
		 * failure's message becomes the error.
		 */
		private final void checkFile(File file) throws IOException {
			// Check the file type
			requiredType.checkX(file);
			
			// Check the file exists
			if (requireExistence && !file.exists())
				throw new IOException("The file "+file+" doesn't exist.");
			
			// Ensure it's readable
			if (requireRead && !file.canRead())
				throw new IOException("The file "+file+" cannot be read.");

			// Ensure it's writable
			if (requireWrite && !file.canWrite())
				throw new IOException("The file "+file+" cannot be written.");
		}
		
		@Override
		public final boolean modifyScope(Scope scope, GetProperty store) {
			// If our parent reports a problem, don't waste time and effort here
			if (!super.modifyScope(scope, store))
				return false;
			
        	// If you don't have the rights to choose this path, just skip it.
        	if (!context.getSecurityManager().checkServerAdminQ())
        		return false;
			
			// A missing value is turned into an empty string, so "setting.value" is never null.
			String pathSpec = StringUtils.trimToEmpty(store.getProperty(null));
			scope.setVariable("setting.value", pathSpec);
			
			// If there was a save error or the path is empty, skip changing other attributes
			if (!pathSpec.isEmpty() && mainErrorMessage == null) {
				File file = new File(pathSpec);
				
				try {
					// Make sure it's not relative link and stuff like that first.
					file = file.getCanonicalFile();
					
					// Then check it
					checkFile(file);
				} catch (Exception e) {
					// Re-checking on display catches a file that has changed since it was saved;
					// this error is shown only when no save error already exists.
					mainErrorMessage = "This file path is no longer valid for this setting: "+e.getMessage();
					scope.setVariable("error", mainErrorMessage);
				}
			}
			
			return true;
		}
	}
	
	
}
