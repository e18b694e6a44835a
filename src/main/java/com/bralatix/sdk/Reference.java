package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.SDL;

import java.util.Comparator;
import java.util.Date;

@SDL(tag = "reference")
public interface Reference
{
	// [instance]: *Traction Methods

	/**
	 * This represents an INCOMING reference meaning a label from another entry
	 * is being direct to the REFERENCE TARGET/HOST (the entry that contains it) 
	 */
	public static final int DIRECTION_INCOMING = 0x1;

	/**
	 * This represents an OUTGOING reference meaning a label from this entry
	 * is linking TO another ENTRY referenced by it. 
	 */
	public static final int DIRECTION_OUTGOING = 0x2;
	
	/**
	 * This represents a MUTUAL reference meaning a label from entry A
	 * links another entry B back TO the entry that references it.  
	 */
	public static final int DIRECTION_BOTH = DIRECTION_INCOMING | DIRECTION_OUTGOING;

	/**
	 * Returns the reference's traversal direction
	 */
	@SDL(ignore = true)
	public int getDirection();
	
	/**
	 * This is an exact comparison, so a DIRECTION_BOTH reference is neither incoming nor outgoing
	 * by these tests; use a bit mask to test for either direction.
	 */
	public default boolean isIncoming()
	{
		return (this.getDirection() == DIRECTION_INCOMING);
	}
	
	public default boolean isOutgoing()
	{
		return (this.getDirection() == DIRECTION_OUTGOING);
	}
	
	/**
	 * Returns the reference's context.
	 *
	 * @return the reference's context.
	 */
	public Context getContext();

	/**
	 * Returns the reference's URL.
	 *
	 * @return the reference's URL.
	 */
	public String getURL(TractionUrlGenerator urlGenerator);
	
	/**
	 * Returns the reference's type name.
	 *
	 * @return the string type name of the reference
	 */
	public String getTypeName();

	/**
	 * Returns the reference's type.
	 *
	 * @return the reference's type
	 */
	public ReferenceType getType();

	/**
	 * Returns the reference's type code.
	 *
	 * @return the reference's type code
	 */
	@SDL(ignore = true)
	public ReferenceTypeCode getTypeCode();
	
	/**
	 * Returns whether this is a positive reference
	 */
	public boolean isPositive();
	
	/**
	 * Returns the reference's date.
	 *
	 * @return the reference's date
	 */
	public Date getDate();

	/**
	 * Returns the reference's author.
	 *
	 * @return the reference's author
	 */
	public User getAuthor();

	/**
	 * Returns the reference's description.
	 *
	 * @return the reference's description
	 */
	public String getDescription();

	/**
	 * Returns the reference's HTML description.
	 *
	 * @return the reference's HTML description
	 */
	public String getHtmlDescription();
	
	
	/**
	 * Returns the reference's subject id, which will either be a Person or an Entry.
	 */
	@SDL(ignore = true)
	@Beta
	public TractionId getSubjectId();
	
	/**
	 * Returns the reference's object id, which will either be a Label, or an Entry.
	 */
	@SDL(ignore = true)
	@Beta
	public TractionId getObjectId();
	
	/**
	 * Returns the reference's Traction id.
	 *
	 * @return the reference's Traction id
	 */
	public TractionId getTractionId();

	/**
	 * Returns the reference's target id.
	 *
	 * @return the reference's target id
	 */
	public TractionId getTargetId();

	/**
	 * Returns a comparator used for comparing references in chronological order (earlier first)
	 */
	public static final Comparator<Reference> CHRONOLOGICAL_ORDER = Comparator.comparing(Reference::getDate, Comparator.naturalOrder());

	/**
	 * Returns a comparator used for comparing references in reverse chronological order (later first)
	 */
	public static final Comparator<Reference> REVERSE_CHRONOLOGICAL_ORDER = CHRONOLOGICAL_ORDER.reversed();

	/**
	 * Orders by Traction ID using the fully qualified ID ordering, which gives a stable order when
	 * dates are equal.
	 */
	public static final Comparator<Reference> ORDER_TRACTIONID_FQID_ASCENDING = Comparator.comparing(Reference::getTractionId, TractionId.ORDER_FQID_ASCENDING);
	
	/**
	 * Bit 16 (0x10000) is kept clear of the direction bits 0x1 and 0x2, so it can be combined with
	 * them in a single int.
	 */
	public static final int FIND_LITERAL_REFERENCES = (1 << 16);
}
