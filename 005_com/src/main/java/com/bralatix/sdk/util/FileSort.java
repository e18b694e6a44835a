/*
 * Builds comparators that order File lists by name, extension, creation date, modification date,
 * byte size, owner or last modifier, each in ascending and descending form, plus a
 * directories-first grouping and a default order. sort() compares the list's present sort order
 * and directory option with those a FileRequest asks for. When they differ, it picks a base
 * comparator for the requested order, passes it through getComparator() to put directories first
 * when TOGETHER_FIRST is requested, and sorts the list in place. getBaseComparator() maps a
 * request's sort order to its base comparator alone, with no directory grouping. The comparators
 * are held in static final fields built once when the class loads.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.User;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.i18n;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * A collection of comparators commonly to sort {@link File}s by, in both ascending and descending
 * form, as well as other filesystem-aware sort functions such as sorting directories before
 * resources. (Finder, Places, etc).
 * 
 */
public final class FileSort
{
    private FileSort()
    {
        // no instances
    }

    // ----------------------------------------------------------------------------------------------------------------
    // file comparator factories

    /* --------------------- */
    /* owner name comparator */
    private static final Function<File, String> OWNER_DISPLAY_NAME = (file) ->
    {
        // Files with no owner are keyed by the localized "unknown_file_owner" text, so they sort
        // among real owners by that text instead of being compared as null.
        final User owner = file.getOwner();
        if (owner == null)
            return i18n.core("unknown_file_owner");
        return owner.getDisplayName();
    };

    /* ---------------------------------- */
    /* last modified by user display name */
    private static final Function<File, String> LAST_MODIFIER_DISPLAY_NAME = (file) ->
    {
        // Uses the same placeholder key as the owner function, so a file with no last modifier
        // sorts as if modified by the unknown-owner text.
        final User lastModifier = file.getLastModifiedBy();
        if (lastModifier == null)
            return i18n.core("unknown_file_owner");
        return lastModifier.getDisplayName();
    };

    /* --------------------- */
    /* file name comparators */

    public static final Comparator<File> NAME_ALPHABETICAL_ASCENDING_COMPARATOR =
            Comparator.comparing(File::getFilename, String.CASE_INSENSITIVE_ORDER);

    /**
     * reversed() flips the whole order, so "b.txt" now comes before "A.txt"; names that are equal
     * ignoring case still compare as equal.
     */
    public static final Comparator<File> NAME_ALPHABETICAL_DESCENDING_COMPARATOR =
            NAME_ALPHABETICAL_ASCENDING_COMPARATOR.reversed();

    /* ---------------------- */
    /* extension comparators */

    /**
     * Compares files by their {@link FileInfo} extension, case-insensitively. {@code null} files
     * sort before all others.
     */
    private static final Comparator<File> PURE_EXTENSION_ALPHABETICAL_ASCENDING_COMPARATOR = Comparator
            .nullsFirst(Comparator.comparing(FileInfo::getExtension, String.CASE_INSENSITIVE_ORDER));

    /**
     * Extension decides first and the name breaks ties: "b.PDF", "a.pdf" and "c.doc" come out as
     * c.doc, a.pdf, b.PDF.
     */
    public static final Comparator<File> EXTENSION_ALPHABETICAL_ASCENDING_COMPARATOR =
            PURE_EXTENSION_ALPHABETICAL_ASCENDING_COMPARATOR
                    .thenComparing(NAME_ALPHABETICAL_ASCENDING_COMPARATOR);

    /**
     * Only the extension part is reversed and the name tiebreaker stays ascending, so the same
     * three files come out as a.pdf, b.PDF, c.doc rather than as the exact reverse of the
     * ascending order.
     */
    public static final Comparator<File> EXTENSION_ALPHABETICAL_DESCENDING_COMPARATOR =
            PURE_EXTENSION_ALPHABETICAL_ASCENDING_COMPARATOR.reversed()
                    .thenComparing(NAME_ALPHABETICAL_ASCENDING_COMPARATOR);

    /* -------------------------- */
    /* creation date comparators */

    public static final Comparator<File> CREATION_DATE_ASCENDING_COMPARATOR =
            Comparator.comparing(File::getDateCreated);
    /**
     * Uses the natural ordering of the getDateCreated value, reversed, so the latest value comes
     * first.
     */
    public static final Comparator<File> CREATION_DATE_DESCENDING_COMPARATOR =
            CREATION_DATE_ASCENDING_COMPARATOR.reversed();

