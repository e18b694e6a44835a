/*
 * Builds immutable reference types from cross-reference verbs, unique ids, label names or standard
 * verb names, pairing each with a unique id and a type code. Reserved verbs carry negative ids
 * that determineType maps to power-of-two standard constants, and fromStandardTypeConstant maps
 * constants back to ids, so determineType(-7, ...) gives 8 and fromStandardTypeConstant(8) asks
 * for id -7. Label names not yet stored get an id holding the project id in its upper 16 bits,
 * which pid() recovers for type-1 instances. Null or invalid input yields the invalid instance
 * with id -1 and type 1.
 */
package tsi.atom;

import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.ReferenceType_;
import tsi.view.XRefVerb;

public final class TsiDbReferenceType extends ReferenceType_ {

    /**
     * A null verb yields the invalid instance instead of throwing.
     */
    public static TsiDbReferenceType fromXRefVerb(XRefVerb verb) {
        if (verb != null) {
            return new TsiDbReferenceType(verb);
        } else {
            return newInvalid();
        }
    }
    
    public static final TsiDbReferenceType fromUniqueId(int uniqueId) {
        return fromXRefVerb(XRefVerb.createForReferenceType(uniqueId));
    }
    
    /**
     * Invalid names short-circuit; a non-semantic name only logs a warning and still gets a type.
     * Stored names are looked up first by short name among the standard verbs and, failing that,
     * by catid narrowed to int and used as the verb's unique id.
     */
    public static final TsiDbReferenceType fromLabelName(TsiDbLabelName labelName) {
        if (!labelName.isValid()) {
            return newInvalid();
        } else {
            // warn once here rather than in every place
            // where reference types are created.
            if (!labelName.isSemantic()) {
                Debug.logWarning(Debug.sdk, new IllegalArgumentException(
                                labelName.getType().getName()),
                        "Getting ReferenceType non-semantic LabelName "
                        + labelName + " of type " 
                        + labelName.getType() + ".");
            }
            if (labelName.isNew()) {
                return fromNewLabelName(labelName);
            } else {
                // standard verbs are found by name, others by catid.
                TsiDbReferenceType forExistingLabelName = fromStandardName(labelName.getShortName());
                if (forExistingLabelName == null) {
                    forExistingLabelName = fromUniqueId((int)labelName.catid());
                }
                return forExistingLabelName;
            }
        }
    }
    
    private final static TsiDbReferenceType fromNewLabelName(TsiDbLabelName newLabelName) {
        // the project id goes into the upper bits of the unique id
        int uniqueId = newLabelName.pid() << 16;
        String shortName = newLabelName.getShortName();
        // new label names use the short name for all display names.
        return new TsiDbReferenceType(
                shortName,
                true, // isNew
                new StaticDisplayProperties(
                        shortName,
                        shortName,
                        null
                ),
                uniqueId,
                1
                );
    }
    
    public static final TsiDbReferenceType fromStandardName(String name) {
        
        if (StringUtils.isBlank(name)) {
            return null;
        }
        
        
        // Blank names already returned null; any id of 1 or more from the SDK lookup is routed
        // through the constant switch, which itself returns null for values it does not list.
        int standardVerbType = ReferenceType.getStandardVerbTypeIdForName(name);
        if (standardVerbType >= 1) {
            return fromStandardTypeConstant(standardVerbType);
        } else {
            return null;
        }
    }
    
    // maps a standard reference type constant to its reserved (negative) verb id
    public static final TsiDbReferenceType fromStandardTypeConstant(int reftype) {
        // Each listed constant is a power of two mapped to a negative reserved id; unlisted
        // values, including 1, return null.
        return switch (reftype) {
            case 2 ->
                fromUniqueId(-3);
            case 4 ->
                fromUniqueId(-1);
            case 8 ->
                fromUniqueId(-7);
            case 16 ->
                fromUniqueId(-6);
            case 32 ->
                fromUniqueId(-2);
            case 64 ->
                fromUniqueId(-8);
            case 128 ->
                fromUniqueId(-11);
            case 256 ->
                fromUniqueId(-12);
            case 512 ->
                fromUniqueId(-13);
            case 1024 ->
                fromUniqueId(-17);
            case 2048 ->
                fromUniqueId(-16);
            case 4096 ->
                fromUniqueId(-18);
            case 8192 ->
                fromUniqueId(-15);
            default ->
                null;
        };
    }
    
