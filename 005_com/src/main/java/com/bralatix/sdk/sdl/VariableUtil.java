package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.util.AppendUtil;
import com.bralatix.sdk.util.IndexableObjectUtil;
import com.bralatix.sdk.util.UpdateableValue;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper methods for dealing with variables. Used for implementation. This
 * usually won't be called directly by tags.
 *
 */
@Beta
public final class VariableUtil {
    
    /**
     * Utility holder with static members only; the private constructor keeps it from being
     * instantiated.
     */
    private VariableUtil() {}
    
    /**
     * Variable names starting with this prefix are reference variables: the raw attribute value or
     * unevaluated child markup is stored instead of an evaluated result.
     */
    public static final String TEMPLATE_REFERENCE_PREFIX = "*";
    
    /**
     * Name under which a yielded template is stored; because it carries the reference prefix,
     * isReferenceVariable treats it as a reference.
     */
    public static final String VAR_YIELD_TEMPLATE_REFERENCE = TEMPLATE_REFERENCE_PREFIX + "yield";
    
    // traction sdl
    public static final String ATTR_NAME  = "name";
    /**
     * The attribute names below are matched exactly through getAttributeByName, so renaming one
     * changes the tag syntax every caller depends on.
     */
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_INDEX = "index";
    
    /**
     * Gets the name used in the Scope object for the current object instance
     * for the given type.
     * 
     * @param <T> The type parameter.
     * @param type The class of the type.
     * 
     * @return The name used for the current object instance for the given type.
     */
    public static final <T> String getVariableNameForCurrentTypeInstance(final Class<T> type) {
        // get the short name of the type (no package)
        // NOTE: WON'T WORK WITH NESTED CLASSES!!!
        final String name = type.getSimpleName();
        
        // return the final variable name
        return "current."+name;
    }
    
    /**
     * Gets a value from the current object instance of the given type, or the
     * default value if there is no current object or its value is null.
     * 
     * @param <T> The type parameter.
     * @param tag
     * @param scope
     * @param type The class of the type.
     * @param getCurrent
     * @param current2value
     * @param defaultValue
     * 
     * @return The value from the current object, or the default value.
     */
    public static final <T,R> R getValueFromCurrentObject(final Tag tag, final Scope scope, final Class<? extends T> type,
        final Function<Scope,? extends T> getCurrent,
        final Function<? super T,? extends R> current2value, final R defaultValue) {
        // get the current object
        final T current = getCurrent.apply(scope);
        
        // make sure its not null
        if (current == null) {
            // if it is, warn and continue
            tag.logMissingObjectWarning(scope, type);
            
            // return default value
            return defaultValue;
        }
        
        // return the transformed (if necessary) value from the object
        return ObjectUtils.defaultIfNull(current2value.apply(current), defaultValue);
    }
    
    /**
     * Get the value from the given variable from the scope, using attribute
     * names with values of the indices at which the value is to be read. This
     * will only properly read multiply-indexed variables, not nested arrays.
     * <p>
     * Index attributes can be omitted, in which case the current value is
     * returned. Indexing into a null value will continue a null value. String
     * keys may be provided for Map keys, primitive arrays, and array-like bean
     * property indices (e.g. "fooIndexedProperty[0]"). This includes support for
     * get and put properties for a unified getter and setter interface. See
     * {@link com.bralatix.sdk.props.GetPutProperty} for more information.
     * 
     * @param tag
     * @param scope The scope (or a parent) in which to search for the variable.
     * @param variableName The variable to obtain.
     * @param indexAttributeName The name for the index attributes.
     * 
     * @return The value from the given variable from the scope, or null if
     *      problems arise or the value is actually null.
     * @see #getUpdateableValueFromVariable(Tag, Scope, String, String)
     */
    public static final Object getValueFromVariable(final Tag tag, final Scope scope, final String variableName, final String indexAttributeName) {
        // get the value at the given indices
        return IndexableObjectUtil.getValueAtIndicesSafe(
            // get the variable from the scope (can be null)
            tag.getVariable(scope,variableName),
            
            // get indices as iterator
            () -> tag.attributeValues(indexAttributeName, scope).iterator(),
            
            // enable logging
            Debug.sdl);
    }
    
