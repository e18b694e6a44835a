package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;

/**
 * A boolean tag that is true when a permission check succeeds.
 */
public abstract class SecurityTag extends BooleanTag {
	protected SecurityTag(Configuration config) {
		super(config);
	}


	public static final String ATTR_CHAR = "char";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_DENIED = "denied";

	/**
	 * Extract permission information from attributes.
	 */
	public static final Permission getPermission(GetProperty tagProps, Permission def, String charAttr, String nameAttr) {
		// The char attribute takes precedence over name; only the first character of char is used.
		Permission ret = def;
		String c = SimpleProperties.loadString( tagProps, charAttr, null );
		if (c != null && c.length() > 0) {
			ret = Permission.factory.getPermission(c.charAt(0));
			// An unknown char returns null and only logs; the default is not restored.
			if (ret == null) {
				Debug.sdl.println("WARNING: No permission could be identified to test! char=", c);
			}
		} else {
			c = SimpleProperties.loadString( tagProps, nameAttr, null );
			if (c != null) {
				ret = Permission.factory.getPermission(c);
			}
			// Logs when name is missing and def is null, or when the name is unknown; the result
			// is null either way.
			if (ret == null) {
				Debug.sdl.println("WARNING: No permission could be identified to test! name=", c == null ? "[NONE]" : c);
			}
		}
		return ret;
	}

	public static final Permission getPermission(Tag tag, Scope scope, Permission def, String charAttr, String nameAttr ) {
	    return getPermission(getAttributesAsGetProperty(tag, scope), def, charAttr, nameAttr);
	}
	
	/**
	 * Extract permission data from standard attributes.
	 */
	public static final Permission getPermission(Tag tag, Scope scope, Permission def) {
		return getPermission( tag, scope, def, ATTR_CHAR, ATTR_NAME );
	}

	/**
	 * Each subclass should implement their own check.
	 */
	public abstract boolean checkPermission(Scope scope)
	throws AuthenticationException;

	/*
	 * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(Scope)
	 */
	@Override
    public final boolean isTrue( Scope scope )
	throws IOException {
		// Any AuthenticationException from checkPermission makes the tag false unless the denied
		// attribute asks otherwise.
		try {
			// call the overriden method.  if it returns without
			// throwing an exception, permission is confirmed
			return checkPermission( scope );
		
		} catch( AuthenticationException ae ) {
		
			// the 'denied' attribute decides how a denial is handled
			String negvalue = getAttributeValue( ATTR_DENIED, scope, null );
			if ("login".equals( negvalue )) {
			
				// redirect to login
				ae.bail( scope.getContext() );
			
				// return false so SDL doesn't continue
				return false;
				
			} else if ("error".equals( negvalue )) {
				
				// "error" turns the denial into a MessageException carrying the original message.
				throw new MessageException(ae.getMessage());

			} else {
                return false;
			}
		}
	}
}