    /* ----------------------------- */
    /* modification date comparators */

    public static final Comparator<File> MODIFICATION_DATE_ASCENDING_COMPARATOR =
            Comparator.comparing(File::getLastModified);
    /**
     * Same pattern as the creation date pair, keyed on getLastModified, with the latest value
     * first.
     */
    public static final Comparator<File> MODIFICATION_DATE_DESCENDING_COMPARATOR =
            MODIFICATION_DATE_ASCENDING_COMPARATOR.reversed();

    /* ------------------------- */
    /* file byte size comparator */

    public static final Comparator<File> BYTE_SIZE_ASCENDING_COMPARATOR =
            Comparator.comparing(File::getByteSize);
    /**
     * Larger byte sizes come first, because the natural ascending order is reversed.
     */
    public static final Comparator<File> BYTE_SIZE_DESCENDING_COMPARATOR =
            BYTE_SIZE_ASCENDING_COMPARATOR.reversed();

    /* --------------------------------------------- */
    /* owner/last modifier user display name sorting */

    public static final Comparator<File> OWNER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR =
            Comparator.comparing(OWNER_DISPLAY_NAME, String.CASE_INSENSITIVE_ORDER);

    /**
     * Reverses the owner order, so the unknown-owner placeholder moves along with the other names
     * rather than staying at a fixed end.
     */
    public static final Comparator<File> OWNER_USER_DISPLAY_NAME_DESCENDING_COMPARATOR =
            OWNER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR.reversed();

    /**
     * Keys on the last modifier's display name, or on the placeholder text, compared
     * case-insensitively.
     */
    public static final Comparator<File> LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR =
            Comparator.comparing(LAST_MODIFIER_DISPLAY_NAME, String.CASE_INSENSITIVE_ORDER);

    /**
     * Descending counterpart of the last-modifier order, built by reversing the ascending
     * comparator.
     */
    public static final Comparator<File> LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING_COMPARATOR =
            LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR.reversed();

    /* ----------------------------------------------------------- */
    /* filesystem-style "directories first" resources later sorter */

    /**
     * {@code false} is a non-directory, {@code true} is a directory. Default
     * {@link Comparator#reversed()} order is {@code true} before {@code false}, ensuring directories go
     * first.
     */
    public static final Comparator<File> DIRECTORIES_FIRST_COMPARATOR =
            Comparator.<File, Boolean>comparing(FileInfo::isDirectory).reversed();

    /**
     * Casts the shared Comparator<File> to Comparator<F> so thenComparing can accept a
     * Comparator<? super F>; every F is a File, so the comparator can handle any F, and erasure
     * makes the cast a no-op at runtime.
     */
    @SuppressWarnings("unchecked")
    private static final <F extends File> Comparator<F> directoriesFirstComparator()
    {
        // Java's super generics are actually pretty messed up
        return (Comparator<F>) (Comparator<?>) DIRECTORIES_FIRST_COMPARATOR;
    }

    /* ----------------------------------------*/
    /* other sort orders and default sort order*/

    private static final Comparator<File> DOCUMENT_ID_ALPHABETICAL_ASCENDING_COMPARATOR =
            Comparator.comparing(File::getDocumentId);

