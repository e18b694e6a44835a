package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.StringUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The signature of a simple overridden load method, built from an abstract method of a parent {@link Tag} class.
 *
 */
final class SimpleGetObjectMethodSignature implements MethodSignature {

    /**
     * Returns an instance of this class with a signature corresponding to the abstract method in the provided {@link
     * Tag} class that returns the given type.
     *
     * @param parentTagType the parent tag type that declares the appropriate abstract method
     * @param abstractMethodReturnType the type that must be returned by the abstract method
     * @return a corresponding {@link MethodSignature} to override the load method with
     * @throws IllegalArgumentException if the given tag type does not have a suitable abstract method
     */
    static final SimpleGetObjectMethodSignature getInstance(final Class<? extends Tag> parentTagType, final Class<?> abstractMethodReturnType) {
        // Imports are gathered into an ImmutableSet builder, so a type referenced several times
        // (return type, parameter, exception) is listed once and the first insertion order is
        // kept.
        final ImmutableSet.Builder<String> importsBuilder = ImmutableSet.builder();
        // This overload searches the parent tag type for its abstract method, so it throws
        // IllegalArgumentException when no suitable abstract method is declared there.
        final String signature = buildSignature(parentTagType, abstractMethodReturnType, importsBuilder::add);
        return new SimpleGetObjectMethodSignature(signature, importsBuilder.build());
    }

    /**
     * Returns an instance of this class with a signature corresponding to the given method in the given {@link Tag}
     * class.
     *
     * @param parentTagType the parent tag type with the method to override
     * @param method the overridden method declared by the parent tag type
     * @return a corresponding {@link MethodSignature} to override the load method with
     */
    static final SimpleGetObjectMethodSignature getInstance(final Class<? extends Tag> parentTagType, final Method method) {
        final ImmutableSet.Builder<String> importsBuilder = ImmutableSet.builder();
        // The method's own return type is used, so no return type check is done on this path; any
        // declared method can be turned into a signature.
        final String signature = buildSignature(parentTagType, method, method.getReturnType(), importsBuilder::add);
        return new SimpleGetObjectMethodSignature(signature, importsBuilder.build());
    }

    /**
     * Builds the signature of a method overriding the abstract method of the given parent tag type that returns the
     * given type.
     *
     * @param parentTagType the type of the parent tag that declares the method being overridden
     * @param abstractMethodReturnType the {@link Class} of the return value that the abstract method returns
     * @param addImport called for each import that is associated with this method signature (when generating code and
     * compiling the resulting class, the appropriate imports must be made)
     * @return the signature that the generated load method must have
     * @throws IllegalArgumentException if the given tag type does not have a suitable abstract method
     */
    private static final String buildSignature(final Class<? extends Tag> parentTagType, final Class<?> abstractMethodReturnType, final Consumer<String> addImport) {
        // The method lookup happens before any import is added, so a failing lookup leaves the
        // caller's import set untouched.
        return buildSignature(parentTagType, getMethod(parentTagType, abstractMethodReturnType), abstractMethodReturnType, addImport);
    }

