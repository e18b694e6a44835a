/*
 * Turns the parameters of an SDL-tagged Java method into source-code argument expressions for
 * generated code that calls that method. generate walks the parameters in declaration order and
 * asks get for a provider for each one. It joins the returned expressions into a parenthesized
 * list and collects needed imports through a shared callback. A parameter with no formula, or with
 * the formula auto, is matched by its type against the locals scope and out and against accessors
 * on scope. Other formulas are split at the first colon into a kind and a specification, then
 * routed to builders for current objects, attribute values or scope variables. The produced text
 * refers to a local named scope, and for some parameters to out or localJreq, and to helper
 * methods such as getAttributeValue and getVariable, all of which must be in reach of the
 * generated code.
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
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.Section;
import com.bralatix.tools.codegen.java.JavaCodeGenUtil;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides implementations of ArgumentCodeProvider for SDL-annotated
 * methods and classes. 
 *
 */
final class ArgumentCodeProviders {

    /**
     * Names of helper methods that the generated code calls unqualified; each must resolve in the
     * generated class, so a name here and the helper it refers to have to change together.
     */
    private static final String TAG_METHOD_NAME_GET_VARIABLE = "getVariable";
    private static final String TAG_METHOD_NAME_GET_ATTRIBUTE_VALUE = "getAttributeValue";
    private static final String TAG_METHOD_NAME_GET_FIRST_DEFINED_ATTRIBUTE_VALUE = "getFirstAttributeValue";
    private static final String TAG_METHOD_NAME_ATTRIBUTE_VALUE_TO_STREAM = "attributeValueToStream";
    private static final String TAG_METHOD_NAME_FIRST_DEFINED_ATTRIBUTE_VALUE_TO_STREAM = "firstDefinedAttributeValueToStream";
    private static final String TAG_METHOD_NAME_ATTRIBUTE_VALUES_TO_STREAM = "attributeValues";
    /**
     * Names of locals the generated method body must declare: scope supplies context, current
     * objects, attributes and variables, and out is the writer handed to PrintWriter parameters.
     */
    private static final String LOCAL_VARIABLE_NAME_SCOPE = "scope";
    private static final String LOCAL_VARIABLE_NAME_OUT = "out";

    /**
     * Shared stateless provider for parameters without a formula; it derives the argument from the
     * parameter type and the called method's return type, and returns null when no type rule
     * matches.
     */
    private static final ArgumentCodeProvider DEFAULT_ARGUMENT_CODE_PROVIDER
            = new ArgumentCodeProvider() {
        @Override
        public final String get(final Class<?> returnType, final Parameter param,
                final Consumer<String> addImport) {
            return getAutomaticCodeForArgument(returnType, param, addImport);
        }
    };

    /**
     * Provider for a non-empty formula; the formula is only stored here and parsed on each get
     * call, so a malformed formula fails when generate runs, not when get(Parameter) picks the
     * provider.
     */
    private static final class CustomArgumentCodeProvider implements ArgumentCodeProvider {
        private final String formula;
        private CustomArgumentCodeProvider(final String formula) {
            this.formula = formula;
        }
        @Override
        public final String get(final Class<?> returnType, final Parameter param,
                final Consumer<String> addImport) {
            return getCustomCodeArgument(returnType, param, formula, addImport);
        }
    }

    /**
     * Shared result for methods without parameters: the argument list is just () and no imports
     * are needed.
     */
    private static final ArgumentCode EMPTY_ARGUMENTS = new ArgumentCode() {
        @Override
        public final String parenthesizedArgumentsCode() {
            return "()";
        }
        @Override
        public final Set<String> imports() {
            return ImmutableSet.of();
        }
    };

    /**
     * Result for methods with parameters; args holds one expression per parameter in declaration
     * order, and imports is the deduplicated set gathered while building them.
     */
    private static final class NormalArgumentCode implements ArgumentCode {

        private final List<String> args;
        private final Set<String> imports;

        private NormalArgumentCode(final List<String> args, final Set<String> imports) {
            this.args = args;
            this.imports = imports;
        }

        @Override
        public final String parenthesizedArgumentsCode() {
            // Example: args [scope, out] becomes (scope, out).
            return "(" + StringUtil.join(args, ", ") + ")";
        }

        @Override
        public final Set<String> imports() {
            return imports;
        }

    }
    
    /**
     * Generate the ArgumentCode for a given method.
     *
     * @param method the method
     * @return the argument code. Never null.
     */
    public static final ArgumentCode generate(final Method method) {
        // A method without parameters returns the shared empty result before any return type or
        // provider lookup happens.
        final Parameter[] params = method.getParameters();
        if (params.length == 0) {
            return EMPTY_ARGUMENTS;
        }

        final Class<?> returnType = method.getReturnType();
        // One builder collects imports from every provider; ImmutableSet drops duplicates, so two
        // parameters that need the same class add its import once.
        final ImmutableSet.Builder<String> imports = ImmutableSet.builder();
        final List<String> args = new ArrayList<>();
        for (final Parameter param : params) {
            final ArgumentCodeProvider argumentCodeProvider = ArgumentCodeProviders.get(param);
            // The method's return type is passed to each provider because the automatic
            // journal-request rule picks a different expression for EntrySet and Entry returns.
            final String codeForArgument = argumentCodeProvider.get(returnType, param,
                    imports::add);
            // The automatic rule returns null when no type matches, including when it is reached
            // through the auto formula; this turns that null into an exception naming the
            // parameter. Example: foo(Scope s, PrintWriter w) yields args scope and out, giving
            // (scope, out).
            if (codeForArgument == null) {
                throw new IllegalArgumentFormulaException("unsupported parameter " + param);
            }
            args.add(codeForArgument);
        }
        
        return new NormalArgumentCode(args, imports.build());
    }
    