    /**
     * Default sort order for a list of files: directories first, then by name, then by document id.
     */
    public static final Comparator<File> DEFAULT_COMPARATOR = DIRECTORIES_FIRST_COMPARATOR
            .thenComparing(NAME_ALPHABETICAL_ASCENDING_COMPARATOR)
            .thenComparing(DOCUMENT_ID_ALPHABETICAL_ASCENDING_COMPARATOR);

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Using the <em>present</em> sort order and directory sort option, as well as the
     * {@link FileRequest#getSortOrder() request's sort order} and
     * {@link FileRequest#getDirectorySortOption() request's directory sort option}, sort it if, and
     * only if, they are different.
     * 
     * @param <F> the file type
     * @param files the list to be sorted
     * @param request the request (providing the requested sort order)
     * @param sortOrder the present sort order
     * @param directorySortOption the present directory sort option
     */
    public static final <F extends File> void sort(List<F> files, FileRequest<? super F> request,
            FileRequest.SortOrder sortOrder, FileRequest.DirectorySortOption directorySortOption)
    {
        // An empty list returns at once, before the request is read at all.
        if (files.isEmpty())
            return;

        final FileRequest.SortOrder requestedSortOrder = request.getSortOrder();
        final FileRequest.DirectorySortOption requestedDirectorySortOption = request.getDirectorySortOption();

        // Objects.equals treats two nulls as equal, so a null present order matches a null
        // requested order and counts as already sorted.
        final boolean alreadySorted = Objects.equals(sortOrder, requestedSortOrder);
        final boolean directorySortOptionAlreadyApplied =
                Objects.equals(directorySortOption, request.getDirectorySortOption());

        // When both the order and the directory option match, the list is assumed to be in the
        // requested order and is left untouched.
        if (alreadySorted && directorySortOptionAlreadyApplied)
            return; // nothing to do here

        final Comparator<? super F> comparator;
        // Only the directory option changed, so the base order is kept and only directory grouping
        // is reapplied; if the new option is not TOGETHER_FIRST, getComparator returns null and
        // the list is not re-sorted.
        if (alreadySorted) // ...but the directory sort option is new!
        {
            comparator = getComparator(null, requestedDirectorySortOption);
        } else
        {
            // select a comparator based on sort order switch

            switch (requestedSortOrder)
            {
                // The shuffle runs before the sort below, so with TOGETHER_FIRST directories then
                // move ahead of the other files, and under a stable sort each group keeps its
                // shuffled order; with any other option the comparator is null and the shuffle is
                // the final order.
                case RANDOM:
                {
                    comparator = getComparator(null, requestedDirectorySortOption);
                    Collections.shuffle(files);
                }
                    break;
                // NONE has no base order; only directory grouping, if requested, is applied.
                case NONE:
                    comparator = getComparator(null, requestedDirectorySortOption);
                    break;
                // The request's own comparator becomes the base order, with directories-first put
                // ahead of it when TOGETHER_FIRST is set.
                case CUSTOM:
                    comparator =
                            getComparator(request.getCustomComparator(), requestedDirectorySortOption);
                    break;

                case NAME_ALPHABETICAL_ASCENDING:
                    comparator = getComparator(NAME_ALPHABETICAL_ASCENDING_COMPARATOR,
                            requestedDirectorySortOption);
                    break;
                case NAME_ALPHABETICAL_DESCENDING:
                    comparator = getComparator(NAME_ALPHABETICAL_DESCENDING_COMPARATOR,
                            requestedDirectorySortOption);
                    break;

                case EXTENSION_ALPHABETICAL_ASCENDING:
                    comparator = getComparator(EXTENSION_ALPHABETICAL_ASCENDING_COMPARATOR,
                            requestedDirectorySortOption);
                    break;
                case EXTENSION_ALPHABETICAL_DESCENDING:
                    comparator = getComparator(EXTENSION_ALPHABETICAL_DESCENDING_COMPARATOR,
                            requestedDirectorySortOption);
                    break;

                case CREATION_DATE_ASCENDING:
                    comparator = getComparator(CREATION_DATE_ASCENDING_COMPARATOR,
                            requestedDirectorySortOption);
                    break;
                case CREATION_DATE_DESCENDING:
                    comparator = getComparator(CREATION_DATE_DESCENDING_COMPARATOR,
                            requestedDirectorySortOption);
                    break;

                case MODIFICATION_DATE_ASCENDING:
                    comparator = getComparator(MODIFICATION_DATE_ASCENDING_COMPARATOR,
                            requestedDirectorySortOption);
                    break;
                case MODIFICATION_DATE_DESCENDING:
                    comparator = getComparator(MODIFICATION_DATE_DESCENDING_COMPARATOR,
                            requestedDirectorySortOption);
                    break;

                case OWNER_USER_DISPLAY_NAME_ASCENDING:
                    comparator = getComparator(OWNER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR,
                            requestedDirectorySortOption);
                    break;
                case OWNER_USER_DISPLAY_NAME_DESCENDING:
                    comparator = getComparator(OWNER_USER_DISPLAY_NAME_DESCENDING_COMPARATOR,
                            requestedDirectorySortOption);
                    break;

                case LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING:
                    comparator = getComparator(LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR,
                            requestedDirectorySortOption);
                    break;
                case LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING:
                    comparator = getComparator(LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING_COMPARATOR,
                            requestedDirectorySortOption);
                    break;
                // A sort order with no case above reaches this branch and throws before the list
                // is touched; a null requested order fails earlier, with NullPointerException at
                // the switch.
                default:
                    throw new IllegalArgumentException();
            }
        }

        // The comparator is null when no ordering applies: NONE or RANDOM without grouping, or a
        // null custom comparator without grouping. The list then keeps its current or shuffled
        // order.
        if (comparator != null)
            files.sort(comparator);
    }

    /**
     * Wraps a base comparator with directory grouping only when TOGETHER_FIRST is requested; any
     * other option, including null, returns the base comparator unchanged, and that may be null.
     * For example, TOGETHER_FIRST with ascending name puts a folder "Zeta" before a file
     * "alpha.txt" and then orders by name within each group.
     */
    private static final <F extends File> Comparator<? super F> getComparator(
            Comparator<? super F> comparator, FileRequest.DirectorySortOption requestedDirectorySortOption)
    {
        if (requestedDirectorySortOption == FileRequest.DirectorySortOption.TOGETHER_FIRST)
        {
            if (comparator == null)
            {
                // With no base order, items in the same group compare as equal, so their relative
                // order is left to how the sort handles ties.
                return DIRECTORIES_FIRST_COMPARATOR;
            } else
            {
                Comparator<F> ret = directoriesFirstComparator();
                // thenComparing returns a new comparator, so the shared
                // DIRECTORIES_FIRST_COMPARATOR field itself is not altered.
                ret = ret.thenComparing(comparator);
                return ret;
            }
        }
        return comparator;
    }

    /**
     * Pulls the comparator for a given sort order. For {@link FileRequest.SortOrder#NONE} and
     * {@link FileRequest.SortOrder#RANDOM} these values are {@code null} based on their lack of
     * implementations.
     */
    public static final <F extends File> Comparator<? super F> getBaseComparator(FileRequest<F> fileRequest)
    {
        // Returns the base comparator only, without directory grouping and without checking any
        // present order; a null sort order throws NullPointerException at this switch.
        switch (fileRequest.getSortOrder())
        {
            case CUSTOM:
                // The request's custom comparator is returned as given, even if it is null.
                return fileRequest.getCustomComparator();

            case NAME_ALPHABETICAL_ASCENDING:
                return NAME_ALPHABETICAL_ASCENDING_COMPARATOR;

            case NAME_ALPHABETICAL_DESCENDING:
                return NAME_ALPHABETICAL_DESCENDING_COMPARATOR;

            case EXTENSION_ALPHABETICAL_ASCENDING:
                return EXTENSION_ALPHABETICAL_ASCENDING_COMPARATOR;

            case EXTENSION_ALPHABETICAL_DESCENDING:
                return EXTENSION_ALPHABETICAL_DESCENDING_COMPARATOR;

            case CREATION_DATE_ASCENDING:
                return CREATION_DATE_ASCENDING_COMPARATOR;

            case CREATION_DATE_DESCENDING:
                return CREATION_DATE_DESCENDING_COMPARATOR;

            case MODIFICATION_DATE_ASCENDING:
                return MODIFICATION_DATE_ASCENDING_COMPARATOR;

            case MODIFICATION_DATE_DESCENDING:
                return MODIFICATION_DATE_DESCENDING_COMPARATOR;

            case BYTE_SIZE_ASCENDING:
                return BYTE_SIZE_ASCENDING_COMPARATOR;

            case BYTE_SIZE_DESCENDING:
                return BYTE_SIZE_DESCENDING_COMPARATOR;

            case OWNER_USER_DISPLAY_NAME_ASCENDING:
                return OWNER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR;

            case OWNER_USER_DISPLAY_NAME_DESCENDING:
                return OWNER_USER_DISPLAY_NAME_DESCENDING_COMPARATOR;

            case LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING:
                return LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR;

            case LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING:
                return LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING_COMPARATOR;

            case RANDOM:
                return null;

            case NONE:
                return null;
        }
        // Reached only for an enum constant with no case above; such values get null, the same as
        // NONE and RANDOM.
        return null;
    }
}
