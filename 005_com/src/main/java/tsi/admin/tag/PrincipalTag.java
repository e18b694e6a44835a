package tsi.admin.tag;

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

/**
 * Tag to resolve a principal name or other encoded value to the current principal.
 *
 */
public final class PrincipalTag extends AbstractPrincipalTag {

    /**
     * Property holding a principal's text encoding.
     */
    private static final String ATTR_ENCODING = "encoding";

    /**
     * Gets the effective principal from the provided property values.
     *
     * @param gp to inspect
     *
     * @return the principal found or null if there is none
     */
    public static final Principal getPrincipalFromProperties(GetProperty gp) {
        String encoding = SimpleProperties.loadString(gp, ATTR_ENCODING);
        // Blank or missing encoding yields no principal.
        if (StringUtils.isNotBlank(encoding)) {
            return Principal_.create(encoding);
        }
        return null;
    }

    /**
     * Returns a principal only when the encoding attribute names a valid one.
     */
    public static final Principal getPrincipalFromAttributes(Tag tag, Scope scope) {
        GetProperty resolved = tag.getAttributesAsGetProperty(scope);
        Principal result = getPrincipalFromProperties(resolved);
        if (result == null || !result.isValid()) {
            return null;
        }
        return result;
    }

    /**
     * Invalid principals are reported as none.
     */
    @Override protected final Principal getPrincipal(Scope scope) {
        Principal result = getPrincipalImpl(scope);
        if (result == null || !result.isValid()) {
            return null;
        }
        // this tag can retrieve any type of principal
        // but only a visible group is set current in the scope
        if (result.isVisible(scope.getContext()) && result instanceof TractionGroup tractionGroup) {
            scope.setCurrent(TractionGroup.class, tractionGroup);
        }
        return result;
    }

    private final Principal getPrincipalImpl(Scope s) {
        // An encoding attribute wins; if its principal is hidden, the variable is not consulted.
        Principal attrResult = getPrincipalFromAttributes(this, s);
        if (attrResult != null) {
            if (attrResult.isValid() && attrResult.isVisible(s.getContext())) {
                return attrResult;
            } else {
                return null;
            }
        }
        // Without an encoding, the principal is taken from the named variable, optionally indexed.
        Object pp = VariableUtil.getValueFromVariable(this, s, getAttributeValue("variable", s), "index");
        // Values other than principals give null.
        if (pp instanceof Principal) {
            Principal p = (Principal) pp;
            if (p.isVisible(s.getContext())) {
                return p;
            } else {
                return null;
            }
        }
        return null;
    }
}