    /**
     * Builds the signature of a generated method that overrides the given method of {@code parentTagType}, including
     * its parameters and throws clause.
     *
     * @param parentTagType the type of the parent tag that declares the method being overridden
     * @param method the method in the given type to override
     * @param abstractMethodReturnType the {@link Class} of the return value used in the signature
     * @param addImport called for each import that is associated with this method signature (when generating code and
     * compiling the resulting class, the appropriate imports must be made)
     * @return the signature that the generated load method must have
     */
    private static final String buildSignature(final Class<? extends Tag> parentTagType, final Method method, final Class<?> abstractMethodReturnType, final Consumer<String> addImport) {
        // The parent tag type is imported even though the signature text never names it, because
        // the generated class extends it.
        addImport.accept(parentTagType.getName());
        addImport.accept(abstractMethodReturnType.getName());
        // Every generated override is protected and final, whatever the access of the overridden
        // method; a public abstract method would be narrowed and fail to compile.
        StringBuilder ret = new StringBuilder("protected final ");
        // Only the simple name is written, which is why the fully qualified name was added as an
        // import just before.
        ret.append(abstractMethodReturnType.getSimpleName()).append(' ').append(method.getName()).append('(');
        final Parameter[] params = method.getParameters();
        if (params.length > 0) {
            final List<String> paramStrings = new ArrayList<>();
            for (final Parameter param : params) {
                final Class<?> type = param.getType();
                String name = param.getName();
                // Nested classes report names such as UserSet$SortOrder; replacing '$' with '.'
                // gives UserSet.SortOrder, the form usable in an import statement.
                addImport.accept(type.getName().replace('$', '.'));
                // Synthetic parameter names (arg0, arg1, ...) are replaced by readable ones for known types.
                if (name.startsWith("arg")) {
                    if (Scope.class.equals(type)) {
                        name = "scope";
                    }
                    else if (CJournalRequest.class.equals(type)) {
                        name = "jrequest";
                    }
                    // This is a separate if chain from the one above, so each parameter is checked
                    // against both pairs; each type matches at most one branch, so at most one
                    // rename applies.
                    if (ActiveStatusFilter.class.equals(type)) {
                        name = "status";
                    }
                    else if (UserSet.SortOrder.class.equals(type)) {
                        name = "sort";
                    }
                }
                // Two parameters of the same type would both get the same readable name, and
                // unknown types keep their synthetic arg names, so the order of declaration keeps
                // arg names unique.
                paramStrings.add(type.getSimpleName() + ' ' + name);
            }
            // With no parameters this block is skipped and the result is "name()"; for two
            // parameters the output is, for example, "Scope scope, ActiveStatusFilter status".
            StringUtil.getNullSkippingJoiner(", ").appendTo(ret, paramStrings);
        }
        ret.append(')');
        final Class<?>[] exceptions = method.getExceptionTypes();
        if (exceptions.length > 0) {
            ret.append(" throws ");
            // Exceptions are imported with the same '$' to '.' replacement used for parameters,
            // so a nested exception type yields an import usable with its simple name.
            Arrays.stream(exceptions).map(Class::getName).map(name -> name.replace('$', '.')).forEach(addImport);
            // For two exceptions the clause reads, for example, " throws AuthenticationException,
            // JournalException".
            StringUtil.getNullSkippingJoiner(", ").appendTo(ret, Arrays.stream(exceptions).map(Class::getSimpleName).iterator());
        }
        return ret.toString();
    }

    /**
     * Gets the abstract method declared by the given parent tag type with the given return type.
     *
     * <p>The first abstract method found is checked; if it is not suitable, or there is no abstract method, an
     * {@link IllegalArgumentException} is thrown.</p>
     *
     * @param parentTagType the type of the parent tag that declares the method being overridden
     * @param abstractMethodReturnType the {@link Class} of the return value that the abstract method returns
     * @return the (declared) abstract method that the generated tag will override (this method is non-null)
     * @throws IllegalArgumentException if the given parent tag type does not have a suitable abstract method
     */
    private static final Method getMethod(final Class<? extends Tag> parentTagType, final Class<?> abstractMethodReturnType) {
        // getDeclaredMethods returns no inherited methods and no particular order, so the parent
        // tag type itself must declare exactly one abstract method for the result to be
        // predictable.
        for (final Method method : parentTagType.getDeclaredMethods()) {
            if (Modifier.isAbstract(method.getModifiers())) {
                // The first abstract method decides the outcome; a second abstract method with the
                // right return type is never reached if an unsuitable one comes first.
                if (checkAbstractMethodSuitable(abstractMethodReturnType, method)) {
                    return method;
                }
                throw new IllegalArgumentException(parentTagType.getName() + "::" + method.getName() + " is abstract but has the wrong return type or unexpected parameters.");
            }
        }
        throw new IllegalArgumentException(parentTagType.getName() + " does not have a suitable abstract method to be overridden by the tag class.");
    }

    /**
     * Returns whether the given method has the expected return type.
     *
     * @param abstractMethodReturnType the expected return type for the abstract method
     * @param method the (abstract) method whose signature to check
     * @return {@code true} iff the given abstract method should be overriden by the tag class
     */
    private static final boolean checkAbstractMethodSuitable(final Class<?> abstractMethodReturnType, final Method method) {
        // Only an exact match of the return type counts; a subtype or supertype is rejected, and
        // parameters are not checked despite the error message.
        if (abstractMethodReturnType.equals(method.getReturnType())) {
            return true;
        }
        return false;
    }

    private final String signature;

    private final ImmutableSet<String> imports;

    private SimpleGetObjectMethodSignature(final String signature, final ImmutableSet<String> imports) {
        this.signature = signature;
        this.imports = imports;
    }

    @Override
    public final String getSignatureCode() {
        return this.signature;
    }

    @Override
    public final Set<String> getImports() {
        return this.imports;
    }
}
