/*
 * Turns each parameter of a reflected method into a Java source expression that supplies that
 * argument in generated code, plus the imports that expression needs. generate walks the
 * parameters in order and asks get for a provider per parameter; get chooses one from the
 * parameter's SDL argumentFormula, falling back to type-based rules when the formula is absent,
 * empty or "auto". Each provider returns code text that refers to the generated code's local
 * variables "scope" and "out" and to helper methods called by simple name, and reports imports
 * through a Consumer. The static initializer checks the Scope and Context methods that the
 * generated calls name as strings. Formula errors raise IllegalArgumentFormulaException while
 * generate runs, not when get picks a provider.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.File;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.Section;
import com.bralatix.tools.codegen.java.ArgumentCodeProvider;
import com.bralatix.tools.codegen.java.ArgumentsProvider;
import com.bralatix.tools.codegen.java.Import;
import com.bralatix.tools.codegen.java.JavaCodeGenUtil;
import com.bralatix.tools.codegen.java.MethodSignature;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Factory for translators implementing specific kinds of translations of type
 * arguments to code as described by various formulas.
 */
final class ArgumentCodeProviders {

	/**
	 * Name of the local variable the generated code must declare for the Scope; most expressions
	 * built here read from it.
	 */
	public static final String LOCAL_VARIABLE_NAME_SCOPE = "scope";

	/**
	 * Name of the local variable that receives any PrintWriter parameter; the generated code must
	 * declare it.
	 */
	public static final String LOCAL_VARIABLE_NAME_OUT = "out";

	/**
	 * "scope." prefixes generated method calls on the scope variable, and supplier expressions
	 * that begin with it pass through getSupplierArgument unchanged.
	 */
	public static final String LOCAL_VARIABLE_SCOPE_REFERENCE_PREFIX =
		LOCAL_VARIABLE_NAME_SCOPE + '.';

	/**
	 * These helper names are emitted without a qualifier, so the generated code can only compile
	 * where they are reachable by simple name.
	 */
	private static final String TAG_METHOD_NAME_GET_VARIABLE = "getVariable";
	private static final String TAG_METHOD_NAME_GET_ATTRIBUTE_VALUE =
		"getAttributeValue";
	private static final String TAG_METHOD_NAME_GET_FIRST_DEFINED_ATTRIBUTE_VALUE =
		"getFirstAttributeValue";
	private static final String OBJECTS_TO_STRING = "Objects.toString";

	/**
	 * Helpers that return a Stream of attribute text, which the stream, collection and array forms
	 * below build on.
	 */
	private static final String TAG_METHOD_NAME_ATTRIBUTE_VALUE_TO_STREAM =
		"attributeValueToStream";
	private static final String TAG_METHOD_NAME_FIRST_DEFINED_ATTRIBUTE_VALUE_TO_STREAM =
		"firstDefinedAttributeValueToStream";
	private static final String TAG_METHOD_NAME_ATTRIBUTE_VALUES_TO_STREAM =
		"attributeValues";

	/**
	 * Combined with "<Type>[]::new" so that a stream becomes a typed array.
	 */
	private static final String METHOD_NAME_TO_ARRAY = "toArray";

	/**
	 * Source text "Collectors.toSet()"; each caller that emits it also adds an import of
	 * Collectors.
	 */
	private static final String COLLECTORS_TO_SET =
		Collectors.class.getSimpleName() + ".toSet()";

	/**
	 * Formulas and their bodies are split only at the first occurrence, so later colons stay in
	 * the remainder; for example "attribute:size:a:b" gives type "attribute" and body "size:a:b".
	 */
	private static final char FORMULA_PART_SEPARATOR = ':';

	/**
	 * Shared stateless provider used for parameters with no formula or with "auto".
	 */
	private static final ArgumentCodeProvider DEFAULT_ARGUMENT_CODE_PROVIDER;

	/**
	 * Shared provider for the bare "attributes" formula, which maps all tag attributes to a Map or
	 * GetProperty and ignores the return type.
	 */
	private static final ArgumentCodeProvider ATTRIBUTES_ARGUMENT_CODE_PROVIDER;

	static {
		// Checks, when the class initializes, the Scope methods whose names the generated code
		// calls as strings; getCurrent takes a Class argument.
		checkScopeMethod("getCurrent", Object.class,
			ImmutableList.of(Class.class));

		checkScopeMethod("getContext", Context.class);
		checkScopeMethod("getCurrentJournalRequest", CJournalRequest.class);
		checkScopeMethod("getCurrentUrlGenerator", TractionUrlGenerator.class);
		checkScopeMethod("getCurrentUser", User.class);
		checkScopeMethod("getCurrentProject", Project.class);

		// The TractionRequest rule emits a getRequest call on the result of getContext, so that
		// Context method is checked too.
		MethodSignature
			.of("getRequest", TractionRequest.class)
			.resolver(Context.class)
			.check();


		// Assigned after the checks above, inside the same initializer, so they are set only once
		// the checks have passed.
		DEFAULT_ARGUMENT_CODE_PROVIDER =
			ArgumentCodeProviders::getAutomaticCodeForArgument;

		ATTRIBUTES_ARGUMENT_CODE_PROVIDER =
			(returnType, parameter, addImport) ->
				getArgumentCodeForAttributesToMapStructure(parameter, addImport);
	}

	/**
	 * Returns ArgumentsProvider.EMPTY for a method without parameters; otherwise collects one
	 * expression per parameter in declaration order, with the return type passed to every provider
	 * because the journal-request rule depends on it.
	 */
	public static final ArgumentsProvider generate(final Method method) {
		final Parameter[] parameters = method.getParameters();

		if (parameters.length == 0) {
			return ArgumentsProvider.EMPTY;
		}

		final Class<?> returnType = method.getReturnType();
		// Imports from all parameters go into one set, so an import requested by several
		// parameters appears once.
		final ImmutableSet.Builder<Import> imports = ImmutableSet.builder();
		final List<String> args = new ArrayList<>();

		for (final Parameter parameter : parameters) {
			// imports::add is the sink every provider writes its imports to.
			final String codeForArgument =
				get(parameter).get(returnType, parameter, imports::add);
			// A null result means the chosen provider found no rule for this parameter type; the
			// whole method is rejected rather than skipping the argument.
			if (codeForArgument == null) {
				throw new IllegalArgumentFormulaException(method +
					" has unsupported parameter type " + parameter);
			}


			args.add(codeForArgument);
		}

		// The list and set are handed to the provider, so later changes to args would show through
		// its unmodifiable view; nothing here changes it after this point.
		return new NormalArgumentsProvider(args, imports.build());
	}

