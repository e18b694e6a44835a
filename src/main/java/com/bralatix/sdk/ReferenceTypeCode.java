package com.bralatix.sdk;

import com.bralatix.sdk.util.log.Debug;

import java.util.EnumSet;
import java.util.Set;

/**
 * Several codes can share one ReferenceType bit, such as LOCKS and UNLOCKS; the bit alone
 * therefore cannot tell them apart, but code and name can.
 */
public enum ReferenceTypeCode {
	/**
	 * CUSTOM uses 0 for code and uniqueId, so every lookup below maps non-negative inputs to
	 * CUSTOM; standard codes are all negative.
	 */
	CUSTOM(0, "",			ReferenceType.CUSTOM,		0x0000000000000000l, true),
	UPDATES(-1, "updates",  ReferenceType.UPDATES,		0xFFFFFFFFFFFFFFFDl, false),
	RECLASSIFIES(-2,"reclassifies",ReferenceType.RECLASSIFIES, 0xFFFFFFFFFFFFFFFFl, false),
	REFERENCES(-3,"references", ReferenceType.REFERENCES,	0xFFFFFFFFFFFFFFF9l, true),
	EMAILS(-5,"emails",		ReferenceType.EMAILS,		0xFFFFFFFFFFFFFFFEl, false),
	COMMENTS(-6,"comments",	ReferenceType.COMMENTS,		0xFFFFFFFFFFFFFFF8l, true),
	TRACKBACKS(-7,"trackbacks",ReferenceType.TRACKBACKS,	0xFFFFFFFFFFFFFFF5l, true),
	PINGS(-8,"pings",		ReferenceType.PINGS,		0xFFFFFFFFFFFFFFF4l, true),
	PAGENAME_ADDS(-90,"names",	ReferenceType.PAGENAMES,	0xFFFFFFFFFFFFFFF3l, false), // page creation
	PAGENAME_RENAMES(-91,"renames", ReferenceType.PAGENAMES,	0xFFFFFFFFFFFFFFF3l, false), // page rename
	PAGENAME_REMOVES(-92,"unnames", ReferenceType.PAGENAMES,	0xFFFFFFFFFFFFFFF3l, false),
	/**
	 * Shares the name "references" with REFERENCES, so fromName returns REFERENCES for that name
	 * because it comes first in declaration order.
	 */
	PAGENAME_REFERENCES(-93,"references",ReferenceType.REFERENCES, 0xFFFFFFFFFFFFFFF9l, false),
	PARENTS(-18,"parents",ReferenceType.PARENTS, 0xFFFFFFFFFFFFFFF1l, false),
	PUBLISHES(-110,"publishes",ReferenceType.PUBLISHES, 0xFFFFFFFFFFFFFFF0l, false),
	UNPUBLISHES(-111,"unpublishes",ReferenceType.PUBLISHES, 0xFFFFFFFFFFFFFFF0l, false),
	LOCKS(-100,"locks",		ReferenceType.LOCKS,		0xFFFFFFFFFFFFFFEFl, false),
	UNLOCKS(-101,"unlocks",	ReferenceType.LOCKS,		0xFFFFFFFFFFFFFFEFl, false),
	HIDES(-120,"hides",		ReferenceType.HIDES,		0xFFFFFFFFFFFFFFEEl, false),
	SHOWS(-121,"shows",		ReferenceType.HIDES,		0xFFFFFFFFFFFFFFEEl, false);

	/**
	 * Built once; handed out only as copies by getStandardNotCustom.
	 */
	private static final Set<ReferenceTypeCode> STANDARD_NON_CUSTOM = EnumSet.complementOf(EnumSet.of(CUSTOM));

	public final int code;
	public final String name;
	
	/**
	 * Unlike {@link #code} this is the bit constant defined in {@link ReferenceType}, as used in reference type masks.
	 */
	private final int referenceTypeConstant;
	/** 
	 * Unique ID for importing purposes
	 */
	private final long uniqueId;
	/**
	 * Whether the operation is manually editable in principle.
	 */
	private final boolean manuallyEditableInPrinciple;

