/*
 * Lists the children of the scope's current file as a template loop, making each child the current
 * file for one pass of the loop body. getValues builds a FileRequest from the tag's attributes and
 * hands it to File.getChildren. The attributes set the sort field and direction, whether
 * directories come first, the offset and max, a search expression, a regex predicate and whether
 * to collect statistics. Attributes given as fixed text are turned into search pieces once, when
 * added, and kept in the wrapped fields. Dynamic attributes clear those fields, so the value is
 * evaluated against each scope. Load errors are logged, then either rethrown or stored in a scope
 * variable, as the otherError attribute decides.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.SimpleFileRequest;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.FileSearchExpression;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.TextAttribute;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.SimpleSearchFilter;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Loop tag whose per-run value is a Results wrapper around the child iterator; each element is a
 * File.
 */
public class FileChildren extends IteratorLoopTag<File, FileChildren.Results> {

    /**
     * Attribute name and accepted values for the sort field; getSortOrder maps an empty or
     * unrecognised value to name order.
     */
    public static final String ATTR_SORTFIELD = "sort";
    public static final String SORTFIELD_FILENAME = "name";
    public static final String SORTFIELD_MODIFIED = "date";
    public static final String SORTFIELD_EXT = "extension";
    public static final String SORTFIELD_SIZE = "size";
    public static final String SORTFIELD_OWNER = "owner";

    public static final String ATTR_FILTER = "filter";
    public static final String ATTR_DOT_FILES = "dotFiles";
    public static final String ATTR_REGEX = "regex";

    public static final String ATTR_DIRECTORIES = "directories";
    public static final String ATTR_FILES = "files";
    public static final String ATTR_SORTDIRECTION = "direction";
    public static final String SORTDIRECTION_ASCENDING = "ascending";
    public static final String SORTDIRECTION_DESCENDING = "descending";
    public static final String ATTR_LUMPDIRS = "lumpdirectories";

    public static final String ATTR_EXTENSIONS = "extensions";

    public static final String ATTR_COLLECT_STATS = "collectStats";

    /**
     * Scope variable that receives the error message when loading children fails and otherError is
     * not "error".
     */
    private static final String VAR_FILE_CHILDREN_ERROR = "file.children.error";


    /**
     * Iterable view of the child iterator returned by File.getChildren; it also exposes the
     * statistics that onBeforeLoop publishes.
     */
    public static final class Results implements Iterable<File> {

        private final FileIterator children;
        /**
         * Set by the first iterator() call and never reset, so the original iterator is handed out
         * exactly once.
         */
        private boolean iteratorUsed;

        private Results(FileIterator children) {
            this.children = children;
        }

        // the first call hands out the original iterator, later calls get copies
        @Override
        public final FileIterator iterator() {
            if (!iteratorUsed) {
                iteratorUsed = true;
                return this.children;
            } else {
                return this.children.copy();
            }
        }

        /**
         * May return null, for example when statistics were not requested; onBeforeLoop checks for
         * that.
         */
        public final FileCollectionStats getChunkStatistics() {
            return this.children.getChunkStatistics();
        }
    }


    /**
     * Which kinds of child entries the search admits, built from the directories and files
     * attributes.
     */
    protected static enum DirectoryAndFileIncludeMode {
        DIRECTORIES_ONLY(true, false),
        FILES_ONLY(false, true),
        BOTH(true, true);


        /**
         * Maps the two flags to a mode; asking for neither falls back to BOTH, e.g. get(false,
         * false) is BOTH, so an empty listing is never requested this way.
         */
        public static final DirectoryAndFileIncludeMode get(boolean directories, boolean files) {
            return directories
                    ? files
                            ? BOTH
                            : DIRECTORIES_ONLY
                    : files
                            ? FILES_ONLY
                            : BOTH;
        }


        private final boolean directories;
        private final boolean files;


        DirectoryAndFileIncludeMode(boolean directories, boolean files) {
            this.directories = directories;
            this.files = files;
        }


        /**
         * Gives null for BOTH, meaning no kind restriction, and a single directory or file filter
         * for the other two modes.
         */
        public final FileSearchExpression toFileSearchExpression() {
            return createFileOrDirectorySearch(directories, files);
        }

        public final boolean includeDirectories() {
            return directories;
        }

        public final boolean includeFiles() {
            return files;
        }
    }


