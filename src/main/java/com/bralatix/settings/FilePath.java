package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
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
 * Setting for a path to a file on disk.
 */
public final class FilePath extends Setting
	{
	/**
	 * Editor for file paths.
	 */
	private static final class Editor extends AbstractSettingEditor
		{
		/** Required file type. */
		private final FileType requiredType;
		/** Whether to require the file must exist when saving. */
		private final boolean requireExistence;
		/** Whether to require the file must be readable when saving. */
		private final boolean requireRead;
		/** Whether to require the file must be able to be written when saving. */
		private final boolean requireWrite;
		
		/**
		 * Create editor.
		 * @param container setting container
		 * @param setting underlying setting
		 * @param requiredType required file type
		 * @param requireExistence whether to require existence of file on save
		 * @param requireRead whether to require reading of file on save
		 * @param requireWrite whether to require writing of file on save 
		 */
		private Editor(SettingContainer container, Setting setting, FileType requiredType, 
				boolean requireExistence, boolean requireRead, boolean requireWrite)
			{
			super(container, setting);
			this.requiredType = requiredType;
			this.requireExistence = requireExistence;
			this.requireRead = requireRead;
			this.requireWrite = requireWrite;
			}

		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.AbstractSettingEditor#process(com.bralatix.sdk.props.GetProperty, com.bralatix.sdk.props.GetPutProperty)
		 */
		@Override
		public boolean process(GetProperty form, GetPutProperty store)
			{
			// A null property means the field was not submitted at all, which leaves the stored
			// path untouched.
			String pathSpec = form.getProperty(null);
			if (pathSpec == null)
				return(true);
			// Non-server-admins submitting a path are silently ignored rather than rejected, so
			// the stored value cannot be changed by them.
			if (!this.getContext().getSecurityManager().checkServerAdminQ())
				return(true);
			// A blank entry clears the setting instead of being validated as a path.
			if (StringUtils.isBlank(pathSpec))
				{
				store.removeProperty(null);
				return(true);
				}
			// The raw path is stored before validation, so a path that fails the checks is still
			// saved and the error is reported alongside it.
			store.putProperty(null, pathSpec);
			File file = new File(pathSpec);
			try {
				// make sure it's ok
				file = file.getCanonicalFile();
				checkFile(file);
				return(true);
				}
			catch (Exception e)
				{
				Debug.logWarning(e, "Failed to validate file path " + pathSpec);
				mainErrorMessage = e.getMessage();
				return(false);
				}
			}
		
		/**
		 * Check on <tt>file</tt>.
		 * @param file file to check
		 * @throws IOException if <tt>file</tt> fails check
		 */
		private final void checkFile(File file) throws IOException
			{
			// File type is checked first; its failure message takes precedence over existence,
			// read and write failures.
			requiredType.checkX(file);
			if (requireExistence && !file.exists())
				throw new IOException("The file " + file + " doesn't exist.");
			if (requireRead && !file.canRead())
				throw new IOException("The file " + file + " cannot be read.");
			if (requireWrite && !file.canWrite())
				throw new IOException("The file " + file + " cannot be written.");
			}
		
		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.AbstractSettingEditor#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.props.GetProperty)
		 */
		@Override
		public final boolean modifyScope(Scope scope, GetProperty store)
			{
			if (!super.modifyScope(scope, store))
				return(false);
			
			// Non-admins get no editor scope at all, so the path is never shown to them.
			if (!getContext().getSecurityManager().checkServerAdminQ())
				return(false);
				
			String pathSpec = StringUtils.trimToEmpty(store.getProperty(null));
			scope.setVariable("setting.value", pathSpec);
			
			if (!pathSpec.isEmpty())
				{
				// Not empty. Could be error in saving, or the file may no longer pass the checks.
				if (this.mainErrorMessage != null)
					{
					// The error from saving is already reported. Do nothing...
					}
				else
					{
					File file = new File(pathSpec);
					try {
						// Re-validates on every display, because a previously good file may have
						// been moved or had permissions changed.
						checkFile(file.getCanonicalFile());
						// It's good as it stands. All good.
						}
					catch (Exception e)
						{
						// File no longer passes the checks.
						// Tell the user
						this.mainErrorMessage = "This file path is no longer valid for this setting: " + e.getMessage();
						scope.setVariable("error", this.mainErrorMessage);
						}
					}
				}
			return(true);
			}
		}
	
	/**
	 * Create file path setting to edit pointers to files.
	 * @param config config properties
	 */
	public FilePath(Configuration config)
		{
		super(config);
		}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.settings.Setting#getEditor(com.bralatix.sdk.settings.SettingContainer)
	 */
	@Override
	public final SettingEditor getEditor(SettingContainer container)
		{
		// Requirements come from the "require" namespace of the setting configuration, such as
		// require.exists, require.read and require.write.
		final Configuration require = this.getConfiguration().getNamespace("require");
		final Editor ed = new Editor(container, this, 
				FileType.get(require), require.getBooleanProperty("exists"),
				require.getBooleanProperty("read"), 
				require.getBooleanProperty("write"));
		return(ed);
		}
	}
