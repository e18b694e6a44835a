/*
 * Builds a single-select setting whose options are files in a configured directory with a
 * configured extension, offering only files that no configured element already points to, plus the
 * file of the element being edited. getEditor resolves the current element, gathers the option
 * files through getFilesForOptions and hands them to the Editor, which makes each option's value
 * relative to getRelativePathRoot and its label relative to the directory. Subclasses supply the
 * current element and the full set of elements; the directory, the extension and the name of the
 * element property holding a file path come from this setting's configuration. Files are compared
 * in canonical form, so two spellings of one path count as the same file.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.settings.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tsi.config.ConfigurationUtils;

public abstract class ConfiguredElementFileSelector<C extends ConfiguredElement> extends Select {

	/**
	 * Configuration keys read by getPathForFiles, getExtensionForFiles and getFilePropertyName;
	 * each falls back to an empty string when absent.
	 */
	protected static final String PROP_NAME_FILE_DIRECTORY = "file_directory";
	protected static final String PROP_NAME_FILE_EXTENSION = "file_extension";
	protected static final String PROP_NAME_FILE_PROPERTY_NAME = "file_property_name";

	public ConfiguredElementFileSelector(Configuration config) {
		super(config);
	}

	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		// The current element may be null, in which case there is no current file and
		// hasCurrentElement is false.
		C currentElement = getCurrentElement(container.getContext());
		Collection<File> files = getFilesForOptions(container.getContext(), currentElement);
		File currentFile = currentElement != null ? getElementCanonicalFile(currentElement) : null;
		Editor ret =
				new Editor(container, this, files, currentFile != null && files.contains(currentFile), getRelativePathRoot());
		// Options are added after construction, using the configured directory to build each
		// option's label.
		ret.loadOptions(new File(getPathForFiles()));
		return ret;
	}
	
	/**
	 * Default root for option values; subclasses can override it to make stored paths relative to
	 * another directory.
	 */
	protected File getRelativePathRoot () {
		return new File("");
	}
	
	private final Collection<File> getFilesForOptions(Context context, C currentElement) {
		// Without server admin permission no files are offered; the editor then sees an empty list
		// and becomes read-only.
		if (! context.getSecurityManager().checkPermissionQ(Permission.SERVERADMIN)) {
			return Collections.emptyList();
		}
		List<File> filesForOptions = new ArrayList<>();
		Set<File> filesInUse = getFilesInUse(getConfiguredElements(context));
		File directory = new File(getPathForFiles());
		for (String fileName : getAllFiles()) {
			// Canonicalised so it can be compared with the canonical files collected by
			// getFilesInUse.
			File file = JavaFileUtil.getCanonicalFile(new File(directory, fileName));
			if (! filesInUse.contains(file)) {
				filesForOptions.add(file);
			} else if (usesFile(currentElement, file)) {
				filesForOptions.add(file);
			}
		}
		return filesForOptions;
	}
	
	private final boolean usesFile(C element, File file) {
		if (element == null) {
			return false;
		}
		File elementFile = getElementCanonicalFile(element);
		// An element whose file path property is unset never matches any file.
		if (elementFile == null) {
			return false;
		}
		if (elementFile.equals(file)) {
			return true;
		}
		return false;
	}
	
	private final File getElementCanonicalFile (C element) {
		File elementFile = getElementFile(element);
		if (elementFile == null) {
			return null;
		}
		return JavaFileUtil.getCanonicalFile(elementFile);
	}
	
	/**
	 * Elements with no file path are skipped, so the set holds only real files.
	 */
	private final Set<File> getFilesInUse (Collection<C> elements) {
		Set<File> filesInUse = new LinkedHashSet<>();
		for (C element : elements) {
			File file = getElementCanonicalFile(element);
			if (file != null) filesInUse.add(file);
		}
		return filesInUse;
	}
	
	private final Collection<String> getAllFiles() {
		return ConfigurationUtils.listFilesSearchPlugins(getPathForFiles(), JavaFileUtil.getFileFilterByExtension(getExtensionForFiles()));
	}

	/**
	 * @return path to the directory containing the selectable files. */
	protected String getPathForFiles() {
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_FILE_DIRECTORY, "");
	}

	/**
	 * @return extension for the selectable files. Just the extension.
	 * e.g., for "key_2.key", this would return "key". */
	protected String getExtensionForFiles()
	{
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_FILE_EXTENSION, "");
	}
	
	protected String getFilePropertyName() {
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_FILE_PROPERTY_NAME, "");
	}
	
	protected final String getElementFilePathProperty(C element) {
		// The property name comes from this setting's configuration, but the value is read from
		// the element's own configuration; null when unset.
		return SimpleProperties.loadString(element.getConfiguration(), getFilePropertyName(), null);
	}
	
	protected File getElementFile(C element) {
		String filePath = getElementFilePathProperty(element);
		if (filePath == null) {
			return null;
		}
		return new File(filePath);
	}

	protected abstract C getCurrentElement(Context context);
	protected abstract Collection<C> getConfiguredElements(Context context);
	
	private static class Editor extends SingleSelectEditor {

		private final Collection<File> files;
		private final boolean hasCurrentElement;
		private final File relativePathRoot;

		private Editor(SettingContainer container, Setting setting, Collection<File> files, boolean hasCurrentElement, File relativePathRoot)
		{
			super(container, setting);
			this.files = files;
			this.hasCurrentElement = hasCurrentElement;
			this.relativePathRoot = relativePathRoot;
		}

		private void loadOptions(File containingDirectory) {
			for (File file : files) {
				// The first argument is the stored value and the second is the label shown to the
				// user.
				addOption(JavaFileUtil.getRelativePath(relativePathRoot, file), JavaFileUtil.getRelativePath(containingDirectory, file));
			}
		}
		
		@Override
		public boolean isReadOnly(Scope scope, GetProperty store)
		{
			// Read-only when there is nothing to switch to: with a current element whose file is
			// listed, only its own file; otherwise, no files at all.
			return super.isReadOnly(scope, store) || hasNoOtherUnusedFiles();
		}

		private final boolean hasNoOtherUnusedFiles()
		{
			// With a current element, one listed file is only its own file, so the setting is
			// read-only, while two or more give something to switch to; without one, only an empty
			// list makes it read-only.
			if (hasCurrentElement) {
				if (files.size() > 1) {
					return false;
				} else {
					return true;
				}	
			} else {
				if (files.isEmpty()) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
}