	/**
	 * Only selects a provider; the formula is not parsed here, so a malformed formula fails later,
	 * when the provider's get runs.
	 */
	public static final ArgumentCodeProvider get(
		final Parameter parameter) {

		final SDL sdl = parameter.getAnnotation(SDL.class);
		if (sdl == null) {
			return DEFAULT_ARGUMENT_CODE_PROVIDER;
		}

		// Any other formula, such as "attribute:size:10", becomes a CustomArgumentCodeProvider.
		final String formula = sdl.argumentFormula();

		if (formula.isEmpty() || "auto".equals(formula)) {
			return DEFAULT_ARGUMENT_CODE_PROVIDER;
		}

		// Only the exact text "attributes" selects the map provider; "attributes:x" goes to the
		// custom provider and its multi-value rule.
		if ("attributes".equals(formula)) {
			return ATTRIBUTES_ARGUMENT_CODE_PROVIDER;
		}


		return new CustomArgumentCodeProvider(formula);
	}

	/**
	 * Tests the parameter type against a fixed series of rules and returns the first match, or
	 * null when none applies. Order matters: Scope comes first, and the getCurrent* list is tried
	 * last, in its array order.
	 */
	private static final String getAutomaticCodeForArgument(
		final Class<?> returnType,
		final Parameter parameter,
		final Consumer<Import> addImport) {

		final Class<?> parameterType = parameter.getType();

		// The scope itself is passed when the parameter is Scope or a supertype of it.
		if (Scope.class.isAssignableFrom(parameterType)) {
			return LOCAL_VARIABLE_NAME_SCOPE;
		}

		if (Context.class.isAssignableFrom(parameterType)) {
			return getScopeMethodCall("getContext");
		}

		// For methods returning EntrySet or Entry the bare identifier "localJreq" is emitted, so
		// the generated code for those methods must define a variable of that name; other methods
		// get the scope's current journal request.
		if (CJournalRequest.class.isAssignableFrom(parameterType)) {
			if (returnType.equals(EntrySet.class) ||
					returnType.equals(Entry.class)) {
				return "localJreq";
			}

			return getScopeMethodCall("getCurrentJournalRequest");
		}

		// SearchEngine is fetched through the generic getCurrent(Class) and cast, which is why its
		// import is added.
		if (SearchEngine.class.isAssignableFrom(parameterType)) {
			addImport.accept(Import.forClass(SearchEngine.class));
			return JavaCodeGenUtil.getCastExpression(SearchEngine.class,
				getScopeCurrentMethodCall(SearchEngine.class));
		}

		if (TractionUrlGenerator.class.isAssignableFrom(parameterType)) {
			return getScopeMethodCall("getCurrentUrlGenerator");
		}

		if (PrintWriter.class.isAssignableFrom(parameterType)) {
			return LOCAL_VARIABLE_NAME_OUT;
		}

		// Chains the request off the context, matching the Context.getRequest signature checked in
		// the static initializer.
		if (TractionRequest.class.isAssignableFrom(parameterType)) {
			return JavaCodeGenUtil.getMethodCall(
				getScopeMethodCall("getContext") + ".getRequest");
		}

		// Maps a type to a scope method named "getCurrent" plus the listed type's simple name; a
		// User parameter, for example, becomes a call to scope.getCurrentUser.
		for (final Class<?> type : getHasScopeGetCurrentMethodTypes()) {
			if (type.isAssignableFrom(parameterType)) {
				return getScopeMethodCall("getCurrent" + type.getSimpleName());
			}
		}

		return null; // if we can't figure it out ...
	}

	/**
	 * Splits the formula into a type and an optional body, then dispatches on the lowercased type.
	 * Without a colon the body is null, and each branch rejects a null body with its own message.
	 */
	private static final String getCustomCodeArgument(
		final Class<?> returnType,
		final Parameter parameter,
		final String formula,
		final Consumer<Import> addImport) {

		final String body;
		final String formulaType;

		{
			final int index = formula.indexOf(FORMULA_PART_SEPARATOR);
			if (index == -1) {
				body = null;
				formulaType = formula;
			} else {
				body = formula.substring(index + 1);
				formulaType = formula.substring(0, index);
			}
		}

		// Only the formula type is lowercased; the body, such as the "current" object type, is
		// matched as written.
		switch (formulaType.toLowerCase()) {
			case "current" :
				return getArgumentCodeFromCurrentObject(parameter, body,
					addImport);

			case "attribute" :
				return getArgumentCodeForSingleAttributeValue(parameter, body,
					addImport);

			case "firstattribute" :
				return getArgumentCodeForFirstDefinedAttributeValue(parameter,
					body, addImport);

			case "attributes" :
				return getArgumentCodeForAttributeValues(parameter, body,
					addImport);

			case "variable" :
				return getArgumentCodeForVariableValue(parameter, body,
					addImport);

			default :
				throw new IllegalArgumentFormulaException(
					"Unrecognized formula " + formula);
		}
	}

	/**
	 * Parsed form of a "names[:default]" body: the names in order without duplicates, and a
	 * default that is null when there is no colon.
	 */
	private static final class AttributeSpecification {

		public final ImmutableList<String> names;

		public final String defaultValue;

		/**
		 * For "size:10" the names are ["size"] and the default is "10"; "size:" gives the default
		 * "" rather than null, and "size" gives null. The default is everything after the first
		 * colon, so it may contain colons.
		 */
		static final AttributeSpecification parse(final String nameAndDefault) {
			final String names;
			final String defaultValue;

			if (nameAndDefault == null) {
				throw new IllegalArgumentFormulaException(
					"missing a specification.");
			}

			final int index = nameAndDefault.indexOf(FORMULA_PART_SEPARATOR);
			if (index == -1) {
				defaultValue = null;
				names = nameAndDefault;
			} else {
				defaultValue = nameAndDefault.substring(index + 1);
				names = nameAndDefault.substring(0, index);
			}

			// The names part is split by StringUtil into trimmed non-empty elements, and distinct
			// keeps the first occurrence of each name in order; a blank names part therefore gives
			// an empty list, which callers reject.
			return new AttributeSpecification(ImmutableList
				.copyOf(StringUtil
					.getTrimmedNonEmptyListElements(names)
					.stream()
					.distinct()
					.iterator()),
				defaultValue);
		}

		private AttributeSpecification(
			final ImmutableList<String> names,
			final String defaultValue) {

			this.names = names;
			this.defaultValue = defaultValue;
		}