    /**
     * Returns null when both kinds are wanted, or when neither is (after logging a warning), so
     * both cases put no restriction on the search.
     */
    public static final FileSearchExpression createFileOrDirectorySearch(boolean directories, boolean files) {
        if (directories) {
            return files
                    ? null
                    : FileSearchExpression.createInstance(new SimpleSearchFilter(EntryField.createSearchFilter("directory", "true")));
        }
        if (files) {
            return FileSearchExpression.createInstance(new SimpleSearchFilter(EntryField.createSearchFilter("file", "true")));
        }
        Debug.logWarning(Debug.sdl, new IllegalArgumentException(), "Ignoring request to omit both directories and files from file.children.");
        return null;
    }

    /**
     * Splits on commas and drops one leading dot from each part, so ".jpg,png,.jpg" gives the set
     * {jpg, png}; the LinkedHashSet removes duplicates and keeps first-seen order. Parts are not
     * trimmed, so "jpg, png" keeps " png" with its space. Blank input gives null, meaning no
     * extension restriction.
     */
    public static final FileSearchExpression createFileExtensionsSearch(String extensions) {
        if (StringUtils.isBlank(extensions)) return null;

        Set<String> extensionSet = new LinkedHashSet<String>();
        for (String extension : extensions.split(",")) {
            if (extension.startsWith(".")) extensionSet.add(extension.substring(1));
            else extensionSet.add(extension);
        }

        return FileSearchExpression.createInstance(new SimpleSearchFilter(EntryField.createAnySearchFilter("extension", extensionSet)));
    }

    /**
     * Matches a whole filter of the form "*." plus one or more letters, digits or listed symbols;
     * a dot is not among them, so "*.tar.gz" does not match.
     */
    private static final Pattern BLOB_FILE_EXTENSION_MATCHER_PATTERN = Pattern.compile("\\*\\.[A-Za-z0-9!@#$%^&_+]+");

    /**
     * Empty or "*" means no restriction. "*.txt" matches the extension pattern and becomes an
     * extension filter on "txt" (substring(2) strips "*."). Anything else, such as "report*" or
     * "*.tar.gz", becomes a filename_blob filter on the whole string.
     */
    public static final FileSearchExpression createBlobFileNamePatternSearch(String filter) {
        if (StringUtils.isEmpty(filter) || filter.equals("*")) {
            return null;
        } else if (BLOB_FILE_EXTENSION_MATCHER_PATTERN.matcher(filter).matches()) {
            return FileSearchExpression.createInstance(new SimpleSearchFilter(EntryField.createSearchFilter("extension", filter.substring(2))));
        } else {
            return FileSearchExpression.createInstance(new SimpleSearchFilter(EntryField.createSearchFilter("filename_blob", filter)));
        }
    }

    /**
     * Shared expression that excludes dot files; getDotFilesSearch returns this same instance each
     * time.
     */
    public static final FileSearchExpression NO_DOT_FILES_SEARCH_EXPRESSION =
            FileSearchExpression.createInstance(new SimpleSearchFilter(EntryField.createSearchFilter("dotfiles", "false")));

    /**
     * Blank gives null. A regex that does not compile is logged and also gives null, so a bad
     * pattern turns filtering off instead of failing the tag.
     */
    public static final Pattern createFileNamePattern(String regex) {
        if (StringUtils.isBlank(regex)) {
            return null;
        } else {
            try {
                return Pattern.compile(regex);
            }
            catch (PatternSyntaxException e) {
                Debug.logWarning(Debug.sdl, e, "Failed to create a regex Pattern from '" + regex + "'");
                return null;
            }
        }
    }



    /**
     * Cached search pieces. A null field means nothing is cached, so the getter evaluates the
     * attribute against the scope. A wrapper means the value is fixed, and it may wrap null for
     * "no restriction". directories and files share the first field.
     */
    private volatile WrappedObject<DirectoryAndFileIncludeMode> fileOrDirectorySearch;
    private volatile WrappedObject<FileSearchExpression> extensionsSearch;
    private volatile WrappedObject<FileSearchExpression> blobSearch;
    private volatile WrappedObject<Boolean> noDotFiles;
    private volatile WrappedObject<Pattern> fileNamePattern;


    @Override
    public void addAttribute(Attribute attribute) {
        // Text attributes are fixed, so their search pieces are computed once here. Any other
        // attribute clears the matching cache so it is evaluated per scope.
        super.addAttribute(attribute);
        if (attribute instanceof TextAttribute) {
            handleFixedTextAttribute((TextAttribute) attribute);
        } else {
            handleDynamicAttribute(attribute);
        }
    }

