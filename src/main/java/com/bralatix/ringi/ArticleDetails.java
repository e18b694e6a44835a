package com.bralatix.ringi;

import com.bralatix.sdk.Entry;

import java.util.Objects;

/**
* Summarizes data specific to an article associated with a request.
*/
public final class ArticleDetails
{
	//static factories
	
	public static final ArticleDetails getMissingInstance()
	{
		// The missing instance has a null entry and UNDEFINED status, so callers test exists()
		// instead of comparing against null.
		return new ArticleDetails(null,ArticleRequestStatus.UNDEFINED);
	}
	
	public static final ArticleDetails createInstance(final Entry article, final ArticleRequestStatus status)
	{
		return new ArticleDetails(article,status);
	}
	
	/**
	 * Either argument may be null; a null entry makes exists() false whatever the status.
	 */
	public ArticleDetails(final Entry articleEntry, final ArticleRequestStatus status)
	{
		this.articleEntry = articleEntry;
		this.status = status;
	}
	
	/**
	 * Equality and hashing use only the entry, so two details for the same article with different
	 * statuses are equal; two missing instances are also equal.
	 */
	@Override
	public final boolean equals(final Object other)
	{
		if( !(other instanceof ArticleDetails) )
		{
			return false;
		}
		final ArticleDetails otherDetails = (ArticleDetails) other;
		if( Objects.equals(this.articleEntry, otherDetails.articleEntry) )
		{
			return true;
		}
		return false;
	}
	
	@Override
	public final int hashCode()
	{
		return Objects.hash(this.articleEntry);
	}
	
	@Override
	public final String toString()
	{
		final StringBuilder result = new StringBuilder();
		result.append(this.getClass().getSimpleName())
			.append(" for ")
			.append(this.articleEntry);
		return result.toString();
	}
	
	public final boolean exists()
	{
		if( this.articleEntry == null )
		{
			return false;
		}
		return true;
	}
	
	public final Entry getEntry()
	{
		return this.articleEntry;
	}
	
	/**
	* Note exists is a separate property so that we can represent
	* a missing ArticleDetails instead of using a null;
	* exists should be considered before checking status.
	*/
	public final ArticleRequestStatus getStatus()
	{
		return status;
	}
	
	// Private
	
	private final Entry articleEntry;
	private final ArticleRequestStatus status;
}
