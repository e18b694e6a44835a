/*
 * Keeps an item's ordinary references and its comment references in two separate lists, and
 * records the distinct types of the ordinary ones. Queries wrap one of the lists in a
 * DbReferenceIterator limited by a set of type codes decoded from a mask and by a direction. The
 * name-based query filters the all-types result by name.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.ItemReferenceSet;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import tsi.sdk.FilterByNameReferenceIterator;

public class DbItemReferenceSet implements ItemReferenceSet 
{

	/**
	 * Ordinary references in insertion order; duplicates are kept.
	 */
	private final ArrayList<Reference> refs = new ArrayList<Reference>();
	/**
	 * Comment references add no entries to types.
	 */
	private final ArrayList<Reference> commentRefs = new ArrayList<Reference>();
	private final ArrayList<ReferenceType> types = new ArrayList<ReferenceType>();

	public void add(Reference ref)
	{
		refs.add(ref);
		
		ReferenceType type = ref.getType();
		
		// Each reference type is listed once, in the order first seen.
		if (!types.contains(type))
		{
			types.add(type);
		}
	}
	
	public void addComment(Reference ref)
	{
		commentRefs.add(ref);
	}
	
	
	public boolean hasReferences()
	{
		// Only ordinary references count, so a set holding only comment references reports false.
		if (refs.isEmpty()) { return false; }
		
		return true;
	}


	public ReferenceType[] getTypes()
	{
		return types.toArray(new ReferenceType[0]);
	}


	public ReferenceIterator getReferences(int referenceTypeMask, int direction)
	{
		// This local set shadows the types field: it holds the codes decoded from the mask, not
		// the types added so far.
		EnumSet<ReferenceTypeCode> types = ReferenceTypeCode.fromReferenceTypeMask(referenceTypeMask);
		return new DbReferenceIterator(types,direction,refs);
	}


	public ReferenceIterator getCommentReferences(int direction)
	{
		// Comment references are filtered only by direction, never by type.
		return new DbReferenceIterator(EnumSet.allOf(ReferenceTypeCode.class),direction,commentRefs);
	}


	/**
	 * Mask -1 asks for every reference type; an empty result returns the shared empty iterator
	 * instead of a filter.
	 */
	public ReferenceIterator getReferences(String verb, int direction)
	{
		ReferenceIterator iter = getReferences(ReferenceType.ALL_TYPES,direction);
		
		if (iter.hasNext())
		{
			return new FilterByNameReferenceIterator(verb,iter);
		}
		else
		{
			return ReferenceIterator.EMPTY_REFERENCE_ITERATOR;
		}
	}


	public ReferenceIterator getAllReferences()
	{
		// Every reference type with direction 3.
		return getReferences(ReferenceType.ALL_TYPES,Reference.DIRECTION_BOTH);
	}

	public int getCommentCount()
	{
		return commentRefs.size();
	}
}
