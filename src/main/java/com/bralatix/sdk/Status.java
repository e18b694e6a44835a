package com.bralatix.sdk;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Allowable values for an entry status.
 * <p>
 * The status of an entry is a combination of these bits.  The bitmask
 * for the status is simply the bit for the enum value.
 */
public enum Status
{
    // bit 0
    DRAFT("draft"),

    // bit 1
    PUBLISHED("published"),

    // bit 2
    LOCKED("locked"),

    // bit 3
    UNLOCKED("unlocked"),

    // bit 4
    HIDDEN("rejected"),  // the mnemonic differs from the enum name

    // bit 5
    VISIBLE("visible"),

    // bit 6
    HISTORIC("historic"),

    // bit 7
    CURRENT("current"),

    // bit 8
    ERASED("erased");

    /**
     * HISTORIC, CURRENT and ERASED are excluded; a set holding all six of these is rendered as
     * "s(*)".
     */
    private static final EnumSet<Status> SEARCH_ELIGIBLE_STATUSES = EnumSet.of(
        DRAFT, PUBLISHED, LOCKED, UNLOCKED, HIDDEN, VISIBLE
    );

    private static final Status getOppositeStatus(Status status) {
        return switch (status) {
            // ERASED has no opposite, and null maps to null.
            case null -> null;
            case Status.DRAFT -> Status.PUBLISHED;
            case Status.PUBLISHED -> Status.DRAFT;
            case Status.LOCKED -> Status.UNLOCKED;
            case Status.UNLOCKED -> Status.LOCKED;
            case Status.HIDDEN -> Status.VISIBLE;
            case Status.VISIBLE -> Status.HIDDEN;
            case Status.HISTORIC -> Status.CURRENT;
            case Status.CURRENT -> Status.HISTORIC;
            case Status.ERASED -> null;
        };
    }

    /**
     * Get the opposite bitmask for a status bitmask.
     * <p>
     * @param mask the bitmask to calculate an opposite for
     * @return the opposite bitmask
     */
    public static final int getOppositeMask(int mask) {
        // Locked/unlocked and historic/current are pairs: the missing side of a pair is added, and
        // a pair already fully present adds nothing.
        int ret = 0;
        for (Status s : statusMaskToStatuses(mask)) {
            switch (s) {
            case LOCKED:
            case UNLOCKED:
            case HISTORIC:
            case CURRENT:
                Status opposite = getOppositeStatus(s);
                if (opposite != null && !opposite.isInStatus(mask)) {
                    ret |= opposite.getBitmask();
                }
            // Falling through here is harmless since default does nothing.
            default:
                // ignore
            }
        }
        // Draft, published and hidden act as one group: the result holds those of the three absent
        // from the mask. Example: DRAFT alone (1) gives PUBLISHED|HIDDEN = 2|16 = 18.
        if (PUBLISHED.isInStatus(mask)) {
            if (DRAFT.isInStatus(mask)) {
                if (!HIDDEN.isInStatus(mask)) {
                    ret |= HIDDEN.getBitmask();
                }
            } else if (HIDDEN.isInStatus(mask)) {
                ret |= DRAFT.getBitmask();
            } else {
                ret |= DRAFT.getBitmask();
                ret |= HIDDEN.getBitmask();
            }
        } else if (DRAFT.isInStatus(mask)) {
            if (HIDDEN.isInStatus(mask)) {
                ret |= PUBLISHED.getBitmask();
            } else {
                ret |= PUBLISHED.getBitmask();
                ret |= HIDDEN.getBitmask();
            }
        } else if (HIDDEN.isInStatus(mask)) {
            ret |= PUBLISHED.getBitmask();
            ret |= DRAFT.getBitmask();
        }
        return ret;
    }

    /**
     * Get the status enum for a status name.
     * <p>
     * The enum name is tried first, then the "rejected" mnemonic.
     * @param mnemonic a status name string
     * @return the status enum that corresponds, or null
     */
    public static final Status statusNameToStatus(String mnemonic) {
        // try canonical enum value first
        Status forName = ObjectsUtil.enumFromString(Status.class, mnemonic, null);
        // Tried before "rejected", so any name that resolves to an enum constant wins.
        if (forName != null) {
            return forName;
        }
        // HIDDEN's mnemonic does not match its enum name
        if ("rejected".equals(mnemonic)) {
            return HIDDEN;
        }
        return null;
    }

    /**
     * Get the set of statuses that should be searched if no search is specified.
     * <p>
     * We exclude erased statuses by default.
     * @return set of statuses
     */
    public static final EnumSet<Status> getDefaultSearchStatuses() {
        return EnumSet.of(Status.DRAFT, Status.PUBLISHED, Status.LOCKED, Status.UNLOCKED);
    }

