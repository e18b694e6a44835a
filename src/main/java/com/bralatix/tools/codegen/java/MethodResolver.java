/*
 * Finds a public method by name and parameter types on a class and checks it against a
 * MethodSignature. The return type must be equal, and the method's declared checked exceptions
 * must match the signature's required set exactly. resolve and check both go through
 * getOrLoadResult, which runs loadResult once and caches either the Method or the exception
 * describing why it failed. Later calls reuse that outcome, so a failure is thrown again as the
 * same exception object.
 */
package com.bralatix.tools.codegen.java;

import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class MethodResolver {
    /**
     * Holds either outcome of loadResult behind one call: get returns the method or throws.
     */
    private static interface Result {
        public Method get();
    }

    /** This captures potential failures while trying to load the method. */
    private static final class FailedResult implements Result {
        private final NoMatchingMethodException error;

        
        
        private FailedResult(NoMatchingMethodException error) {
            this.error = error;
        }
        
        
        
        @Override
        public final Method get() {
            // get declares no throws clause, so NoMatchingMethodException is an unchecked
            // exception. The stored instance is thrown on every call.
            throw this.error;
        }       
    }

    private static final class SuccessfulResult implements Result {
        private final Method method;

        
        
        private SuccessfulResult(Method method) {
            this.method = method;
        }
        
        
        
        @Override
        public final Method get() {
            return this.method;
        }
    }

    
    
    /**
     * Rejects a null type or signature at once with NullPointerException. Lookup problems surface
     * only later, from resolve or check.
     */
    public static final MethodResolver of(Class<?> sourceType, MethodSignature signature) {
        Objects.requireNonNull(sourceType, "source type");
        Objects.requireNonNull(signature, "method signature");
        return new MethodResolver(sourceType, signature);
    }
    
    
    





    private final Class<?> sourceType;
    private final MethodSignature signature;
    
    /** Loaded on first use and reused afterwards. */
    private Result result;

    
    
    
    
    
    private MethodResolver(Class<?> sourceType, MethodSignature signature) {
        this.sourceType = sourceType;
        this.signature = signature;
    }

    
    
    
    
    
    public final Method resolve() {
        return getOrLoadResult().get();
    }

    /**
     * Runs the same cached lookup as resolve but discards the method, so it only throws when the
     * signature does not match.
     */
    public final void check() {
        getOrLoadResult().get();
    }
    
    
    private final Result getOrLoadResult() {
        if (this.result == null) {
            this.result = loadResult();
        }
        
        return this.result;
    }
    
    /**
     * Catches only NoSuchMethodException. Every mismatch becomes a FailedResult, so nothing is
     * thrown until get is called.
     */
    private final Result loadResult() {
        try {
            // getMethod searches public methods, including inherited ones, and parameter types
            // must match exactly.
            Method method = this.sourceType.getMethod(
                    this.signature.getName(),
                    parameterTypesArray()
                    );
            
            // Confirm return types.
            {
                Class<?> actualReturnType = method.getReturnType(); 
                Class<?> expectedReturnType = this.signature.getReturnType();
                // Equality is exact, so a method returning String does not satisfy an expected
                // return type of Object.
                if (!expectedReturnType.equals(actualReturnType)) {
                    return new FailedResult(NoMatchingMethodException.forMismatchedReturnType(method, expectedReturnType, actualReturnType)); 
                }
            }
            
            // Confirm checked exception types.
            {
                Set<Class<?>> requiredCheckedExceptionTypes = this.signature.getRequiredCheckedExceptionTypes(); 
                
                // Keeps only checked types, so RuntimeException and Error types in the throws
                // clause never cause a mismatch.
                Set<Class<?>> actualExceptionTypes = Arrays
                    .stream(method.getExceptionTypes())
                    .filter(type -> Exception.class.isAssignableFrom(type) && !RuntimeException.class.isAssignableFrom(type))
                    .collect(Collectors.toSet());
                
                // Each loop returns on its first element, so only one differing type is reported,
                // and missing types are reported before unexpected ones.
                for (Class<?> exceptionType : Sets.difference(requiredCheckedExceptionTypes, actualExceptionTypes)) {
                    return new FailedResult(NoMatchingMethodException.forMissingExceptionType(method, exceptionType));
                }
                
                for (Class<?> exceptionType : Sets.difference(actualExceptionTypes, requiredCheckedExceptionTypes)) {
                    return new FailedResult(NoMatchingMethodException.forUnexpectedExceptionType(method, exceptionType));
                }
            }
            
            return new SuccessfulResult(method);
        }
        catch (NoSuchMethodException e) {
            return new FailedResult(NoMatchingMethodException.forNoSuchMethod(e));
        }
    }
    
    private final Class<?>[] parameterTypesArray() {
        List<Class<?>> parameterTypes = this.signature.getParameterTypes();
        // The sized array follows the list order, which getMethod needs in order to match
        // parameter positions.
        return parameterTypes.toArray(new Class<?>[parameterTypes.size()]);
    }
}
