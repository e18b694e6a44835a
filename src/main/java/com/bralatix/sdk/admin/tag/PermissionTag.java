package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.common.SecurityTag;
import com.bralatix.sdk.util.log.Debug;

/**
 * Base class for security tags that test a permission. The permission is identified by
 * the following attributes: <ul> <li>char= - the character of the permission</li>
 * <li>name= - the name of the permission</li> </ul> If <code>char=</code> is present it
 * takes precedence over <code>name=</code>. If neither is present, a fallback permission
 * supplied by the subclass is used.
 * 
 * @see com.bralatix.sdk.sdl.tag.common.SecurityTag
 */
public abstract class PermissionTag
	extends SecurityTag
{
	/**
	 * The attribute of a permission representing it's character.
	 */
	public static final String ATTR_CHAR = "char";

	/**
	 * The attribute of a permission representing it's name.
	 */
	public static final String ATTR_NAME = "name";

	/**
	 * Get the current permission, based on the attributes <code>char</code>
	 * and <code>name</code> on the provided <code>tag</code>.
	 */
	public static final Permission getPermission( Tag tag, Scope scope, Permission fallback )
	{
		return getPermission( tag, scope, fallback, ATTR_CHAR, ATTR_NAME );
	}

	/**
	 * Get the current permission, based on the given attributes on the provided
	 * <code>tag</code>.
	 */
	public static final Permission getPermission( Tag tag, Scope scope, Permission fallback, String attrChar,
		String attrName )
	{
		// Attribute values are resolved against the given scope before the lookup.
		return getPermission( tag.getAttributesAsGetProperty( scope ), fallback, attrChar, attrName );
	}

	/**
	 * Look up a permission based on the given char and name attributes in
	 * <code>tagProps</code>. Returns <code>fallback</code> if neither attribute is set,
	 * or <code>null</code> if the set attribute matches no permission.
	 */
	public static final Permission getPermission( GetProperty tagProps, Permission fallback, String attrChar,
		String attrName )
	{
		// The fallback is used only when both attributes are absent; a set attribute that matches
		// nothing yields null, not the fallback.
		Permission ret = fallback;
		String charAttr = SimpleProperties.loadTrimmedOrNull( tagProps, attrChar );
		if ( charAttr != null )
		{
			// Only the first character is used, so char="RW" tests the permission for 'R'.
			// Trimming guarantees a non-empty value here.
			ret = Permission.getPermission( charAttr.charAt( 0 ) );
			if ( ret == null )
				Debug.logWarning( Debug.sdl, new ConfigurationException(),
					"No permission could be identified to test for char=" + charAttr );
		}
		else
		{
			// The name attribute is consulted only when char is absent, which gives char
			// precedence.
			String nameAttr = SimpleProperties.loadTrimmedOrNull( tagProps, attrName );
			if ( nameAttr != null )
			{
				ret = Permission.getPermission( nameAttr );
				if ( ret == null )
					Debug.logWarning( Debug.sdl, new ConfigurationException(),
						"No permission could be identified to test for perm=" + nameAttr );
			}
		}
		return ret;
	}

	/**
	 * Construct a new <code>PermissionTag</code> based on a Configuration script
	 */
	public PermissionTag( Configuration config )
	{
		super( config );
	}
}