	/**
	 * Non-negative codes are custom type ids, so they all map to CUSTOM.
	 */
	public static final ReferenceTypeCode fromCode(long code) {
		if (code >= 0) {
			return CUSTOM;
		}
		for (ReferenceTypeCode cur : values()) {
			if (cur.code == code) {
				return cur;
			}
		}
		// Unknown negative codes log a warning and return null, unlike fromName and fromUniqueId,
		// which fall back to CUSTOM.
		Debug.logWarning("ReferenceTypeCode.fromCode was unable to resolve the code "+code+".");
		return null;
	}

	/**
	 * Matches exactly and case-sensitively; null, "" and unknown names return CUSTOM, since
	 * CUSTOM's own name is "".
	 */
	public static final ReferenceTypeCode fromName(String name) {
		for (ReferenceTypeCode cur : values()) {
			if (cur.name.equals(name)) {
				return cur;
			}
		}
		return CUSTOM;
	}
	
	/**
	 * Where codes share a uniqueId, such as LOCKS and UNLOCKS, the first declared is returned.
	 */
	public static final ReferenceTypeCode fromUniqueId(long id) {
		if (id >= 0) {
			return CUSTOM;
		}
		for (ReferenceTypeCode cur : values()) {
			if (cur.uniqueId == id) {
				return cur;
			}
		}
		return CUSTOM;
	}

	/**
	 *
	 * @param reftype ReferenceType.SIGNIFICANT_TYPES or any combination of the &lt;types&gt; as defined in {@link ReferenceType}
	 * @return a set of standard reference types included in the mask
	 */
	public static final EnumSet<ReferenceTypeCode> fromReferenceTypeMask(int reftype) {
		// Each bit adds every code that shares it, so the result can hold more codes than there
		// are bits set. Example: LOCKS | HIDES = 5120 gives four codes.
		EnumSet<ReferenceTypeCode> rval = EnumSet.noneOf(ReferenceTypeCode.class);
		if (isInMask(reftype, ReferenceType.CUSTOM)) {
			rval.add(CUSTOM);
		}
		if (isInMask(reftype, ReferenceType.UPDATES)) {
			rval.add(UPDATES);
		}
		if (isInMask(reftype, ReferenceType.RECLASSIFIES)) {
			rval.add(RECLASSIFIES);
		}
		if (isInMask(reftype, ReferenceType.REFERENCES)) {
			rval.add(REFERENCES);
			rval.add(PAGENAME_REFERENCES);
		}
		if (isInMask(reftype, ReferenceType.EMAILS)) {
			rval.add(EMAILS);
		}
		if (isInMask(reftype, ReferenceType.COMMENTS)) {
			rval.add(COMMENTS);
		}
		if (isInMask(reftype, ReferenceType.TRACKBACKS)) {
			rval.add(TRACKBACKS);
		}
		if (isInMask(reftype, ReferenceType.PINGS)) {
			rval.add(PINGS);
		}
		if (isInMask(reftype, ReferenceType.PAGENAMES)) {
			rval.add(PAGENAME_ADDS);
			rval.add(PAGENAME_RENAMES);
			rval.add(PAGENAME_REMOVES);
		}
		if (isInMask(reftype, ReferenceType.LOCKS)) {
			rval.add(LOCKS);
			rval.add(UNLOCKS);
		}
		if (isInMask(reftype, ReferenceType.HIDES)) {
			rval.add(HIDES);
			rval.add(SHOWS);
		}
		if (isInMask(reftype, ReferenceType.PUBLISHES)) {
			rval.add(PUBLISHES);
			rval.add(UNPUBLISHES);
		}
		if (isInMask(reftype, ReferenceType.PARENTS)) {
			rval.add(PARENTS);
		}
		
		return rval;
	}

	/**
	 * Any overlap counts, so a multi-bit typeConstant matches if even one of its bits is set.
	 */
	private static final boolean isInMask(int typemask, int typeConstant) {
		return (typeConstant & typemask) != 0;
	}
	