    /**
     * Get the value from the given variable from the scope, using the given
     * array of Attribute objects as index values. This will only properly read
     * multiply-indexed variables, not nested arrays.
     * <p>
     * Index attributes can be omitted, in which case the current value is
     * returned. Indexing into a null value will continue a null value. String
     * keys may be provided for Map keys, primitive arrays, and array-like bean
     * property indices (e.g. "fooIndexedProperty[0]"). This includes support for
     * get and put properties for a unified getter and setter interface. See
     * {@link com.bralatix.sdk.props.GetPutProperty} for more information.
     * 
     * @param tag
     * @param scope The scope (or a parent) in which to search for the variable.
     * @param variableName The variable to obtain.
     * @param indices An array of index attributes to use with the variable.
     * 
     * @return The value from the given variable from the scope, or null if
     *      problems arise or the value is actually null.
     * @see #getUpdateableValueFromVariable(Tag, Scope, String, String)
     */
    public static final Object getValueFromVariable(final Tag tag, final Scope scope, final String variableName, final Attribute[] indices) {
        // get the value at the given indices
        return IndexableObjectUtil.getValueAtIndicesSafe(
            // get the variable from the scope (can be null)
            tag.getVariable(scope,variableName),
            
            // get indices as iterator
            () -> Arrays.stream(indices).map(attr -> attr.eval(scope)).iterator(),
            
            // enable logging
            Debug.sdl);
    }
    
    /**
     * Similar to {@link #getValueFromVariable(Tag, Scope, String, String)},
     * but returns an {@link UpdateableValue} object with which the value of
     * interest can be updated if its type is off the {@link IndexableObjectUtil}
     * helper class's native type support. Objects of those types will cause null
     * to be returned.
     * 
     * @param tag
     * @param scope
     * @param variableName The variable to obtain.
     * @param indexAttributeName The name for the index attributes.
     * 
     * @return An object which can update the value of interest in its parent,
     *      or null if the indices refer to an unsupported object type.
     * @see #getValueFromVariable(Tag, Scope, String, String)
     */
    public static final UpdateableValue<Object> getUpdateableValueFromVariable(
        final Tag tag, final Scope scope, final String variableName, final String indexAttributeName) {
        // get index attributes as a list copy
        final List<Attribute> indexAttributes = tag.attributesByName(indexAttributeName).collect(Collectors.toCollection(LinkedList::new));
        
        // short-circuit if we don't have any array indices
        if (indexAttributes.isEmpty()) {
            // return a basic updateable variable object
            return tag.basicUpdateableValue(scope, variableName);
        }
        
        // remove the last attribute
        final Attribute lastIndex = indexAttributes.removeLast();
        
        // do work
        return IndexableObjectUtil.getOrCreateUpdateableValueAtIndicesSafe(
            // get the variable from the scope (can be null)
            tag.getVariable(scope,variableName),
            
            // get indices as iterator
            () -> indexAttributes.stream().map(attr -> attr.eval(scope)).iterator(),
            
            // get the last index
            () -> lastIndex.eval(scope),
            
            // if an object at a particular key is null, then use a "simple"
            // map as its default value if it is to be initialized
            HashMap::new,
            
            // enable logging
            Debug.sdl);
    }
    
    /**
     * Get a value at a single index of an object.
     * 
     * @param scope The scope (or a parent) in which to search for the variable.
     * @param index The Attribute object to use as an index value.
     * @param object The object to be indexed.
     * 
     * @return The requested value, the object itself if the index is null, or
     *      null if the object is null or the particular value is itself null.
     */
    public static final Object getValueAtIndex(final Scope scope, final Attribute index, final Object object) {
        // short-circuit if the object to index is null
        if (object == null) return null;
        
        // get the value at the index if specified
        // NOTE: just use the object if the index is null
        return (index == null) ? object : IndexableObjectUtil.getValueAtIndexSafe(object, index.eval(scope), Debug.sdl);
    }
    