    protected void handleFixedTextAttribute(TextAttribute textAttr) {
        switch (textAttr.getName()) {
            case ATTR_DIRECTORIES:
                // The directories and files attributes are combined into one mode. Whichever of
                // the pair is added second recomputes the mode with both values. If the partner is
                // dynamic, the cache is left alone, and the dynamic handler keeps it null. A
                // missing partner counts as true.
                Attribute includeFilesAttribute = getAttributeByName(ATTR_FILES);
                if (includeFilesAttribute == null || includeFilesAttribute instanceof TextAttribute) {
                    fileOrDirectorySearch = new WrappedObject<DirectoryAndFileIncludeMode>(
                            DirectoryAndFileIncludeMode.get(
                                    NativeTypeConversion.stringToBoolean(textAttr.getFixedText(), true),
                                    includeFilesAttribute == null ||
                                    NativeTypeConversion.stringToBoolean(((TextAttribute) includeFilesAttribute).getFixedText(), true)));
                }
                break;
            case ATTR_FILES:
                Attribute includeDirectoriesAttribute = getAttributeByName(ATTR_DIRECTORIES);
                if (includeDirectoriesAttribute == null || includeDirectoriesAttribute instanceof TextAttribute) {
                    fileOrDirectorySearch = new WrappedObject<DirectoryAndFileIncludeMode>(
                            DirectoryAndFileIncludeMode.get(
                                    includeDirectoriesAttribute == null ||
                                    NativeTypeConversion.stringToBoolean(((TextAttribute) includeDirectoriesAttribute).getFixedText(), true),
                                    NativeTypeConversion.stringToBoolean(textAttr.getFixedText(), true)));
                }
                break;
            // Extensions and filter text are parsed once here; a blank value caches a wrapped
            // null, meaning no restriction.
            case ATTR_EXTENSIONS:
                extensionsSearch = new WrappedObject<FileSearchExpression>(createFileExtensionsSearch(textAttr.getFixedText()));
                break;
            case ATTR_FILTER:
                blobSearch = new WrappedObject<FileSearchExpression>(createBlobFileNamePatternSearch(textAttr.getFixedText()));
                break;
            case ATTR_DOT_FILES:
                // noDotFiles is stringToBoolean(text, false) negated: dot files are hidden unless
                // the attribute is true.
                boolean dotFiles = NativeTypeConversion.stringToBoolean(textAttr.getFixedText(), false);
                this.noDotFiles = new WrappedObject<Boolean>(!dotFiles);
                break;
            // A regex that does not compile is cached as a wrapped null, so the pattern is not
            // retried on every run.
            case ATTR_REGEX:
                fileNamePattern = new WrappedObject<Pattern>(createFileNamePattern(textAttr.getFixedText()));
                break;
        }
    }

    /**
     * Nulling the cache forces the getters to evaluate the attribute each time; both directories
     * and files clear the shared mode cache.
     */
    protected void handleDynamicAttribute(Attribute attribute) {
        switch (attribute.getName()) {
            case ATTR_DIRECTORIES:
            case ATTR_FILES:
                this.fileOrDirectorySearch = null;
                break;
            case ATTR_EXTENSIONS:
                this.extensionsSearch = null;
                break;
            case ATTR_FILTER:
                this.blobSearch = null;
                break;
            case ATTR_DOT_FILES:
                this.noDotFiles = null;
                break;
            case ATTR_REGEX:
                this.fileNamePattern = null;
                break;
        }
    }



    @Override
    protected void modifyScope(Scope scope, Results results, File child, int loopCounter) {
        // Each child becomes the scope's current file, so tags nested in the loop body act on that
        // child.
        FileTag.setCurrentFile(scope, child);
    }

    @Override
    protected final Results getValues(Scope scope, Scope placeholderScope) {
        // A missing current file or a failed child load both give null Results, after a logged
        // warning.
        File file = getFile(scope);

        if (file == null) {
            logMissingObjectWarning(scope, File.class);
            return null;
        } else {
            FileRequest<File> request = getFileRequest(scope, file);
            FileIterator children = getChildren(scope, file, request);

            if (children == null) {
                logWarning(
                        scope,
                        new IllegalArgumentException(),
                        "The file "
                        + file
                        + " doesn't seem to have any children (probably either because it doesn't exist or it's not a directory)");
                return null;
            } else {
                return new Results(children);
            }
        }
    }