    /**
     * Creates a function that is passed a tag method parameter and creates the corresponding
     * code for the read/write method to pass on to the underlying implementation method.
     * 
     *
     * @param param the parameter
     * @return the function. Never null.
     */
    public static final ArgumentCodeProvider get(final Parameter param) {
        // A parameter without the SDL annotation, or with an empty argumentFormula, gets the
        // shared automatic provider; any other formula text gets its own provider instance.
        final SDL sdl = param.getAnnotation(SDL.class);
        if (sdl == null) {
            return DEFAULT_ARGUMENT_CODE_PROVIDER;
        }
        final String formula = sdl.argumentFormula();
        if (formula.isEmpty()) {
            return DEFAULT_ARGUMENT_CODE_PROVIDER;
        } else {
            return new CustomArgumentCodeProvider(formula);
        }
    }

    /**
     * Maps a parameter to an expression by its declared type alone. Rules are tested in a fixed
     * order with isAssignableFrom, so subtypes of each listed type also match, and the first match
     * wins. Scope and PrintWriter map to the locals scope and out; the other rules map to calls on
     * scope. Returns null when nothing matches. Example: a User parameter fails the earlier
     * checks, reaches the loop and gives scope.getCurrentUser().
     */
    private static final String getAutomaticCodeForArgument(
            final Class<?> returnType, final Parameter param, final Consumer<String> addImport) {
        final Class<?> parameterType = param.getType();
        if (Scope.class.isAssignableFrom(parameterType)) {
            return LOCAL_VARIABLE_NAME_SCOPE;
        }
        if (Context.class.isAssignableFrom(parameterType)) {
            return getScopeMethodCall("getContext");
        }
        // When the called method returns EntrySet or Entry, the journal request comes from a local
        // named localJreq that the generated code must declare; for any other return type it is
        // read from scope.
        if (CJournalRequest.class.isAssignableFrom(parameterType)) {
            if (returnType.equals(EntrySet.class) || returnType.equals(Entry.class)) {
                return "localJreq";
            } else {
                return getScopeMethodCall("getCurrentJournalRequest");
            }
        }
        // The value from scope.getCurrent(SearchEngine.class) is cast to SearchEngine<?,?>, so the
        // simple name used in the cast must be imported for the generated code to compile.
        if (SearchEngine.class.isAssignableFrom(parameterType)) {
            addImport.accept(SearchEngine.class.getName());
            return "(" + SearchEngine.class.getSimpleName() + "<?,?>)" + getScopeCurrentMethodCall(SearchEngine.class);
        }
        if (TractionUrlGenerator.class.isAssignableFrom(parameterType)) {
            return getScopeMethodCall("getCurrentUrlGenerator");
        }
        if (PrintWriter.class.isAssignableFrom(parameterType)) {
            return LOCAL_VARIABLE_NAME_OUT;
        }
        if (TractionRequest.class.isAssignableFrom(parameterType)) {
            // The name passed already holds the chain getContext().getRequest, so the request is
            // read from the scope's context rather than through a current-object accessor.
            return getScopeMethodCall("getContext().getRequest()");
        }
        // Each listed type maps to scope.getCurrent followed by its simple name, for example Label
        // to getCurrentLabel; list order decides which accessor a parameter type assignable to
        // several entries gets.
        for (final Class<?> type : getHasScopeGetCurrentMethodTypes()) {
            if (type.isAssignableFrom(parameterType)) {
                return getScopeMethodCall("getCurrent" + type.getSimpleName());
            }
        }
        // No rule matched; generate converts this null into an exception.
        return null;
    }
    
    /**
     * Resolves a formula string. The exact values auto and attributes are handled before any
     * splitting; every other formula is cut at its first colon into a kind and a specification,
     * and the kind is compared case-insensitively. Example: attribute:color:red gives kind
     * attribute and specification color:red, while variable alone gives kind variable with a null
     * specification, which the variable builder rejects.
     */
    private static final String getCustomCodeArgument(final Class<?> returnType,
            final Parameter param, final String formula, final Consumer<String> addImport) {
        // These equality checks are case-sensitive while the switch below lowercases, so Auto with
        // no colon falls to the default branch and is rejected, and Attributes with no colon
        // reaches the attributes case with a null specification, which parse rejects.
        if ("auto".equals(formula)) {
            return getAutomaticCodeForArgument(returnType, param, addImport);
        } else if ("attributes".equals(formula)) {
            return getArgumentCodeForAttributesToMapStructure(param, addImport);
        }
        final String type;
        final String spec;
        final int colon = formula.indexOf(':');
        if (colon == -1) {
            type = formula;
            spec = null;
        } else {
            type = formula.substring(0, colon);
            spec = formula.substring(colon + 1);
        }
        // Only the kind is lowercased; the specification keeps its case, so later matching such as
        // the current-object names stays case-sensitive.
        return switch (type.toLowerCase()) {
            case "current"
                    -> getArgumentCodeFromCurrentObject(param, spec, addImport);
            case "attribute"
                    -> getArgumentCodeForSingleAttributeValue(param, spec, addImport);
            case "firstattribute"
                    -> getArgumentCodeForFirstDefinedAttributeValue(param, spec, addImport);
            case "attributes"
                    -> getArgumentCodeForAttributeValues(param, spec, addImport);
            case "variable"
                    -> getArgumentCodeForVariableValue(param, spec, addImport);
            default -> throw new IllegalArgumentFormulaException("Unrecognized formula " + formula);
        };
    }
    
    /**
     * Parsed form of an attribute specification: a list of attribute names and an optional default
     * value. Only the first colon separates the two, so a default may itself contain colons.
     * Example: color:red:blue gives names [color] and default red:blue.
     */
    private static final class AttributeSpecification {
        public final ImmutableList<String> names;
        public final String defaultValue;
        
