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
import org.apache.commons.lang3.Strings;

/**
 * Convenience methods for facilitating variable operations used by SDL tags
 */
@Beta
public final class VariableUtil {

	/**
	 * Prefix for variables passed in references as opposed to evaluated values
	 */
	public static final String TEMPLATE_REFERENCE_PREFIX   = "*";
	/**
	 * Variable name containing the template reference of the parent template's yield content for the current include
	 */
	public static final String VAR_YIELD_TEMPLATE_REFERENCE = TEMPLATE_REFERENCE_PREFIX + "yield";

	public static final String ATTR_NAME = "name";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_INDEX = "index";

	private VariableUtil() {
		//do not instantiate
	}

	/*
	 * Core Variable Operations
	 */

	/**
	 * Get the variable name for the current type instance
	 * @param type
	 * @return the variable name
	 */
	public static final <T> String getVariableNameForCurrentTypeInstance(Class<T> type) {
		// For example, type Foo gives the variable name "current.Foo".
		return "current." + type.getSimpleName();
	}

	/**
	 * Get value from a current object
	 * @param tag
	 * @param scope
	 * @param type
	 * @param getCurrent - function to get current object
	 * @param current2value - function to get value from current object
	 * @param defaultValue - value to be returned if not found or null
	 * @return the value or the default
	 */
	public static final <T,R> R getValueFromCurrentObject(Tag tag, Scope scope, Class<? extends T> type, Function<Scope,? extends T> getCurrent, Function<? super T,? extends R> current2value, R defaultValue) {
		// A missing current object logs a warning on the tag and yields the default; a present
		// object whose extracted value is null also yields the default.
		T current = getCurrent.apply(scope);
		if(current == null) {
			tag.logMissingObjectWarning(scope, type);
			return defaultValue;
		}
		return ObjectUtils.getIfNull(current2value.apply(current), defaultValue);
	}

	/**
	 * Get a value from a variable, drilling down the variable using an index attribute
	 * @param tag
	 * @param scope
	 * @param variableName
	 * @param indexAttributeName
	 * @return the value behind the indices - or null if unavailable
	 */
	public static final Object getValueFromVariable(Tag tag, Scope scope, String variableName, String indexAttributeName) {
		// The index iterator is supplied lazily, so attributes are evaluated only while drilling
		// down.
		return IndexableObjectUtil.getValueAtIndicesSafe(
				tag.getVariable(scope, variableName),
				() -> tag.attributeValues(indexAttributeName, scope).iterator(),
				Debug.sdl
				);
	}

	/**
	 * Get a value from a (base) variable, drilling down the variable using a list of index attributes
	 * @param tag
	 * @param scope - scope for attribute evaluation to use for log messages
	 * @param baseVariableName name of base variable for search
	 * @param indexAttribute - list of index attribute, each to be successively used to drill down into the base variable
	 * @return variable or null if not found
	 */
	public static final Object getValueFromVariable(Tag tag, Scope scope, String baseVariableName, List<Attribute> indexAttribute) {
		return IndexableObjectUtil.getValueAtIndicesSafe(
				tag.getVariable(scope, baseVariableName),
				() -> indexAttribute.stream().map(attr -> attr.eval(scope)).iterator(),
				Debug.sdl
				);
	}

	/**
	 * Get an updateable value from a variable, drilling down the variable using an index attribute
	 * @param tag
	 * @param scope
	 * @param variableName
	 * @param indexAttributeName
	 * @return the updateable value behind the indices - or null if unavailable
	 */
	public static final UpdateableValue<Object> getUpdateableValueFromVariable(Tag tag, Scope scope, String variableName, String indexAttributeName) {

		// A LinkedList is collected so removeLast can split off the final index cheaply.
		final List<Attribute> indexAttributes = tag.attributesByName(indexAttributeName).collect(Collectors.toCollection(LinkedList::new));

		// With no index attributes the base variable itself is the updateable value.
		if(indexAttributes.isEmpty()) {
			return tag.basicUpdateableValue(scope, variableName); //common case - updateable base value
		}

		// With at least one index the base variable must exist as a container, so a null base is
		// replaced by an empty HashMap and stored before drilling down.
		Object value = tag.getVariable(scope, variableName);
		if(value == null) {
			value = new HashMap<>();
			tag.setVariable(scope, variableName, value);
		}
		// The last index is split off so the preceding indices are walked (creating HashMap levels
		// as needed) and only the slot named by the last index is made updateable; with indices a,
		// b, c the maps at a and a.b are created and c becomes the target key.
		final Attribute lastIndex = indexAttributes.removeLast(); //update just the last index within value indexed by preceeding indices

		return IndexableObjectUtil
				.getOrCreateUpdateableValueAtIndicesSafe(
						value,
						()-> indexAttributes.stream().map(attr -> attr.eval(scope)).iterator(),
						() -> lastIndex.eval(scope),
						HashMap::new,
						Debug.sdl
				);
	}

