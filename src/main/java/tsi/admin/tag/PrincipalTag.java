/*
 * Template tag that finds a Principal and passes it to the base principal tag. The principal comes
 * from an "encoding" attribute if one is given, otherwise from a scope variable. getPrincipal
 * keeps only valid principals, and when a result is visible to the request and is a group, it also
 * becomes the current TractionGroup.
 */
package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.tag.AbstractPrincipalTag;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionGroup;

public final class PrincipalTag extends AbstractPrincipalTag {
   private static final String ATTR_ENCODING = "encoding";

   public PrincipalTag(Configuration config) {
      super(config);
   }

   /**
    * A missing or blank encoding yields null; otherwise Principal_.create builds the principal
    * from the encoding string.
    */
   public static final Principal getPrincipalFromProperties(GetProperty props) {
	   String encoding=SimpleProperties.loadString(props, ATTR_ENCODING);
	   if (StringUtils.isNotBlank(encoding))
	   {
			return Principal_.create(encoding);
	   }

	   return null;
   }
   
   /**
    * Uses the tag's evaluated attributes as properties, so the encoding can be written on the tag
    * itself; invalid principals become null.
    */
   public static final Principal getPrincipalFromAttributes(Tag tag, Scope scope) {
	   Principal principal = getPrincipalFromProperties(tag.getAttributesAsGetProperty(scope));
	   if (principal!=null && principal.isValid())
	   {
		   return principal;
	   }

	   return null;
   }

   @Override
   protected final Principal getPrincipal(Scope scope) {
	   Principal rslt = getPrincipalImpl(scope);
	   if (rslt!=null) {
		   // The variable path of getPrincipalImpl checks only visibility, so this validity test
		   // is what filters invalid principals coming from a variable.
		   if (!rslt.isValid()) {
			   return null;
		   }

		   // Both paths of getPrincipalImpl already reject invisible principals, so this repeats
		   // that check before publishing a group in scope.
		   boolean visible = rslt.isVisible(scope.getContext());
		   if (visible)
		   {
			   if (rslt instanceof TractionGroup)
			   {
				   scope.setCurrent(TractionGroup.class,(TractionGroup)rslt);
			   }
		   }

		   return rslt;
	   }

      return null;
   }

   private final Principal getPrincipalImpl(Scope scope)
   {
	   // first try to see if this is a set of attributes inside
	   Principal rslt = getPrincipalFromAttributes(this, scope);
	   if (rslt!=null)
	   {
		   if (!rslt.isValid() || !rslt.isVisible(scope.getContext()))
		   {
			   return null;
		   }
		   
		   return rslt;
	   }

	   // otherwise, get it from the variable
	   Object o = VariableUtil.getValueFromVariable(this, scope, getAttributeValue("variable", scope)
			   , "index");

	   // check for null being returned
	   if (o instanceof Principal) {
		   Principal p = (Principal)o;
		   
		   if (!p.isVisible(scope.getContext())) {
			   return null;
		   }
		   
		   return p;
	   }

	   // this isn't a variable by that name
	   return null;
   }
}
