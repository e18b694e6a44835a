package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;

@SDL(
        tag="label"
)
public interface Label extends Comparable<Label> {
    /**
     * Status codes are distinct so code2status can map each one back; Added and AddedPresent both
     * count as added, Removed and RemovedGone both as removed.
     */
    public static final int STATUS_CURRENT = 0;
    public static final int STATUS_ADDED = 1;
    public static final int STATUS_ADDED_STILL_PRESENT = 101;
    public static final int STATUS_REMOVED = 11;
    public static final int STATUS_REMOVED_STILL_GONE = 1001;
    /**
     * These names match the strings name2status accepts, compared case-insensitively.
     */
    public static final String STATUS_CURRENT_NAME = "current";
    public static final String STATUS_ADDED_NAME = "added";
    public static final String STATUS_ADDED_STILL_PRESENT_NAME = "addedstillpresent";
    public static final String STATUS_REMOVED_NAME = "removed";
    public static final String STATUS_REMOVED_STILL_GONE_NAME = "removedstillgone";

    /**
     * Represents the status of a {@link Label}.
     */
    public enum Status {
        /**
         * The label is currently applied.
         */
        Current(STATUS_CURRENT),
        /**
         * The label has been <em>added</em>.
         */
        Added(STATUS_ADDED),
        /**
         * The label has been <em>added</em> and is still present.
         */
        AddedPresent(STATUS_ADDED_STILL_PRESENT),
        /**
         * The label has been <em>removed</em>.
         */
        Removed(STATUS_REMOVED),
        /**
         * The label has been <em>removed</em> and is still gone.
         */
        RemovedGone(STATUS_REMOVED_STILL_GONE);
        /**
         * The int form of this status, as used by getStatus and URL generation.
         */
        private final int code;

        private Status(int code) {
            this.code = code;
        }

        /**
         * Converts a case-insensitive {@link String} name to the corresponding
         * {@link Status}. If the name is {@code null} or unrecognized the
         * {@link #Current} is returned.
         *
         * @param status the name of a {@link Status}
         * @return the {@link Status} corresponding to the provided name
         */
        public static final Status name2status(String status) {
            // A null or unknown name yields Current, so the two are indistinguishable to the
            // caller.
            return name2status(status, Current);
        }

        /**
         * Converts a case-insensitive {@link String} name to the corresponding
         * {@link Status}. If the name is {@code null} or unrecognized then the
         * <var>defaultValue</var> is returned.
         *
         * @param status       the name of a {@link Status}
         * @param defaultValue the value to return if the name isn't
         *                     recognized, or if it's {@code null}
         * @return the {@link Status} corresponding to the provided name, or
         * <var>defaultValue</var> if there's no match
         */
        public static final Status name2status(String status, Status defaultValue) {
            // Checked first so equalsIgnoreCase is never reached with a null name.
            if (status == null) {
                return defaultValue;
            } else if ("current".equalsIgnoreCase(status)) {
                return Current;
            } else if ("added".equalsIgnoreCase(status)) {
                return Added;
            } else if ("addedstillpresent".equalsIgnoreCase(status)) {
                return AddedPresent;
            } else if ("removed".equalsIgnoreCase(status)) {
                return Removed;
            } else if ("removedstillgone".equalsIgnoreCase(status)) {
                return RemovedGone;
            } else {
                // Matching is exact apart from case, so surrounding spaces such as " added" fall
                // through to here.
                return defaultValue;
            }
        }

        /**
         * Converts a view type value to the matching {@link Status}. If the
         * value is {@code null} or unrecognized the {@link #Current} is
         * returned.
         *
         * @param viewType the view type value
         * @return the {@link Status} matching that value
         */
        public static final Status view2status(String viewType) {
            return view2status(viewType, Current);
        }

