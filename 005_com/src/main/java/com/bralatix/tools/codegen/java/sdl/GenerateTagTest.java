/*
 * Decides for each reflected method whether the tag generator should create a tag, recurse into
 * the return type, or skip it, and why. shouldProcessMethod runs checks that do not depend on the
 * prefix (modifiers, name blacklist, SDL ignore flag, return type) through SkipResult.testBasic.
 * test runs checks that depend on the dotted tag prefix (cycles, SDL include and exclude paths,
 * return type) through SkipResult.testWithTagPrefix. It then maps the method to a SuccessfulResult
 * or to SKIP_DEFAULT. A method can be a tag when TagType.getMainType finds a type for it. It can
 * have sub-tags when its return type carries @SDL.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.tools.codegen.java.JavaCodeGenUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

final class GenerateTagTest
{
	/**
	 * Names are matched exactly, so every overload of these names is skipped whatever its
	 * parameters.
	 */
	private static final Set<String> METHOD_NAMES_ALWAYS_SKIP =
			ImmutableSet.of(
					"toString",
					"equals",
					"hashCode",
					"compareTo",
					"getContext",
					
					"toDebugString",
					"validateConfiguration",
					
					"setConfiguration",
					"getConfiguration",
					"getSettingValues");
	
	/**
	 * find() matches a dollar sign followed by digits anywhere in the name, for example access$000
	 * or foo$1bar.
	 */
	private static final Pattern ANONYMOUS_ENTITY_NAME_PATTERN = Pattern.compile("\\$[0-9]+");

	interface Result
	{
		/** True if we should create this method. */
		boolean create();
		/** True if we should recurse on this method's return type. */
		boolean recurse();
		/**
		 * skip() is true exactly when create() and recurse() are both false, for every
		 * implementation here.
		 */
		boolean skip();
		boolean important();
		
		String getMessage();
	}
	
	enum SuccessfulResult implements Result
	{
		CURRENT_ONLY(true, false),
		RECURSE_ONLY(false, true),
		CURRENT_AND_RECURSE(true, true);
		
		private final boolean create;
		private final boolean recurse;
		
		private SuccessfulResult(boolean create, boolean recurse)
		{
			this.create = create;
			this.recurse = recurse;
		}
		
		@Override
		public final boolean create()
		{return create;}
		
		@Override
		public final boolean recurse()
		{return recurse;}
		
		@Override
		public final boolean skip()
		{return false;}
		
		@Override
		public final boolean important()
		{return false;}
		
		@Override
		public final String getMessage()
		{
			if (create)
				if (recurse)
					return "create current and recurse";
				else
					return "create current only";
			else
				return "recurse only";
		}
	}
	
	/**
	 * test returns this when the method passes every skip check but cannot be a tag and recursion
	 * is not allowed.
	 */
	private static final Result SKIP_DEFAULT = 
		new Result()
		{
			@Override
			public final boolean create()
			{return false;}
	
			@Override
			public final boolean recurse()
			{return false;}
			
			@Override
			public final boolean skip()
			{return true;}
			
			@Override
			public final boolean important()
			{return false;}
			
			@Override
			public final String getMessage()
			{return "not matched by any rules";}
		};
			
	/**
	 * The static test methods return null when nothing triggers a skip. Otherwise they return a
	 * SkipResult carrying the first failing Reason.
	 */
	static final class SkipResult implements Result
	{
		enum Reason
		{
			/**
			 * The messages are MessageFormat patterns, so {0} and {1} take messageParams in order.
			 * For example, EXCLUDED_PATH with site.admin and site.admin.page gives "Matched
			 * excluded path site.admin for tag prefix site.admin.page".
			 */
			UNSUPPORTED_MODIFIERS(false, "unsupported modifier {0}"),
			BLACKLISTED_METHOD(false, "this method is on the blacklist"),
			CYCLE(true, "detected a cycle with the tag name prefix {0}"),
			ANNOTATION_IGNORE(false, "the SDL annotation indicates this method should be ignored"),
			EXCLUDED_PATH(true, "Matched excluded path {0} for tag prefix {1}"),
			INCLUDED_PATH_MATCH_FAILURE(true, "no allowed path for {0} in {1}"),
			MISSING_ANNOTATION_FOR_EXPLICIT_RETURN_TYPE(false, "{0} requires explicit tag name, but annotation is missing."),
			MISSING_EXPLICIT_TAG_NAME_FOR_RETURN_TYPE(true, "{0} requires explicit tag name, but none is present."),
			UNSUPPORTED_RETURN_TYPE(false, "unsupported return type {0}");
			
			private final boolean important;
			private final MessageFormat message;
			
			private Reason(boolean important, String message)
			{
				this.important = important;
				this.message = new MessageFormat(message);
			}
		}
		
		/** Tests everything that is the same, regardless of the tag name, for the given method. */
		static final SkipResult testBasic(
				Class<?> sourceClass,
				Method method)
		{
			// Only static, protected and private methods are rejected. Public and package-private
			// methods go on to the name check.
			if (Modifier.isStatic(method.getModifiers()))
				return new SkipResult(Reason.UNSUPPORTED_MODIFIERS, "static");
			if (Modifier.isProtected(method.getModifiers()))
				return new SkipResult(Reason.UNSUPPORTED_MODIFIERS, "protected");
			if (Modifier.isPrivate(method.getModifiers()))
				return new SkipResult(Reason.UNSUPPORTED_MODIFIERS, "private");
			
			if (shouldSkipMethodDueToBlacklistedName(method))
				return new SkipResult(Reason.BLACKLISTED_METHOD);
			
			SkipResult annotationSkip = skipTestMethodAnnotation(sourceClass, method);
			if (annotationSkip != null)
				return annotationSkip;
			
			return testReturnType(sourceClass, method);
		}
		
		/** Tests whether the given method, in the context of a tag with the given name, should be skipped. */
		static final SkipResult testWithTagPrefix(
				Class<?> sourceClass,
				Method method,
				
				/** The tag prefix, as a fully qualified name in dot-notation, from the base class to the given method, not including the name of the given method. */
				String tagPrefix)
		{
			// This repeats none of the modifier, blacklist or ignore checks of testBasic. Only
			// cycles, path rules and the return type are tested here.
			if (hasCycle(method, tagPrefix))
				return new SkipResult(Reason.CYCLE, tagPrefix);
			
			SkipResult annotationSkip = skipTestMethodAnnotationForTagPrefix(sourceClass, method, tagPrefix);
			if (annotationSkip != null)
				return annotationSkip;
			
			/* Now we know we can make what we can get to. See if we can currently create a tag. */
			return testReturnType(sourceClass, method);
		}
		
		private static final boolean shouldSkipMethodDueToBlacklistedName(Method method)
		{
			String methodName = method.getName();
			// Any one test is enough to skip: the lambda$ prefix, an exact blacklist entry, or the
			// dollar-and-digits pattern.
			if (methodName.startsWith("lambda$")
					|| METHOD_NAMES_ALWAYS_SKIP.contains(methodName)
					|| ANONYMOUS_ENTITY_NAME_PATTERN.matcher(methodName).find())
				return true;
			return false;
		}
		
		/** Returns true if the given method is strictly recursive. */
		private static final boolean hasCycle(
				Method method,
				
				/** The tag prefix, as a fully qualified name in dot-notation, from the base class to the given method, not including the name of the given method. */
				String tagPrefix)
		{
			// StringUtils.isEmpty treats null and "" alike. Either means the method sits at the
			// base, so there is nothing to cycle back to.
			if (StringUtils.isEmpty(tagPrefix))
				return false;
			
			Class<?> returnType = method.getReturnType();
			// Only methods whose return type carries @SDL can recurse, so only they can form a
			// cycle.
			if (!canHaveSubTags(returnType))
				return false;
			
			// The local name is lowercased before it is compared with each segment of the prefix,
			// while the segments keep their case. For example, local name page under prefix
			// site.page is a cycle, but under Site.Page it is not.
			String localTagName = TagCollectionSourceGenerator.getLocalTagName(method).toLowerCase();
			
			if (JavaCodeGenUtil.FQ_NAME_SPLITTER.splitToStream(tagPrefix).anyMatch(localTagName::equals))
				return true;
			return false;
		}
		
		private static final SkipResult skipTestMethodAnnotation(
				Class<?> sourceClass,
				Method method)
		{
			SDL annotation = method.getAnnotation(SDL.class);
			if (annotation != null && annotation.ignore())
				return new SkipResult(Reason.ANNOTATION_IGNORE);
			
			return null;
		}
		
		private static final SkipResult skipTestMethodAnnotationForTagPrefix(
				Class<?> sourceClass,
				Method method,
				String tagPrefix)
		{
			SDL annotation = method.getAnnotation(SDL.class);
			// Without a method annotation, the class annotation's paths decide. Without either
			// annotation, nothing is skipped here.
			if (annotation == null)
				return skipTestClassAnnotation(sourceClass, tagPrefix);
			
			String includePaths = annotation.includePaths();
			String excludePaths = annotation.excludePaths();
			// A method include of * takes the class's includePaths when the class is annotated.
			// The method's excludePaths still apply, and the class's excludePaths are not
			// consulted.
			if ("*".equals(includePaths))
			{
				SDL classSdl = sourceClass.getAnnotation(SDL.class);
				if (classSdl != null)
					includePaths = classSdl.includePaths();
			}
			return includeExcludeTest(tagPrefix, includePaths, excludePaths);
		}
		
		private static final SkipResult skipTestClassAnnotation(
				Class<?> methodClass,
				String tagPrefix)
		{
			SDL annotation = methodClass.getAnnotation(SDL.class);
			if (annotation == null)
				return null;
			
			return includeExcludeTest(tagPrefix, annotation.includePaths(), annotation.excludePaths());
		}
		
		private static final SkipResult includeExcludeTest(
				String tagPrefix,
				String includePaths,
				String excludePaths)
		{
			// Excludes are checked first, so they win over includes. Without the isEmpty guard,
			// splitting "" would yield one empty path, which matchesPath accepts for every prefix,
			// and everything would be excluded.
			if (!excludePaths.isEmpty())
				for (String excludePath : excludePaths.split(","))
					if (matchesPath(tagPrefix, excludePath))
						return new SkipResult(Reason.EXCLUDED_PATH, excludePath, tagPrefix);
			
			if ("*".equals(includePaths))
				return null;
			
			// An empty includePaths also splits into one empty path, which matches every prefix,
			// so it allows everything just like *.
			for (String includePath : includePaths.split(","))
				if (matchesPath(tagPrefix, includePath))
					return null;
			
			return new SkipResult(Reason.INCLUDED_PATH_MATCH_FAILURE, tagPrefix, includePaths);
		}
		
		private static final SkipResult testReturnType(
				Class<?> sourceClass,
				Method method)
		{
			Class<?> returnType = method.getReturnType();
			// Return types void, Void and GetProperty can be generated only when the method's @SDL
			// gives a non-blank tag name.
			if (returnTypeRequiresTagNameForGeneration(returnType))
			{
				SDL annotation = method.getAnnotation(SDL.class);
				if (annotation == null)
					return new SkipResult(
							Reason.MISSING_ANNOTATION_FOR_EXPLICIT_RETURN_TYPE,
							returnType.getSimpleName());
				
				String tagName = annotation.tag();
				if (StringUtils.isBlank(tagName))
					return new SkipResult(
							Reason.MISSING_EXPLICIT_TAG_NAME_FOR_RETURN_TYPE,
							returnType.getSimpleName());
			}
			
			// The return type must also either carry @SDL, which allows sub-tags, or map to a
			// TagType main type.
			if (!returnType.isAnnotationPresent(SDL.class) && !canBeCurrentTag(method))
				return new SkipResult(Reason.UNSUPPORTED_RETURN_TYPE, returnType.getSimpleName());
			
			return null;
		}
		
		private static final boolean returnTypeRequiresTagNameForGeneration(Class<?> returnType)
		{
			if (void.class.equals(returnType) || Void.class.equals(returnType) || GetProperty.class.equals(returnType))
				return true;
			return false;
		}
		
		/** Returns true if the fully qualified tag name {@code tagPrefix} should be traversed, given the match path {@code matchPath}. */
		private static final boolean matchesPath(String tagPrefix, String matchPath)
		{
			// A trailing | asks for an exact match, so site.page| matches only the prefix
			// site.page.
			if (StringUtil.endsWith(matchPath, '|'))
				/* Test for exact path matches. */
				return tagPrefix.equals(matchPath.substring(0, matchPath.length() - 1));
			
			/* Basic recursion. */
			if ((tagPrefix + '.').startsWith(matchPath))
				return true;
			return false;
		}
		

		/** The reason why this method should be skipped. */
		private final Reason reason;
		private final String[] messageParams;
		
		private SkipResult(Reason reason, String... messageParams)
		{
			this.reason = reason;
			this.messageParams = messageParams;
		}
		
		@Override
		public final String getMessage()
		{return reason.message.format(messageParams);}
		
		@Override
		public final boolean create()
		{return false;}

		@Override
		public final boolean recurse()
		{return false;}
		
		@Override
		public final boolean skip()
		{return true;}
		
		@Override
		public final boolean important()
		{return reason.important;}
	}
	
	/** Returns true if the given method passes the basic checks and can either be a tag itself or have sub-tags. */
	public static final boolean shouldProcessMethod(
			Class<?> sourceClass,
			Method method)
	{
		Result skip = SkipResult.testBasic(sourceClass, method);
		if (skip != null)
			return false;
		
		// A method is processed only if it can be a tag or its return type carries @SDL for
		// sub-tags.
		if (!canBeCurrentTag(method) && !canHaveSubTags(method.getReturnType()))
			return false;
		
		return true;
	}
	
	/** @param tagPrefix	The tag prefix, as a fully qualified name in dot-notation, not including the name of the given method */
	public static final Result test(
			Class<?> sourceClass,
			Method method,
			String tagPrefix,
			boolean allowRecursionAgain)
	{
		// A non-null SkipResult from the prefix checks is returned as it is, before any success
		// mapping.
		Result skip = SkipResult.testWithTagPrefix(sourceClass, method, tagPrefix);
		if (skip != null)
			return skip;
		
		Class<?> returnType = method.getReturnType();
		
		if (canBeCurrentTag(method))
		{
			if (canHaveSubTags(returnType) && allowRecursionAgain)
				return SuccessfulResult.CURRENT_AND_RECURSE;
			return SuccessfulResult.CURRENT_ONLY;
		}
		
		// testReturnType has already skipped methods that are neither a tag nor @SDL-typed.
		// Reaching this line therefore means the return type has @SDL, so SKIP_DEFAULT comes only
		// when allowRecursionAgain is false.
		if (allowRecursionAgain && canHaveSubTags(returnType))
			return SuccessfulResult.RECURSE_ONLY;
		
		return SKIP_DEFAULT;
	}
	
	private static final boolean hasBaseTagPrefix(Class<?> methodClass)
	{
		// True only when the class has @SDL with a non-empty tag or tagNamespace.
		SDL annotation = methodClass.getAnnotation(SDL.class);
		if (annotation == null)
			return false;
		
		if (annotation.tag().isEmpty() && annotation.tagNamespace().isEmpty())
			return false;
		
		return true;
	}
	
	private static final boolean canBeCurrentTag(Method method)
	{
		if (TagType.getMainType(method) == null)
			return false;
		
		return true;
	}
	
	private static final boolean canHaveSubTags(Class<?> returnType)
	{
		if (returnType.isAnnotationPresent(SDL.class))
			return true;
		return false;
	}
}