        /**
         * Rejects a null specification; otherwise splits at the first colon and leaves the default
         * null when there is no colon. The name part becomes trimmed non-empty elements via
         * StringUtil, with duplicates removed in first-seen order. A name part yielding no
         * elements gives an empty list, which callers reject. A trailing colon, as in color:,
         * gives an empty-string default rather than null.
         */
        static final AttributeSpecification parse(final String spec) {
            if (spec == null) {
                throw new IllegalArgumentFormulaException("missing a specification.");
            }
            final int colon = spec.indexOf(':');
            final String namesSpec;
            final String defaultValue;
            if (colon == -1) {
                defaultValue = null;
                namesSpec = spec;
            } else {
                defaultValue = spec.substring(colon + 1);
                namesSpec = spec.substring(0, colon);
            }
            return new AttributeSpecification(ImmutableList.copyOf(StringUtil.getTrimmedNonEmptyListElements(namesSpec).distinct().iterator()),
                    defaultValue);
        }
        
        private AttributeSpecification(final ImmutableList<String> names, final String defaultValue) {
            this.names= names;
            this.defaultValue = defaultValue;
        }
        
        public final ImmutableList<String> getNames() {
            return names;
        }
        
        public final boolean hasNoNames() {
            return names.isEmpty();
        }
        
        public final boolean hasMultipleNames() {
            return names.size() > 1;
        }
        
        /**
         * List.getFirst throws on an empty list, so callers test hasNoNames first; with several
         * names this yields only the first one.
         */
        public final String getSingleName() {
            return names.getFirst();
        }
        
        public final String getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Handles current:<kind>. A null, empty or whitespace-only kind is rejected, and the kind must
     * be exactly one of user, project, entry, attachment or file in lowercase. The chosen helper
     * then checks that the parameter type fits that current object.
     */
    private static final String getArgumentCodeFromCurrentObject(final Parameter param,
            final String spec, final Consumer<String> addImport) {
        if (StringUtils.isBlank(spec)) {
            throw new IllegalArgumentFormulaException("current: missing a specification for current object type");
        }
        return switch (spec) {
            case "user" 
                    -> getArgumentCodeFromCurrentUser(param, addImport);
            case "project" 
                    -> getArgumentCodeFromCurrentProject(param, addImport);
            case "entry"
                    -> getArgumentCodeFromCurrentEntry(param, addImport);
            case "attachment"
                    -> getArgumentCodeFromCurrentAttachment(param, addImport);
            case "file"
                    -> getArgumentCodeFromCurrentFile(param, addImport);
            default -> throw new IllegalArgumentFormulaException("current: unrecognized current object type '" + spec + "'");
        };
    }
    
    /**
     * Handles attribute:<name>[:default]. Exactly one distinct name must remain after parsing, so
     * a list naming the same attribute twice collapses to one and is accepted.
     */
    private static final String getArgumentCodeForSingleAttributeValue(final Parameter param,
            final String spec, final Consumer<String> addImport) {
        final AttributeSpecification attr = AttributeSpecification.parse(spec);
        if (attr.hasNoNames()) {
            throw new IllegalArgumentFormulaException("attributes: missing a specification.");
        }
        if (attr.hasMultipleNames()) {
            throw new IllegalArgumentFormulaException("attribute: does not support multiple attribute names");
        }
        return getArgumentCodeForSingleAttributeValueImpl(param, attr, addImport);
    }
    
    /**
     * Chooses the expression shape from the parameter type. Arrays and varargs of
     * string-convertible elements get an array built from a stream, Stream and Iterable types with
     * one convertible type argument get stream-based code, and String gets the plain
     * getAttributeValue call. Everything else, including those shapes with an unsupported element
     * type, falls through to JavaCodeGenUtil's string conversion of that call. Example: an int
     * parameter with color:red gets the conversion wrapped around a getAttributeValue call built
     * from the name color, scope and the literal red.
     */
    private static final String getArgumentCodeForSingleAttributeValueImpl(final Parameter param,
            final AttributeSpecification attr, final Consumer<String> addImport) {
        final Class<?> parameterType = param.getType();
        if (parameterType.isArray()) {
            final Class<?> elementType = parameterType.getComponentType();
            if (isStringCompatibleOrConvertible(elementType)) {
                return getAttributeValueToArrayExpression(elementType, attr, addImport);
            }
        } else if (param.isVarArgs()) {
            if (isStringCompatibleOrConvertible(parameterType)) {
                return getAttributeValueToArrayExpression(parameterType, attr, addImport);
            }
        } else if (Stream.class.equals(parameterType)) {
            final Class<?> oneSupportedTypeParameter = getOneSupportedTypeParameter(param);
            if (oneSupportedTypeParameter != null) {
                return getStreamArgumentCodeForAttributeValue(oneSupportedTypeParameter, attr, addImport);
            }
        } else if (Iterable.class.isAssignableFrom(parameterType)) {
            final Class<?> oneSupportedTypeParameter = getOneSupportedTypeParameter(param);
            if (oneSupportedTypeParameter != null) {
                return getIterableArgumentCodeForAttributeValue(parameterType, oneSupportedTypeParameter, attr, addImport);
            }
        } else if (String.class.isAssignableFrom(parameterType)) {
            return getAttributeValueMethodCall(attr);
        } 
        // A conversion failure is rethrown as IllegalArgumentFormulaException carrying the
        // parameter and the cause's message.
        try {
            return JavaCodeGenUtil.getStringToTypeExpression(parameterType,
                    getAttributeValueMethodCall(attr), addImport);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentFormulaException(
                    "Can't determine how to use an attribute value as an argument for parameter "
                            + param + " (" + e.getMessage() + ")");
        }
    }
    
