/*
 * Runnable entry point for generating configurable tags, marked Beta. It holds a default list of
 * SDK packages to search and two private Provider constants. Each constant pairs a type with the
 * reflective Method that yields a value of that type. CONTEXT gives Context through
 * Scope.getContext(), and ATTRIBUTE_GET_PROPERTY gives GetProperty through
 * Tag.getAttributesAsGetProperty(Scope).
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.lang.reflect.Method;
import java.util.List;

@Beta
public final class ConfigurableTagGenerator implements Runnable
{	
	/**
	 * Returns an immutable List.of list. Each package is named on its own, for example
	 * com.bralatix.sdk.search.unified beside com.bralatix.sdk.search.
	 */
	private static List<String> defaultSearchPackages()
	{
		return List.of(
				"com.bralatix.sdk",
				"com.bralatix.sdk.admin",
				"com.bralatix.sdk.data",
				"com.bralatix.sdk.db",
				"com.bralatix.sdk.edit",
				"com.bralatix.sdk.file",
				"com.bralatix.sdk.feed",
				"com.bralatix.sdk.list",
				"com.bralatix.sdk.live",
				"com.bralatix.sdk.mail",
				"com.bralatix.sdk.props",
				"com.bralatix.sdk.query",
				"com.bralatix.sdk.rs",
				"com.bralatix.sdk.search",
				"com.bralatix.sdk.search.unified",
				"com.bralatix.sdk.settings",
				"com.bralatix.sdk.token",
				"com.bralatix.sdk.util",
				"com.bralatix.sdk.view");
	}
	
	/**
	 * Pairs a type with the Method that obtains a value of it. provide() can throw
	 * NoSuchMethodException when the lookup by name and parameter types finds no public method.
	 */
	private interface Provider<T>
	{
		public Class<T> type();
		
		public Method provide() throws NoSuchMethodException;
	}
	
	private static final Provider<Context> CONTEXT =
		new Provider<Context>()
		{
			@Override
			public final Class<Context> type()
			{return Context.class;}
			
			@Override
			public final Method provide() throws NoSuchMethodException
			{return Scope.class.getMethod("getContext");}
		};
	
	private static final Provider<GetProperty> ATTRIBUTE_GET_PROPERTY =
		new Provider<GetProperty>()
		{
			@Override
			public final Class<GetProperty> type()
			{return GetProperty.class;}
			
			@Override
			public final Method provide() throws NoSuchMethodException
			{return Tag.class.getMethod("getAttributesAsGetProperty", Scope.class);}
		};
	
	/* ==========================================================================================================
	 * Main */
	public static final void main(String[] args)
	{
	}
	
	/* ==========================================================================================================
	 * Run */
	public final int runWithExitCode()
	{return -1;}
	
	@Override
	public final void run()
	{
	}
	
}