	/**
	 * Get a value at a prescribed index - safely if the target is not indexable and also in support of a variable with
	 * no index being evaluated as raw variable
	 * @param scope
	 * @param index - attribute to evaluate for obtaining index (if any)
	 * @param object to get value from
	 * @return value - or null if unavailable
	 */
	public static final Object getValueAtIndex(Scope scope, Attribute index, Object object) {
		// A null object yields null regardless of the index.
		if(object == null) {
			return null; //early exit
		} else if(index == null) {
			// A null index attribute means the raw variable is wanted, not an indexed element.
			return object; //simple case - return unindexed variable as is
		} else {
			return IndexableObjectUtil.getValueAtIndexSafe(
					object,
					index.eval(scope),
					Debug.sdl
					);
		}
	}
	
	/**
	 * Set a value at a prescribed index - safely if the target is not indexable
	 * @param scope
	 * @param index - attribute to evaluate for obtaining index
	 * @param object to set value on
	 * @param value
	 * @return success
	 */
	public static final <T> boolean setValueAtIndex(Scope scope, Attribute index, Object object, T value) {
		// Setting into a null object reports failure instead of creating a container.
		if(object == null) {
			return false;
		}
		return IndexableObjectUtil.setValueAtIndexSafe(
				object,
				index.eval(scope),
				value,
				Debug.sdl
		);
	}

	/**
	 * Append to or initialize a variable with an index attribute, drilling down the variable using an index attribute, failing if not indexable
	 * @param tag
	 * @param scope
	 * @param variableName
	 * @param appendValue
	 * @param createDefault - lazy creator for default instance if append target is null
	 * @param indexAttributeName
	 * @return success
	 */
	public static final boolean appendToOrInitialize(Tag tag, Scope scope, String variableName, String appendValue, Supplier<?> createDefault, String indexAttributeName) {
		
		Object object = tag.getVariable(scope, variableName);
		final List<Attribute> indexAttributes = tag.attributesByName(indexAttributeName).collect(Collectors.toCollection(LinkedList::new));
		
		// Without indices the base variable is either initialized with the default or appended to,
		// and the appended result is stored back because appending may yield a new object.
		if(indexAttributes.isEmpty()) {
			if(object == null) {
				tag.setVariable(scope, variableName, createDefault.get());
				return true;
			} else {
				return AppendUtil.appendToSafe(
						object,
						appendValue,
						(updatedValue) -> tag.setVariable(scope, variableName, updatedValue),
						Debug.sdl
						);
			}
		}
		
		// Indexed appends need a container base, so a missing base becomes an empty HashMap first.
		if(object == null) {
			object = new HashMap<>();
			tag.setVariable(scope, variableName, object);
		}
		// Only the innermost value is appended to; the containers leading to it stay in place
		// under the base variable, and the updated value is written back through the updateable
		// slot.
		final Attribute lastIndex = indexAttributes.removeLast(); //append only to the value drilling down the indexed object but leave it in place indexed from the base variable
		final UpdateableValue<Object> updateable = IndexableObjectUtil
				.getOrCreateUpdateableValueAtIndicesSafe(
						object,
						()-> indexAttributes.stream().map(attr -> attr.eval(scope)).iterator(),
						() -> lastIndex.eval(scope),
						HashMap::new,
						Debug.sdl
				);
		
		// A null updateable means some level along the index path could not be indexed, so nothing
		// is appended.
		if(updateable == null) {
			return false;
		}
		
		// An empty slot is initialized with the lazily created default instead of being appended
		// to.
		object = updateable.value();
		if(object == null) {
			return updateable.update(createDefault.get());
		} else {
			return AppendUtil.appendToSafe(
					object,
					appendValue,
					updateable::update,
					Debug.sdl
					);
		}
	}
	
