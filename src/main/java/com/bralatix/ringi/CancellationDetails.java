/*
 * Wraps one cancellation Entry that may be null, so callers can hold a "missing"
 * CancellationDetails instead of a null reference. The factories build instances through the
 * private constructor. exists() reports whether an entry is present, and equality, hashing and
 * toString all depend only on that entry.
 */
package com.bralatix.ringi;

import com.bralatix.sdk.Entry;

import java.util.Objects;

/**
* Summarizes data specific to an article cancellation associated
* with a request.
*/
public final class CancellationDetails
{
	//static factories
	
	public static final CancellationDetails getMissingInstance()
	{
		// A null entry marks the missing instance, and exists() returns false for it.
		return new CancellationDetails(null);
	}
	
	public static final CancellationDetails createInstance(final Entry cancellationEntry)
	{
		return new CancellationDetails(cancellationEntry);
	}
	
	private CancellationDetails(final Entry cancellationEntry)
	{
		this.cancellationEntry = cancellationEntry;
	}
	
	@Override
	public final boolean equals(final Object other)
	{
		if( !(other instanceof CancellationDetails) )
		{
			return false;
		}
		final CancellationDetails otherDetails = (CancellationDetails) other;
		// Objects.equals treats two null entries as equal, so any two missing instances compare
		// equal.
		if( Objects.equals(this.cancellationEntry, otherDetails.cancellationEntry) )
		{
			return true;
		}
		return false;
	}
	
	@Override
	public final int hashCode()
	{
		// Hashes the same single field that equals compares, keeping the two consistent.
		return Objects.hash(this.cancellationEntry);
	}
	
	@Override
	public final String toString()
	{
		final StringBuilder result = new StringBuilder();
		result.append(this.getClass().getSimpleName())
			.append(" for ")
			.append(this.cancellationEntry);
		return result.toString();
	}
	
	//Getters
	
	public final boolean exists()
	{
		if( this.cancellationEntry == null )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null for a missing instance, so callers should check exists() first.
	 */
	public final Entry getEntry()
	{
		return this.cancellationEntry;
	}
	
	// Private
	
	private final Entry cancellationEntry;
} //end class
