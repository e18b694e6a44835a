/*
 * Builds the Java source text of a protected final method signature that overrides the single
 * abstract method declared on a given Tag subclass, and collects the imports that text needs.
 * getInstance first locates and validates that method by reflection through getMethod, then
 * buildSignature writes the return type, name, parameter list and throws clause. Every type named
 * in the signature is sent to an import consumer as it is written. The finished string and the
 * immutable import set are fixed at construction and returned unchanged by the two getters.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.tools.codegen.java.Import;
import com.bralatix.tools.codegen.java.JavaReflectUtil;
import com.bralatix.tools.codegen.java.MethodSignatureGenerator;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A {@link MethodSignatureGenerator} implementation which is capable of
 * generating an appropriate signature by reflecting on the data of some
 * class extending {@link Tag} which it is associated with, where the signature
 * is needed to support the implementation of some subclass of that tag class.
 * <p>
 * This assumes there is an abstract method and just one to combine the ultimate
 * method signature.
 * <p>
 */
final class SimpleGetObjectMethodSignatureGenerator
                implements MethodSignatureGenerator {

    /**
     * importsBuilder::add is the consumer, so imports are recorded while the text is written; the
     * set is built only afterwards, once the signature is complete.
     */
    static final SimpleGetObjectMethodSignatureGenerator getInstance(
            final Class<? extends Tag> parentTagType,
            final Class<?> abstractMethodReturnType) {
        ImmutableSet.Builder<Import> importsBuilder = ImmutableSet.builder();
        String signature =
                buildSignature(parentTagType, abstractMethodReturnType,
                        importsBuilder::add);
        return new SimpleGetObjectMethodSignatureGenerator(
                signature, importsBuilder.build());
    }

    /**
     * Resolves the method before any text is written, so a class with zero or several abstract
     * methods, or a wrong return type, fails here with IllegalArgumentException.
     */
    private static final String buildSignature(
            final Class<? extends Tag> parentTagType,
            final Class<?> abstractMethodReturnType,
            final Consumer<Import> addImport) {
        return buildSignature(parentTagType,
                getMethod(parentTagType, abstractMethodReturnType),
                abstractMethodReturnType, addImport);
    }

    private static final String buildSignature(
            final Class<? extends Tag> parentTagType,
            final Method method,
            final Class<?> abstractMethodReturnType,
            final Consumer<Import> addImport) {
        addImport.accept(Import.forClass(parentTagType));
        addImport.accept(Import.forClass(abstractMethodReturnType));
        // Writes the required return type's simple name; checkSuitableAbstractMethodX has already
        // confirmed that it equals the method's actual return type.
        StringBuilder ret = new StringBuilder("protected final ");
        ret.append(abstractMethodReturnType.getSimpleName())
                .append(' ')
                .append(method.getName())
                .append('(');
        Parameter[] params = method.getParameters();
        if (params.length > 0) {
            List<String> paramStrings = new ArrayList<>();
            for (Parameter param : params) {
                Class<?> type = param.getType();
                String name = param.getName();
                addImport.accept(Import.forClass(type));
                // Reflection reports names such as arg0 and arg1 when a class carries no
                // parameter-name data. Such names are replaced for four known types, and any other
                // type keeps its argN name. For example, (Scope arg0, String arg1) becomes "Scope
                // scope, String arg1".
                if (name.startsWith("arg")) {
                    if (Scope.class.equals(type)) {
                        name = "scope";
                    }
                    else if (CJournalRequest.class.equals(type)) {
                        name = "jrequest";
                    }
                    else {
                        if (ActiveStatusFilter.class.equals(type)) {
                            name = "status";
                        }
                        else if (UserSet.SortOrder.class.equals(type)) {
                            name = "sort";
                        }
                    }

                }
                paramStrings.add(type.getSimpleName() + " " + name);
            }
            // Only reached when there is at least one parameter; a no-argument method produces
            // "()".
            StringUtil.getNullSkippingJoiner(", ")
                    .appendTo(ret, paramStrings);
        }
        ret.append(')');
        // A throws clause is added only if the method declares exceptions, and each exception
        // class is imported as well. For example, a single JournalException yields " throws
        // JournalException".
        Class<?>[] exceptions = method.getExceptionTypes();
        if (exceptions.length > 0) {
            Arrays.stream(exceptions)
                    .map(Import::forClass)
                    .forEach(addImport);
            ret.append(" throws ");
            StringUtil.getNullSkippingJoiner(", ")
                    .appendTo(ret, Arrays.stream(exceptions)
                            .map(Class::getSimpleName)
                            .iterator());
        }
        return ret.toString();
    }

    /**
     * Scans only the methods declared directly on parentTagType, not inherited ones. Exactly one
     * abstract method is accepted: a second one throws at once, and none throws after the loop.
     * Each abstract method is validated as soon as it is found.
     */
    private static final Method getMethod(
            final Class<? extends Tag> parentTagType,
            final Class<?> abstractMethodReturnType) {
        Method suitableMethod = null;
        for (Method method : parentTagType.getDeclaredMethods()) {
            if (JavaReflectUtil.isAbstract(method)) {
                if (suitableMethod != null) {
                    throw new IllegalArgumentException(
                            parentTagType.getName()
                                    + " has more than one abstract method.");
                }
                else {
                    checkSuitableAbstractMethodX(
                            parentTagType,
                            abstractMethodReturnType,
                            method);
                    suitableMethod = method;
                }
            }
        }
        if (suitableMethod == null) {
            throw new IllegalArgumentException(parentTagType.getName()
                    + " does not have any abstract methods to be overridden by"
                    + " the tag class.");
        }
        return suitableMethod;
    }

    /**
     * The return type must be exactly the required class, not a subtype; a method returning Object
     * where EntrySet is required fails the first check. The method must then also be protected.
     */
    private static final void checkSuitableAbstractMethodX(
            final Class<? extends Tag> parentTagType,
            final Class<?> requiredAbstractMethodReturnType,
            final Method abstractMethod) {
        Class<?> actualReturnType = abstractMethod.getReturnType();
        if (!requiredAbstractMethodReturnType.equals(actualReturnType)) {
            throw new IllegalArgumentException(parentTagType.getName()
                    + "::"
                    + abstractMethod.getName()
                    + " is abstract but returns "
                    + actualReturnType.getName()
                    + " rather than "
                    + requiredAbstractMethodReturnType.getName()
                    + ".");
        }
        else if (!JavaReflectUtil.isProtected(abstractMethod)) {
            throw new IllegalArgumentException(parentTagType.getName()
                    + "::"
                    + abstractMethod.getName()
                    + " is abstract and returns "
                    + actualReturnType.getName()
                    + " but is not declared as protected.");
        }
    }

    /**
     * Complete signature text, such as "protected final EntrySet getEntrySet(Scope scope)".
     */
    private final String signature;
    /**
     * Every import the signature text relies on, including the parent tag class.
     */
    private final ImmutableSet<Import> imports;

    private SimpleGetObjectMethodSignatureGenerator(
            final String signature, final ImmutableSet<Import> imports) {
        this.signature = signature;
        this.imports = imports;
    }

    @Override
    final public String getSignatureCode() {
        return signature;
    }

    @Override
    final public Set<Import> getImports() {
        return imports;
    }
}