		public final ImmutableList<String> getNames() {
			return names;
		}

		/**
		 * Callers check this before getSingleName, since getFirst on an empty list throws.
		 */
		public final boolean hasNoNames() {
			return names.isEmpty();
		}

		public final boolean hasMultipleNames() {
			return names.size() > 1;
		}

		/**
		 * Gives the first name; callers use it once they have checked for at least one name.
		 */
		public final String getSingleName() {
			return names.getFirst();
		}

		public final String getDefaultValue() {
			return defaultValue;
		}
	}

	/**
	 * The object type is matched case-sensitively against five names; a blank or null type is
	 * rejected before the switch.
	 */
	private static final String getArgumentCodeFromCurrentObject(
		final Parameter parameter,
		final String objectType,
		final Consumer<Import> addImport) {

		if (StringUtils.isBlank(objectType)) {
			throw new IllegalArgumentFormulaException(
				"current: missing a specification for current object type");
		}

		switch (objectType) {
			case "user" :
				return getArgumentCodeFromCurrentUser(parameter, addImport);
			case "project" :
				return getArgumentCodeFromCurrentProject(parameter, addImport);
			case "entry" :
				return getArgumentCodeFromCurrentEntry(parameter, addImport);
			case "attachment" :
				return getArgumentCodeFromCurrentAttachment(parameter,
					addImport);
			case "file" :
				return getArgumentCodeFromCurrentFile(parameter, addImport);

			default :
				throw new IllegalArgumentFormulaException(
					"current: unrecognized current object type '" +
						objectType + "'");
		}
	}

	/**
	 * Handles "attribute:name[:default]", which allows exactly one name.
	 */
	private static final String getArgumentCodeForSingleAttributeValue(
		final Parameter parameter,
		final String nameAndDefault,
		final Consumer<Import> addImport) {

		final AttributeSpecification attr =
			AttributeSpecification.parse(nameAndDefault);

		if (attr.hasNoNames()) {
			throw new IllegalArgumentFormulaException(
				"attributes: missing a specification.");
		}

		if (attr.hasMultipleNames()) {
			throw new IllegalArgumentFormulaException(
				"attribute: does not support multiple attribute names");
		}

		return getArgumentCodeForSingleAttributeValueImpl(parameter, attr,
			addImport);
	}

	/**
	 * Chooses the shape of the argument from the parameter type: array, varargs, Stream, Iterable
	 * or String, else converts the single value with getStringToTypeExpression. When a shape
	 * matches but its element type is unsupported (a raw List, for instance), control falls
	 * through to that conversion, which may reject it.
	 */
	private static final String getArgumentCodeForSingleAttributeValueImpl(
		final Parameter parameter,
		final AttributeSpecification attr,
		final Consumer<Import> addImport) {

		final Class<?> parameterType = parameter.getType();

		// Arrays are built from the attribute stream via toArray, so the element type must be a
		// convertible type.
		if (parameterType.isArray()) {
			final Class<?> elementType = parameterType.componentType();

			if (isStringCompatibleOrConvertible(elementType)) {
				return getAttributeValueToArrayExpression(elementType, attr,
					addImport);
			}
		}

		else if (parameter.isVarArgs()) {
			if (isStringCompatibleOrConvertible(parameterType)) {
				return getAttributeValueToArrayExpression(parameterType, attr,
					addImport);
			}
		}

		else if (Stream.class.equals(parameterType)) {
			// A Stream<Integer> parameter yields the attribute stream mapped through a
			// String-to-Integer function; Stream<String> uses the stream as is.
			final Class<?> typeArg = getOneSupportedTypeParameter(parameter);
			if (typeArg != null) {
				return getStreamArgumentCodeForAttributeValue(typeArg, attr,
					addImport);
			}
		}

		else if (Iterable.class.isAssignableFrom(parameterType)) {
			// Any Iterable is accepted here; the Set, Collection or lambda form is chosen in
			// getIterableArgumentCodeForAttributeValue.
			final Class<?> typeArg = getOneSupportedTypeParameter(parameter);
			if (typeArg != null) {
				return getIterableArgumentCodeForAttributeValue(parameterType,
					typeArg, attr, addImport);
			}
		}

		else if (String.class.isAssignableFrom(parameterType)) {
			return getAttributeValueMethodCall(attr);
		}

		// Converts the attribute text to the parameter type and passes the default separately;
		// JavaCodeGenUtil reports unsupported types with IllegalArgumentException, which is turned
		// into a formula error naming the parameter.
		try {
			return JavaCodeGenUtil.getStringToTypeExpression(
				parameterType,
				getAttributeValueMethodCall(attr),
				attr.getDefaultValue(),
				addImport);

		} catch (final IllegalArgumentException e) {
			throw new IllegalArgumentFormulaException(
				"Can't determine how to use an attribute value as an" +
					" argument for parameter " + parameter +
					" (" + e.getMessage() + ")");
		}
	}

	/**
	 * Handles "firstattribute:names[:default]"; a body with a single name behaves exactly like
	 * "attribute".
	 */
	private static final String getArgumentCodeForFirstDefinedAttributeValue(
		final Parameter parameter,
		final String nameAndDefault,
		final Consumer<Import> addImport) {

		final AttributeSpecification attr =
			AttributeSpecification.parse(nameAndDefault);

		if (attr.hasNoNames()) {
			throw new IllegalArgumentFormulaException(
				"firstattribute: missing a specification.");
		}

		if (!attr.hasMultipleNames()) {
			return getArgumentCodeForSingleAttributeValueImpl(parameter, attr,
				addImport);
		}

		// From here on there are two or more names, and the generated code uses whichever of them
		// is defined first.
		final Class<?> parameterType = parameter.getType();

		if (parameterType.isArray()) {
			final Class<?> elementType = parameterType.componentType();

			if (isStringCompatibleOrConvertible(elementType)) {
				return getFirstDefinedAttributeValueToArrayExpression(
					elementType, attr, addImport);
			}
		}

		else if (parameter.isVarArgs()) {
			if (isStringCompatibleOrConvertible(parameterType)) {
				return getFirstDefinedAttributeValueToArrayExpression(
					parameterType, attr, addImport);
			}
		}

		else if (Stream.class.equals(parameterType)) {
			final Class<?> typeArg = getOneSupportedTypeParameter(parameter);
			if (typeArg != null) {
				return getStreamArgumentCodeForFirstDefinedAttributeValue(
					typeArg, attr, addImport);
			}
		}

		else if (Iterable.class.isAssignableFrom(parameterType)) {
			final Class<?> typeArg = getOneSupportedTypeParameter(parameter);
			if (typeArg != null) {
				return getIterableArgumentCodeForFirstDefinedAttributeValue(
					parameterType, typeArg, attr, addImport);
			}
		}

		else if (String.class.isAssignableFrom(parameterType)) {
			// For a String parameter the default is applied by wrapping the first-defined call in
			// Objects.toString with the default literal.
			return getFirstDefinedAttributeValueMethodCall(attr.getNames(),
				attr.getDefaultValue(), addImport);
		}

		// The call is built with a null default here because the default is given to the
		// conversion expression instead.
		try {
			return JavaCodeGenUtil.getStringToTypeExpression(
				parameterType,
				getFirstDefinedAttributeValueMethodCall(attr.getNames(), null,
					addImport),
				attr.getDefaultValue(),
				addImport);

		} catch (final IllegalArgumentException e) {
			throw new IllegalArgumentFormulaException(
				"Can't determine how to use first defined attribute value" +
					" as an argument for parameter " + parameter +
					" (" + e.getMessage() + ")");
		}
	}

