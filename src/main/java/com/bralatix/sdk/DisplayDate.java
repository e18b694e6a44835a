package com.bralatix.sdk;

import java.util.Date;

/**
 * <p>Interface for encapsulating a date with an identifying type, typically an enum,
 * to allow for communicating and consuming multiple important dates from a single object.</p>
 */
public interface DisplayDate<T>
{
	/**
	 * Gets the type of the date
	 * @return	type of date
	 */
	public T getType();
	
	/**
	 * Gets the date
	 * @return the date value
	 */
	public Date getDate();
}
