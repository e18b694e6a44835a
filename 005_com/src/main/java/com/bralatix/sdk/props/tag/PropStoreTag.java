/*
 * Base for SDL tags that edit a PropStore and evaluate to a boolean. isTrue gets the store from a
 * provider whose class is named by the propstoreprovider configuration property. It lets the
 * subclass apply edits through applyChanges, usually via forEachProperty, then commits and maps
 * the commit code to true or false. Providers are created by reflection at most once per class
 * name and kept in a static map shared by all tags, with a sentinel for classes that failed to
 * load. The _denied and _failure attributes choose how refused access and failed commits are
 * handled.
 */
package com.bralatix.sdk.props.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.function.ToBooleanBiFunction;

public abstract class PropStoreTag
	extends BooleanScopeTag
{

	public static final String PROP_NAME_PROP_STORE_PROVIDER =
		"propstoreprovider";

	public static final String ATTR_DENIED = "_denied";

	public static final String ATTR_FAILURE = "_failure";

	public static final String ATTR_PROPERTY_NAMES = "propertyNames";

	public static final String ATTR_PROPERTY_VALUES = "propertyValues";

	/**
	 * Attributes forEachProperty never applies as property assignments; subclasses add to them
	 * through getCustomReservedAttributeNames.
	 */
	protected static final Set<String> RESERVED_ATTRIBUTE_NAMES =
		ImmutableSet.of(
			ATTR_DENIED,
			ATTR_FAILURE,
			ATTR_PROPERTY_NAMES,
			ATTR_PROPERTY_VALUES );

	/**
	 * Sentinel cached for a class name that failed to load, so the load is not retried;
	 * getProvider turns it into null, so it is never handed to a caller.
	 */
	private static final PropStoreProvider FAILED = new PropStoreProvider()
	{

		@Override
		public PropStore getPropertyStore(Tag sdlTag, Scope context)
		{
			throw new TractionRuntimeException();
		}
	};

	/**
	 * Shared by all tags and threads; holds one entry per class name, FAILED entries included.
	 */
	private static final ConcurrentMap<String, PropStoreProvider> clsName2provider = new ConcurrentHashMap<>();

	/**
	 * Set lazily by provider(); stays null while no provider can be loaded, so each later call
	 * looks it up again from the cache.
	 */
	private PropStoreProvider provider;

	public static final PropStoreProvider getProvider(String clsName)
	{
		return getProvider( clsName, null );
	}

	/**
	 * Returns null for a blank name or a class that could not be loaded. computeIfAbsent runs the
	 * load at most once per name, so only the first attempt reports an error, to the writer if
	 * given and otherwise to the debug log.
	 */
	public static final PropStoreProvider getProvider(
		String clsName,
		PrintWriter errors)
	{
		if ( StringUtils.isBlank( clsName ) )
			return null;
		PropStoreProvider result =
			clsName2provider.computeIfAbsent(
				clsName,
				key -> loadProvider( clsName, errors ) );
		if ( result == FAILED )
			return null;
		return result;
	}

	/**
	 * The class must implement PropStoreProvider and have a public no-argument constructor; any
	 * exception, a ClassCastException from asSubclass included, yields FAILED.
	 */
	private static final PropStoreProvider loadProvider(
		String clsName,
		PrintWriter errors)
	{
		try
		{
			return Class.forName( clsName )
				.asSubclass( PropStoreProvider.class )
				.getConstructor()
				.newInstance();
		}
		catch (Exception ex)
		{
			String msg =
				"Failed to load a PropStoreProvider with class " + clsName;
			if ( errors == null )
			{
				Debug.logError( ex, msg );
			}
			else
			{
				errors.println( msg + ": " + ex );
			}
			return FAILED;
		}
	}

	protected static final String getPropertyStoreFromConfiguration(
		Configuration configuration)
	{
		return configuration.getProperty( PROP_NAME_PROP_STORE_PROVIDER );
	}

	/**
	 * Synchronized so that concurrent evaluations of one tag share a single lookup; the class name
	 * comes from this tag's own configuration.
	 */
	private final synchronized PropStoreProvider provider()
	{
		if ( this.provider == null )
		{
			this.provider = getProvider(
				getPropertyStoreFromConfiguration(
					this.getConfiguration() ) );
		}
		return this.provider;
	}

	/**
	 * Returns true when a problem was written to errors and false when the configuration is
	 * usable; the getProvider call also fills the shared cache.
	 */
	@Override
	public boolean validateConfiguration(
		Configuration configuration,
		PrintWriter errors)
	{
		String clsName =
			getPropertyStoreFromConfiguration( configuration );
		if ( StringUtils.isBlank( clsName ) )
		{
			errors.println(
				"Required " + PROP_NAME_PROP_STORE_PROVIDER
					+ " property is missing or blank." );
			return true;
		}
		if ( getProvider( clsName, errors ) == null )
		{
			errors.println(
				"The " + clsName + " PropStoreProvider class could not be loaded." );
			return true;
		}
		return false;
	}

	/**
	 * Returns null when no provider is configured or none can be loaded; an
	 * AuthenticationException from the provider passes to the caller.
	 */
	public final PropStore getPropertyStore(Scope context)
		throws AuthenticationException
	{
		PropStoreProvider useProvider = this.provider();
		if ( useProvider == null )
			return null;
		return this.provider.getPropertyStore( this, context );
	}

	/**
	 * Evaluates false when there is no store, access is denied or the commit fails. It evaluates
	 * true when nothing changed or the commit code is 0 or 2.
	 */
	@Override
	public final boolean isTrue(Scope context)
	{
		PropStore store;
		try
		{
			store = getPropertyStore( context );
			if ( store == null )
				return false;
		}
		catch (AuthenticationException ae)
		{
			this.handlePropertyStoreDenied( context, ae );
			return false;
		}
		// When applyChanges reports nothing, the commit is skipped entirely.
		boolean hadChanges = this.applyChanges( context, store );
		if ( !hadChanges )
		{
			Debug.sdltag.println(
				this,
				" no changes to apply to ",
				store );
			return true;
		}
		// The commit receives an admin record created through the scope context's SDK factory.
		int commitCode =
			store.commitChanges(
				context.getContext().getSdkFactory().createAdminRecord() );
		// Codes 0 and 2 both count as success; any other code, for example 1 or -1, goes to
		// handleApplyChangesFailure.
		switch (commitCode)
		{
			case 0:
				Debug.sdltag.println(
					this,
					" applied no changes to ",
					store );
				return true;
			case 2:
				Debug.sdltag.println(
					this,
					" applied changes to ",
					store );
				return true;
			default:
				Debug.sdltag.println(
					this,
					" failed to apply changes to ",
					store );
				this.handleApplyChangesFailure( context, store );
				return false;
		}
	}

	/**
	 * With _denied set to "ignore" the exception is only logged and the tag evaluates false; any
	 * other value, or none, sends a login prompt for the scope's context.
	 */
	protected void handlePropertyStoreDenied(
		Scope context,
		AuthenticationException ae)
	{
		if ( "ignore".equals(
			this.getAttributeValue( ATTR_DENIED, context ) ) )
		{
			Debug.sdltag.println(
				"Ignoring AuthenticationException in PropStoreSet." );
			Debug.sdltag.printStackTrace( ae );
		}
		else
		{
			Debug.sdltag.println(
				"Bailling on AuthenticationException in PropStoreSet." );
			TractionSecurityException.sendLoginPrompt(
				ae,
				context.getContext() );
		}
	}

	/**
	 * Only _failure="error" throws; with any other value the failure is logged and isTrue returns
	 * false.
	 */
	protected void handleApplyChangesFailure(Scope context, PropStore store)
	{
		if ( "error".equals(
			this.getAttributeValue( ATTR_FAILURE, context ) ) )
		{
			throw new TractionRuntimeException(
				"Unable to commit changes to the PropStore " + store );
		}
	}

	/**
	 * Applies this tag's edits to the store and returns whether any were made; false skips the
	 * commit.
	 */
	protected abstract boolean applyChanges(Scope context, PropStore store);

	/**
	 * Walks two sources in order: pairs zipped from the propertyNames and propertyValues lists,
	 * then each unreserved attribute as its own name and evaluated value. Returns true if any
	 * apply call did.
	 */
	protected final boolean forEachProperty(
		Scope context,
		ToBooleanBiFunction<String, String> apply)
	{
		Attribute namesAttr =
			this.getAttributeByName( ATTR_PROPERTY_NAMES );
		Attribute valuesAttr =
			this.getAttributeByName( ATTR_PROPERTY_VALUES );
		boolean result = false;
		// Both list attributes must be present; either one alone is ignored.
		if ( namesAttr != null && valuesAttr != null )
		{
			List<String> names = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			NativeTypeConversion
				.stringToList( namesAttr.eval( context ), names );
			NativeTypeConversion
				.stringToList( valuesAttr.eval( context ), values );
			Iterator<String> nameIter = names.iterator();
			Iterator<String> valueIter = values.iterator();
			// Pairing stops at the shorter list: names a,b,c with values 1,2 applies a=1 and b=2
			// and drops c.
			while ( nameIter.hasNext() && valueIter.hasNext() )
			{
				boolean intermediateResult =
					apply.applyAsBoolean( nameIter.next(), valueIter.next() );
				if ( intermediateResult && !result )
				{
					result = true;
				}
			}
		}
		// Copied into a new HashSet on each call because the shared set is immutable and cannot
		// take addAll.
		Set<String> reservedAttributeNames =
			new HashSet<>( RESERVED_ATTRIBUTE_NAMES );
		reservedAttributeNames.addAll(
			this.getCustomReservedAttributeNames( context ) );
		for (Attribute attribute : this.getAttributes())
		{
			String attributeName = attribute.getName();
			if ( !reservedAttributeNames.contains( attributeName ) )
			{
				boolean intermediateResult =
					apply.applyAsBoolean( attributeName, attribute.eval( context ) );
				if ( intermediateResult && !result )
				{
					result = true;
				}
			}
		}
		return result;
	}

	protected Set<String> getCustomReservedAttributeNames(Scope context)
	{
		return ImmutableSet.of();
	}
}