	/**
	 * Handles "attributes:name" when it is the body of a custom formula; it supports arrays,
	 * varargs, Stream and Iterable but no single-value or String shape.
	 */
	private static final String getArgumentCodeForAttributeValues(
		final Parameter parameter,
		final String nameAndDefault,
		final Consumer<Import> addImport) {

		final AttributeSpecification attr =
			AttributeSpecification.parse(nameAndDefault);

		if (attr.hasNoNames()) {
			throw new IllegalArgumentFormulaException(
				"attributes: missing a specification.");
		}

		// A default value is rejected even when empty: "attributes:x:" has the default "" and
		// fails here.
		if (attr.getDefaultValue() != null) {
			throw new IllegalArgumentFormulaException(
				"attributes: does not support default value.");
		}

		final Class<?> parameterType = parameter.getType();

		if (parameterType.isArray()) {
			final Class<?> elementType = parameterType.componentType();

			if (isStringCompatibleOrConvertible(elementType)) {
				return getAttributeValuesToArrayExpression(elementType, attr,
					addImport);
			}
		}

		else if (parameter.isVarArgs()) {
			if (isStringCompatibleOrConvertible(parameterType)) {
				return getAttributeValuesToArrayExpression(parameterType, attr,
					addImport);
			}
		}

		else if (Stream.class.equals(parameterType)) {
			final Class<?> typeArg = getOneSupportedTypeParameter(parameter);
			if (typeArg != null) {
				return getStreamArgumentCodeForAttributeValues(typeArg, attr,
					addImport);
			}
		}

		else if (Iterable.class.isAssignableFrom(parameterType)) {
			final Class<?> typeArg = getOneSupportedTypeParameter(parameter);
			if (typeArg != null) {
				return getIterableArgumentCodeForAttributeValues(parameterType,
					typeArg, attr, addImport);
			}
		}

		// Reached both when no shape matches and when a shape matches but its element type is
		// unsupported.
		throw new IllegalArgumentException(
			"Can't determine how to use multiple attribute values as" +
				" an argument for parameter " + parameter);
	}

	/**
	 * Backs the bare "attributes" formula; only the exact types Map and GetProperty are accepted,
	 * not subtypes.
	 */
	private static final String getArgumentCodeForAttributesToMapStructure(
		final Parameter parameter,
		final Consumer<Import> addImport) {

		final Class<?> parameterType = parameter.getType();

		if (Map.class.equals(parameterType)) {
			return getArgumentCodeForAttributesToMap(parameter, addImport);
		}

		if (GetProperty.class.equals(parameterType)) {
			return getArgumentCodeForAttributesToGetProperty();
		}

		throw new IllegalArgumentFormulaException(
			"Can't determine how to use all tag attributes as an" +
				" argument for parameter " + parameter);
	}

	/**
	 * Builds the attribute stream from the single name, the scope variable and the default
	 * literal, appending a map step only when the element type is not String or a supertype of it.
	 */
	private static final String getStreamArgumentCodeForAttributeValue(
		final Class<?> typeArg,
		final AttributeSpecification attr,
		final Consumer<Import> addImport) {

		final String streamStringsCode = JavaCodeGenUtil.getMethodCall(
			TAG_METHOD_NAME_ATTRIBUTE_VALUE_TO_STREAM,
			JavaCodeGenUtil.getStringLiteralExpression(attr.getSingleName()),
			LOCAL_VARIABLE_NAME_SCOPE,
			JavaCodeGenUtil.getStringLiteralExpression(attr.getDefaultValue()));

		// For String, CharSequence or Object elements the text values are used without conversion.
		if (String.class.isAssignableFrom(typeArg)) {
			return streamStringsCode;
		}

		// The conversion function may add its own imports through addImport.
		return streamStringsCode + "." +
			JavaCodeGenUtil.getMethodCall(
				"map",
				JavaCodeGenUtil.getStringToTypeFunctionExpression(
					typeArg,
					addImport));
	}

	/**
	 * Like the single-name stream, but the names are rendered as string literals joined by ", "
	 * and passed through JavaCodeGenUtil.getMethodCall before the scope and default.
	 */
	private static final String getStreamArgumentCodeForFirstDefinedAttributeValue(
		final Class<?> typeArg,
		final AttributeSpecification attr,
		final Consumer<Import> addImport) {

		final String streamStringsCode = JavaCodeGenUtil.getMethodCall(
			TAG_METHOD_NAME_FIRST_DEFINED_ATTRIBUTE_VALUE_TO_STREAM,
			JavaCodeGenUtil.getMethodCall(
				StringUtil.join(attr.getNames().stream()
					.map(JavaCodeGenUtil::getStringLiteralExpression).iterator(),
						", ")),
			LOCAL_VARIABLE_NAME_SCOPE,
			JavaCodeGenUtil.getStringLiteralExpression(attr.getDefaultValue()));

		if (String.class.isAssignableFrom(typeArg)) {
			return streamStringsCode;
		}

		return streamStringsCode + "." +
			JavaCodeGenUtil.getMethodCall(
				"map",
				JavaCodeGenUtil.getStringToTypeFunctionExpression(
					typeArg,
					addImport));
	}