	/**
	 * Get or initialize a variable with an index attribute, drilling down the variable using list of index attributes, failing if not indexable
	 * at any point along the way.
	 * @param tag
	 * @param scope
	 * @param variableName
	 * @param indexAttributes
	 * @return - indexable variable to be assigned - or null if variable is not indexable or has index mismatch to value encountered - i.e., at some point the value is not indexable by NEXT attribute (which is a failure even if the current value is non-null)
	 */
	public static final Object getOrSetVariable(Tag tag, Scope scope, String variableName, List<Attribute> indexAttributes) {
		
		Object indexablevar = tag.getVariable(scope, variableName);
		
		// An existing base that cannot be indexed fails the whole lookup rather than being
		// overwritten.
		if(indexablevar!=null && !IndexableObjectUtil.isIndexable(indexablevar)) {
			return null;
		}
		if(indexablevar==null) {
			indexablevar = new HashMap<>();
			tag.setVariable(scope, variableName,indexablevar);
		}
		// A null index list is treated as empty, returning just the base variable.
		int sz = indexAttributes==null?0:indexAttributes.size();
		
		//match all indexes up to last (dropping last for base variable) to update, traversing down the indexed object
		for(int i=0;i<sz-1;i++) {
			Object lastvar = indexablevar;
			indexablevar = getValueAtIndex(scope, indexAttributes.get(i), lastvar);
			// A non-indexable value midway fails even though it is non-null, because the next
			// index cannot be applied to it.
			if(indexablevar!=null && !IndexableObjectUtil.isIndexable(indexablevar)) {
				return null;
			}
			// Missing intermediate levels are created as HashMaps and stored back into their
			// parent so later walks find them.
			if(indexablevar==null) {
				indexablevar = new HashMap<>();
				setValueAtIndex(scope, indexAttributes.get(i), lastvar, indexablevar);
			}
		}
		
		return indexablevar;
		
	}

	/**
	 * Set the value in a variable by reference, drilling down the variable using an index attribute
	 * @param tag
	 * @param scope
	 * @param variableName
	 * @param indexAttributeName
	 * @param value
	 * @return success
	 */
	public static final boolean setValueInVariable(Tag tag, Scope scope, String variableName, String indexAttributeName, Object value) {

		List<Attribute> indexAttributes = tag.attributesByName(indexAttributeName).collect(Collectors.toCollection(LinkedList::new));

		// Without indices the value replaces the variable outright, including a null value.
		if(indexAttributes.isEmpty()) {
			tag.setVariable(scope, variableName, value);
			return true;
		}

		Object object = tag.getVariable(scope, variableName);
		if(object == null) {
			object = new HashMap<>();
			tag.setVariable(scope, variableName, object);
		}
		// The preceding indices locate or create the containing map, and the value is set under
		// the last index.
		final Attribute lastIndex = indexAttributes.removeLast();

		return IndexableObjectUtil.setValueAtIndicesSafe(
				object,
				() -> indexAttributes.stream().map(attr -> attr.eval(scope)).iterator(),
				() -> lastIndex.eval(scope),
				HashMap::new,
				value,
				Debug.sdl
		);
	}

	/**
	 * Check whether or not a variable name is a reference variable
	 * @param variableName - the name of the variable to check
	 * @return whether or not the variable name is a reference variable
	 */
	public static final boolean isReferenceVariable(String variableName) {
		// Case-sensitive prefix test; a null name is not a reference variable.
		return Strings.CS.startsWith(variableName, TEMPLATE_REFERENCE_PREFIX);
	}

	/**
	 * Set the name (key) and value of an attribute as a variable in a provided scope.
	 * 
	 * <p>Note: this does *not* handle index.</p>
	 * 
	 * @param parentScope - the scope containing the attribute
	 * @param targetScope - the scope to set the variable in
	 * @param attribute - the attribute to evaluate and set in the target scope
	 */
	public static final void setAttributeAsVariable(Scope parentScope, Scope targetScope, Attribute attribute) {
		String variableName = attribute.getName();
		// Reference variables receive the raw attribute value, unevaluated, so the template can be
		// passed on; others receive the value evaluated in the parent scope.
		if(isReferenceVariable(variableName)) {
			targetScope.setVariable(variableName, attribute.getValue());
		} else {
			 targetScope.setVariable(variableName, attribute.eval(parentScope)); 
		}
	}