    /**
     * Handles firstattribute:<names>[:default]. With one name it produces exactly what attribute
     * would, through the single-value path. With several names it repeats that path's type
     * dispatch but calls the first-defined helpers, which receive every name.
     */
    private static final String getArgumentCodeForFirstDefinedAttributeValue(final Parameter param,
            final String spec, final Consumer<String> addImport) {
        final AttributeSpecification attr = AttributeSpecification.parse(spec);
        if (attr.hasNoNames()) {
            throw new IllegalArgumentFormulaException("firstattribute: missing a specification.");
        }
        if (!attr.hasMultipleNames()) {
            return getArgumentCodeForSingleAttributeValueImpl(param, attr, addImport);
        }
        final Class<?> parameterType = param.getType();
        if (parameterType.isArray()) {
            final Class<?> elementType = parameterType.getComponentType();
            if (isStringCompatibleOrConvertible(elementType)) {
                return getFirstDefinedAttributeValueToArrayExpression(elementType, attr, addImport);
            }
        } else if (param.isVarArgs()) {
            if (isStringCompatibleOrConvertible(parameterType)) {
                return getFirstDefinedAttributeValueToArrayExpression(parameterType, attr, addImport);
            }
        } else if (Stream.class.equals(parameterType)) {
            final Class<?> oneSupportedTypeParameter = getOneSupportedTypeParameter(param);
            if (oneSupportedTypeParameter != null) {
                return getStreamArgumentCodeForFirstDefinedAttributeValue(oneSupportedTypeParameter, attr, addImport);
            }
        } else if (Iterable.class.isAssignableFrom(parameterType)) {
            final Class<?> oneSupportedTypeParameter = getOneSupportedTypeParameter(param);
            if (oneSupportedTypeParameter != null) {
                return getIterableArgumentCodeForFirstDefinedAttributeValue(parameterType, 
                        oneSupportedTypeParameter, attr, addImport);
            }
        } else if (String.class.isAssignableFrom(parameterType)) {
            return getFirstDefinedAttributeValueMethodCall(attr);
        } 
        try {
            return JavaCodeGenUtil.getStringToTypeExpression(parameterType,
                    getFirstDefinedAttributeValueMethodCall(attr), addImport);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentFormulaException(
                    "Can't determine how to use first defined attribute value as an argument for parameter "
                            + param + " (" + e.getMessage() + ")");
        }
    }
    
    /**
     * Handles attributes:<names> for the several values of one attribute. A default is refused,
     * and only array, varargs, Stream and Iterable parameters with a convertible element are
     * accepted. A String or scalar parameter, or an unsupported element type, reaches the final
     * throw. With several names the stream builder uses only the first.
     */
    private static final String getArgumentCodeForAttributeValues(final Parameter param,
            final String spec, final Consumer<String> addImport) {
        final AttributeSpecification attr = AttributeSpecification.parse(spec);
        if (attr.hasNoNames()) {
            throw new IllegalArgumentFormulaException("attributes: missing a specification.");
        }
        if (attr.getDefaultValue() != null) {
            throw new IllegalArgumentFormulaException("attributes: does not support default value.");
        }
        final Class<?> parameterType = param.getType();
        if (parameterType.isArray()) {
            final Class<?> elementType = parameterType.getComponentType();
            if (isStringCompatibleOrConvertible(elementType)) {
                return getAttributeValuesToArrayExpression(elementType, attr, addImport);
            }
        } else if (param.isVarArgs()) {
            if (isStringCompatibleOrConvertible(parameterType)) {
                return getAttributeValuesToArrayExpression(parameterType, attr, addImport);
            }
        } else if (Stream.class.equals(parameterType)) {
            final Class<?> oneSupportedTypeParameter = getOneSupportedTypeParameter(param);
            if (oneSupportedTypeParameter != null) {
                return getStreamArgumentCodeForAttributeValues(oneSupportedTypeParameter, attr, addImport);
            }
        } else if (Iterable.class.isAssignableFrom(parameterType)) {
            final Class<?> oneSupportedTypeParameter = getOneSupportedTypeParameter(param);
            if (oneSupportedTypeParameter != null) {
                return getIterableArgumentCodeForAttributeValues(parameterType, 
                        oneSupportedTypeParameter, attr, addImport);
            }
        }
        throw new IllegalArgumentException(
                "Can't determine how to use multiple attribute values as an argument for parameter " + param);
    }
    
    /**
     * Handles the bare attributes formula, which passes all tag attributes at once; the parameter
     * type must equal Map or GetProperty exactly, so a parameter declared as a subtype such as
     * HashMap is rejected.
     */
    private static final String getArgumentCodeForAttributesToMapStructure(final Parameter param,
            final Consumer<String> addImport) {
        final Class<?> type = param.getType();
        if (Map.class.equals(type)) {
            return getArgumentCodeForAttributesToMap(param, addImport);
        } else if (GetProperty.class.equals(type)) {
            return getArgumentCodeForAttributesToGetProperty();
        }
        throw new IllegalArgumentFormulaException(
                "Can't determine how to use all tag attributes as an argument for parameter " + param);
    }
    
    /**
     * Builds an attributeValueToStream call on the single name, scope and default literal, then
     * appends .map with a string-to-type function unless the element type is String. Example: for
     * Integer elements the stream of strings is mapped element by element to Integer.
     */
    private static final String getStreamArgumentCodeForAttributeValue(
            final Class<?> typeArg, final AttributeSpecification attr, final Consumer<String> addImport) {
        final String streamStringsCode = JavaCodeGenUtil.getMethodCall(
                TAG_METHOD_NAME_ATTRIBUTE_VALUE_TO_STREAM,
                JavaCodeGenUtil.getStringLiteralExpression(attr.getSingleName()),
                LOCAL_VARIABLE_NAME_SCOPE,
                JavaCodeGenUtil.getStringLiteralExpression(attr.getDefaultValue()));
        if (String.class.isAssignableFrom(typeArg)) {
            return streamStringsCode;
        }
        return streamStringsCode + "." + JavaCodeGenUtil.getMethodCall("map", 
                JavaCodeGenUtil.getStringToTypeFunctionExpression(typeArg, addImport));
    }
    
