package com.bralatix.tools.codegen.java;

import java.lang.reflect.Parameter;
import java.util.function.Consumer;

/**
 * Instances of this function interface return a {@link String} that will be used in
 * creating specific method arguments.
 * <p>
 * Typically this is expected to either generate code that will use the getter for a
 * corresponding field from a context object, or to just return a constant or empty
 * {@link String}.
 * <p>
 * The input arguments to an instance of this function interface include the
 * {@link Parameter} that will receive the value and the {@link Class} of
 * appropriate context object.
 */
public interface ArgumentCodeProvider {
    /**
     * Return an expression to be used as an argument for a method
     *
     * @param contextClass
     *         the type providing the context for this argument
     * @param param
     *         the parameter that needs a value returned
     * @param consumer
     *         allows the provider to request <i>imports</i> as necessary
     *
     * @return the {@link String} that will be an argument to a new method
     */
    String get(Class<?> contextClass, Parameter param, Consumer<Import> consumer);
}