	/**
	 * Builds the stream of all values with the attributeValues helper; only the first name of the
	 * specification is passed.
	 */
	private static final String getStreamArgumentCodeForAttributeValues(
		final Class<?> typeArg,
		final AttributeSpecification attr,
		final Consumer<Import> addImport) {

		final String streamStringsCode = JavaCodeGenUtil.getMethodCall(
			TAG_METHOD_NAME_ATTRIBUTE_VALUES_TO_STREAM,
			JavaCodeGenUtil.getStringLiteralExpression(attr.getSingleName()),
			LOCAL_VARIABLE_NAME_SCOPE,
			JavaCodeGenUtil.getStringLiteralExpression(attr.getDefaultValue()));

		if (String.class.isAssignableFrom(typeArg)) {
			return streamStringsCode;
		}

		return streamStringsCode + "." +
			JavaCodeGenUtil.getMethodCall(
				"map",
				JavaCodeGenUtil.getStringToTypeFunctionExpression(
					typeArg,
					addImport));
	}

	/**
	 * Set is tested before Collection because every Set is a Collection; a Set parameter gets
	 * collect(Collectors.toSet()), any other Collection gets toList(), and a plain Iterable gets a
	 * lambda.
	 */
	private static final String getIterableArgumentCodeForAttributeValue(
		final Class<?> iterableType,
		final Class<?> typeArg,
		final AttributeSpecification attr,
		final Consumer<Import> addImport) {

		if (Set.class.isAssignableFrom(iterableType)) {
			addImport.accept(Import.forClass(Collectors.class));
			return getStreamArgumentCodeForAttributeValue(typeArg, attr,
				addImport) + '.' +
					JavaCodeGenUtil.getMethodCall(
						"collect",
						COLLECTORS_TO_SET);
		}

		if (Collection.class.isAssignableFrom(iterableType)) {
			return getStreamArgumentCodeForAttributeValue(typeArg, attr,
				addImport) + '.' +
					JavaCodeGenUtil.getMethodCall("toList");
		}

		// Because the lambda re-evaluates the stream expression each time iterator() is called,
		// the plain Iterable can be iterated more than once.
		return "() -> " +
			getStreamArgumentCodeForAttributeValue(typeArg, attr, addImport) +
			".iterator()";
	}

	private static final String getIterableArgumentCodeForFirstDefinedAttributeValue(
		final Class<?> iterableType,
		final Class<?> typeArg,
		final AttributeSpecification attr,
		final Consumer<Import> addImport) {

		if (Set.class.isAssignableFrom(iterableType)) {
			addImport.accept(Import.forClass(Collectors.class));
			return getStreamArgumentCodeForFirstDefinedAttributeValue(typeArg,
				attr, addImport) + '.' +
					JavaCodeGenUtil.getMethodCall(
						"collect",
						COLLECTORS_TO_SET);
		}

		if (Collection.class.isAssignableFrom(iterableType)) {
			return getStreamArgumentCodeForFirstDefinedAttributeValue(typeArg,
				attr, addImport) + '.' +
					JavaCodeGenUtil.getMethodCall("toList");
		}

		return "() -> " +
			getStreamArgumentCodeForFirstDefinedAttributeValue(typeArg, attr,
				addImport) +
			".iterator()";
	}

	private static final String getIterableArgumentCodeForAttributeValues(
		final Class<?> iterableType,
		final Class<?> typeArg,
		final AttributeSpecification attr,
		final Consumer<Import> addImport) {

		if (Set.class.isAssignableFrom(iterableType)) {
			addImport.accept(Import.forClass(Collectors.class));
			return getStreamArgumentCodeForAttributeValues(typeArg, attr,
				addImport) + '.' +
					JavaCodeGenUtil.getMethodCall(
						"collect",
						COLLECTORS_TO_SET);
		}

		if (Collection.class.isAssignableFrom(iterableType)) {
			return getStreamArgumentCodeForAttributeValues(typeArg, attr,
				addImport) + '.' +
					JavaCodeGenUtil.getMethodCall("toList");
		}

		return "() -> " +
			getStreamArgumentCodeForAttributeValues(typeArg, attr, addImport) +
			".iterator()";
	}

	/**
	 * Handles "variable:name[:default]"; the default may be a literal string or, after "->", code
	 * for a default supplier.
	 */
	private static final String getArgumentCodeForVariableValue(
		final Parameter parameter,
		final String nameAndDefault,
		final Consumer<Import> addImport) {

		if (nameAndDefault == null) {
			throw new IllegalArgumentFormulaException(
				"variable formula had no name");
		}

		String defaultValue;
		String name;

		final int firstIndex =
			nameAndDefault.indexOf(FORMULA_PART_SEPARATOR);
		// A body that starts with a colon, as in "variable::x", has an empty name and is rejected.
		if (firstIndex == 0) {
			throw new IllegalArgumentFormulaException(
				"variable formula expcting name, found another colon");
		}

		if (firstIndex == -1) {
			name = nameAndDefault;
			defaultValue = null;
		} else {
			name = nameAndDefault.substring(0, firstIndex);
			defaultValue = nameAndDefault.substring(firstIndex + 1);
		}

		// Without a default only the scope and the quoted name are passed, so any parameter type
		// is accepted.
		if (defaultValue == null) {
			return JavaCodeGenUtil.getMethodCall(
				TAG_METHOD_NAME_GET_VARIABLE,
				LOCAL_VARIABLE_NAME_SCOPE,
				JavaCodeGenUtil.getStringLiteralExpression(name));
		}

		// "variable:count:->Foo::get" passes getSupplierArgument the text "Foo::get", which it
		// rewrites with Foo's canonical name.
		if (defaultValue.startsWith("->")) {
			defaultValue = defaultValue.substring(2);

			if (defaultValue.isEmpty()) {
				throw new IllegalArgumentFormulaException(
					"No code specified for default value supplier after '->'.");
			}

			return JavaCodeGenUtil.getMethodCall(
				TAG_METHOD_NAME_GET_VARIABLE,
				LOCAL_VARIABLE_NAME_SCOPE,
				JavaCodeGenUtil.getStringLiteralExpression(
					name),
					getSupplierArgument(defaultValue));
		}

		// A literal default is emitted as a string literal, so it is allowed only when String is
		// assignable to the parameter type; "variable:title:" gives the default "".
		if (String.class.isAssignableFrom(parameter.getType())) {
			return JavaCodeGenUtil.getMethodCall(
				TAG_METHOD_NAME_GET_VARIABLE,
				LOCAL_VARIABLE_NAME_SCOPE,
				JavaCodeGenUtil.getStringLiteralExpression(name),
				JavaCodeGenUtil.getStringLiteralExpression(defaultValue));
		}

		throw new IllegalArgumentFormulaException(
			"can't use string default value with ");
	}

