package tsi.sdk.settings;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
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

/**
 * A base class for settings that select files.  See the PROP_NAME_ constants for configuration values to
 * make use of this.
 *
 * This setting uses {@link ConfiguredElement}s to determine whether or not a file is currently being used.
 *
 * @param <C> The {@link ConfiguredElement}.
 */
public abstract class ConfiguredElementFileSelector<C extends ConfiguredElement> extends Select {

	protected static final String PROP_NAME_FILE_DIRECTORY = "file_directory";
	protected static final String PROP_NAME_FILE_EXTENSION = "file_extension";
	protected static final String PROP_NAME_FILE_PROPERTY_NAME = "file_property_name";

	@Override
	public SettingEditor getEditor(SettingContainer container) {
		C currentElement = getCurrentElement(container.getContext());
		// The options are computed before init so the editor knows both the files and whether a
		// current element's file is among them when deciding read-only state.
		Collection<File> files = getFilesForOptions(container.getContext(), currentElement);
		File currentFile = currentElement != null ? getElementCanonicalFile(currentElement) : null;
		Editor ret = new Editor(files, currentFile != null && files.contains(currentFile), getRelativePathRoot());
		ret.init(this);
		ret.loadOptions(new File(getPathForFiles()));
		return ret;
	}

	/**
	 * Gets the path that will be used to make the file paths relative.
	 * Defaults to the empty path.
	 * @return A directory to which all file paths in this selector should be relative
	 */
	protected File getRelativePathRoot() {
		return new File("");
	}

	/**
	 * Only server administrators see any files; everyone else gets an empty list, which also makes
	 * the editor read-only.
	 */
	private final Collection<File> getFilesForOptions(Context context, C currentElement) {
		if (!context.getSecurityManager().checkPermissionQ(Permission.SERVERADMIN)) {
			return Collections.emptyList();
		}

		List<File> filesForOptions = new ArrayList<>();
		Set<File> filesInUse = getFilesInUse(getConfiguredElements(context));
		File directory = new File(getPathForFiles());
		// A file already used by some configured element is hidden unless the current element uses
		// it, so the current choice stays selectable. Both sides are compared as canonical files
		// so differing spellings of one path still match.
		for (String fileName : getAllFiles()) {
			File file = JavaFileUtil.getCanonicalFile(new File(directory, fileName));
			if (!filesInUse.contains(file)) {
				filesForOptions.add(file);
			} else if (currentElement != null && usesFile(currentElement, file)) {
				// Keep the file used by the current element as an option.
				filesForOptions.add(file);
			}
		}
		return filesForOptions;
	}

	private final boolean usesFile(C element, File file) {
		if (element == null)
			return false;
		File elementFile = getElementCanonicalFile(element);
		if (elementFile == null) {
			return false;
		}
		if (elementFile.equals(file))
			return true;
		return false;
	}

	private final File getElementCanonicalFile(C element) {
		File elementFile = getElementFile(element);
		if (elementFile == null) {
			return null;
		}
		return JavaFileUtil.getCanonicalFile(elementFile);
	}

	private final Set<File> getFilesInUse(Collection<C> elements) {
		Set<File> filesInUse = new LinkedHashSet<>();
		for (C element : elements) {
			File file = getElementCanonicalFile(element);
			if (file != null) {
				filesInUse.add(file);
			}
		}
		return filesInUse;
	}

	private final Collection<String> getAllFiles() {
		return ConfigurationUtils.listFilesSearchPlugins(getPathForFiles(),
				JavaFileUtil.getFileFilterByExtension(getExtensionForFiles()));
	}

	/**
	 * The directory path for all the files.
	 * @return The file path.
	 */
	protected String getPathForFiles() {
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_FILE_DIRECTORY, "");
	}

	/**
	 * The extension for all the files.
	 * @return The file extension, or empty if all files in the directory should be listed.
	 */
	protected String getExtensionForFiles() {
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_FILE_EXTENSION, "");
	}

	/**
	 * Gets the property name of the property on the element configuration for which file is being used.  This will determine
	 * what the file is for each configured element as well as if it has been set.
	 * @return The property name.
	 */
	protected String getFilePropertyName() {
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_FILE_PROPERTY_NAME, "");
	}

	protected final String getElementFilePathProperty(C element) {
		return SimpleProperties.loadString(element.getConfiguration(), getFilePropertyName(), null);
	}

	/**
	 * Gets the file for a given element.
	 * @param element The element.
	 * @return The file or null if no file is used.
	 */
	protected File getElementFile(C element) {
		// A missing property means the element uses no file; an empty path is still turned into a
		// file.
		String filePath = getElementFilePathProperty(element);
		if (filePath == null)
			return null;
		return new File(filePath);
	}

	/**
	 * The current used element, or null if the setting is not used.
	 * @param context The context.
	 * @return A configured element.
	 */
	protected abstract C getCurrentElement(Context context);

	/**
	 * Gets all the configured elements that would prevent a file from coming up as an option.
	 * @param context The context to get the configured elements.
	 * @return The list of configured elements.
	 */
	protected abstract Collection<C> getConfiguredElements(Context context);

	private class Editor extends Select.SingleSelectEditor {
		private final Collection<File> files;
		private final boolean hasCurrentElement;
		private final File relativePathRoot;

		private Editor(Collection<File> files, boolean hasCurrentElement, File relativePathRoot) {
			this.files = files;
			this.hasCurrentElement = hasCurrentElement;
			this.relativePathRoot = relativePathRoot;
		}

		private void loadOptions(File containingDirectory) {
			for (File file : this.files) {
				// The option value is relative to the relative path root, while the label is
				// relative to the file directory.
				addOption(JavaFileUtil.getRelativePath(relativePathRoot, file),
						JavaFileUtil.getRelativePath(containingDirectory, file));
			}
		}

		@Override
		public boolean isReadOnly(Scope scope, GetProperty store) {
			return super.isReadOnly(scope, store) || hasNoOtherUnusedFiles();
		}

		/**
		 * With a current element whose file is listed, a single option is its own file, so it
		 * takes at least two options before there is another unused file to choose.
		 */
		private final boolean hasNoOtherUnusedFiles() {
			if (hasCurrentElement) {
				// One option is expected to be the current element's own file
				if (files.size() > 1)
					return false;
				return true;
			}
			if (files.size() > 0)
				return false;
			return true;
		}
	}
}
