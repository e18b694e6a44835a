package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.file.FileSearchExpression;
import com.bralatix.sdk.util.StringUtil;

import java.util.Comparator;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes how a file listing is filtered, sorted and paged; implementations hold the state that
 * the setters change.
 */
@Beta
public interface FileRequest<F extends File>
{
    @Beta
    public static enum SortOrder
    {
        NAME_ALPHABETICAL_ASCENDING,
        NAME_ALPHABETICAL_DESCENDING,

        EXTENSION_ALPHABETICAL_ASCENDING,
        EXTENSION_ALPHABETICAL_DESCENDING,

        CREATION_DATE_ASCENDING,
        CREATION_DATE_DESCENDING,

        MODIFICATION_DATE_ASCENDING,
        MODIFICATION_DATE_DESCENDING,

        BYTE_SIZE_ASCENDING,
        BYTE_SIZE_DESCENDING,

        OWNER_USER_DISPLAY_NAME_ASCENDING,
        OWNER_USER_DISPLAY_NAME_DESCENDING,

        LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING,
        LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING,

        /**
         * Only reachable through setSortOrder; get never parses to it.
         */
        RANDOM,

        /**
         * Goes with a comparator given through setCustomSortOrder rather than a named field.
         */
        CUSTOM,

        NONE,
        ;



        /**
         * If the string starts with a '-', we treat it descending, otherwise ascending.
         * We strip any '-' or '+'s or underscores or whitespace, and look (case-insensitively)
         * for keywords which imply what field it should be sorted by.
         * Blank strings and unknown keywords return the default value.
         */
        public static final SortOrder get(String sortOrder, SortOrder defaultValue)
        {
            if (StringUtils.isBlank(sortOrder))
            {
                return defaultValue;
            }

            // Only a leading '-' selects descending; a leading '+' or no sign gives ascending, and
            // a '-' further in is stripped without effect. For example "-size" gives
            // BYTE_SIZE_DESCENDING and "+size" gives BYTE_SIZE_ASCENDING.
            boolean descending = sortOrder.charAt(0) == '-';

            // Dashes, pluses, underscores and whitespace are removed anywhere in the string before
            // matching, so "Last_Modified", "last modified" and "LASTMODIFIED" all reach the same
            // case.
            SortOrder order = switch(StringUtil.removeAll(sortOrder, "-+_ \t\n\r").toLowerCase())
            {
                // "none" ignores the sign, so "-none" still gives NONE.
                case "none" -> NONE;

                case "name", "filename" -> descending ? NAME_ALPHABETICAL_DESCENDING : NAME_ALPHABETICAL_ASCENDING;
                case "size", "sz", "bytesize" -> descending ? BYTE_SIZE_DESCENDING : BYTE_SIZE_ASCENDING;
                case "owner", "user", "creator", "createdby" -> descending ? OWNER_USER_DISPLAY_NAME_DESCENDING : OWNER_USER_DISPLAY_NAME_ASCENDING;
                case "modifier", "lastmodifier", "lastmodifiedby" -> descending ? LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING : LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING;
                case "ext", "extension", "fileext", "fileextension" -> descending ? EXTENSION_ALPHABETICAL_DESCENDING : EXTENSION_ALPHABETICAL_ASCENDING;
                case "created", "creationdate", "createddate", "createdon" -> descending ? CREATION_DATE_DESCENDING : CREATION_DATE_ASCENDING;
                // The bare keyword "date" maps to modification date, not creation date.
                case "modified", "date", "lastmodified", "lastmoddate", "lastmodifieddate", "modificationdate" -> descending ? MODIFICATION_DATE_DESCENDING : MODIFICATION_DATE_ASCENDING;

                // RANDOM and CUSTOM are never produced from a string; unknown keywords fall back
                // to the caller's default, which may be null.
                default -> defaultValue;
            };

            return order;
        }
    }



    @Beta
    public static enum DirectorySortOption
    {
        /**
         * puts all collections above all files
         */
        TOGETHER_FIRST,
        /**
         * puts collections in their normal place, mixed with files
         */
        MIXED_WITH_FILES,
        /**
         * Applies no special placement to collections.
         */
        NONE;
    }




    public abstract Context getContext();
    public abstract CJournalRequest getJournalRequest();



    /**
     * Lets a caller change sort, paging or filters on a derived request while this one is kept as
     * it is.
     */
    public abstract FileRequest<F> copy();



    public abstract void setSortOrder(SortOrder sortOrder,
                                      DirectorySortOption directorySortOption);


    public abstract void setCustomSortOrder(Comparator<? super F> comparator,
                                            DirectorySortOption directorySortOption);


    /**
     * Must not return null; NONE stands for no ordering.
     */
    public abstract @Nonnull SortOrder getSortOrder();

    public abstract DirectorySortOption getDirectorySortOption();

    public abstract Comparator<? super F> getCustomComparator();


    public abstract void setOffset(int offset);
    public abstract int getOffset();

    public abstract void setMaxResults(int maxResults);
    public abstract int getMaxResults();



    public abstract void setSearch(FileSearchExpression expr);

    /**
     * When no expression is set yet, the given one becomes the whole search instead of being
     * joined.
     */
    public abstract void addConjunctionOrSetSearch(FileSearchExpression expr);

    /** the disjunction is added to the previous expression. This means if there was a conjunction
     * like name="c" ^ size>5, then adding the OR statement "name !~ Thumbs.db" would result in the
     * overall search expression
     *
     *   name="c" ^ size>5 v name !~ Thumbs.db.
     */
    public abstract void addDisjunctionOrSetSearch(FileSearchExpression expr);

    /**
     * Sets the search expression to null.
     */
    public default void clearSearch() { setSearch(null); }

    public abstract FileSearchExpression getSearch();



    public abstract void setNameFilter(String nameFilter);
    public abstract String getNameFilter();






    /**
     * Passing null removes the filter; clearCustomFilter relies on this.
     */
    public abstract void setCustomFilter(Predicate<? super F> filter);

    /** adds to the restriction, or sets the filter if there is none. */
    public abstract void addConjunctionOrSetCustomFilter(Predicate<? super F> filter);

    /**
     * Like addDisjunctionOrSetSearch, the predicate is ORed with whatever filter is already in
     * place, or becomes the filter when there is none.
     */
    public abstract void addDisjunctionOrSetCustomFilter(Predicate<? super F> filter);


    public default void clearCustomFilter() { setCustomFilter(null); }

    public abstract Predicate<? super F> getCustomFilter();


    /** do we also want to collect statistics like num of total, and num of each type? */
    public abstract void setCollectStatistics(boolean collectStatistics);
    public abstract boolean collectStatistics();


    /**
     * Whether the files should be queried through the search engine rather than natively.
     *
     * @return false if the original url has the "native" property set, true otherwise
     */
    public default boolean preferSearchEngineQuery()
    {
        // Only an explicit "native" property on the original url turns the search engine off; a
        // missing property defaults to false, so the search engine is used.
        if(getContext().getOriginalUrl().getBooleanProperty("native", false))
            return false;

        return true;
    }




    /**
     * Differentiate between getting all results in a single chunk or in multiple chunks.
     * @return true if the results will be returned in multiple chunks, like is the case for an infinite scroll
     */
    public abstract boolean isChunkingActive();


    /**
     * Set by the caller, hinting in favor of returning the results in multiple chunks.
     */
    public abstract void setChunkingActive(boolean chunkingActive);



    /**
     * This should get called by an external searching iterator *ONLY* if it determines
     * no further calls on searching should be made.
     */
    public abstract void setHadMoreResults();
}
