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
 *
 *         <p>
 *         This class is a set of utilities to facilitate doing common sorting comparisons
 *         of Files, primarily for use in sorting {@link FileInfo}s in the different ways
 *         described in {@link FileRequest.SortOrder}.
 *         </p>
 *
 *         <p>
 *         Comparators can concisely be described by chaining functions that
 *         retrieve values used for the comparison. When a call to
 *         {@link Comparator#thenComparing(java.util.function.Function)} is chained on to
 *         a previous comparison, the subsequent comparison only applies if the objects are
 *         equivalent according to the original comparison. This class uses this mechanism
 *         for secondary ordering of directories, and additionally expects to intentionally
 *         break "order ties" that are likely to occur across a wide variety of files (such as
 *         the tendency for multiple files to have the same "last modified by" user)
 *         by adding comparison by document id at the very end.
 *         </p>
 *
 */
public final class FileSort {

  /**
   * Private constructor to indicate that the class cannot be instantiated.
   */
  private FileSort() {

  }

  /**
   * Function that returns the display name of the owner of the provided file.
   */
  private static final Function<File, String> OWNER_DISPLAY_NAME = file -> {
    // Owner may be null; the fallback below keeps the comparator from throwing on such files.
    final User owner = file.getOwner();
    if (owner == null) {
      return i18n.core("unknown_file_owner");
    }
    return owner.getDisplayName();
  };

  /**
   * Function that returns the display name of the last modifier of the provided file.
   */
  private static final Function<File, String> LAST_MODIFIER_DISPLAY_NAME = file -> {
    // The last modifier may be null, and this is handled the same way as a missing owner.
    final User lastModifier = file.getLastModifiedBy();
    if (lastModifier == null) {
      return i18n.core("unknown_file_owner");
    }
    return lastModifier.getDisplayName();
  };

  /**
   * Comparator that sorts alphabetically by file name.
   */
  public static final Comparator<File> NAME_ALPHABETICAL_ASCENDING_COMPARATOR = Comparator.comparing(File::getFilename, String.CASE_INSENSITIVE_ORDER);

  /**
   * Simply the reversed order of the ascending comparator.
   */
  public static final Comparator<File> NAME_ALPHABETICAL_DESCENDING_COMPARATOR = NAME_ALPHABETICAL_ASCENDING_COMPARATOR.reversed();

  /**
   * Comparator that compares files only by their pure file extension, case-insensitively.
   * Null files are considered "first".
   */
  private static final Comparator<File> PURE_EXTENSION_ALPHABETICAL_ASCENDING_COMPARATOR = Comparator.nullsFirst(Comparator.comparing(FileInfo::getExtension, String.CASE_INSENSITIVE_ORDER));

  /**
   * Comparator that splits up sorting based on file extension and then filename as
   * a tie-breaker.
   */
  public static final Comparator<File> EXTENSION_ALPHABETICAL_ASCENDING_COMPARATOR = PURE_EXTENSION_ALPHABETICAL_ASCENDING_COMPARATOR.thenComparing(NAME_ALPHABETICAL_ASCENDING_COMPARATOR);

  /**
   * Sorts by pure extension descending, and then by name ascending.
   */
  public static final Comparator<File> EXTENSION_ALPHABETICAL_DESCENDING_COMPARATOR = PURE_EXTENSION_ALPHABETICAL_ASCENDING_COMPARATOR.reversed().thenComparing(NAME_ALPHABETICAL_ASCENDING_COMPARATOR);

  /**
   * Comparator that sorts files by date created with an ascending order.
   */
  public static final Comparator<File> CREATION_DATE_ASCENDING_COMPARATOR = Comparator.comparing(File::getDateCreated);

  /**
   * Reverses the whole creation-date ordering, so files with equal dates keep no particular order
   * among themselves unless a later comparison breaks the tie.
   */
  public static final Comparator<File> CREATION_DATE_DESCENDING_COMPARATOR = CREATION_DATE_ASCENDING_COMPARATOR.reversed();

  /**
   * Compares the raw value of getLastModified, so the order follows whatever natural ordering that
   * type defines.
   */
  public static final Comparator<File> MODIFICATION_DATE_ASCENDING_COMPARATOR = Comparator.comparing(File::getLastModified);

  public static final Comparator<File> MODIFICATION_DATE_DESCENDING_COMPARATOR = MODIFICATION_DATE_ASCENDING_COMPARATOR.reversed();

  /**
   * Orders by getByteSize through its natural ordering; files of equal size compare as equal here
   * and are left to any later tie-breaker.
   */
  public static final Comparator<File> BYTE_SIZE_ASCENDING_COMPARATOR = Comparator.comparing(File::getByteSize);

  public static final Comparator<File> BYTE_SIZE_DESCENDING_COMPARATOR = BYTE_SIZE_ASCENDING_COMPARATOR.reversed();

  /**
   * A file with no owner sorts under the localized "unknown_file_owner" text, so ownerless files
   * group together among the named owners instead of failing.
   */
  public static final Comparator<File> OWNER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR = Comparator.comparing(OWNER_DISPLAY_NAME, String.CASE_INSENSITIVE_ORDER);

  public static final Comparator<File> OWNER_USER_DISPLAY_NAME_DESCENDING_COMPARATOR = OWNER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR.reversed();

  /**
   * Uses the same "unknown_file_owner" fallback as the owner comparator when no last modifier is
   * recorded.
   */
  public static final Comparator<File> LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR = Comparator.comparing(LAST_MODIFIER_DISPLAY_NAME, String.CASE_INSENSITIVE_ORDER);

  public static final Comparator<File> LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING_COMPARATOR = LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR.reversed();

  /**
   * Boolean natural order puts false before true, so reversing it puts directories (true) ahead of
   * plain files.
   */
  public static final Comparator<File> DIRECTORIES_FIRST_COMPARATOR = Comparator.comparing(File::isDirectory).reversed();

  /**
   * Retrieves a directories-first Comparator to sort {@link File} objects of the provided
   * generic type. We only use unchecked casting since the underlying DIRECTORIES_FIRST_COMPARATOR
   * works directly on anything that extends {@link File}.
   *
   * @return the directories-first comparator typed for {@code F}
   *
   * @param <F> the file type the static comparator is coerced to
   */
  @SuppressWarnings("unchecked")
  private static final <F extends File> Comparator<F> directoriesFirstComparator() {
    // The double cast through a wildcard is needed because Java will not cast Comparator<File>
    // straight to Comparator<F>. It holds because every F is a File.
    return (Comparator<F>) (Comparator<?>) DIRECTORIES_FIRST_COMPARATOR;
  }

  /**
   * Provides ordering by id as a last resort at the very end of other comparators to
   * deterministically break any ties that would otherwise order files the same (since
   * the input file list might be ordered arbitrarily).
   */
  private static final Comparator<File> DOCUMENT_ID_ALPHABETICAL_ASCENDING_COMPARATOR = Comparator.comparing(File::getDocumentId);


  /**
   * The default comparator simply puts directories first, and then orders alphabetically,
   * with a tie-breaker on document id.
   */
  public static final Comparator<File> DEFAULT_COMPARATOR = DIRECTORIES_FIRST_COMPARATOR.thenComparing(NAME_ALPHABETICAL_ASCENDING_COMPARATOR)
                                                               .thenComparing(DOCUMENT_ID_ALPHABETICAL_ASCENDING_COMPARATOR);

  /**
   * Convenience method used to simply sort a list of {@link FileInfo}s in-place according
   * to the current request. This implementation verifies that the files are not already
   * sorted and avoids the operation.
   *
   * @throws IllegalArgumentException
   *         if the requested sort order is not supported
   */
  public static final <F extends File> void sort(final List<F> files,
                                                 final FileRequest<? super F> request,
                                                 final FileRequest.SortOrder currentSortOrder,
                                                 final FileRequest.DirectorySortOption currentDirectorySort) {
    // An empty list needs no sorting, and returning early also skips reading the request.
    if (files.isEmpty()) {
      return;
    }

    final Comparator<? super F> comparator;
    final FileRequest.SortOrder requestedSortOrder = request.getSortOrder();
    final FileRequest.DirectorySortOption requestedDirectorySortOption = request.getDirectorySortOption();

    // check if we're already sorted by that comparator
    final boolean alreadySorted = Objects.equals(currentSortOrder, requestedSortOrder);
    final boolean directorySortOptionAlreadyApplied = Objects.equals(currentDirectorySort, request.getDirectorySortOption());
    // Nothing changes when both the order and the directory option match what was last applied, so
    // the list is left exactly as it is.
    if (alreadySorted && directorySortOptionAlreadyApplied) {
      return;
    } else if (alreadySorted) {
      // if just the sort order hasn't changed, then we might need to sort directories above the requested order
      comparator = getComparator(null, requestedDirectorySortOption);
    } else {
      // Each case pairs a sort order with its comparator, wrapped by getComparator so that
      // directories can be placed first when the request asks for it.
      switch (requestedSortOrder) {
        case RANDOM:
          comparator = getComparator(null, requestedDirectorySortOption);
          // The shuffle runs before the directories-first sort below, so with TOGETHER_FIRST the
          // directories still come first. List.sort is stable, so each group keeps its shuffled
          // order.
          Collections.shuffle(files);
          break;
        case NONE:
          // With NONE and no directory grouping the comparator is null, and the list keeps its
          // incoming order.
          comparator = getComparator(null, requestedDirectorySortOption);
          break;
        case CUSTOM:
          comparator = getComparator(request.getCustomComparator(), requestedDirectorySortOption);
          break;
        case NAME_ALPHABETICAL_ASCENDING:
          comparator = getComparator(NAME_ALPHABETICAL_ASCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case NAME_ALPHABETICAL_DESCENDING:
          comparator = getComparator(NAME_ALPHABETICAL_DESCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case EXTENSION_ALPHABETICAL_ASCENDING:
          comparator = getComparator(EXTENSION_ALPHABETICAL_ASCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case EXTENSION_ALPHABETICAL_DESCENDING:
          comparator = getComparator(EXTENSION_ALPHABETICAL_DESCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case CREATION_DATE_ASCENDING:
          comparator = getComparator(CREATION_DATE_ASCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case CREATION_DATE_DESCENDING:
          comparator = getComparator(CREATION_DATE_DESCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case MODIFICATION_DATE_ASCENDING:
          comparator = getComparator(MODIFICATION_DATE_ASCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case MODIFICATION_DATE_DESCENDING:
          comparator = getComparator(MODIFICATION_DATE_DESCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case BYTE_SIZE_ASCENDING:
          comparator = getComparator(BYTE_SIZE_ASCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case BYTE_SIZE_DESCENDING:
          comparator = getComparator(BYTE_SIZE_DESCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case OWNER_USER_DISPLAY_NAME_ASCENDING:
          comparator = getComparator(OWNER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case OWNER_USER_DISPLAY_NAME_DESCENDING:
          comparator = getComparator(OWNER_USER_DISPLAY_NAME_DESCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING:
          comparator = getComparator(LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        case LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING:
          comparator = getComparator(LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING_COMPARATOR, requestedDirectorySortOption);
          break;
        default:
          throw new IllegalArgumentException();
      }
    }
    // A null comparator means no ordering is needed, and List.sort is not called with it.
    if (comparator != null) {
      files.sort(comparator);
    }
  }

  /**
   * Used internally to get the appropriate comparator for the request, including
   * sorting directories before files when appropriate.
   *
   * @param comparator
   * @param requestedDirectorySortOption
   * @return a comparator appropriate for the request
   */
  private static final <F extends File> Comparator<? super F> getComparator(final Comparator<? super F> comparator,
                                                                            final FileRequest.DirectorySortOption requestedDirectorySortOption) {
    // Only TOGETHER_FIRST adds the directory grouping; any other option returns the base
    // comparator as it is, which may be null.
    if (requestedDirectorySortOption == FileRequest.DirectorySortOption.TOGETHER_FIRST) {
      if (comparator == null) {
        // With no base ordering, only directories versus files is compared, and a stable sort
        // keeps the existing order within each group.
        return DIRECTORIES_FIRST_COMPARATOR;
      }
      Comparator<F> ret = FileSort.directoriesFirstComparator();
      ret = ret.thenComparing(comparator);
      return ret;
    }
    return comparator;
  }

  /**
   * If this request sorted based on standard field like name, date, etc. this will return
   * a Comparator that uses that FileSort order, excluding the standard additional comparators
   * like directory order, etc.
   *
   * @param fileRequest used to determine default ordering
   * @return a comparator that only compares based on the requested order
   */
  public static final <F extends File> Comparator<? super F> getBaseComparator(final FileRequest<F> fileRequest) {
    final Comparator<? super F> customComparator;
    // Mirrors the cases in sort, except that RANDOM and NONE fall to the default and
    // give null.
    switch (fileRequest.getSortOrder()) {
      case CUSTOM:
        customComparator = fileRequest.getCustomComparator();
        break;
      case NAME_ALPHABETICAL_ASCENDING:
        customComparator = NAME_ALPHABETICAL_ASCENDING_COMPARATOR;
        break;
      case NAME_ALPHABETICAL_DESCENDING:
        customComparator = NAME_ALPHABETICAL_DESCENDING_COMPARATOR;
        break;
      case EXTENSION_ALPHABETICAL_ASCENDING:
        customComparator = EXTENSION_ALPHABETICAL_ASCENDING_COMPARATOR;
        break;
      case EXTENSION_ALPHABETICAL_DESCENDING:
        customComparator = EXTENSION_ALPHABETICAL_DESCENDING_COMPARATOR;
        break;
      case CREATION_DATE_ASCENDING:
        customComparator = CREATION_DATE_ASCENDING_COMPARATOR;
        break;
      case CREATION_DATE_DESCENDING:
        customComparator = CREATION_DATE_DESCENDING_COMPARATOR;
        break;
      case MODIFICATION_DATE_ASCENDING:
        customComparator = MODIFICATION_DATE_ASCENDING_COMPARATOR;
        break;
      case MODIFICATION_DATE_DESCENDING:
        customComparator = MODIFICATION_DATE_DESCENDING_COMPARATOR;
        break;
      case BYTE_SIZE_ASCENDING:
        customComparator = BYTE_SIZE_ASCENDING_COMPARATOR;
        break;
      case BYTE_SIZE_DESCENDING:
        customComparator = BYTE_SIZE_DESCENDING_COMPARATOR;
        break;
      case OWNER_USER_DISPLAY_NAME_ASCENDING:
        customComparator = OWNER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR;
        break;
      case OWNER_USER_DISPLAY_NAME_DESCENDING:
        customComparator = OWNER_USER_DISPLAY_NAME_DESCENDING_COMPARATOR;
        break;
      case LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING:
        customComparator = LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING_COMPARATOR;
        break;
      case LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING:
        customComparator = LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING_COMPARATOR;
        break;
      default:
        // Callers must handle null, since no base comparator exists for these orders.
        customComparator = null;
        break;
    }
    return customComparator;
  }

}