    /**
     * Same shape as the single-name stream builder, but calls firstDefinedAttributeValueToStream
     * and builds its first argument from every name converted to a string literal.
     */
    private static final String getStreamArgumentCodeForFirstDefinedAttributeValue(
            final Class<?> typeArg, final AttributeSpecification attr, final Consumer<String> addImport) {
        final String streamStringsCode = JavaCodeGenUtil.getMethodCall(
                TAG_METHOD_NAME_FIRST_DEFINED_ATTRIBUTE_VALUE_TO_STREAM,
                JavaCodeGenUtil.getMethodCall(
                    StringUtil.join(attr.getNames().stream().map(JavaCodeGenUtil::getStringLiteralExpression).iterator(), ", ")),
                LOCAL_VARIABLE_NAME_SCOPE,
                JavaCodeGenUtil.getStringLiteralExpression(attr.getDefaultValue()));
        if (String.class.isAssignableFrom(typeArg)) {
            return streamStringsCode;
        }
        return streamStringsCode + "." + JavaCodeGenUtil.getMethodCall("map", 
                JavaCodeGenUtil.getStringToTypeFunctionExpression(typeArg, addImport));
    }
    
    /**
     * Same shape for attributeValues, passing only the first name with scope and the default
     * literal; its caller has already refused a default, so the third argument is built from a
     * null default.
     */
    private static final String getStreamArgumentCodeForAttributeValues(
            final Class<?> typeArg, final AttributeSpecification attr, final Consumer<String> addImport) {
        final String streamStringsCode = JavaCodeGenUtil.getMethodCall(
                TAG_METHOD_NAME_ATTRIBUTE_VALUES_TO_STREAM,
                JavaCodeGenUtil.getStringLiteralExpression(attr.getSingleName()),
                LOCAL_VARIABLE_NAME_SCOPE,
                JavaCodeGenUtil.getStringLiteralExpression(attr.getDefaultValue()));
        if (String.class.isAssignableFrom(typeArg)) {
            return streamStringsCode;
        }
        return streamStringsCode + "." + JavaCodeGenUtil.getMethodCall("map", 
                JavaCodeGenUtil.getStringToTypeFunctionExpression(typeArg, addImport));
    }
    
    /**
     * Adapts the attribute stream to the parameter's Iterable type. Set types collect with
     * Collectors.toSet and add that import, and other Collection types such as List use
     * Stream.toList. Any other Iterable gets a lambda whose iterator() rebuilds the stream, so
     * each iteration reads the attribute again. Set is tested first because every Set is also a
     * Collection.
     */
    private static final String getIterableArgumentCodeForAttributeValue(
            final Class<?> iterableType, final Class<?> typeArg, final AttributeSpecification attr,
            final Consumer<String> addImport) {
        if (Set.class.isAssignableFrom(iterableType)) {
            addImport.accept(Collectors.class.getName());
            return getStreamArgumentCodeForAttributeValue(typeArg, attr, addImport) + "." 
                    + JavaCodeGenUtil.getMethodCall("collect", 
                            "Collectors.toSet()");
        } else if (Collection.class.isAssignableFrom(iterableType)) {
            return getStreamArgumentCodeForAttributeValue(typeArg, attr, addImport) + "." 
                    + JavaCodeGenUtil.getMethodCall("toList");
        }
        return "() -> " + getStreamArgumentCodeForAttributeValue(typeArg, attr, addImport) + ".iterator()";
    }
    
    /**
     * Same three-way adaptation as for a single attribute, applied to the first-defined stream.
     */
    private static final String getIterableArgumentCodeForFirstDefinedAttributeValue(
            final Class<?> iterableType, final Class<?> typeArg, final AttributeSpecification attr,
            final Consumer<String> addImport) {
        if (Set.class.isAssignableFrom(iterableType)) {
            addImport.accept(Collectors.class.getName());
            return getStreamArgumentCodeForFirstDefinedAttributeValue(typeArg, attr, addImport) + "." 
                    + JavaCodeGenUtil.getMethodCall("collect", 
                            "Collectors.toSet()");
        } else if (Collection.class.isAssignableFrom(iterableType)) {
            return getStreamArgumentCodeForFirstDefinedAttributeValue(typeArg, attr, addImport) + "." 
                    + JavaCodeGenUtil.getMethodCall("toList");
        }
        return "() -> " + getStreamArgumentCodeForFirstDefinedAttributeValue(typeArg, attr, addImport) + ".iterator()";
    }
    
    /**
     * Same three-way adaptation, applied to the stream of all values of one attribute.
     */
    private static final String getIterableArgumentCodeForAttributeValues(
            final Class<?> iterableType, final Class<?> typeArg, final AttributeSpecification attr,
            final Consumer<String> addImport) {
        if (Set.class.isAssignableFrom(iterableType)) {
            addImport.accept(Collectors.class.getName());
            return getStreamArgumentCodeForAttributeValues(typeArg, attr, addImport) + "." 
                    + JavaCodeGenUtil.getMethodCall("collect", 
                            "Collectors.toSet()");
        } else if (Collection.class.isAssignableFrom(iterableType)) {
            return getStreamArgumentCodeForAttributeValues(typeArg, attr, addImport) + "." 
                    + JavaCodeGenUtil.getMethodCall("toList");
        }
        return "() -> " + getStreamArgumentCodeForAttributeValues(typeArg, attr, addImport) + ".iterator()";
    }
    