        /**
         * Converts a view type value to the matching {@link Status}. If the
         * value is {@code null} or unrecognized then <var>defaultValue</var>
         * is returned.
         *
         * @param viewType     the view type value
         * @param defaultValue the value to return if the view type isn't
         *                     recognized, or if it's {@code null}
         * @return the {@link Status} matching that value, or
         * <var>defaultValue</var> if there's no match
         */
        public static final Status view2status(String viewType, Status defaultValue) {
            // The case null arm handles a null viewType explicitly; without it a switch on a null
            // String throws NullPointerException.
            return switch (viewType) {
                case null -> defaultValue;
                // View type names differ from status names, so "cat" maps to Current and "current"
                // falls to the default.
                case "cat" -> Current;
                case "addcat" -> Added;
                case "remcat" -> Removed;
                case "addcatpresent" -> AddedPresent;
                case "remcatgone" -> RemovedGone;
                default -> defaultValue;
            };
        }

        /**
         * Returns the {@link #getCode integer value} corresponding to the
         * named {@link Status}.
         *
         * @param status the name of a {@link Status}
         * @return the {@link #getCode integer value} of the matching {@link
         * Status}, or {@link #Current}.{@link #getCode()} if the name isn't
         * recognized
         */
        public static final int name2code(String status) {
            // An unknown or null name gives Current's code, 0.
            return name2status(status).code;
        }

        /**
         * Returns the {@link Status} corresponding to the specified integer
         * code. The codes are defined in similarly-named static constant
         * fields. If the code isn't known then {@link #Current} is returned.
         *
         * @param code the integer code returned by {@link #getCode}
         * @return the {@link Status} corresponding to the integer code
         */
        public static final Status code2status(int code) {
            // Unknown codes such as 2 or -1 fall back to Current rather than throwing.
            if (code == STATUS_CURRENT) {
                return Current;
            } else if (code == STATUS_ADDED) {
                return Added;
            } else if (code == STATUS_ADDED_STILL_PRESENT) {
                return AddedPresent;
            } else if (code == STATUS_REMOVED) {
                return Removed;
            } else if (code == STATUS_REMOVED_STILL_GONE) {
                return RemovedGone;
            } else {
                return Current;
            }
        }

        /**
         * Returns the integer value associated with this {@link Status}.
         * Each {@link Status} is identified with one of the following
         * {@code int} constants:
         * <dl>
         * <dt>{@link #STATUS_CURRENT}</dt>
         * <dd>{@link #Current}</dd>
         * <dt>{@link #STATUS_ADDED}</dt>
         * <dd>{@link #Added}</dd>
         * <dt>{@link #STATUS_ADDED_STILL_PRESENT}</dt>
         * <dd>{@link #AddedPresent}</dd>
         * <dt>{@link #STATUS_REMOVED}</dt>
         * <dd>{@link #Removed}</dd>
         * <dt>{@link #STATUS_REMOVED_STILL_GONE}</dt>
         * <dd>{@link #RemovedGone}</dd>
         * </dl>
         *
         * @return the integer code for this {@link Status}
         */
        public final int getCode() {
            return this.code;
        }
    }

    public String getDisplayName();

    public String getLocalDisplayName();

    public String getName();

    public LabelName getLabelName();

    @SDL(
            ignore = true
    )
    public Item getItem();

    @SDL(
            tag = "icon"
    )
    public default boolean hasIcon(CJournalRequest jrequest) {
        // Treats a null icon as no icon, so getIcon may return null.
        return this.getIcon(jrequest) != null;
    }

    @SDL(
            tag = "icon.html.image",
            tagNamespace = "icon"
    )
    public default Icon getIcon(CJournalRequest jrequest) {
        // The icon comes from the label name, so all labels sharing a name share its icon.
        return this.getLabelName().getIcon(jrequest);
    }

    /**
     * Gets the status of the {@link Label}
     *
     * @return the status of the {@link Label}
     */
    @SDL(
            ignore = true
    )
    public int getStatus();

    public default boolean isCurrent() {
        // Only code 0 counts; unknown codes are neither current, added nor removed.
        return this.getStatus() == STATUS_CURRENT;
    }

    public default boolean isAdded() {
        return switch (this.getStatus()) {
            // Both codes 1 and 101 count as added.
            case STATUS_ADDED, STATUS_ADDED_STILL_PRESENT -> true;
            default -> false;
        };
    }

    public default boolean isRemoved() {
        return switch (this.getStatus()) {
            // Both codes 11 and 1001 count as removed.
            case STATUS_REMOVED, STATUS_REMOVED_STILL_GONE -> true;
            default -> false;
        };
    }

    public String getUrl(TractionUrlGenerator urlgen);
}