    /**
     * Sets the given object at the given index of an object (if the given object
     * is actually indexable), and then returns if the index was actually valid.
     * If the type doesn't allow indexing into nulls, just return false.
     * 
     * @param <T> The type parameter which must match the type of the object to
     *      be indexed.
     * @param scope The scope (or a parent) in which to search for the variable.
     * @param index The Attribute object to use as an index value.
     * @param object The object to be indexed.
     * @param value The object to set at the particular index. This can also be
     *      an {@link UpdateableValue}.
     * 
     * @return True if the given object was applied at the given index of the
     *      other object and false otherwise.
     */
    public static final <T> boolean setValueAtIndex(final Scope scope, final Attribute index, final Object object, final T value) {
        // return false if the object to index is null
        if (object == null) {
            // A null parent can't receive a value, so this reports failure rather than creating a
            // container; callers that need one must create it first.
            return false;
        }
        
        // set the value at the index
        return IndexableObjectUtil.setValueAtIndexSafe(object, index.eval(scope), value, Debug.sdl);
    }
    
    /**
     * Appends the given value to the given variable in the scope either in its
     * root or at the indices represented by indexed attributes. The object at
     * the heart of the variable must be either a string or some sort of
     * collection object that supports an "add" method.
     * <p>
     * If the object at the final index is null and additionally refers to an
     * stored as an indexed value, these methods will create an object. Objects
     * not at the final index location that are null will not be created.
     * <p>
     * Note that in order to enabled nested data structures, this relies on the
     * use of {@link UpdateableValue} wherever its infrastructure deems it to be
     * necessary.
     * 
     * @param tag
     * @param scope The scope (or a parent) in which to search for the variable.
     * @param variableName The variable to obtain from the scope.
     * @param appendValue The value to append to the String or add to the
     *      collection. It is assumed that String values will be appended to a
     *      String and others will always be inserted into the collection.
     * @param creator A way of constructing the object in the variable in the
     *      case that no object currently exists there.
     * @param indexAttributeName The name for the index attributes.
     * 
     * @return True if an item was appended to or added to an object (or created
     *      within an indexed system) and false if the variable is impossible to
     *      resolve or its value could not be updated.
     */
    public static final boolean appendToOrInitialize(final Tag tag, final Scope scope, final String variableName,
        final String appendValue, final Supplier<?> creator, final String indexAttributeName) {
        // gather the current value for the query from the scope
        Object object = tag.getVariable(scope, variableName);
        
        // get index attributes as a list copy
        final List<Attribute> indexAttributes = tag.attributesByName(indexAttributeName).collect(Collectors.toCollection(LinkedList::new));
        
        // short-circuit if we don't have any array indices
        if (indexAttributes.isEmpty()) {
            // if the value is null, create a default object and add it to the script
            if (object == null) {
                // create the object and save in variable
                tag.setVariable(scope, variableName, creator.get());
                
                // we're successful no matter what
                return true;
            }
            
            // append the value to the correct object
            return AppendUtil.appendToSafe(object, appendValue, updatedValue -> tag.setVariable(scope, variableName, updatedValue), Debug.sdl);
        }
        
        // otherwise create the object if needed
        if (object == null) {
            // create new map object, which is mutable and will support elements
            // being added to it that implement the Indexable interface
            object = new HashMap<>();
            
            // save as a variable
            tag.setVariable(scope, variableName, object);
        }
        
        // remove the last attribute
        final Attribute lastIndex = indexAttributes.removeLast();
        
        // do work
        final UpdateableValue<Object> updateable = IndexableObjectUtil.getOrCreateUpdateableValueAtIndicesSafe(
            // start with the variable as an object
            object,

            // get indices as iterator
            () -> indexAttributes.stream().map(attr -> attr.eval(scope)).iterator(),

            // get the last index
            () -> lastIndex.eval(scope),

            // if an object at a particular key is null, then use a "simple"
            // map as its default value if it is to be initialized
            HashMap::new,

            // enable logging
            Debug.sdl);

        // short-circuit if we couldn't find an UpdateableValue, which likely
        // stems from the nested indexing
        if (updateable == null) {
            // Null means the intermediate indices led to a type that can't be indexed, so nothing
            // was created or appended.
            return false;
        }
        
        // get the current variable and create it if it is null
        object = updateable.value();
        // When the final slot is empty it receives a freshly created object instead of an append,
        // so the first append into a new slot only initializes it and appendValue is ignored.
        if (object == null) {
            // The update result is returned directly; the appended value is not added to the
            // created object.
            return updateable.update(creator.get());
        }
        
        // if we're not null, then append to the object and store any updated
        // value through the UpdateableValue in the parent
        return AppendUtil.appendToSafe(object, appendValue, updateable::update, Debug.sdl);
    }
    
    
    /**
     * Walks every index except the last, creating HashMaps for missing intermediate levels, and
     * returns the container that holds the final index. With indices a, b, c it returns var[a][b],
     * creating var[a] and var[a][b] where they are null. With zero or one index it returns the
     * variable itself. It returns null when any level is non-null but not indexable.
     */
    public static final Object getOrSetVariable(Tag tag, Scope scope, final String name, Attribute[] indices) {
        // get the current value from the variable
        Object indexablevar = tag.getVariable(scope, name);
        
        // short-circuit if the value isn't indexable (could be null)
        if ((indexablevar != null) && (!IndexableObjectUtil.isIndexable(indexablevar))) {
            // A non-indexable variable is left untouched and not overwritten with a map.
            return null;
        }
        
        // otherwise create the object if needed
        if (indexablevar == null) {
            // create new map object, which is mutable and will support elements
            // being added to it that implement the Indexable interface
            indexablevar = new HashMap<>();
            
            // save as a variable
            tag.setVariable(scope, name, indexablevar);
        }
        
        // get the number of attribute indices
        final int sz = (indices != null) ? indices.length : 0;
        
        // loop over all of the indices we're searching for
        for (int i=0; i<sz-1; i++) {
            // set last var
            Object lastvar = indexablevar;
            
            // lookup the variable from the last one
            indexablevar = getValueAtIndex(scope, indices[i], indexablevar);
            
            // short-circuit if the value isn't indexable (could be null)
            if ((indexablevar != null) && (!IndexableObjectUtil.isIndexable(indexablevar))) {
                // Stops before replacing an existing non-indexable value with a map.
                return null;
            }
            
            // otherwise create the object if needed
            if (indexablevar == null) {
                // create new map object, which is mutable and will support elements
                // being added to it that implement the Indexable interface
                indexablevar = new HashMap<>();
                
                // set the new map as a value in its parent
                setValueAtIndex(scope, indices[i], lastvar, indexablevar);
            }
        }
        
        // The last index is never applied here; the caller reads or writes it on the returned
        // container.
        return indexablevar;
    }
    
