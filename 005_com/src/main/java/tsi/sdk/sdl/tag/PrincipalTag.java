/*
 * Builds a Principal from the "encoding" attribute. When it is valid and visible to the request
 * context, it becomes the current principal, and a TractionGroup also becomes the current group
 * for child tags. Subclasses can override getPrincipal to get the principal elsewhere, and the
 * validity and visibility checks still apply.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.UserPrincipal;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionGroup;

public class PrincipalTag extends BooleanScopeTag
{

	public PrincipalTag(Configuration config) {
		super(config);
	}
	
	private static final String ATTR_ENCODING="encoding";

	public static final Principal getPrincipalFromProperties(GetProperty2 props)
	{
		Principal ret = null;
		String encoding =
			SimpleProperties.loadString(props, ATTR_ENCODING, null);
		// A missing or blank encoding gives null; otherwise Principal_.create is called with a
		// null first argument.
		if(StringUtils.isBlank(encoding) == false)
		{
			ret = Principal_.create(null, encoding);
		}
		return(ret);
	}

	public static final Principal getPrincipalFromAttributes(
		Tag tag, Scope scope)
	{
		Principal ret = getPrincipalFromProperties(
			getAttributesAsGetProperty(tag, scope));
		if(ret != null && ret.isValid())
		{
			
		}
		return(ret);
	}

	@Override
	public final boolean isTrue(Scope scope)
	{
		Principal pg = getAllowedPrincipal(scope);
		if(pg != null)
		{
			UserPrincipal.setCurrentPrincipal(scope, pg);
			// Only group principals are also registered through GroupsTag, so group-specific child
			// tags see them.
			if(pg instanceof TractionGroup)
			{
				GroupsTag.setCurrentTractionGroup(
					scope, (TractionGroup) pg);
			}
		}
		// When false, neither the principal nor the group is set in the scope.
		return(pg != null);
	}

	private Principal getAllowedPrincipal(Scope scope)
	{
		Principal ret = getPrincipal(scope);
		// A principal that is not valid or not visible to this context is treated the same as a
		// missing one.
		if(ret == null || ret.isValid() == false
			|| ret.isVisible(scope.getContext()) == false)
		{
			ret = null;
		}
		return(ret);
	}

	protected Principal getPrincipal(Scope scope)
	{
		return(getPrincipalFromAttributes(this, scope));
	}
}