	/**
	 * Get the name of the target variable from an attribute.
	 * In general, cases which end up returning the first attribute's name vs. raw value
	 * are confusing and ambiguous; it is best for authors to specify name and use
	 * the resulting cases below.
	 * 
	 * <p>Note: this does *not* handle index.</p>
	 * 
	 * @param parentTag - Tag to search attributes of for name, value, or other attributes
	 * @param parentScope - Scope to use for evaluation of attributes
	 * @param enableAmbiguousSyntax - whether a singleton name attribute names the variable "name"
	 * @return the target variable name (or null if no attributes)
	 */
	public static final String getVariableSetNameFromAttribute(Tag parentTag, Scope parentScope, boolean enableAmbiguousSyntax) {
		List<Attribute> attrs = parentTag.getAttributes();
		if(attrs.isEmpty()) {
			return null; //early exit as there is no possible variable name and value source (neither has children nor attributes)
		}
		// An explicit name attribute takes precedence over positional and unnamed attributes.
		Attribute nameAttribute = parentTag.getAttributeByName("name"); //more efficient direct name lookup
		if(nameAttribute != null) {
			// Only a lone name attribute with no value attribute and no children, with ambiguous
			// syntax enabled, makes the variable literally "name"; this must mirror the value
			// lookup in getAssignmentValueFromAttribute.
			if(
					!parentTag.hasChildren() 
					&& parentTag.getAttributeByName("value") == null 
					&& enableAmbiguousSyntax
			) { //case of a singleton name: support for ambiguous syntax - complementary OR with the default case below
				return ATTR_NAME;
			} else { //common case regardless of ambiguous syntax setting
				return nameAttribute.eval(parentScope);
			}
		}
		// Without a name attribute, an unnamed first attribute supplies the name via its evaluated
		// value, and a named first attribute supplies its own name.
		final String firstAttrName = attrs.getFirst().getName();
		if(StringUtils.isEmpty(firstAttrName)) {
			return attrs.getFirst().eval(parentScope); //unnamed attribute - return its value as the target
		} else {
			//common case for ambiguous syntax: return the first attribute's name if name and value are not explicitly given
			//**Warning, this logic will break if an extra child tag follows a single attribute as it will be treated as a value tag** 
			return firstAttrName;
		}
	}

	/**
	 * Get the value attribute of a tag - typically where the name was obtained
	 * from {@link #getVariableSetNameFromAttribute(Tag, Scope, boolean)}.
	 * This call is used *if* a value is needed outside of a variable for use other than assignment
	 * to a variable (with appropriate indexing).
	 * 
	 * <p>Note: this does *not* handle index, which must be done by the caller and may refer to either
	 * the target variable or to the value.</p>
	 * 
	 * @param tag - the tag to get the value attribute from (or other attribute
	 * 		if no explicit value)
	 * @param scope - scope for evaluation
	 * @param useReferenceVariable - whether to return the raw attribute value instead of evaluating it
	 * @param enableAmbiguousSyntax - whether a singleton name attribute is used as the value
	 * @return the assignment value from the attribute (or null if none)
	 */
	public static final Object getAssignmentValueFromAttribute(Tag tag, Scope scope,
			boolean useReferenceVariable, boolean enableAmbiguousSyntax) {
		List<Attribute> attrs = tag.getAttributes();
		if(attrs.isEmpty()) {
			return null; //early exit if there is no attribute
		}
		Attribute nameAttribute = tag.getAttributeByName(ATTR_NAME); //more efficient direct name lookup
		Attribute valueAttribute = null;
		if(nameAttribute != null) {
			valueAttribute = tag.getAttributeByName("value");
			// Mirrors the singleton-name case in getVariableSetNameFromAttribute: the name
			// attribute then doubles as the value.
			if(
					valueAttribute == null
					&& !tag.hasChildren()
					&& enableAmbiguousSyntax
			) { //name is the value attribute - support for ambiguous syntax - complementary OR with the default case below
				valueAttribute = nameAttribute;
			}
		} else { //no named name attribute
			final String firstAttrName = attrs.getFirst().getName();
			// An unnamed first attribute has already served as the variable name, so it cannot
			// also be the value.
			if(StringUtils.isEmpty(firstAttrName)) { //case of unnamed attribute comprising name=""
				//the unnamed attribute's value is the variable name, so there is no value attribute
				valueAttribute = null;
			} else {
				//common case for ambiguous syntax - the first attribute's name is the variable name and the attribute is the value
				//**Warning, this logic will break if an extra child tag follows a single attribute as it will be treated as a value tag**
				valueAttribute = attrs.getFirst();
			}
		}
		if(valueAttribute == null) {
			return null;
		}
		// References receive the attribute's raw value so it can be evaluated later in another
		// scope.
		if(useReferenceVariable) {
			//note: any indexing task must be supported by the calling code if a value is needed but an index is in use
			return valueAttribute.getValue();
		} else {
			return valueAttribute.eval(scope);
		}
	}
	