	/**
	 * Adds an import of the element type because getStreamToArrayMethodCall refers to it by simple
	 * name, as in "Integer[]::new".
	 */
	private static final String getAttributeValueToArrayExpression(
		final Class<?> type,
		final AttributeSpecification attr,
		final Consumer<Import> addImport) {

		addImport.accept(Import.forClass(type));
		return getStreamArgumentCodeForAttributeValue(type,
			attr, addImport) + '.' +
				getStreamToArrayMethodCall(type);
	}

	private static final String getFirstDefinedAttributeValueToArrayExpression(
		final Class<?> type,
		final AttributeSpecification attr,
		final Consumer<Import> addImport) {

		addImport.accept(Import.forClass(type));
		return getStreamArgumentCodeForFirstDefinedAttributeValue(
			type, attr, addImport) + '.' +
			getStreamToArrayMethodCall(type);
	}

	private static final String getAttributeValuesToArrayExpression(
		final Class<?> type,
		final AttributeSpecification attr,
		final Consumer<Import> addImport) {

		addImport.accept(Import.forClass(type));
		return getStreamArgumentCodeForAttributeValues(type,
			attr, addImport) + '.' +
				getStreamToArrayMethodCall(type);
	}

	/**
	 * Adjusts a default value supplier expression so that it can be used as
	 * an argument expression. Lambdas, scope references and expressions that
	 * don't look like they start with a class name are passed on unchanged.
	 */
	private static final String getSupplierArgument(final String spec) {
		// Supplier lambdas are returned as written; only the "() ->" and "()->" spellings are
		// recognized.
		if (spec.startsWith("() ->") || spec.startsWith("()->")) {
			// it's a Supplier lambda. we can just hand it off.
			return spec;
		}

		final int firstDot = spec.indexOf('.');

		// Rejected because a dot at either end cannot separate a class name from a member.
		if (firstDot == 0 || StringUtil.endsWith(spec, '.')) {
			// it can't be a qualifier, can't start or end with a dot
			throw new IllegalArgumentFormulaException(
				"Supplier expression cannot start or end with . qualifier.");
		}

		final int firstOpenParen = spec.indexOf('(');

		// Positions of "(" and "::" tell whether a dot or "::" lies inside a method argument, in
		// which case the text is not treated as a class name.
		final int doubleColonIndex = spec.indexOf("::");

		// "Foo::" has "::" at length minus two and is rejected, as is "::get" with "::" at index
		// 0.
		if (doubleColonIndex == 0 ||
		 		doubleColonIndex == spec.length() - 2) {
			// it can't be a qualifier, can't start or end with "::"
			throw new IllegalArgumentFormulaException(
				"Supplier expression cannot start or end with :: qualifier.");
		}

		// Texts with a dot are decided here and never reach the "::" branch, even when they also
		// contain "::".
		if (firstDot != -1) {
			// References through the scope variable, such as "scope.getFoo()", stay as written.
			if (spec.startsWith(LOCAL_VARIABLE_SCOPE_REFERENCE_PREFIX)) {
				return spec;
			}

			// "call(Foo.X)" keeps its text because the first dot comes after "(", and "foo.bar()"
			// keeps its text because it does not start with an upper-case letter.
			if ((firstOpenParen != -1 && firstDot >= firstOpenParen) ||
					!Character.isUpperCase(spec.charAt(0))) {
				// the first dot is in a method argument, or it doesn't begin
				// with an upper-case letter; we don't think it's a class
				// literal - don't modify it
				return spec;
			}

			// Only the text before the first dot is resolved as a class. For "Foo.bar.get()" the
			// lookup is "Foo", and ".bar.get()" is appended unchanged to the resolved class.
			final String maybeClass = spec.substring(0, firstDot);

			// The resolved class contributes its canonical name, for example "java.lang.Foo".
			return resolveClass(maybeClass).getCanonicalName() +
				spec.substring(firstDot);
		}

		// we have only a static method hook.

		if (doubleColonIndex != -1) {
			// Method references on the scope variable, such as "scope::getFoo", stay as written.
			if (spec.startsWith("scope::")) {
				return spec;
			}

			// A "Type::method" hook is rewritten only when the "::" comes before any parenthesis
			// and the text starts with an upper-case letter. The resolved class name is joined
			// with the method name by "::".
			if ((firstOpenParen == -1 || doubleColonIndex < firstOpenParen) &&
					Character.isUpperCase(spec.charAt(0))) {
				// the double-colon is not in a method argument, and it begins
				// with an upper-case letter.
				return resolveClass(spec.substring(0, doubleColonIndex))
					.getCanonicalName() + "::" +
					spec.substring(doubleColonIndex + 2);
			}
		}

		// Texts with neither a dot nor "::", such as a bare literal, are returned unchanged.
		return spec;
	}

	/**
	 * Resolves a class name through JavaCodeGenUtil.findKnownClass; I/O failures are rethrown
	 * unchecked, and an unknown name becomes a formula error that names it.
	 */
	private static final Class<?> resolveClass(final String name) {
		try {
			return JavaCodeGenUtil.findKnownClass(name);

		} catch (final IOException e) {
			throw new UncheckedIOException(e);

		} catch (final ClassNotFoundException e) {
			throw new IllegalArgumentFormulaException(
				"Can't resolve apparent class name " + name + ": " + e);
		}
	}

	/**
	 * Returns the single type argument of a generic parameter when it is a supported element type,
	 * or null for raw types, for several type arguments, or for unsupported arguments.
	 */
	private static final Class<?> getOneSupportedTypeParameter(
		final Parameter parameter) {

		// A raw Stream or List has no ParameterizedType, so it yields null here.
		if (parameter.getParameterizedType() instanceof
				final ParameterizedType type) {

			final Type[] typeArgs = type.getActualTypeArguments();

			if (typeArgs.length == 1) {
				return getOneSupportedTypeParameter(typeArgs[0]);
			}
		}

		return null;
	}

