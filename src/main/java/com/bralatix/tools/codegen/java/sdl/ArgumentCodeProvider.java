package com.bralatix.tools.codegen.java.sdl;

import java.lang.reflect.Parameter;
import java.util.function.Consumer;

/**
 * Maps one reflected parameter of a provider class to the source expression that yields its value,
 * reporting any needed imports to the consumer.
 */
public interface ArgumentCodeProvider
{
	/** Gets the code needed to reference the value of the given argument. */
	String get(Class<?> provider, Parameter parameter, Consumer<String> importConsumer);
}