	/**
	 * Get the assignment value from an attribute as a string
	 * @param tag - the tag to get the value attribute from (or other attribute
	 * 		if no explicit value)
	 * @param scope - scope for evaluation
	 * @param useReferenceVariable - whether to return the raw attribute value instead of evaluating it
	 * @param enableAmbiguousSyntax - whether a singleton name attribute is used as the value
	 * @return value attribute as a string
 	 */
	public static final String getAssignmentValueStringFromAttribute(
			Tag tag, Scope scope,
			boolean useReferenceVariable, boolean enableAmbiguousSyntax
	) {
		// A null assignment value stays null rather than becoming the string "null".
		return Objects.toString(
				getAssignmentValueFromAttribute(tag, scope, useReferenceVariable, enableAmbiguousSyntax),
				null
		);
	}

	/**
	 * Get the assignment value from the children of a tag if there is no
	 * value from an attribute to be resolved before assigned to a variable
	 * (with appropriate indexing).
	 * 
	 * <p>Note: this does *not* handle index, which must be done by the caller.</p>
	 * 
	 * @param tag - the tag to get the children and get the assignment value from
	 * @param variableName - the variable name to assign (used to determine whether to use a reference variable or not)
	 * @param scope - scope for evaluation if not a reference variable
	 * @return a tag encapsulating the children or its evaluated result based on the variableName
	 * @throws IOException 
	 */
	public static final Object getAssignmentValueFromChildren(Tag tag, Scope scope, String variableName) throws IOException {
		// A reference variable gets a PassThroughTag holding the children unevaluated; other
		// variables get the children's evaluated output.
		if(isReferenceVariable(variableName)) { //reference variable containing adopter tag with children
			final Tag root = new PassThroughTag();
			root.setChildren(tag.getChildren());
			return root;
		} else {
			//note: any indexing task must be supported by the calling code if a value is needed but an index is in use
			return tag.getEvalChildrenResult(scope);
		}
	}

	/*
	 * Composite Variable Operations
	 */
	
	/**
	 * Set a variable in a parent scope/tag combination using common attribute
	 * definition and evaluation rules.
	 * <ol><li>First, this method will attempt to obtain the value from an
	 * attribute: the raw attribute value if the variable name is a reference
	 * variable, otherwise the attribute evaluated in the context of the scope.
	 * </li>
	 * <li>Next, if no value was obtained from an attribute, the value will be
	 * a tag (adopted) wrapping the children if the variable name is a reference
	 * variable, otherwise the evaluated children.
	 * </li>
	 * <li>Finally, the value will be set in the variable with the given name.
	 * </li></ol>
	 * 
	 * <p>Note: this does handle index.</p>
	 * 
	 * @param tag - the parent tag (containing value attribute and children if not a reference)
	 * 		and the target variable name meta-data
	 * @param scope - the parent scope
	 * @param variableName - the name of the variable
	 * @param indexAttributeName - the name of the attribute supplying indices
	 * @param enableAmbiguousSyntax - whether a singleton name attribute is used as the value
	 */
	public static final void setVariable(Tag tag, Scope scope, String variableName, String indexAttributeName, boolean enableAmbiguousSyntax) throws IOException {
		Object value = getAssignmentValueFromAttribute(
				tag, scope,
				isReferenceVariable(variableName), enableAmbiguousSyntax
		);
		//no value from attribute so check children supporting reference variable
		if(value == null) {
			value = getAssignmentValueFromChildren(tag, scope, variableName);
		}
		setValueInVariable(tag, scope, variableName, indexAttributeName, value);
	}
	