    /**
     * Handles variable:<name>[:default]. The name is the text before the first colon and the
     * default is everything after it. A default starting with -> is Java code for a supplier, a
     * plain default is allowed only for String parameters, and no default yields a two-argument
     * getVariable call. Example: variable:count:->Foo.bar() gives name count and supplier code
     * Foo.bar(), which getSupplierArgument then qualifies.
     */
    private static final String getArgumentCodeForVariableValue(final Parameter param,
            final String spec, final Consumer<String> addImport) {
        if (spec == null) {
            throw new IllegalArgumentFormulaException("variable formula had no name");
        }
        final String name;
        final String defaultValue;
        final int colon = spec.indexOf(':');
        // A colon at index 0 means an empty name, as in the formula variable::x, whose
        // specification is :x.
        if (colon == 0) {
            throw new IllegalArgumentFormulaException("variable formula expcting name, found another colon");
        }
        if (colon == -1) {
            name = spec;
            defaultValue = null;
        } else {
            name = spec.substring(0, colon);
            defaultValue = spec.substring(colon + 1);
        }
        if (defaultValue != null) {
            // Example: a default of ->() -> 5 leaves code () -> 5, which getSupplierArgument
            // returns unchanged; a bare -> leaves empty code and is rejected.
            if (defaultValue.startsWith("->")) {
                final String code = defaultValue.substring(2);
                if (code.isEmpty()) {
                    throw new IllegalArgumentFormulaException(
                            "No code specified for default value supplier after '->'.");
                }
                return JavaCodeGenUtil.getMethodCall(
                        TAG_METHOD_NAME_GET_VARIABLE,
                        LOCAL_VARIABLE_NAME_SCOPE, 
                        JavaCodeGenUtil.getStringLiteralExpression(name),
                        getSupplierArgument(code));
            }
            // The plain default is passed as a string literal third argument, so it only fits
            // String parameters; any other parameter type with a plain default is rejected.
            if (String.class.isAssignableFrom(param.getType())) {
                return JavaCodeGenUtil.getMethodCall(
                        TAG_METHOD_NAME_GET_VARIABLE,
                        LOCAL_VARIABLE_NAME_SCOPE, 
                        JavaCodeGenUtil.getStringLiteralExpression(name),
                        JavaCodeGenUtil.getStringLiteralExpression(defaultValue));
            }
            throw new IllegalArgumentFormulaException(
                    "can't use string default value with ");
        }
        return JavaCodeGenUtil.getMethodCall(
                TAG_METHOD_NAME_GET_VARIABLE,
                LOCAL_VARIABLE_NAME_SCOPE, 
                JavaCodeGenUtil.getStringLiteralExpression(name));
    }
    
    /**
     * Builds an array by streaming the attribute values and calling toArray with a constructor
     * reference on the element's simple name, so the element class is imported first. Replacing $
     * with . turns a nested class's binary name into its source form, e.g. Outer$Kind into
     * Outer.Kind.
     */
    private static final String getAttributeValueToArrayExpression(final Class<?> type,
            final AttributeSpecification attr, final Consumer<String> addImport) {
        addImport.accept(type.getName().replace('$', '.'));
        return getStreamArgumentCodeForAttributeValue(type, attr, addImport) + "." 
                + JavaCodeGenUtil.getMethodCall("toArray", type.getSimpleName() + "[]::new");
    }
    
    /**
     * Array form of the first-defined stream, built the same way as the single-attribute array.
     */
    private static final String getFirstDefinedAttributeValueToArrayExpression(final Class<?> type,
            final AttributeSpecification attr, final Consumer<String> addImport) {
        addImport.accept(type.getName().replace('$', '.'));
        return getStreamArgumentCodeForFirstDefinedAttributeValue(type, attr, addImport) + "." 
                + JavaCodeGenUtil.getMethodCall("toArray", type.getSimpleName() + "[]::new");
    }
    
    /**
     * Array form of the multi-value stream, built the same way as the single-attribute array.
     */
    private static final String getAttributeValuesToArrayExpression(final Class<?> type,
            final AttributeSpecification attr, final Consumer<String> addImport) {
        addImport.accept(type.getName().replace('$', '.'));
        return getStreamArgumentCodeForAttributeValues(type, attr, addImport) + "." 
                + JavaCodeGenUtil.getMethodCall("toArray", type.getSimpleName() + "[]::new");
    }
    
    /**
     * Attempts to determine whether a simple class name is used in front of
     * :: or . in a supplier expression, and if so resolves it to a class.
     *
     * @param argumentSpec a spec that might be a class method or static field
     * with only a suffix of the full class name
     * @return a full spec if possible, or the input spec if not
     */
    private static final String getSupplierArgument(String argumentSpec) {
        // Text already written as a lambda needs no class resolution, so it is returned before any
        // qualifier checks.
        if (argumentSpec.startsWith("() ->") || argumentSpec.startsWith("()->")) {
            return argumentSpec;
        }
        final int openParen = argumentSpec.indexOf('(');
        final int dot = argumentSpec.indexOf('.');
        final int doubleColon = argumentSpec.indexOf("::");
        // A leading or trailing dot or :: cannot be part of a qualified name, so text such as
        // .bar() or Foo:: is refused.
        if (dot == 0 || StringUtil.endsWith(argumentSpec, '.')) {
            throw new IllegalArgumentFormulaException("Supplier expression cannot start or end with . qualifier.");
        }
        if (doubleColon == 0 || doubleColon == argumentSpec.length() - 2) {
            throw new IllegalArgumentFormulaException("Supplier expression cannot start or end with :: qualifier.");
        }
        // The dot branch takes precedence: when both . and :: occur, only this branch runs and its
        // result is returned. Text starting with scope. already refers to the generated local and
        // is kept as is.
        if (dot != -1) {
            if (argumentSpec.startsWith("scope.")) {
                return argumentSpec;
            }
            // The qualifier is only examined when the dot comes before the first '(', so dots
            // inside call arguments are ignored. An uppercase first character sends the text before
            // the dot to resolveClass.
            if (openParen == -1 || dot < openParen) {
                final char start = argumentSpec.charAt(0);
                if (Character.isUpperCase(start)) {
                    // Example: in Foo.bar() the dot is at 3 and the parenthesis at 7, so Foo is
                    // resolved and the result is Foo's canonical name followed by .bar();
                    // helper.make() starts lowercase and is returned unchanged.
                    return resolveClass(argumentSpec.substring(0, dot)).getCanonicalName()
                            + argumentSpec.substring(dot);
                }
            }
            return argumentSpec;
        }
        if (doubleColon != -1) {
            if (argumentSpec.startsWith("scope::")) {
                return argumentSpec;
            }
            // For "::", an uppercase first character sends the text before "::" to resolveClass,
            // and "::" with the remainder is appended.
            if (openParen == -1 || doubleColon < openParen) {
                final char start = argumentSpec.charAt(0);
                if (Character.isUpperCase(start)) {
                    // Example: Foo::create has no dot and :: at index 3, giving Foo's canonical
                    // name followed by ::create.
                    return resolveClass(argumentSpec.substring(0, doubleColon)).getCanonicalName()
                            + "::" + argumentSpec.substring(doubleColon + 2);
                }
            }
        }
        return argumentSpec;
    }
    
