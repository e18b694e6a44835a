package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.AssignmentTag;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tag that assigns a variable into the Scope, either whole or at an index. The static helpers are
 * shared with other assignment tags, which pass their own AssignmentTag so that set() decides
 * where the variable is stored.
 */
public class VariableLocalSet extends Tag implements AssignmentTag {
    public VariableLocalSet(Configuration config) {
        super(config);
    }

    /*
     * Constants for Attribute names (attributes possible for this Tag only).
     * Base constants for understanding the Tag in context.
     */
    /**
     * The name of the attribute representing the name of this assignment. All
     * tag subclasses use the same attribute (although more than one tag may
     * utilize it). This is the most fundamental attribute for Assignments.
     */
    public static final String ATTR_NAME = "name";
    /**
     * The name of the attribute representing the value the variable is being
     * assigned, or the new index being assigned to the variable. All
     * VariableSet subclasses use the same attribute (although more than one tag
     * may utilize it).
     */
    public static final String ATTR_VALUE = "value";
    /**
     * The name of the attribute representing an index to be applied to the
     * variable value upon assignment. All VariableSet subclasses use the same
     * attribute (although more than one tag may utilize it).
     */
    public static final String ATTR_INDEX = "index";

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        // Passing true allows the shorthand form, where a lone name attribute with no value and no
        // children supplies the value.
        final String name = VariableLocalSet.getNameFromAttribute(scope, this, true);
        if (name != null) {
            // The index attribute is passed literally as "index" here rather than through
            // ATTR_INDEX.
            this.assign(scope, this, name, "index", true);
        }
    }

    /**
     * Assign into a Scope.
     *
     * @param scope
     * @param assignmentTag
     * @param name
     * @param indexAttributeName
     * @param supportsShorthandSyntax
     * @throws IOException
     */
    public static final void
            assign(final Scope scope, final AssignmentTag assignmentTag, final String name, final String indexAttributeName, final boolean supportsShorthandSyntax)
                    throws IOException {
        // The cast assumes every AssignmentTag passed in is also a Tag; any other implementation
        // throws ClassCastException.
        final Tag tag = (Tag) assignmentTag;
        // Get value from a "value"-type attribute. If not there get it from the children of this tag.
        Object value = VariableLocalSet.getValueFromAttribute(name, scope, tag, supportsShorthandSyntax);
        // A value attribute takes precedence, and the tag body is only evaluated when no attribute
        // value was found. A value that evaluates to null also falls through to the children.
        if (value == null) {
            value = VariableLocalSet.getValueFromChildren(name, scope, tag);
        }
        // See if an "index" attribute exists, which wants the variable be assigned to an index...
        final Attribute[] indices = tag.getAttributesByName(indexAttributeName).toArray(new Attribute[0]);
        // A null index array is treated the same as no index attributes.
        final int sz = indices != null ? indices.length : 0;
        if (sz == 0) {
            // Just assign the variable
            assignmentTag.set(scope, name, value);
        }
        // Set an "index" in an existing Indexed Variable,
        // or create a new variable based on the requested index.
        else {
            // Every index except the last is walked or created here. The last index is applied
            // below so that the value lands in the innermost container.
            final Object indexablevar = VariableLocalSet.getIndexableVariable(scope, name, indices, assignmentTag);
            // A null result means an existing variable on the path is not indexable, so the
            // assignment is silently dropped.
            if (indexablevar != null) {
                VariableLocalSet.applyIndex(indexablevar, value, scope, indices[sz - 1]);
            }
        }
    }

    /**
     * Get the name of the Variable from the evaluated attribute.
     *
     * @param scope
     * @param tag
     * @param supportsShorthandSyntax Shorthand syntax means that the name
     * attribute for the tag is used for two different purposes:
     * first use to hold the name of the variable being set to a value,
     * its standard use, but second to hold the value of the variable
     * in 'shorthand' syntax: <Variable.Set name=myname/>. Note in the latter
     * case, a 'value' attribute is expected but 'name' is provided in case
     * of a different use of the tag.
     * @return null if no attributes exist, otherwise the name of the variable
     */
    public static final String getNameFromAttribute(final Scope scope, final Tag tag, final boolean supportsShorthandSyntax) {
        final Attribute[] attrs = tag.getAttributes().toArray(new Attribute[0]);
        // A tag with no attributes at all yields null, and eval() then does nothing.
        if (attrs.length == 0) {
            return null;
        }
        final Attribute nameAttribute = tag.getAttributeByName(VariableLocalSet.ATTR_NAME);
        if (nameAttribute != null) {
            // In shorthand form the literal string "name" is returned as the variable name, while
            // getValueFromAttribute uses the name attribute's value as the value.
            if (!tag.hasChildren() && (tag.getAttributeByName(VariableLocalSet.ATTR_VALUE) == null) && supportsShorthandSyntax) {
                // shorthand syntax
                return VariableLocalSet.ATTR_NAME;
            }

            return nameAttribute.eval(scope);
        }
        // With no name attribute, the first attribute's own name is the variable name, e.g.
        // foo="1" assigns variable foo. Only when that name is null or empty is the attribute's
        // evaluated value used instead.
        final String name = attrs[0].getName();
        if (name != null && !name.equals("")) {
            return name;
        }
        return attrs[0].eval(scope);
    }

    /**
     * Get the value being assigned from the evaluated attribute.
     *
     * @param name
     * @param scope
     * @param tag
     * @param supportsShorthandSyntax Shorthand syntax means that the name
     * attribute for the tag is used for two different purposes:
     * first use to hold the name of the variable being set to a value,
     * its standard use, but second to hold the value of the variable
     * in 'shorthand' syntax: <Variable.Set name=myname/>. Note in the latter
     * case, a 'value' attribute is expected but 'name' is provided in case
     * of a different use of the tag.
     * @return null if no attribute value exists
     */
    public static final Object
            getValueFromAttribute(final String name, final Scope scope, final Tag tag, final boolean supportsShorthandSyntax) {
        Attribute valueAttribute;
        final Attribute nameAttribute = tag.getAttributeByName(VariableLocalSet.ATTR_NAME);
        // The selection rules here mirror getNameFromAttribute, so the name and value are taken
        // consistently from the same attributes.
        if (nameAttribute != null) {
            valueAttribute = tag.getAttributeByName(VariableLocalSet.ATTR_VALUE);
            if ((valueAttribute == null) && !tag.hasChildren() && supportsShorthandSyntax) {
                valueAttribute = nameAttribute; // shorthand syntax
            }
        } else {
            final Attribute[] attrs = tag.getAttributes().toArray(new Attribute[0]);
            if (attrs.length > 0) {
                final String aname = attrs[0].getName();
                // For foo="1" the value is the first attribute's value. A nameless first attribute
                // already supplied the name, so it provides no value.
                if (aname != null && !aname.equals("")) {
                    valueAttribute = attrs[0];
                } else {
                    valueAttribute = null;
                }
            } else {
                valueAttribute = null;
            }
        }
        if (valueAttribute == null) {
            return null;
        }

        // For reference variables the raw, unevaluated attribute value is stored, so evaluation
        // happens later in another context.
        if (VariableUtil.isReferenceVariable(name)) {
            // No evaluation, just return the Attribute so evaluation can be done
            // in another context
            return valueAttribute.getValue();
        }
        return valueAttribute.eval(scope);
    }

    /**
     * Get the value being assigned from the evaluated attribute as a string.
     *
     * @param name
     * @param scope
     * @param tag
     * @param supportsShorthandSyntax Shorthand syntax means that the name
     * attribute for the tag is used for two different purposes:
     * first use to hold the name of the variable being set to a value,
     * its standard use, but second to hold the value of the variable
     * in 'shorthand' syntax: <Variable.Set name=myname/>. Note in the latter
     * case, a 'value' attribute is expected but 'name' is provided in case
     * of a different use of the tag.
     * @return null if no attribute value exists
     */
    public static final String
            getValueStringFromAttribute(final String name, final Scope scope, final Tag tag, final boolean supportsShorthandSyntax) {
        final Object value = VariableLocalSet.getValueFromAttribute(name, scope, tag, supportsShorthandSyntax);
        return value != null ? value.toString() : null;
    }

    /**
     * Gets a value from the contents of this tag (effectively the body of
     * this assignment tag).
     * @param scope
     * @param name
     * @param tag
     * @return Object representing the value.
     * @throws IOException
     */
    public static final Object getValueFromChildren(final String name, final Scope scope, final Tag tag) throws IOException {
        // Reference variables store the children themselves, not their output. The NoOp root
        // shares the child list and does not copy it.
        if (VariableUtil.isReferenceVariable(name)) {
            // No evaluation, just return the children.
            // Make a root to hold the children, but do not copy it (share contents).
            final NoOp root = new NoOp(SimpleProperties.getEmptyConfiguration("[no-op SDL tag]"));
            root.setChildren(tag.getChildren());
            return root;
        }
        // The body is rendered with the current scope, and the output text becomes the value, so
        // the result is always a String.
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        tag.evalChildren(scope, pw);
        pw.flush();
        final Object value = sw.toString();
        return value;
    }

    @Override
    public void set(final Scope scope, final String name, final Object value) {
        scope.setVariable(name, value);
    }

    /**
     * Applies the index attribute to this variable, using the value as the
     * object to assign into the index attribute. This will thus be assigned to
     * the index on the variable. NOTE: This method can be called by other tags
     * (not just VariableSet) so it is public.
     */
    public static final <T> boolean applyIndex(final Object indexablevar, final T value, final Scope scope, final Attribute index) {
        if (indexablevar == null) {
            return false;
        }
        final String ival = index.eval(scope);
        // An out-of-range list or array position, or a read-only collection, is caught below and
        // reported as false rather than thrown.
        try {
            if (indexablevar instanceof List) {
                ((List<T>) indexablevar).set(NativeTypeConversion.string2int(ival, 0), value);
            } else if (indexablevar instanceof Object[]) {
                ((Object[]) indexablevar)[NativeTypeConversion.string2int(ival, 0)] = value;
            } else if (indexablevar instanceof Map) {
                ((Map<String, Object>) indexablevar).put(ival, value);
            } else {
                // current variable does not have an index dimension
                return false;
            }
        } catch (final Exception e) {
            // ignore, unable to set the index
            return false;
        }
        return true;
    }

    /**
     * Locates or creates a variable capable of holding an indexed value.
     *
     * @return null if the location exists, but is not an indexable type
     */
    @SuppressWarnings("unchecked")
    public static final Object getIndexableVariable(final Scope scope, final String name, final Attribute[] indices, final AssignmentTag assigner) {
        // look for existing variable by that name:
        Object indexablevar = scope.getVariable(name);
        // An existing non-indexed variable, such as a String, is left untouched and the caller
        // skips the assignment.
        if (indexablevar != null && !VariableLocalGet.isIndexedType(indexablevar)) {
            // current variable exists does not have an index dimension
            return null;
        }
        // A missing root is created as a HashMap and stored through the assigner, so the new
        // container lands in the assigner's chosen place.
        if (indexablevar == null) {
            // create a new variable based on a root index:
            indexablevar = new HashMap<>();
            assigner.set(scope, name, indexablevar);
        }

        // if the variable we're dealing with has more than one index (i.e. foo[0][1] for example,
        // continue until we manufacture the correct variables needed to assign down to 1 index for
        // the root:
        final int sz = indices != null ? indices.length : 0;
        // Stops one short of the last index. For foo[0][1], this walks or creates foo[0], and the
        // caller then sets [1] in it.
        for (int i = 0; i < (sz - 1); i++) {
            final Object lastvar = indexablevar;
            indexablevar = VariableLocalGet.applyIndex(lastvar, scope, indices[i]);
            if (indexablevar != null && !VariableLocalGet.isIndexedType(indexablevar)) {
                // current variable has exists but does not have an index dimension
                return null;
            }
            // Missing intermediate levels are always created as HashMaps. Under a List or array
            // parent, the index must already exist or the write is silently ignored.
            if (indexablevar == null) {
                indexablevar = new HashMap<String, Object>();
                VariableLocalSet.applyIndex(lastvar, indexablevar, scope, indices[i]);
            }
        }

        return indexablevar;
    }

    /**
     * Returns true if the object is a variable we can assign/add to via a List
     * index (get() set()), an array index, or Map index (get() put()). Other
     * variables are not, as they would represent the leaf nodes of the Scope.
     *
     * @param indexablevar
     */
    public static final boolean isAssignableIndexedType(final Object indexablevar) {
        // null is never assignable, and only List, Object[] and Map count as containers.
        if (indexablevar == null) {
            return false;
        }
        return (indexablevar instanceof List) || (indexablevar instanceof Object[]) || (indexablevar instanceof Map);
    }
}