	/**
	 * Get a variable name from a tag's attributes.  Will either be the value
	 * of a name="variable-name" attribute ("name" if that value is empty), the
	 * value of an unnamed first attribute, or the first attribute's name,
	 * or a null value if there are no attributes.
	 * 
	 * <p>Note: this does *not* handle index.</p>
	 * 
	 * @param scope - scoped to evaluate attribute value
	 * @param tag - attributes tag to retrieve variable name
	 * @return the variable name
	 */
	public static final String getVariableGetNameFromAttribute(Scope scope, Tag tag) {
		List<Attribute> attrs = tag.getAttributes();
		if(attrs.isEmpty()) {
			return null; //early exit as there is no possible variable name and value source (neither has children nor attributes)
		}
		Attribute nameAttribute = tag.getAttributeByName(ATTR_NAME); //more efficient direct name lookup
		if(nameAttribute != null) {
			String nameValue = nameAttribute.eval(scope);
			// An empty or null evaluated name falls back to the literal variable "name".
			if(
					StringUtils.isEmpty(nameValue)
			) { //name is an attribute name pointing to a scoped variable
				return ATTR_NAME;
			} else { //the name attribute's value is the variable name
				return nameValue;
			}
		} else { //no named name attribute
			final String firstAttrName = attrs.getFirst().getName();
			if(StringUtils.isEmpty(firstAttrName)) { //case of unnamed attribute comprising name=""
				//the unnamed attribute's evaluated value is the variable name
				return attrs.getFirst().eval(scope);
			} else { //the first attribute's name is the variable name 
				//**Warning, this logic will break if an extra child tag follows a single attribute as it will be treated as a value tag**
				return firstAttrName;
			}
		}
	}
	
	public static final Object createIndexableVariable(String type) {
		final Object o;
		// Type matching ignores case and surrounding whitespace, and a null type counts as empty;
		// "map" variants keep insertion order.
		switch(StringUtils.defaultString(type).trim().toLowerCase()) {
			case "list": {
				o = new ArrayList<>();
				break;
			}
			case "set": {
				o = new LinkedHashSet<>();
				break;
			}
			case "map":
			case "linkedmap":
			case "linkedhashmap": {
				o = new LinkedHashMap<>();
				break;
			}
			case "getput":
			case "getputproperty": {
				o = SimpleProperties.asGetPutProperty(new LinkedHashMap<>());
				break;
			}
			// A null, empty or unrecognized type yields a plain HashMap.
			default: { //includes hash map case along with any unknown type value
				o = new HashMap<>();
			}
		}
		return o;
	}
	
	/**
	 * Initialize the variable if not already set - failing if the variable is not indexable.  This operation is essential to
	 * ensuring a variable is instantiated for later access.
	 * @param scope
	 * @param tag
	 * @param varname
	 * @param type
	 */
	public static final void init(Scope scope, Tag tag, String varname, String type) {
		// Returns nothing, so a non-indexable existing variable is left untouched without any
		// signal to the caller.
		initVariable(scope, varname, tag, type);
	}
	
	public static final Object initVariable(Scope scope, String varname, Tag tag) {
		return initVariable(scope, varname, tag, null);
	}
	
	/**
	 * An existing non-indexable variable yields null and is not replaced; an existing indexable
	 * one is returned as is, whatever the requested type.
	 */
	public static final Object initVariable(Scope scope, String varname, Tag tag, String type) {
		Object indexablevar = tag.getVariable(scope, varname);
		//indexablevar may be found but not be compatible with this operation
		if(indexablevar!=null && !IndexableObjectUtil.isIndexable(indexablevar)) {
			return null;
		}
		//create the variable if it is not set yet
		if(indexablevar==null) {
			indexablevar = createIndexableVariable(type);
			tag.setVariable(scope, varname, indexablevar);
		}
		return indexablevar;
	}

}
