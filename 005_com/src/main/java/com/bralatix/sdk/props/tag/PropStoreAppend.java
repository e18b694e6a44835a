/*
 * Tag that appends values to PropStore properties instead of replacing them. It picks a
 * list-append or a separator-join strategy from the listMode attribute and hands it to the shared
 * forEachProperty walk. Both strategies report every pair as a change, so any pair leads to a
 * commit.
 */
package com.bralatix.sdk.props.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;

import java.util.Set;

import org.apache.commons.lang3.function.ToBooleanBiFunction;

public final class PropStoreAppend
	extends PropStoreTag
{

	private static final String ATTR_NAME_LIST_MODE = "listMode";

	/**
	 * Each value becomes a list element of the named property; returning true marks the pair as a
	 * change.
	 */
	private static final ToBooleanBiFunction<String, String> listAppender(
		PropStore store)
	{
		return ( name, value ) -> {
			store.appendToListProperty( name, value );
			return true;
		};
	}

	/**
	 * Joins the value onto the property with the given separator; also reports every pair as a
	 * change.
	 */
	private static final ToBooleanBiFunction<String, String> normalAppender(
		PropStore store,
		String separator)
	{
		return ( name, value ) -> {
			store.appendToProperty( name, value, separator );
			return true;
		};
	}

	/**
	 * The strategy is chosen once per evaluation, so every pair in one tag uses the same mode.
	 */
	@Override
	protected final boolean applyChanges(Scope context, PropStore store)
	{
		return this.forEachProperty(
			context,
			( this.listMode( context ) ? listAppender( store ) : normalAppender(
				store,
				this.getNormalSeparator( context ) ) ) );
	}

	/**
	 * True is passed as the fallback to stringToBoolean, so list mode is used unless the attribute
	 * converts to false.
	 */
	private final boolean listMode(Scope context)
	{
		return NativeTypeConversion.stringToBoolean(
			this.getAttributeValue( ATTR_NAME_LIST_MODE, context ),
			true );
	}

	/**
	 * Read only when list mode is off; without the attribute a comma is used.
	 */
	private final String getNormalSeparator(Scope context)
	{
		return this.getAttributeValue( "separator", context, "," );
	}

	/**
	 * Keeps listMode and separator out of forEachProperty, so they are not applied as property
	 * assignments.
	 */
	@Override
	protected Set<String> getCustomReservedAttributeNames(Scope context)
	{
		return ImmutableSet.of( ATTR_NAME_LIST_MODE, "separator" );
	}
}