    /**
     * Looks the name up through JavaCodeGenUtil.findKnownClass. An I/O failure during the lookup
     * becomes UncheckedIOException, while an unknown name becomes a formula error that names it.
     */
    private static final Class<?> resolveClass(final String className) {
        try {
            return JavaCodeGenUtil.findKnownClass(className);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        } catch (final ClassNotFoundException e) {
            throw new IllegalArgumentFormulaException("Can't resolve apparent class name " 
            + className + ": " + e);
        }
    }
    
    /**
     * Returns the single type argument of a generic parameter when it is a usable
     * string-convertible element, else null. A raw type, or one with zero or several type
     * arguments, also gives null, which callers treat as unsupported. Example: List<? extends
     * Integer> gives Integer, and List<String> gives String.
     */
    private static final Class<?> getOneSupportedTypeParameter(final Parameter param) {
        if (param.getParameterizedType() instanceof final ParameterizedType type) {
            final Type[] args = type.getActualTypeArguments();
            if (args.length == 1) {
                return getOneSupportedTypeParameter(args[0]);
            }
        }
        return null;
    }
    
    /**
     * Turns all attributes into a Map argument through
     * getAttributesAsGetProperty(scope).getAllProperties(), and requires both key and value type
     * arguments to be string-convertible. Map<String, String> receives that result directly. Any
     * other supported pairing, such as Map<String, Object>, gets it wrapped in new HashMap<>(...)
     * with the HashMap import added. A raw Map, or one whose type arguments are missing, reaches
     * the final throw.
     */
    private static final String getArgumentCodeForAttributesToMap(final Parameter param, final Consumer<String> addImport) {
        if (param.getParameterizedType() instanceof final ParameterizedType type) {
            final Type[] args = type.getActualTypeArguments();
            if (args.length == 2) {
                final Class<?> keyType = getOneSupportedTypeParameter(args[0]);
                if (keyType == null) {
                    throw new IllegalArgumentFormulaException(
                            "Can't determine how to handle the Map key type argument for parameter " 
                            + param);
                }
                final Class<?> valueType = getOneSupportedTypeParameter(args[1]);
                if (valueType == null) {
                    throw new IllegalArgumentFormulaException(
                            "Can't determine how to handle the Map value type argument for parameter " 
                            + param);
                }
                final String base = getArgumentCodeForAttributesToGetProperty() + ".getAllProperties()";
                if (String.class.equals(keyType) && String.class.equals(valueType)) {
                    return base;
                }
                addImport.accept(HashMap.class.getName());
                return "new HashMap<>(" + base + ")";
            }
        }
        throw new IllegalArgumentFormulaException(
                "Can't determine how to handle the Map value type argument for parameter " 
                + param);
    }
    
    /**
     * Accepts only a parameter declared exactly as User and reads it from scope.getCurrentUser();
     * any other type, including a subtype, is rejected.
     */
    private static final String getArgumentCodeFromCurrentUser(final Parameter param, final Consumer<String> addImport) {
        if (User.class.equals(param.getType())) {
            return getScopeMethodCall("getCurrentUser");
        }
        throw new IllegalArgumentFormulaException(
                "Can't determine how to determine how to get an argument from a User for parameter "
                + param);
    }
    
    /**
     * Accepts only a parameter declared exactly as Project and reads it from
     * scope.getCurrentProject().
     */
    private static final String getArgumentCodeFromCurrentProject(final Parameter param, final Consumer<String> addImport) {
        if (Project.class.equals(param.getType())) {
            return getScopeMethodCall("getCurrentProject");
        }
        throw new IllegalArgumentFormulaException(
                "Can't determine how to determine how to get an argument from a Project for parameter "
                + param);
    }
    
    /**
     * Starts from scope.getCurrentEntry() and navigates by declared type: Entry is passed as is,
     * Project goes through getContainingProject and TractionId through getTractionId. Types are
     * compared with equals, so supertypes and subtypes of these are not accepted.
     */
    private static final String getArgumentCodeFromCurrentEntry(final Parameter param, final Consumer<String> addImport) {
        final Class<?> type = param.getType();
        final String baseCode = getScopeMethodCall("getCurrentEntry");
        if (Entry.class.equals(type)) {
            return baseCode;
        } else if (Project.class.equals(type)) {
            return baseCode + "." + JavaCodeGenUtil.getMethodCall("getContainingProject");
        } else if (TractionId.class.equals(type)) {
            return baseCode + "." + JavaCodeGenUtil.getMethodCall("getTractionId");
        }
        throw new IllegalArgumentFormulaException(
                "Can't determine how to determine how to get an argument from an Entry for parameter "
                + param);
    }
    
    /**
     * Starts from scope.getCurrentAttachment(). Attachment and File parameters both receive it
     * directly, Project goes through getProject and TractionId through getTractionId.
     */
    private static final String getArgumentCodeFromCurrentAttachment(final Parameter param, final Consumer<String> addImport) {
        final Class<?> type = param.getType();
        final String baseCode = getScopeMethodCall("getCurrentAttachment");
        if (Attachment.class.equals(type) || File.class.equals(type)) {
            return baseCode;
        } else if (Project.class.equals(type)) {
            return baseCode + "." + JavaCodeGenUtil.getMethodCall("getProject");
        } else if (TractionId.class.equals(type)) {
            return baseCode + "." + JavaCodeGenUtil.getMethodCall("getTractionId");
        }
        throw new IllegalArgumentFormulaException(
                "Can't determine how to determine how to get an argument from an Attachment for parameter "
                + param);
    }
    