	/**
	 * Map<String, String> receives the property map directly; any other supported key and value
	 * types receive a new HashMap copy of it, which is why HashMap is imported. A raw Map or one
	 * with unsupported type arguments is rejected.
	 */
	private static final String getArgumentCodeForAttributesToMap(
		final Parameter parameter, final Consumer<Import> addImport) {

		if (parameter.getParameterizedType() instanceof
				final ParameterizedType type) {

			final Type[] typeArgs = type.getActualTypeArguments();

			if (typeArgs.length == 2) {
				final Class<?> keyType = getOneSupportedTypeParameter(typeArgs[0]);

				if (keyType == null) {
					throw new IllegalArgumentFormulaException(
						"Can't determine how to handle the Map" +
							" key type argument for parameter " + parameter);
				}

				final Class<?> valueType = getOneSupportedTypeParameter(typeArgs[1]);
				if (valueType == null) {
					throw new IllegalArgumentFormulaException(
						"Can't determine how to handle the Map" +
							" value type argument for parameter " + parameter);
				}

				// Both forms read all attributes through the GetProperty view of the scope.
				final String baseCode =
					getArgumentCodeForAttributesToGetProperty() +
						".getAllProperties()";

				// Map<String, Object>, for example, does not match this test and gets the HashMap
				// copy.
				if (String.class.equals(keyType) && String.class.equals(valueType)) {
					return baseCode;
				}

				addImport.accept(Import.forClass(HashMap.class));

				return "new HashMap<>(" + baseCode + ')';
			}
		}

		throw new IllegalArgumentFormulaException(
			"Can't determine how to handle the Map" +
				" value type argument for parameter " + parameter);
	}

	/**
	 * Only the exact type User is accepted; the same goes for Project in the next method.
	 */
	private static final String getArgumentCodeFromCurrentUser(
		final Parameter parameter,
		final Consumer<Import> addImport) {

		if (User.class.equals(parameter.getType())) {
			return getScopeMethodCall("getCurrentUser");
		}

		throw new IllegalArgumentFormulaException(
			"Can't determine how to determine how to get an argument" +
				" from a User for parameter " + parameter);
	}

	private static final String getArgumentCodeFromCurrentProject(
		final Parameter parameter,
		final Consumer<Import> addImport) {

		if (Project.class.equals(parameter.getType())) {
			return getScopeMethodCall("getCurrentProject");
		}

		throw new IllegalArgumentFormulaException(
			"Can't determine how to determine how to get an argument" +
				" from a Project for parameter " + parameter);
	}

	/**
	 * Starts from the scope's current entry and then navigates: Entry as is, Project through
	 * getContainingProject, TractionId through getTractionId; other types are rejected.
	 */
	private static final String getArgumentCodeFromCurrentEntry(
		final Parameter parameter,
		final Consumer<Import> addImport) {

		final Class<?> parameterType = parameter.getType();

		final String baseCode = getScopeMethodCall("getCurrentEntry");

		if (Entry.class.equals(parameterType)) {
			// lucky case. :)
			return baseCode;
		}

		if (Project.class.equals(parameterType)) {
			return baseCode + "." +
				JavaCodeGenUtil.getMethodCall("getContainingProject");
		}

		if (TractionId.class.equals(parameterType)) {
			return baseCode + "." +
				JavaCodeGenUtil.getMethodCall("getTractionId");
		}

		throw new IllegalArgumentFormulaException(
			"Can't determine how to determine how to get an argument" +
				" from an Entry for parameter " + parameter);
	}

	/**
	 * Attachment and File parameters both receive the current attachment unchanged, and a Project
	 * is reached through getProject.
	 */
	private static final String getArgumentCodeFromCurrentAttachment(
		final Parameter parameter,
		final Consumer<Import> addImport) {

		final Class<?> parameterType = parameter.getType();

		final String baseCode = getScopeMethodCall("getCurrentAttachment");

		// The same expression is passed for either type, so the generated code compiles only when
		// the value returned by getCurrentAttachment fits the parameter type.
		if (Attachment.class.equals(parameterType) ||
				File.class.equals(parameterType)) {
			// lucky case. :)
			return baseCode;
		}

		if (Project.class.equals(parameterType)) {
			return baseCode + "." +
				JavaCodeGenUtil.getMethodCall("getProject");
		}

		if (TractionId.class.equals(parameterType)) {
			return baseCode + "." +
				JavaCodeGenUtil.getMethodCall("getTractionId");
		}

		throw new IllegalArgumentFormulaException(
			"Can't determine how to determine how to get an argument" +
				" from an Attachment for parameter " + parameter);
	}

	/**
	 * Mirrors the attachment rules with getCurrentFile, except that TractionId is not supported.
	 */
	private static final String getArgumentCodeFromCurrentFile(
		final Parameter parameter,
		final Consumer<Import> addImport) {

		final Class<?> parameterType = parameter.getType();

		final String baseCode = getScopeMethodCall(
			"getCurrentFile");

		if (File.class.equals(parameterType) ||
				Attachment.class.equals(parameterType)) {
			// lucky case. :)
			return baseCode;
		}

		if (Project.class.equals(parameterType)) {
			return baseCode + "." +
				JavaCodeGenUtil.getMethodCall("getProject");
		}

		throw new IllegalArgumentFormulaException(
			"Can't determine how to determine how to get an argument" +
				" from a File for parameter " + parameter);
	}

	/**
	 * Shared by the GetProperty parameter case and both Map cases.
	 */
	private static final String getArgumentCodeForAttributesToGetProperty() {
		return JavaCodeGenUtil.getMethodCall(
			"getAttributesAsGetProperty", LOCAL_VARIABLE_NAME_SCOPE);
	}

	/**
	 * A plain class argument is accepted when convertible, and a wildcard is resolved through its
	 * bounds; other type arguments, such as List<String> or a type variable, give null.
	 */
	private static final Class<?> getOneSupportedTypeParameter(
		final Type typeArg) {

		if (typeArg instanceof Class<?> &&
				isStringCompatibleOrConvertible((Class<?>) typeArg)) {
			return (Class<?>) typeArg;
		}

		if (typeArg instanceof final WildcardType wildType) {
			return getOneSupportedTypeParameter(wildType);
		}

		return null;
	}

	/**
	 * "? extends Integer" has no lower bound and gives the upper bound Integer, "? super Integer"
	 * has lower Integer and upper Object and gives Integer, and a plain "?" gives Object.
	 */
	private static final Class<?> getOneSupportedTypeParameter(
		final WildcardType wildType) {

		final Type[] lowerBounds = wildType.getLowerBounds();
		final Type[] upperBounds = wildType.getUpperBounds();

		final Class<?> lowerTypeParameter;
		if (lowerBounds.length == 1 &&
				lowerBounds[0] instanceof Class<?>) {
			lowerTypeParameter = (Class<?>) lowerBounds[0];
		} else {
			lowerTypeParameter = null;
		}

		final Class<?> upperTypeParameter;
		if (upperBounds.length == 1 &&
				upperBounds[0] instanceof Class<?>) {
			upperTypeParameter = (Class<?>) upperBounds[0];
		} else {
			upperTypeParameter = null;
		}

		// A lower bound is used only when the upper bound is absent or Object; with no lower
		// bound, only a convertible upper bound is used.
		if (lowerTypeParameter == null) {
			if (upperTypeParameter != null &&
					isStringCompatibleOrConvertible(upperTypeParameter)) {
				return upperTypeParameter;
			}
		}

		else if (upperTypeParameter == null ||
				Object.class.equals(upperTypeParameter)) {
			if (isStringCompatibleOrConvertible(lowerTypeParameter)) {
				return lowerTypeParameter;
			}
		}

		// if the bounds are valid, but we don't support, return null.
		return null;
	}

