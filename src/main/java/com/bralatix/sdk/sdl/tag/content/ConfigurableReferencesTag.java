/*
 * Base class for tags that list an entry's references and can narrow them by direction and by
 * reference type. It maps direction words to the bit values 1, 2 and 3, and turns numeric type id
 * strings into ReferenceType objects through the context's SDK factory. Its two predicates filter
 * references by a type set or by direction bits. At construction a subclass instance may take a
 * fixed type id, verb and direction from its configuration. Before the loop runs, the size of the
 * provider's iterator is stored in the scope as "references.count".
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.Set;
import java.util.function.Predicate;

public abstract class ConfigurableReferencesTag extends AbstractReferencesTag
{
	/**
	 * Names of the tag attributes that subclasses read to choose direction, type and verb.
	 */
	public static final String ATTR_DIRECTION		= "direction";
	public static final String ATTR_TYPEID			= "typeid";
	public static final String ATTR_TYPE			= "type";
	public static final String ATTR_TYPEMASK			= "typemask";
	public static final String ATTR_VERB				= "verb";

	/**
	 * Accepted values of the direction attribute; getDirectionFromString turns them into bits.
	 */
	public static final String DIRECTION_INCOMING	= "incoming";
	public static final String DIRECTION_OUTGOING	= "outgoing";
	public static final String DIRECTION_BOTH			= "both";

	public static final String VAR_REFERENCES		= "references";

	/**
	 * Configuration property keys read by the constructor into the fixed fields.
	 */
	public static final String PROP_TYPEID 			= "typeid";
	public static final String PROP_VERB 			= "verb";
	public static final String PROP_DIRECTION 		= "direction";

	/**
	 * Gets the reference iterator variable name for an entry
	 * @param tid The tractionId of the entry.
	 * @return The variable name as a string
	 */
	public static final String getReferencesVariableName(final TractionId tid)
	{
		// The id's toString is appended as is, so each entry gets its own variable, such as
		// "references_" followed by that id's text.
		return "references_" + tid.toString();
	}

	/**
	 * Accepts a reference only when its type is a member of the given set, so an empty set rejects
	 * every reference.
	 */
	protected static final class ReferenceTypeFilter implements Predicate<Reference>
	{
		private final Set<ReferenceType> types;
		public ReferenceTypeFilter(final Set<ReferenceType> types)
		{
			this.types = types;
		}

		@Override
		public final boolean test(final Reference reference)
		{
			if(types.contains(reference.getType()))
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Bitwise match: with a filter value of 3, references with direction 1 or 2 both pass; with 1,
	 * a reference with direction 2 fails because 2 & 1 is 0.
	 */
	protected static final class DirectionFilter implements Predicate<Reference>
	{
		private final int direction;
		public DirectionFilter(final int direction)
		{
			this.direction = direction;
		}

		@Override
		public final boolean test(final Reference r)
		{
			return (r.getDirection() & this.direction) != 0;
		}
	}

	public static final int getDirectionFromAttribute(final Tag tag, final Scope scope)
	{
		// A missing attribute defaults to "both", which maps to 3.
		final String str = tag.getAttributeValue(ATTR_DIRECTION, scope, DIRECTION_BOTH);

		return getDirectionFromString(str);
	}

	/**
	 * Matching is exact and case-sensitive, so "Incoming", null or any other unknown text falls
	 * through to 3.
	 */
	public static final int getDirectionFromString(final String direction)
	{
		// Direction bits: 1 = incoming, 2 = outgoing, 3 = both
		if(DIRECTION_INCOMING.equals(direction))
		{
			return 1;
		}

		if(DIRECTION_OUTGOING.equals(direction))
		{
			return 2;
		}

		/*
		 * By default, return both.
		 */
		return 3;
	}

	/**
	 * Converts a string into a reference type instance using native type conversions.
	 * @param scope The page scope.
	 * @param typeId The string representing the type id.
	 * @return The converted reference type or null if could not convert the typeId string.
	 * @see NativeTypeConversion#stringToLong(String, long)
	 */
	public static ReferenceType getTypeFromString(final Scope scope, final String typeId)
	{
		// Long.MAX_VALUE marks a failed parse, so a type id that parses to exactly that value is
		// also treated as unconvertible and gives null.
		final long fail = Long.MAX_VALUE;

		final long t = NativeTypeConversion.stringToLong(typeId, fail);
		final Context context = scope.getContext();

		return (t != fail) ? context.getSdkFactory().createReferenceType(t) : null;
	}

	protected String fixedTypeId;
	protected String fixedVerb;
	/**
	 * -1 means no direction was configured; otherwise it holds 1, 2 or 3.
	 */
	protected int fixedDirection = -1;
	
	public ConfigurableReferencesTag(Configuration cfg)
	{
		super(cfg);
		this.fixedTypeId = SimpleProperties.loadString(getConfiguration(), PROP_TYPEID);
		this.fixedVerb = SimpleProperties.loadString(getConfiguration(), PROP_VERB);

		final String directionStr = SimpleProperties.loadString(getConfiguration(), PROP_DIRECTION);
		
		// The direction is converted only when the property is present, so an absent property
		// keeps -1 instead of defaulting to 3.
		if(directionStr != null)
		{
			this.fixedDirection = ConfigurableReferencesTag.getDirectionFromString(directionStr);
		}
	}

	@Override
	protected void onBeforeLoop(Scope scope, TractionIterator.Provider<Reference, ReferenceIterator> iterProvider)
	{
		// The count is published before iteration starts, so the loop body can read the total.
		scope.putIntProperty("references.count", iterProvider.iterator().size());
	}
}