    /**
     * Statistics go into the namespace named after this tag, with '.' as separator, before the
     * first pass of the loop.
     */
    @Override
    protected void onBeforeLoop(Scope scope, Results results) {
        // get the stats from the chunk, if they exist and make them
        // available to the loop scope
        FileCollectionStats chunkStats = results.getChunkStatistics();
        if (chunkStats != null) {
            scope.getNamespace(getName(), '.')
                    .putAllProperties(chunkStats.asGetProperty());
        }
    }

    protected File getFile(Scope scope) {
        return scope.getCurrentFile();
    }

    /**
     * A subclass comparator, when present, replaces the named sort order; the directory grouping
     * option applies in both cases. Search and custom filter may be null, meaning no restriction.
     */
    protected FileRequest<File> getFileRequest(Scope scope, File file) {
        SimpleFileRequest<File> request = new SimpleFileRequest<File>(scope.getContext());

        final Comparator<? super File> customComparator = getCustomSortComparator(scope, file);
        if (customComparator != null) {
            request.setCustomSortOrder(customComparator, getDirectorySortOption(scope));
        } else {
            request.setSortOrder(getSortOrder(scope), getDirectorySortOption(scope));
        }

        // Offset and max come from the context's journal request when chunking applies, otherwise
        // from the skip and max attributes.
        request.setOffset(getRequestedOffset(scope));
        request.setMaxResults(getRequestedMax(scope));

        request.setSearch(getSearch(scope));
        request.setCustomFilter(getCustomFilter(scope));

        request.setCollectStatistics(shouldCollectStats(scope));

        return request;
    }

    /**
     * MessageException is logged at info level and other failures at warning level.
     * handleOtherException may throw; when it does not, null is returned and getValues logs that
     * the file has no children.
     */
    private final FileIterator getChildren(Scope scope, File file, FileRequest<File> request) {
        try {
            return file.getChildren(request);
        }

        catch (MessageException e) {
            Debug.logInfo(Debug.sdl, e, "Failed to load children for " + file);
            handleOtherException(scope, file, e);
        }

        catch (FileLoadFailedException | RuntimeException e) {
            Debug.logWarning(Debug.sdl, e, "Failed to load children for " + file);
            handleOtherException(scope, file, e);
        }

        return null;
    }

    /**
     * The default label shares the name case, so an empty or unknown sort value gives name order.
     * For example, sort="size" with direction="descending" gives BYTE_SIZE_DESCENDING.
     */
    protected FileRequest.SortOrder getSortOrder(Scope scope) {
        FileRequest.SortOrder order = null;
        switch (getAttributeValueTrimmedOrEmpty(ATTR_SORTFIELD, scope)) {
            case SORTFIELD_FILENAME:
            default:
                order = shouldSortAscending(scope) ? FileRequest.SortOrder.NAME_ALPHABETICAL_ASCENDING
                        : FileRequest.SortOrder.NAME_ALPHABETICAL_DESCENDING;
                break;
            case SORTFIELD_MODIFIED:
                order = shouldSortAscending(scope) ? FileRequest.SortOrder.MODIFICATION_DATE_ASCENDING
                        : FileRequest.SortOrder.MODIFICATION_DATE_DESCENDING;
                break;
            case SORTFIELD_EXT:
                order = shouldSortAscending(scope) ? FileRequest.SortOrder.EXTENSION_ALPHABETICAL_ASCENDING
                        : FileRequest.SortOrder.EXTENSION_ALPHABETICAL_DESCENDING;
                break;
            case SORTFIELD_SIZE:
                order = shouldSortAscending(scope) ? FileRequest.SortOrder.BYTE_SIZE_ASCENDING
                        : FileRequest.SortOrder.BYTE_SIZE_DESCENDING;
                break;
            case SORTFIELD_OWNER:
                order = shouldSortAscending(scope) ? FileRequest.SortOrder.OWNER_USER_DISPLAY_NAME_ASCENDING
                        : FileRequest.SortOrder.OWNER_USER_DISPLAY_NAME_DESCENDING;
                break;

        }
        return order;
    }

    /**
     * Hook that returns null here, so the named sort order is used; a subclass can return a
     * comparator for the given parent file.
     */
    protected Comparator<? super File> getCustomSortComparator(Scope scope, File file) {
        return null;
    }

    private final FileRequest.DirectorySortOption getDirectorySortOption(Scope scope) {
        // lumpdirectories falls back to true, so directories are listed first unless the attribute
        // is set false.
        return shouldSortDirectoriesTogether(scope)
                ? FileRequest.DirectorySortOption.TOGETHER_FIRST
                : FileRequest.DirectorySortOption.MIXED_WITH_FILES;
    }