    /**
     * Similar to {@link #appendToOrInitialize(Tag, Scope, String, String, Supplier, String)}
     * except that it instead sets a new value as the value of the target
     * variable.
     * 
     * @param tag
     * @param scope The scope (or a parent) in which to search for the variable.
     * @param variableName The variable to obtain from the scope.
     * @param indexAttributeName The name for the index attributes.
     * @param value The value to set in the variable or nested object.
     * 
     * @return True if the variable was set to the value and false otherwise.
     *      If the target variable doesn't exist, this method will create the
     *      target map (or maps) and set the value within it.
     */
    public static final boolean setValueInVariable(final Tag tag, final Scope scope, final String variableName, final String indexAttributeName, final Object value) {
        // get index attributes as a list copy
        final List<Attribute> indexAttributes = tag.attributesByName(indexAttributeName).collect(Collectors.toCollection(LinkedList::new));
        
        // short-circuit if we don't have any array indices and just set the
        // value directly.
        if (indexAttributes.isEmpty()) {
            // set value and we're done
            tag.setVariable(scope, variableName, value);
            
            // done! no exception means success
            return true;
        }
        
        // gather the current value for the query and script
        Object object = tag.getVariable(scope, variableName);
        
        // otherwise create the object if needed
        if (object == null) {
            // create new map object, which is mutable and will support elements
            // being added to it that implement the Indexable interface
            object = new HashMap<>();
            
            // save as a variable
            tag.setVariable(scope, variableName, object);
        }
        
        // remove the last attribute
        final Attribute lastIndex = indexAttributes.removeLast();
        
        // do work
        return IndexableObjectUtil.setValueAtIndicesSafe(
            // start with the variable as an object
            object,

            // get indices as iterator
            () -> indexAttributes.stream().map(attr -> attr.eval(scope)).iterator(),

            // get the last index
            () -> lastIndex.eval(scope),
            
            // if an object at a particular key is null, then use a "simple"
            // map as its default value if it is to be initialized
            HashMap::new,
            
            // value to set
            value,

            // enable logging
            Debug.sdl);
    }
    