    /**
     * Get the set of statuses specified for names.
     * <p>
     * If a blank string is passed the returned set is
     * empty. If an asterisk or the word "all" is passed
     * all statuses are returned.
     * @param statusNames the status names
     * @return the set of statuses
     */
    public static final EnumSet<Status> statusNamesToStatuses(String statusNames) {
        // Blank input yields an empty set, not the defaults.
        if (StringUtils.isBlank(statusNames)) {
            return EnumSet.noneOf(Status.class);
        }
        if ("*".equals(statusNames) || "all".equalsIgnoreCase(statusNames)) {
            // all of them
            return EnumSet.allOf(Status.class);
        }
        EnumSet<Status> ret = EnumSet.noneOf(Status.class);
        // this parses strings/values
        Set<String> names = new LinkedHashSet<>();
        // The LinkedHashSet drops repeated names; names that match no status are skipped.
        NativeTypeConversion.stringToList(statusNames, names);
        for (String name : names) {
            CollectionsUtil.addIfNotNull(statusNameToStatus(name), ret);
        }
        return ret;
    }

    /**
     * Get a search qualifier for a set of status mask bits.
     * <p>
     * @param mask the status mask to convert to a search
     * @return the search qualifier or null if the mask is empty or no qualifier is needed
     */
    public static final String statusMaskToSearch(int mask) {
        // A zero mask means no constraint, so no qualifier.
        if (mask == 0) {
            return null;
        }
        return statusesToSearch(statusMaskToStatuses(mask));
    }

    /**
     * Convert a status mask to a set of statuses.
     * @param mask the status mask
     * @return the set of statuses
     */
    public static final EnumSet<Status> statusMaskToStatuses(int mask) {
        // Bits above ERASED are ignored.
        if (mask == 0) {
            return EnumSet.noneOf(Status.class);
        } else {
            EnumSet<Status> ret = EnumSet.noneOf(Status.class);
            for (Status s : Status.values()) {
                if ((mask & s.getBitmask()) != 0) {
                    ret.add(s);
                }
            }
            return ret;
        }
    }

    /**
     * Convert a status set into a status mask.
     * @param statuses the set of status
     * @return the mask for the set of status
     */
    public static final int statusesToStatusMask(Set<Status> statuses) {
        int mask = 0;
        for (Status s : statuses) {
            mask |= s.getBitmask();
        }
        return mask;
    }

    /**
     * Generate a search expression that covers status.
     * <p>
     * Note we strive to only return what is needed so for
     * default status (draft, publish, lock, unlocked) we return
     * no expression.
     * @return the search expression for these statuses
     */
    public static String statusesToSearch(Set<Status> statuses) {
        if (statuses == null) {
            return null;
        } else if (getDefaultSearchStatuses().equals(statuses)) {
            // default statuses - just remove it
            return null;
        } else if (statuses.containsAll(SEARCH_ELIGIBLE_STATUSES)) {
            // this means search all statuses - just return that
            return "s(*)";
        } else {
            // Copied so the caller's set is not modified by the removals below.
            statuses = EnumSet.copyOf(statuses);
            // 1) both draft and publish, but only if hidden is not included
            if (statuses.contains(DRAFT) && statuses.contains(PUBLISHED) && !statuses.contains(HIDDEN)) {
                statuses.remove(DRAFT);
                statuses.remove(PUBLISHED);
            }
            // 2) both locked and unlocked
            if (statuses.contains(Status.LOCKED) && statuses.contains(Status.UNLOCKED)) {
                statuses.remove(Status.LOCKED);
                statuses.remove(Status.UNLOCKED);
            }
            // if they are all removed then simply return no status changes
            if (statuses.isEmpty()) {
                return null;
            }
            // EnumSet iterates in declaration order, so the output order is stable; HIDDEN is
            // written as "rejected".
            StringBuilder ret = new StringBuilder("s(");
            Iterator<Status> s = statuses.iterator();
            ret.append(s.next().mnemonic);
            while (s.hasNext()) {
                ret.append(',');
                ret.append(s.next().mnemonic);
            }
            ret.append(')');
            return ret.toString();
        }
    }

    /**
     * Get the display name for an entry status.
     *
     * @param statusMask the {@link Status} bitmask constant value
     * @return the name label displayed for the status
     */
    public static final String getDisplayName(int statusMask) {
        // Precedence is erased, then hidden, then draft; a mask with none of these shows as
        // PUBLISHED.
        if ((statusMask & Status.ERASED.getBitmask()) != 0) {
            return "ERASED";
        }
        if ((statusMask & Status.HIDDEN.getBitmask()) != 0) {
            return "REJECTED";
        }
        if ((statusMask & Status.DRAFT.getBitmask()) != 0) {
            return "DRAFT";
        }
        return "PUBLISHED";
    }

    private final String mnemonic;

    Status(String mnemonic) {
        this.mnemonic = mnemonic;
    }

    @Override
    public final String toString() {
        return mnemonic;
    }

    /**
     * Gets the status name.
     * @return the status name
     */
    public final String getName() {
        // this is the mnemonic
        return mnemonic;
    }

    /**
     * Gets the single character representation.
     * @return the single character representation
     */
    public final char getChar() {
        // Every mnemonic starts with a different letter, so this is unambiguous; HIDDEN gives 'r'.
        return mnemonic.charAt(0);
    }

    public final int getBitmask() {
        // The bit is tied to the ordinal, so reordering or inserting constants changes every
        // stored mask. Example: HIDDEN has ordinal 4, bit 16.
        return 1 << ordinal();
    }

    public final boolean isInStatus(int statusFlags) {
        return (statusFlags & getBitmask()) != 0;
    }

    public final int addToStatus(int statusFlags) {
        return statusFlags | getBitmask();
    }
}