    protected boolean shouldSortDirectoriesTogether(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_LUMPDIRS, scope), true);
    }

    /**
     * Only the exact, case-sensitive text "descending" gives descending order; any other value,
     * including an absent one, gives ascending.
     */
    protected boolean shouldSortAscending(Scope scope) {
        return SORTDIRECTION_DESCENDING.equals(getAttributeValueTrimmedOrEmpty(ATTR_SORTDIRECTION, scope)) ? false
                : true;
    }

    protected int getRequestedOffset(Scope scope) {
        return supportsChunking(scope) ? scope.getContext().getDefaultJournalRequest().getResultsOffset()
                : this.getSkipAttribute(scope);
    }

    protected int getRequestedMax(Scope scope) {
        return supportsChunking(scope) ? scope.getContext().getDefaultJournalRequest().getMaxResults()
                : this.getMaxAttribute(scope);
    }

    protected boolean supportsChunking(Scope scope) {
        return Entries.supportschunking(this, scope);
    }

    /**
     * Extension, filter and dot-file rules reach files through getFileSearch, while directories
     * get only the dot-file rule. With no attributes at all, the mode is BOTH and both sides carry
     * the no-dot-files expression, joined by OR. The regex is applied apart from this, through the
     * custom filter.
     */
    protected FileSearchExpression getSearch(Scope scope) {
        switch (getDirectoriesAndFilesIncludeMode(scope)) {
            case DIRECTORIES_ONLY:
                return FileSearchExpression.and(
                        DirectoryAndFileIncludeMode.DIRECTORIES_ONLY.toFileSearchExpression(),
                        getDirectorySearch(scope));
            case FILES_ONLY:
                return FileSearchExpression.and(
                        DirectoryAndFileIncludeMode.FILES_ONLY.toFileSearchExpression(),
                        getFileSearch(scope));
            case BOTH:
            default:
                FileSearchExpression directorySearch = getDirectorySearch(scope);
                FileSearchExpression fileSearch = getFileSearch(scope);
                return directorySearch == null && fileSearch == null
                        ? null
                        : FileSearchExpression.or(
                                FileSearchExpression.and(
                                        DirectoryAndFileIncludeMode.DIRECTORIES_ONLY.toFileSearchExpression(),
                                        directorySearch),
                                FileSearchExpression.and(
                                        DirectoryAndFileIncludeMode.FILES_ONLY.toFileSearchExpression(),
                                        getFileSearch(scope)));
        }
    }

    /**
     * With neither attribute present, BOTH is cached, so later calls skip the lookup. With at
     * least one dynamic attribute, each present one is evaluated per scope and a missing one
     * counts as true.
     */
    protected DirectoryAndFileIncludeMode getDirectoriesAndFilesIncludeMode(Scope scope) {
        if (fileOrDirectorySearch != null) {
            return fileOrDirectorySearch.get();
        } else {
            Attribute includeDirectoriesAttr = getAttributeByName(ATTR_DIRECTORIES);
            Attribute includeFilesAttr = getAttributeByName(ATTR_FILES);
            if (includeDirectoriesAttr == null && includeFilesAttr == null) {
                this.fileOrDirectorySearch = new WrappedObject<DirectoryAndFileIncludeMode>(DirectoryAndFileIncludeMode.BOTH);
                return DirectoryAndFileIncludeMode.BOTH;
            } else {
                return DirectoryAndFileIncludeMode.get(
                        includeDirectoriesAttr == null ||
                        NativeTypeConversion.stringToBoolean(includeDirectoriesAttr.eval(scope), true),
                        includeFilesAttr == null ||
                        NativeTypeConversion.stringToBoolean(includeFilesAttr.eval(scope), true));
            }
        }
    }

    /**
     * Directories are filtered only by the dot-file rule.
     */
    protected FileSearchExpression getDirectorySearch(Scope scope) {
        return getDotFilesSearch(scope);
    }

    /**
     * Combines the extension, name-filter, dot-file and extra searches; the extra search is always
     * null here.
     */
    protected FileSearchExpression getFileSearch(Scope scope) {
        return FileSearchExpression.and(
                getFileExtensionsSearch(scope),
                getFileOrBlobPatternSearch(scope),
                getDotFilesSearch(scope),
                getOtherSearch(scope));
    }

    /**
     * An absent attribute caches a wrapped null, so later calls return at once. A dynamic value is
     * parsed on each call and is not cached.
     */
    protected FileSearchExpression getFileExtensionsSearch(Scope scope) {
        if (this.extensionsSearch != null) {
            return this.extensionsSearch.get();
        }

        Attribute extensionsAttr = getAttributeByName(ATTR_EXTENSIONS);
        if (extensionsAttr == null) {
            this.extensionsSearch = new WrappedObject<FileSearchExpression>(null);
            return null;
        } else {
            return createFileExtensionsSearch(extensionsAttr.eval(scope));
        }
    }

    protected FileSearchExpression getFileOrBlobPatternSearch(Scope scope) {
        if (this.blobSearch != null) {
            return this.blobSearch.get();
        }

        Attribute filterAttr = getAttributeByName(ATTR_FILTER);
        if (filterAttr == null) {
            this.blobSearch = new WrappedObject<FileSearchExpression>(null);
            return null;
        } else {
            return createBlobFileNamePatternSearch(filterAttr.eval(scope));
        }
    }

    /**
     * With no dotFiles attribute, dot files are hidden and that choice is cached. A dynamic value
     * hides them unless it evaluates to true.
     */
    protected FileSearchExpression getDotFilesSearch(Scope scope) {
        if (this.noDotFiles != null) {
            return this.noDotFiles.get() ? NO_DOT_FILES_SEARCH_EXPRESSION : null;
        } else {
            Attribute dotFilesAttr = getAttributeByName(ATTR_DOT_FILES);
            if (dotFilesAttr == null) {
                this.noDotFiles = new WrappedObject<Boolean>(Boolean.TRUE);
                return NO_DOT_FILES_SEARCH_EXPRESSION;
            } else {
                boolean noDotFiles = !NativeTypeConversion.stringToBoolean(dotFilesAttr.eval(scope), false);
                return noDotFiles ? NO_DOT_FILES_SEARCH_EXPRESSION : null;
            }
        }
    }

    /**
     * Final and always null, so it adds nothing to the file search.
     */
    protected final FileSearchExpression getOtherSearch(Scope scope) {
        return null;
    }

    /**
     * The regex becomes a predicate on the file name. It applies to directories as well as files,
     * since it is set apart from the kind-specific search.
     */
    protected Predicate<? super File> getCustomFilter(Scope scope) {
        final Pattern p = this.getFileNamePattern(scope);
        if (p != null) {
            return (file) -> file.fileNameMatches(p);
        } else {
            return null;
        }
    }

    /**
     * Off unless collectStats evaluates to true; when on, onBeforeLoop publishes the resulting
     * statistics.
     */
    protected boolean shouldCollectStats(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_COLLECT_STATS, scope), false);
    }

    /**
     * A fixed regex was compiled once, when the attribute was added. Otherwise the attribute is
     * evaluated and compiled on every call, and a blank or invalid value gives null.
     */
    protected Pattern getFileNamePattern(Scope scope) {
        if (this.fileNamePattern != null) return this.fileNamePattern.get();

        return FileChildren.createFileNamePattern(getAttributeValue(ATTR_REGEX, scope));
    }

    /**
     * The error goes to the view first when the file counts as main. Then otherError, which
     * defaults to "ignore", decides the rest. "error" rethrows, reusing the exception if it is
     * already a MessageException and wrapping its message otherwise. Any other value stores the
     * message in the file.children.error variable and returns normally.
     */
    private final void handleOtherException(Scope scope, File file, Exception e) throws RuntimeException {
        String otherError = getAttributeValue("otherError", scope, "ignore");
        if (treatAsMain(scope, file)) {
            scope.getContext().getTractionView().addErrorMessage(e.getMessage());
        }

        if (otherError.equals("error")) {
            if (e instanceof MessageException) {
                throw (MessageException) e;
            } else {
                throw new MessageException(e.getMessage());
            }
        } else {
            scope.setVariable(VAR_FILE_CHILDREN_ERROR, e.getMessage());
        }
    }

    /**
     * An explicit main attribute wins, defaulting to false when it does not parse. Without it, the
     * file is main only when it equals the view's main file; Objects.equals handles a null main
     * file.
     */
    protected boolean treatAsMain(Scope scope, File file) {
        String mainAttr = getAttributeValue("main", scope);
        if (mainAttr == null) {
            return Objects.equals(scope.getContext().getTractionView().getMainFile(), file);
        } else {
            return NativeTypeConversion.stringToBoolean(mainAttr, false);
        }
    }

}