    /**
     * Null-tolerant: StringUtils.startsWith returns false for a null name.
     */
    public static final boolean isReferenceVariable(final String name) {
        return StringUtils.startsWith(name, TEMPLATE_REFERENCE_PREFIX);
    }
    
    /**
     * Create an immute reference to a variable by adding it by name
     * to another scope.
     * 
     * @param scope
     * @param s
     * @param attribute 
     */
    public static final void setAttributeAsVariable(final Scope scope, final Scope s, final Attribute attribute) {
        // get the name
        String name = attribute.getName();
        
        // check who we're creating it for
        if (isReferenceVariable(name)) {
            // assign the name directly by reference
            s.setVariable(name,attribute.getValue());
        } else {
            // otherwise assign the evaluated attribute value
            s.setVariable(name,attribute.eval(scope));
        }
    }
    
    /**
     * This gets the name of the variable to set based on attributes. It
     * supports cases where the name is defined with a "name" attribute, as well
     * as the older syntax where the variable name is the first found attribute
     * name without a value, or if an attribute exists with a non-zero length
     * value (?).
     * 
     * @param tag
     * @param scope The scope (or a parent) in which to search for the variable.
     * @param supportsShorthandSyntax Does the tag support the shorthand assignment
     * syntax? That is, with only one attribute name, that will be used as the
     * variable set name, without a value of its own.
     * 
     * @return The name of the variable set to look up, or null if the tag has
     *      no attributes.
     */
    public static final String getVariableSetNameFromAttribute(final Tag tag, final Scope scope, final boolean supportsShorthandSyntax) {
        // get attributes
        final Attribute[] attrs = tag.getAttributes();

        // if there are any, look them up
        if (attrs.length == 0) return null;
        
        // check for the name attribute
        final Attribute nameAttribute = tag.getAttributeByName(ATTR_NAME);
        // A name attribute takes precedence over the positional first-attribute syntax.
        if (nameAttribute != null) {
            // if the tag doesn't have any children and there's no value attribute
            // and we're supporting shorthand syntax, then that means there's
            // only a name, but we're performing a variable assignment in
            // shorthand, meaning type the variable with the name we're doing.
            if (tag.hasChildren() || (tag.getAttributeByName(ATTR_VALUE) != null) || !supportsShorthandSyntax) {
                // return the name as is
                return nameAttribute.eval(scope);
            }
            
            // otherwise, return the name of the name attribute, which signals
            // the caller to type the same value as the one we're assigning.
            return ATTR_NAME;
        }
        
        // otherwise, get the first attribute and use it if there is no name
        final String name = attrs[0].getName();
        
        // return the name if it isn't empty, otherwise return the evaluated
        // first attribute
        return (StringUtils.isEmpty(name)) ? attrs[0].eval(scope) : name;
    }
    
