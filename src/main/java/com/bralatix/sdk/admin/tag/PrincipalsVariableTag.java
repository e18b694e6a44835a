package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

import java.util.Arrays;

/**
 * Iterator over the values found in an variable. A number of variable types
 * are supported:
 * <ul>
 *	<li><code>Iterable</code></li>
 *	<li><code>Principal[]</code></li>
 * </ul>
 * <p>
 *
 * The attributes accepted by this tag are:
 * <ul>
 *	<li>variable - the variables whose value must be processed.</li>
 * </ul>
 *
 * @see com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag
 */
public final class PrincipalsVariableTag
	extends PrincipalsTag
{
	/**
	 * The attribute that specifies the variable to iterate over.
	 */
	public static final String ATTR_VAR = "variable";

	/**
	 * Construct a new <code>PrincipalsVariableTag</code> based on a Configuration script
	 */
	public PrincipalsVariableTag( final Configuration config )
	{
		super( config );
		// The configured name is read once; when it is absent the runtime attribute is read
		// instead, and without it the tag's own configuration name is used.
		configVariableName = SimpleProperties.loadString( config, ATTR_VAR, null );
	}

	/**
	 * Get the Principals held by the variable, or <code>null</code> if the variable is
	 * missing or of an unsupported type.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	@Override
	protected final Iterable<? extends Principal> getValues( final Scope scope, final Scope localScope )
	{
		Iterable ret = null;
		// The "index" argument is passed through to VariableUtil as given.
		final Object principals = VariableUtil.getValueFromVariable( this, scope, getVariableName( scope ), "index" );
		// Only an Iterable or a Principal[] is accepted; null and any other type log a warning and
		// return null. Iterable elements are not checked, so a non-Principal element fails later
		// when it is used.
		switch ( principals )
		{
			case null -> logMissingObjectWarning( scope, new MissingObjectException( "Principal Collection" ) );
			case final Iterable i -> ret = i;
			// Arrays.asList wraps the array without copying it, so changes to the array show
			// through.
			case final Principal[] arr -> ret = Arrays.asList( arr );
			default -> logWarning( scope,
				new ClassCastException( principals.getClass().getName() ),
				VariableTag.getVariableName( this ) + " does not appear to be an Iterable/Iterator of Activity." );
		}
		return ret;
	}

	private volatile String configVariableName = null;

	/**
	 * The runtime attribute is read only when no configured name exists.
	 */
	private String getVariableName( final Scope scope )
	{
		if ( configVariableName == null )
			return getAttributeValue( ATTR_VAR, scope, getName() );
		else
			return configVariableName;
	}
}