    /**
     * Mirrors the attachment rule from scope.getCurrentFile(), accepting File or Attachment
     * directly and Project through getProject; a TractionId parameter is rejected here.
     */
    private static final String getArgumentCodeFromCurrentFile(final Parameter param, final Consumer<String> addImport) {
        final Class<?> type = param.getType();
        final String baseCode = getScopeMethodCall("getCurrentFile");
        if (File.class.equals(type) || Attachment.class.equals(type)) {
            return baseCode;
        } else if (Project.class.equals(type)) {
            return baseCode + "." + JavaCodeGenUtil.getMethodCall("getProject");
        }
        throw new IllegalArgumentFormulaException(
                "Can't determine how to determine how to get an argument from a File for parameter "
                + param);
    }
    
    /**
     * Shared by the GetProperty and Map cases: calls the generated class's
     * getAttributesAsGetProperty helper with the scope local.
     */
    private static final String getArgumentCodeForAttributesToGetProperty() {
        return JavaCodeGenUtil.getMethodCall("getAttributesAsGetProperty", 
                LOCAL_VARIABLE_NAME_SCOPE);
    }

    /**
     * Accepts a type argument that is a plain class passing isStringCompatibleOrConvertible, or a
     * wildcard resolved through its bounds. Parameterized or type-variable arguments, as in
     * List<List<String>> or List<T>, give null.
     */
    private static final Class<?> getOneSupportedTypeParameter(final Type typeArg) {
        if (typeArg instanceof final Class<?> oneParameterType
                && isStringCompatibleOrConvertible(oneParameterType)) {
            return oneParameterType;
        } else if (typeArg instanceof final WildcardType wildType) {
            return getOneSupportedTypeParameter(wildType);
        }
        return null;
    }
    
    /**
     * Resolves a wildcard from its bounds. Without a lower bound the single upper bound decides,
     * so ? gives Object and ? extends Long gives Long. With a lower bound, the upper bound must be
     * absent or Object, so ? super Integer gives Integer. A bound class that fails the
     * convertibility test gives null.
     */
    private static final Class<?> getOneSupportedTypeParameter(final WildcardType wildType) {
        final Type[] lower = wildType.getLowerBounds();
        final Type[] upper = wildType.getUpperBounds();
        final Class<?> lowerCls;
        if (lower.length == 1 && lower[0] instanceof final Class<?> lowerBound) {
            lowerCls = lowerBound;
        } else {
            lowerCls = null;
        }
        final Class<?> upperCls;
        if (upper.length == 1 && upper[0] instanceof final Class<?> upperBound) {
            upperCls = upperBound;
        } else {
            upperCls = null;
        }
        if (lowerCls == null) {
            if (isStringCompatibleOrConvertible(upperCls)) {
                return upperCls;
            }
        } else if ((upperCls == null || Object.class.equals(upperCls))
                && isStringCompatibleOrConvertible(lowerCls)) {
            return lowerCls;
        }
        return null;
    }
    
    /**
     * String-convertible here means Object, CharSequence, String, any primitive, any enum, or a
     * boxed primitive as JavaCodeGenUtil defines it. These are the element and key/value types the
     * array, stream, iterable and map builders accept.
     */
    private static final boolean isStringCompatibleOrConvertible(final Class<?> type) {
        if (Object.class.equals(type) || CharSequence.class.equals(type)
                || String.class.equals(type) || type.isPrimitive() 
                || type.isEnum() || JavaCodeGenUtil.isBoxedPrimitiveType(type)) {
            return true;
        }
        return false;
    }
    
    /**
     * Types the automatic rule maps to scope.getCurrent plus their simple name; a new array is
     * built on every call, and its order is the matching order.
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
            Section.class
        };
    }
    
    /**
     * Builds a getAttributeValue call from the single name literal, the scope local and the
     * default literal. Callers reach it only after ensuring the specification holds one name.
     */
    private static final String getAttributeValueMethodCall(final AttributeSpecification attr) {
        return JavaCodeGenUtil.getMethodCall(TAG_METHOD_NAME_GET_ATTRIBUTE_VALUE,
                JavaCodeGenUtil.getStringLiteralExpression(attr.getSingleName()),
                LOCAL_VARIABLE_NAME_SCOPE,
                JavaCodeGenUtil.getStringLiteralExpression(attr.getDefaultValue()));
    }
    
    /**
     * Places the scope local first and then one string literal per name, the reverse of
     * getAttributeValue's name-then-scope order. Example: names [a, b] give the arguments scope,
     * then the literals for a and b, for getFirstAttributeValue.
     */
    private static final String getFirstDefinedAttributeValueMethodCall(final AttributeSpecification attr) {
        final List<String> names = attr.getNames();
        final List<String> args = new ArrayList<>(names.size() + 1);
        args.add(LOCAL_VARIABLE_NAME_SCOPE);
        names.stream().map(JavaCodeGenUtil::getStringLiteralExpression).forEach(args::add);
        return JavaCodeGenUtil.getMethodCall(TAG_METHOD_NAME_GET_FIRST_DEFINED_ATTRIBUTE_VALUE, args);
    }
    
    /**
     * Presents a method name, or a chained path such as getContext().getRequest, to getMethodCall
     * as a no-argument call on the scope local; for example getCurrentUser is read from scope.
     */
    private static final String getScopeMethodCall(final String methodName) {
        return JavaCodeGenUtil.getMethodCall(LOCAL_VARIABLE_NAME_SCOPE 
                + "." + methodName);
    }
    
    /**
     * Builds a scope.getCurrent call whose argument is a class literal such as SearchEngine.class,
     * for lookups keyed by type.
     */
    private static final String getScopeCurrentMethodCall(final Class<?> type) {
        return JavaCodeGenUtil.getMethodCall(
                LOCAL_VARIABLE_NAME_SCOPE + ".getCurrent", 
                type.getSimpleName() + ".class");
    }
}