    /**
     * This gets the object to set based on the presence of a value attribute.
     * Null will be used if no value can be found.
     * <p>
     * If a name attribute exists, and no value exists, then the value is the
     * name attribute only in the case that this tag has no children and
     * shorthand syntax is supported.
     * <p>
     * If there is no name attribute, the first attribute is used as the value
     * when it has a non-empty name; if its name is empty, null is returned.
     * 
     * @param tag
     * @param scope The scope (or a parent) in which to search for the variable.
     * @param useReferenceVariable
     * @param supportsShorthandSyntax
     * 
     * @return The assignment value, or null if none could be found.
     */
    public static final Object getAssignmentValueFromAttribute(final Tag tag, final Scope scope, final boolean useReferenceVariable, final boolean supportsShorthandSyntax) {
        //  get attribute values
        Attribute valueAttribute;
        
        // check for the name attribute
        final Attribute nameAttribute = tag.getAttributeByName(ATTR_NAME);
        // The branches must stay in step with getVariableSetNameFromAttribute: when shorthand
        // applies, the name attribute itself becomes the value, and that method returns the
        // literal "name".
        if (nameAttribute != null) {
            // we have a name attribute, check for a value attribute
            valueAttribute = tag.getAttributeByName(ATTR_VALUE);

            // if am missing the value attribute ...
            if (valueAttribute == null) {
                // and it doesn't have any children
                // and we are supporting the shorthand named map syntax, then
                // our value is actually going to be the name attribute itself
                if (!tag.hasChildren() && supportsShorthandSyntax) {
                    // In shorthand, the name attribute's own value is the assigned value.
                    valueAttribute = nameAttribute;
                }
            }
        } else {
            // get all attributes
            final Attribute[] attrs = tag.getAttributes();

            // get the first attribute as the value attribute
            valueAttribute = (attrs.length > 0) ? attrs[0] : null;
            
            // if we have an attribute but it has no name, there is no value
            // attribute to use
            if (valueAttribute != null) {
                // The first attribute's name is used as the variable name, and its value as the
                // assigned value. An unnamed first attribute only names the variable, so there is
                // no value to assign.
                final String name = valueAttribute.getName();
                
                // if the name is empty, then set to null as we do not have a
                // value to assign to the variable.
                if (StringUtils.isEmpty(name)) {
                    // Returning null here sends setVariable on to evaluate the tag's children.
                    valueAttribute = null;
                }
            }
        }
        
        // if we don't have a value attribute, then return null, otherwise
        // evaluate the attribute and return it
        return (valueAttribute == null) ? null : (useReferenceVariable) ? valueAttribute.getValue() : valueAttribute.eval(scope);
    }
    
    /**
     * Get the assignment value as a string and allow the consumer to convert
     * it to an object of its choice. This relies on
     * {@link #getAssignmentValueFromAttribute(Tag, Scope, boolean, boolean)}
     * returning null when there's no value attribute.
     * 
     * @param tag 
     * @param scope The scope (or a parent) in which to search for the variable.
     * @param useReferenceVariable
     * @param supportsShorthandSyntax
     * 
     * @return The assignment value as a string, maybe null.
     */
    public static final String getAssignmentValueStringFromAttribute(final Tag tag, final Scope scope, final boolean useReferenceVariable, final boolean supportsShorthandSyntax) {
        // Null stays null rather than becoming the string "null", so callers can still detect that
        // no value was found.
        return Objects.toString(getAssignmentValueFromAttribute(tag, scope, useReferenceVariable, supportsShorthandSyntax), null);
    }
    
    /**
     * Evaluate the children of the given tag as markup and return the markup.
     * This differs for reference variables in that the children markup is
     * preserved and used directly.
     * <p>
     * If the given variable name is a reference variable, do not evaluate,
     * just return the children directly by placing them in a pass through tag.
     * 
     * @param tag A tag that should have content children that will be evaluated
     *      as the value for this assignment.
     * @param scope The scope (or a parent) in which to search for the variable.
     * @param variableName
     * 
     * @return The result of evaluating the children of the tag if it isn't a
     *      reference variable. Otherwise, it just bundles those children into
     *      a temporary pass through tag.
     * 
     * @throws java.io.IOException
     */
    public static final Object getAssignmentValueFromChildren(final Tag tag, final Scope scope, final String variableName) throws IOException {
        // if we have a name, see if we use the children directly as a value
        // to assign to the variable
        if (isReferenceVariable(variableName)) {
            // create a new pass through tag
            PassThroughTag root = new PassThroughTag();
            
            // set the children in the new pass through tag
            root.setChildren(tag.getChildren());
            
            // use as is
            return root;
        }

        // evaluate the children of the tag directly
        return tag.getEvalChildrenResult(scope);
    }
    