	/**
	 * For a manually created reference only.
	 * @param type must match a manually created {@link ReferenceType} for the call to succeed.
	 * @return the matching type code, or {@code null} if there is none
	 */
	public static final ReferenceTypeCode fromReferenceTypeExact(int type) {
		// Only codes with one code per bit are listed; shared bits such as PAGENAMES and LOCKS,
		// and REFERENCES, return null.
		switch (type) {
			case ReferenceType.UPDATES:
				return UPDATES;
			case ReferenceType.RECLASSIFIES:
				return RECLASSIFIES;
			case ReferenceType.EMAILS:
				return EMAILS;
			case ReferenceType.COMMENTS:
				return COMMENTS;
			case ReferenceType.TRACKBACKS:
				return TRACKBACKS;
			case ReferenceType.PINGS:
				return PINGS;
			case ReferenceType.PARENTS:
				return PARENTS;
			default:
				return null;
		}
	}

	/**
	 * Returns all type codes belonging to a single {@link ReferenceType} constant
	 * @param type must match a {@link ReferenceType} constant for the call to succeed.
	 * @return the type codes, or an empty set if the type is not a single standard constant
	 */
	public static final EnumSet<ReferenceTypeCode> fromReferenceType(int type) {
		// Unlike fromReferenceTypeExact, covers shared bits by returning every code for that bit;
		// combined masks and CUSTOM give an empty set.
		switch (type) {
			case ReferenceType.UPDATES:
				return EnumSet.of(UPDATES);
			case ReferenceType.RECLASSIFIES:
				return EnumSet.of(RECLASSIFIES);
			case ReferenceType.REFERENCES:
				return EnumSet.of(REFERENCES, PAGENAME_REFERENCES);
			case ReferenceType.EMAILS:
				return EnumSet.of(EMAILS);
			case ReferenceType.COMMENTS:
				return EnumSet.of(COMMENTS);
			case ReferenceType.TRACKBACKS:
				return EnumSet.of(TRACKBACKS);
			case ReferenceType.PINGS:
				return EnumSet.of(PINGS);
			case ReferenceType.PAGENAMES:
				return EnumSet.of(PAGENAME_ADDS, PAGENAME_RENAMES, PAGENAME_REMOVES);
			case ReferenceType.LOCKS:
				return EnumSet.of(LOCKS, UNLOCKS);
			case ReferenceType.PUBLISHES:
				return EnumSet.of(PUBLISHES, UNPUBLISHES);
			case ReferenceType.HIDES:
				return EnumSet.of(HIDES, SHOWS);
			case ReferenceType.PARENTS:
				return EnumSet.of(PARENTS);
			default:
				return EnumSet.noneOf(ReferenceTypeCode.class);
		}
	}
	
	public static final long getUniqueCode(Reference ref) {
		ReferenceTypeCode typeCode = ref.getTypeCode();
		if (typeCode == CUSTOM) {
			// Custom types take their id from the ReferenceType, which is non-negative under
			// fromCode's rule; standard types use their negative code, so the two ranges do not
			// collide.
			return ref.getType().getUniqueId();
		} else {
			return typeCode.code;
		}
	}

	/**
	 * Returns a modifiable copy of the standard reference types not including {CUSTOM}
	 * @return a modifiable set of all type codes except {@link #CUSTOM}
	 */
	public static final Set<ReferenceTypeCode> getStandardNotCustom() {
		// Returns a copy, so changes by the caller leave the shared set intact.
		return EnumSet.copyOf(STANDARD_NON_CUSTOM);
	}

	private ReferenceTypeCode(int code, String name, int referenceTypeConstant, long uniqueId, boolean manuallyEditableInPrinciple) {
		this.code = code;
		this.name = name;
		this.referenceTypeConstant = referenceTypeConstant;
		this.uniqueId = uniqueId;
		this.manuallyEditableInPrinciple = manuallyEditableInPrinciple;
	}

	/** 
	 * Returns one of the {@link ReferenceType} constants.
	 * @return the {@link ReferenceType} constant
	 */
	public final int toReferenceTypeConstant() {
		return this.referenceTypeConstant;
	}

	public final long toUniqueId() {
		return this.uniqueId;
	}

	public final boolean isManuallyEditableInPrinciple() {
		return this.manuallyEditableInPrinciple;
	}

}