	/**
	 * Element types that can be made from attribute text: Object, CharSequence and String as is,
	 * plus primitives, enums and boxed primitives through conversion.
	 */
	private static final boolean isStringCompatibleOrConvertible(
		Class<?> type) {

		return Object.class.equals(type) ||
			CharSequence.class.equals(type) ||
			String.class.equals(type) ||
			type.isPrimitive() ||
			type.isEnum() ||
			JavaCodeGenUtil.isBoxedPrimitiveType(type);
	}

	/**
	 * Each listed type maps to the scope method "getCurrent" plus its simple name; a new array is
	 * returned on every call.
	 */
	private static final Class<?>[] getHasScopeGetCurrentMethodTypes() {
		return new Class<?>[] {
			ServerSettings.class,
			User.class,
			Project.class,
			Entry.class,
			Item.class,
			File.class,
			Attachment.class,
			Label.class,
			Reference.class,
			Logo.class,
			IdCollectionSet.class,
			TokenRenderer.class,
			Section.class,
			Skin.class
		};
	}

	/**
	 * Argument order is name, scope, default, unlike the first-defined call, where the scope comes
	 * first.
	 */
	private static final String getAttributeValueMethodCall(
		final AttributeSpecification attr) {

		return JavaCodeGenUtil.getMethodCall(
			TAG_METHOD_NAME_GET_ATTRIBUTE_VALUE,
			JavaCodeGenUtil.getStringLiteralExpression(attr.getSingleName()),
			LOCAL_VARIABLE_NAME_SCOPE,
			JavaCodeGenUtil.getStringLiteralExpression(attr.getDefaultValue()));
	}

	/**
	 * Builds a getFirstAttributeValue call whose arguments are the scope followed by each name as
	 * a string literal; a non-null default wraps that call in Objects.toString with the default
	 * literal and adds an import of Objects.
	 */
	private static final String getFirstDefinedAttributeValueMethodCall(
		final List<String> names,
		final String defaultValue,
		final Consumer<Import> addImport) {

		// Sized for the scope argument plus one per name.
		final List<String> args = new ArrayList<>(names.size() + 1);
		args.add(LOCAL_VARIABLE_NAME_SCOPE);
		names.stream()
			.map(JavaCodeGenUtil::getStringLiteralExpression)
			.forEach(args::add);

		final String firstAttrValueMethodCall = JavaCodeGenUtil.getMethodCall(
			TAG_METHOD_NAME_GET_FIRST_DEFINED_ATTRIBUTE_VALUE, args);

		if (defaultValue == null) {
			return firstAttrValueMethodCall;
		}

		addImport.accept(Import.forClass(Objects.class));
		return JavaCodeGenUtil.getMethodCall(OBJECTS_TO_STRING,
			firstAttrValueMethodCall,
			JavaCodeGenUtil.getStringLiteralExpression(defaultValue));
	}

	/**
	 * Builds a no-argument call on the scope variable from a method name, for example
	 * "getCurrentUser".
	 */
	public static final String getScopeMethodCall(final String methodName) {
		return JavaCodeGenUtil.getMethodCall(
			LOCAL_VARIABLE_SCOPE_REFERENCE_PREFIX + methodName);
	}

	/**
	 * Checks a scope method that takes no parameters.
	 */
	private static final void checkScopeMethod(
		final String name, final Class<?> returnType) {

		checkScopeMethod(name, returnType, ImmutableList.of());
	}

	/**
	 * Asks MethodSignature to check the named Scope method against the given return type and
	 * parameter types.
	 */
	private static final void checkScopeMethod(
		final String name,
		final Class<?> returnType,
		final List<Class<?>> parameters) {

		MethodSignature
			.of(name, returnType, parameters, ImmutableSet.of())
			.resolver(Scope.class)
			.check();
	}

	/**
	 * Emits a getCurrent call on the scope with a class literal argument, for types fetched
	 * through that generic method.
	 */
	private static final String getScopeCurrentMethodCall(final Class<?> type) {
		return JavaCodeGenUtil.getMethodCall(
			LOCAL_VARIABLE_SCOPE_REFERENCE_PREFIX + "getCurrent",
			JavaCodeGenUtil.getClassLiteralExpression(type));
	}

	/**
	 * Uses the simple name, so the caller must import the element type; String, for example, gives
	 * a toArray call with "String[]::new".
	 */
	private static final String getStreamToArrayMethodCall(
		final Class<?> arrayElementType) {

		return JavaCodeGenUtil.getMethodCall(
			METHOD_NAME_TO_ARRAY,
			arrayElementType.getSimpleName() + "[]::new");
	}

	/**
	 * Holds the raw formula and parses it again on every get call.
	 */
	private static final class CustomArgumentCodeProvider
		implements ArgumentCodeProvider {

		private final String formula;

		private CustomArgumentCodeProvider(final String formula) {
			this.formula = formula;
		}

		@Override
		public final String get(
			final Class<?> returnType,
			final Parameter parameter,
			final Consumer<Import> addImport) {
			// The return type is passed on so that every provider receives the same inputs.
			return getCustomCodeArgument(returnType, parameter, formula,
				addImport);
		}
	}

	/**
	 * Result of generate: the argument expressions in parameter order and the set of imports they
	 * need.
	 */
	private static final class NormalArgumentsProvider
		implements ArgumentsProvider {

		private final List<String> args;
		private final Set<Import> imports;

		private NormalArgumentsProvider(
			final List<String> args,
			final Set<Import> imports) {

			this.args = args;
			this.imports = imports;
		}

		@Override
		public final List<String> arguments() {
			// Callers get a read-only view, so they cannot change the argument list.
			return Collections.unmodifiableList(args);
		}

		@Override
		public final Set<Import> imports() {
			return imports;
		}

	}
}