    /**
     * Gets the variable and value from the attributes or child content of the
     * tag and sets the resulting value in the given variable in the scope which
     * is searched for upwards.
     * 
     * @param tag
     * @param scope The scope (or a parent) in which to search for the variable.
     * @param variableName The variable to obtain from the scope and if null
     *      then define on the current scope.
     * @param indexAttributeName
     * @param supportsShorthandSyntax
     * 
     * @throws IOException 
     */
    public static final void setVariable(final Tag tag, final Scope scope, final String variableName, final String indexAttributeName, final boolean supportsShorthandSyntax) throws IOException {
        // get the value from the attributes
        Object value = getAssignmentValueFromAttribute(tag, scope, isReferenceVariable(variableName), supportsShorthandSyntax);
        
        // if we didn't find one, then use the children
        if (value == null) {
            // Only a null value falls through to the children. An empty string from an attribute
            // is kept as is, and the children are ignored.
            value = getAssignmentValueFromChildren(tag, scope, variableName);
        }
        
        // depending on whether indices are needed, set directly
        setValueInVariable(tag, scope, variableName, indexAttributeName, value);
    }
    
    /**
     * This gets the name of the variable to get based on attributes. It
     * supports cases where the name is defined with a "name" attribute, as well
     * as the older syntax where the variable name is the first found attribute
     * name without a value, or if an attribute exists with a non-zero length
     * value (?).
     * 
     * @param scope The scope (or a parent) in which to search for the variable.
     * @param tag
     * 
     * @return The name of the variable to get or null if no name can be
     *      determined.
     */
    public static final String getVariableGetNameFromAttribute(final Scope scope, final Tag tag) {
        // get attributes
        final Attribute[] attrs = tag.getAttributes();

        // if there are any, look them up
        if (attrs.length == 0) return null;
        
        // check for the name attribute
        final Attribute nameAttribute = tag.getAttributeByName(ATTR_NAME);
        // An empty evaluated name yields the literal "name", the same marker used by
        // getVariableSetNameFromAttribute.
        if (nameAttribute != null) {
            // evaluate the name attribute
            final String nameValue = nameAttribute.eval(scope);
            
            // if it isn't empty, then return it, otherwise return the default
            // indicator that tells us to use the value of the name attribute as
            // the variable to return
            return (StringUtils.isEmpty(nameValue)) ? ATTR_NAME : nameValue;
        }
        
        // otherwise, get the first attribute and use it if there is no name
        final String name = attrs[0].getName();
        
        // return the name if it isn't empty, otherwise return the evaluated
        // first attribute
        return (StringUtils.isEmpty(name)) ? attrs[0].eval(scope) : name;
    }
    
    /**
     * The type is matched case-insensitively after trimming. Null, unknown types, and "hashmap"
     * all give an unordered HashMap, while "map" gives an insertion-ordered LinkedHashMap.
     */
    public static final Object createIndexableVariable(final String type) {
        // handle typed variables
        final Object o;
        switch(StringUtils.defaultString(type).trim().toLowerCase()) {
            case "list":
                o = new ArrayList<>();
                break;
            case "set":
                o = new LinkedHashSet<>();
                break;
            case "map":
            case "linkedmap":
            case "linkedhashmap":
                o = new LinkedHashMap<>();
                break;
            case "getput":
            case "getputproperty":
                o = SimpleProperties.asGetPutProperty(new LinkedHashMap<>());
                break;
            default:
                o = new HashMap<>();
        }
        return o;
    }
    
    /**
     * The result of initVariable is discarded; this exists only for its side effect.
     */
    public static final void init(final Scope scope, final Tag tag, final String name, final String type) {
        // initialize dynamic variable if it doesn't exist
        initVariable(scope, name, tag, type);
    }
    
    public static final Object initVariable(final Scope scope, final String name, final Tag tag) {
        return initVariable(scope, name, tag, null);
    }
    
    /**
     * Returns the previous value, so a newly created variable still yields null, as does a
     * non-indexable one. Callers can't use the return value to tell creation from an error. An
     * existing indexable value is never replaced, even when its type differs from the requested
     * type.
     */
    public static final Object initVariable(final Scope scope, final String name, final Tag tag, final String type) {
        // get the current value from the variable
        final Object indexablevar = tag.getVariable(scope, name);
        
        // short-circuit if the value isn't indexable
        if ((indexablevar != null) && (!IndexableObjectUtil.isIndexable(indexablevar))) {
            // A non-indexable value already in the variable is left as is.
            return null;
        }
        
        // otherwise create the variable if needed
        if (indexablevar == null) {
            // The new container is stored in the variable but not returned.
            tag.setVariable(scope, name, createIndexableVariable(type));
        }
        
        return indexablevar;
    }
    
}
