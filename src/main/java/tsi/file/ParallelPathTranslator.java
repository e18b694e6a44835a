package tsi.file;

import com.bralatix.sdk.util.JavaFileUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * A path translator that allows for different rules to be provided for various 
 * path forms -- specific file paths, full directory tree matches, etc. 
 * 
 *
 */
public final class ParallelPathTranslator {
	
	/**
	 * Stored in platform-independent form so that it joins with rule paths using '/'.
	 */
	private final String translationTargetRootDirectoryPath;
	/**
	 * Plain HashSets without synchronisation, unlike the matcher map, so rules should be added
	 * before concurrent lookups begin.
	 */
	private final Set<String> filePaths = new HashSet<String>();
	private final Set<String> directoryTreePaths = new HashSet<String>();
	private final Map<String, Predicate<? super String>> directoryPath2fileNameMatcher = new ConcurrentHashMap<String, Predicate<? super String>>();

	/**
	 * Construct a new {@link ParallelPathTranslator} that redirects to the given 
	 * path to the given root directory.
	 * 
	 * @param translationTargetRootDirectory the directory to redirect all requests to
	 */
	public ParallelPathTranslator(final File translationTargetRootDirectory) {
		Objects.requireNonNull(translationTargetRootDirectory);
		translationTargetRootDirectoryPath = JavaFileUtil.platformIndependentPath(translationTargetRootDirectory.getPath());
	}

	
	@Override
	public final String toString() {
		final StringBuilder ret = new StringBuilder();
		ret.append("ParallelPathTranslator:");
		ret.append("{Specific files:");
		ret.append(StringUtils.join(filePaths, ','));
		ret.append("}");
		ret.append("{Directory trees:");
		ret.append(StringUtils.join(directoryTreePaths, ','));
		ret.append("}");
		ret.append("{Matching files in directories:");
		ret.append(StringUtils.join(CollectionsUtil.convertingIterable(directoryPath2fileNameMatcher.entrySet(), e -> e.getKey() + ":" + e.getValue()), ','));
		ret.append("}");
		ret.append(" -> ");
		ret.append(translationTargetRootDirectoryPath);
		return ret.toString();
	}
	
	/**
	 * Add a rule that the exact versions of the paths from the translation 
	 * target should be redirected to the new root. 
	 * 
	 * @param path the path to redirect
	 */
	public final void addFileRule(final String path) {
		Objects.requireNonNull(path);
		filePaths.add(JavaFileUtil.platformIndependentPath(path));
	}
		
	/**
	 * Add a rule that the exact versions of the paths from the translation 
	 * target, including all subdirectories, should be redirected to the new 
	 * root. 
	 * 
	 * @param directoryPath the root directory whose tree should be redirected
	 */
	public final void addDirectoryTreeRule(final String directoryPath) {
		Objects.requireNonNull(directoryPath);
		directoryTreePaths.add(JavaFileUtil.platformIndependentPath(directoryPath));
	}	

	/**
	 * Add a rule that files named according to the matcher should be moved to 
	 * the new root. 
	 * 
	 * @param directoryPath the directory to check
	 * @param fileNameMatcher a predicate taking a file name (exluding the absolute path)
	 */
	public final void addDirectoryFileNameRule(final String directoryPath, final Predicate<? super String> fileNameMatcher) {
		Objects.requireNonNull(directoryPath);
		Objects.requireNonNull(fileNameMatcher);
		// A second rule for the same directory replaces the earlier matcher.
		directoryPath2fileNameMatcher.put(JavaFileUtil.platformIndependentPath(directoryPath), fileNameMatcher);
	}	
	
	/**
	 * Get a modified path, given the added rules, that should be used when accessing 
	 * the original path. May be the same path depending on the rules that have been 
	 * added.
	 *  
	 * @param path the original path 
	 * @return a (possibly translated) path that should be used in place of the original 
	 * when reading files
	 */
	public final String getTranslatedPath(String path) {
		// Precedence: exact file rule, exact directory tree, file-name rule on the immediate
		// parent only, then tree rules on ancestors.
		if (path == null) {
			return null;
		}
		
		path = JavaFileUtil.platformIndependentPath(path);
		if (filePaths.contains(path)) {
			return getPathWithRootPrepended(path);
		}
		if (directoryTreePaths.contains(path)) {
			return getPathWithRootPrepended(path);
		}
		
		// try scanning up parents
		int nextSlash = path.lastIndexOf('/');
		if (nextSlash != -1) {
			boolean first = true;
			final String fileName = JavaFileUtil.stripPath(path);
			while (nextSlash != -1) {
				final String parentPath = path.substring(0, nextSlash);
				if (first) {
					final Predicate<? super String> fileNameMatcher = directoryPath2fileNameMatcher.get(parentPath);
					if (fileNameMatcher != null) {
						// A name rule on the immediate parent is decisive: if it rejects the name,
						// ancestor tree rules are not consulted.
						if (fileNameMatcher.test(fileName)) {
							return getPathWithRootPrepended(path);
						}
						else {
							return path;
						}
					}
					else {
						first = false;
					}
				}
				
				if (directoryTreePaths.contains(parentPath)) {
					return getPathWithRootPrepended(path);
				}
				nextSlash = parentPath.lastIndexOf('/');
			}
		}
		
		return path;
	}

	private final String getPathWithRootPrepended(final String path) {
		// The original path is appended below the root, not relativised; "a/b" with root "/r"
		// becomes "/r/a/b".
		return translationTargetRootDirectoryPath + "/" + path;
	}

	
	
}