    static final int determineType(XRefVerb verb) {
        int type = determineType(verb.verbid, verb.shortverb);

        // MIN_VALUE marks a negative id that determineType(int, String) does not list, such as -5;
        // the verb then gets type 2 after an error is logged, so construction does not fail.
        if (type == Integer.MIN_VALUE) {
            // an unknown reserved verb id: complain about it
            // and fall back to type 2.
            Debug.logError(new IllegalArgumentException(
                        "TsiDbReferenceType could not determine the canonical type for "
                        + "the verb ID " + verb.verbid + " (" + verb + ")"),
                    "Falling back to 2");
            return 2;
        }

        return type;
    }
    
    public final static int determineType(int verbId, String shortVerb) {
        if (verbId < 0) {
                // Both -1 and -4 map to 4, but fromStandardTypeConstant(4) returns only id -1, so
                // -4 does not round-trip.
                return switch (-verbId) {
                case 1, 4 ->
                    4;
                case 2 ->
                    32;
                case 3 ->
                    2;
                case 6 ->
                    16;
                case 7 ->
                    8;
                case 8 ->
                    64;
                case 11 ->
                    128;
                case 12 ->
                    256;
                case 13 ->
                    512;
                case 15 ->
                    8192;
                case 16 ->
                    2048;
                case 17 ->
                    1024;
                case 18 ->
                    4096;
                default -> // There's just not a good way to know what this is
                    Integer.MIN_VALUE;
            };
        } else {
                // Non-negative ids are typed by their short verb; a null or unrecognised short
                // verb gives type 1, the same type new label names use.
                return switch (shortVerb) {
                case "comments" ->
                    64;
                case "emails" ->
                    32;
                case "parents" ->
                    8192;
                case "pings" ->
                    256;
                case "trackbacks" ->
                    128;
                case null, default ->
                    1;
            };
        }
    }
    
    /**
     * this will generate a ReferenceType that is "not valid",
     * with a unique id of -1.
     * This returns a usable ReferenceType but one that is going to probably fail
     * everywhere
     *
     * @return a TsiDbReferenceType that isn't anything
     */
    public static final TsiDbReferenceType newInvalid() {
        return new TsiDbReferenceType();
    }

    /**
     * creates a new "invalid" ReferenceType
     */
    private TsiDbReferenceType() {
        // Type 1 with a negative id makes pid() return -1.
        this.uniqueId = -1;
        this.type = 1;
    }

    private TsiDbReferenceType(XRefVerb verb) {
        // Takes the name from verb.verb and the unique id from verb.verbid, never marks the result
        // as new, and derives the type via determineType(XRefVerb).
        this(verb.verb, false, verb.verbid, determineType(verb));
    }

    private TsiDbReferenceType(String verb, boolean isNew, DisplayProperties display, int uniqueId, int type) {
        super(verb, isNew, display);
        this.uniqueId = uniqueId;
        this.type = type;
    }

    private TsiDbReferenceType(String verb, boolean isNew, int uniqueId, int type) {
        super(verb, isNew);
        this.uniqueId = uniqueId;
        this.type = type;
    }

    private final int uniqueId;
    private final int type;

    @Override
    public long getUniqueId() {
        return uniqueId;
    }
    

    @Override
    public int getType() {
        return type;
    }
    
    @Override
    public ReferenceTypeCode getCode() {
        return ReferenceTypeCode.fromUniqueId(uniqueId);
    }

    @Override
    protected int pid() {
        // Only type-1 instances with a non-negative id carry a project in the upper bits, e.g. id
        // 196608 gives 3; negative ids and other types answer -1.
        if (type == 1 && uniqueId >= 0) {
            return uniqueId >> 16;
        } else {
            return -1;
        }
    }

}
