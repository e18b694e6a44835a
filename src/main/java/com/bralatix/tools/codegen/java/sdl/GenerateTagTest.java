package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.tools.codegen.java.JavaCodeGenUtil;
import com.bralatix.tools.codegen.java.JavaReflectUtil;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>For testing whether {@link Method}s meet certain criteria, such as modifiers,
 * blacklisted names, {@link SDL} annotation settings, path restrictions and return types.</p>
 * 
 * <p>The same set of tests is used everywhere so that these operations do not drift out of sync.</p>
 */
final class GenerateTagTest {
	
	/**
	 * <p>Methods to ALWAYS skip.</p>
	 */
	private static final Set<String> METHOD_NAMES_ALWAYS_SKIP = ImmutableSet.of(
			"toString",						// straight-up override
			"equals",						// straight-up override
			"hashCode",						// straight-up override			
			"compareTo",
			"getContext",
			"toDebugString",
			"validateConfiguration",		// configuration validation
			"setConfiguration",				// configuration setter
			"getConfiguration",				// configuration getter
			"getSettingValues"
	);
	
	/**
	 * <p>Matches compiler-generated names containing a <code>$</code> followed by digits,
	 * which must be skipped.</p>
	 */
	private static final Pattern ANONYMOUS_ENTITY_NAME_PATTERN = Pattern.compile("\\$[0-9]+");
	
	/**
	 * Outcome of testing one method against a tag prefix: whether to generate a tag for it,
	 * whether to descend into its return type, or why it was skipped.
	 */
	public interface Result {
		
		boolean create();
		boolean recurse();
		boolean skip();
		boolean important();
		String getMessage();
		
	}
	
	/**
	 * Results that pass every test; skip() and important() are always false for them.
	 */
	enum SuccessfulResult implements Result {
		CURRENT_ONLY(true, false),
		RECURSE_ONLY(false, true),
		CURRENT_AND_RECURSE(true, true);
		
		private final boolean create, recurse;
		
		private SuccessfulResult(boolean create, boolean recurse) {
			this.create = create;
			this.recurse = recurse;
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.sdl.GenerateTagTest.Result#create()
		 */
		@Override
		public final boolean create() {
			return create;
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.sdl.GenerateTagTest.Result#recurse()
		 */
		@Override
		public final boolean recurse() {
			return recurse;
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.sdl.GenerateTagTest.Result#skip()
		 */
		@Override
		public final boolean skip() {
			return false;
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.sdl.GenerateTagTest.Result#important()
		 */
		@Override
		public final boolean important() {
			return false;
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.sdl.GenerateTagTest.Result#getMessage()
		 */
		@Override
		public final String getMessage() {
			if (create) {
				if (recurse) return "create current and recurse";
				return "create current only";
			}
			return "recurse only";
		}
		
	}
	
	/**
	 * <p>{@link Result} object to use when no rule has matched.
	 * This basically indicates that nothing was generated for the method.</p>
	 */
	private static final Result SKIP_DEFAULT = new Result() {

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.sdl.GenerateTagTest.Result#create()
		 */
		@Override
		public final boolean create() {
			return false;
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.sdl.GenerateTagTest.Result#recurse()
		 */
		@Override
		public final boolean recurse() {
			return false;
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.sdl.GenerateTagTest.Result#skip()
		 */
		@Override
		public final boolean skip() {
			return true;
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.sdl.GenerateTagTest.Result#important()
		 */
		@Override
		public final boolean important() {
			return false;
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.sdl.GenerateTagTest.Result#getMessage()
		 */
		@Override
		public final String getMessage() {
			return "not matched by any rules";
		}
		
	};
	
	/**
	 * A failed test; create() and recurse() are always false and the message is built from the
	 * reason's pattern.
	 */
	static final class SkipResult implements Result {
		
		private final Reason reason;
		private final String[] messageParams;

		enum Reason {
			/**
			 * The boolean marks reasons as important; the text is a MessageFormat pattern whose
			 * {0} and {1} are filled, in order, from the values given when the SkipResult is made.
			 */
			UNSUPPORTED_MODIFIERS(false, "unsupported modifier {0}"),
			BLACKLISTED_METHOD(false, "this method is on the blacklist"),
			CYCLE(true, "detected a cycle with the tag name prefix {0}"),
			ANNOTATION_IGNORE(false, "the SDL annotation indicates this method should be ignored"),
			EXCLUDED_PATH(true, "Matched excluded path {0} for tag prefix {1}"),
			INCLUDED_PATH_MATCH_FAILURE(true, "no allowed path for {0} in {1}"),
			MISSING_ANNOTATION_FOR_EXPLICIT_RETURN_TYPE(false, "{0} requires explicit tag name, "
					+ "but annotation is missing."),
			MISSING_EXPLICIT_TAG_NAME_FOR_RETURN_TYPE(true, "{0} requires explicit tag name, "
					+ "but none is present."),
			UNSUPPORTED_RETURN_TYPE(false, "unsupported return type {0}")
			;
			
			private final boolean important;
			private final MessageFormat message;
			
			private Reason(boolean important, String message) {
				this.important = important;
				this.message = new MessageFormat(message);
			}
			
		}
		
		/**
		 * <p>Test whether this method can be processed.</p>
		 * 
		 * <p>Runs tests which are independent of tag name, such as modifiers, blacklisted names,
		 * the {@link SDL#ignore()} property and the return type.</p>
		 * 
		 * @param sourceClass
		 *         the class declaring the method.
		 * @param method
		 *         the method to test.
		 * 
		 * @return
		 *         a {@link SkipResult} if the method must be skipped,
		 *         <code>null</code> otherwise.
		 */
		static final SkipResult testBasic(Class<?> sourceClass, Method method) {
			// Modifiers are checked in this order, so a method that is both static and private is
			// reported as static.
			if (JavaReflectUtil.isStatic(method)) {
				return new SkipResult(Reason.UNSUPPORTED_MODIFIERS, "static");
			}
			if (JavaReflectUtil.isProtected(method)) {
				return new SkipResult(Reason.UNSUPPORTED_MODIFIERS, "protected");
			}
			if (JavaReflectUtil.isPrivate(method)) {
				return new SkipResult(Reason.UNSUPPORTED_MODIFIERS, "private");
			}
			// Name rules catch lambda bodies and names with a dollar followed by digits, such as
			// "access$000", besides the fixed list.
			if (shouldSkipMethodDueToBlacklistedName(method)) return new SkipResult(Reason.BLACKLISTED_METHOD);
			
			SkipResult skipTestMethodAnnotation = skipTestMethodAnnotation(sourceClass, method);
			if (skipTestMethodAnnotation != null) return skipTestMethodAnnotation;
			
			return testReturnType(sourceClass, method);
		}
		
		static final SkipResult testWithTagPrefix(Class<?> sourceClass, Method method, String tagPrefix) {
			// A cycle check comes first so that a recursive return type cannot keep nesting tags
			// with the same name.
			if (hasCycle(method, tagPrefix)) return new SkipResult(Reason.CYCLE, tagPrefix);

			SkipResult skipTestMethodAnnotationForTagPrefix = skipTestMethodAnnotationForTagPrefix(sourceClass, method, tagPrefix);
			if (skipTestMethodAnnotationForTagPrefix != null) return skipTestMethodAnnotationForTagPrefix;
			
			// The return-type check also runs here, so a method rejected by testBasic is rejected
			// here as well.
			return testReturnType(sourceClass, method);
		}
		
		/**
		 * <p>Skips lambda methods, blacklisted names and compiler-generated names
		 * containing <code>$</code> followed by digits.</p>
		 * 
		 * @param m
		 *         the {@link Method} to examine.
		 * 
		 * @return
		 *         <code>true</code> if the {@link Method} must be skipped because of its name.
		 *         <code>false</code> otherwise.
		 */
		private static final boolean shouldSkipMethodDueToBlacklistedName(Method m) {
			String name = m.getName();
			return name.startsWith("lambda$")
				|| METHOD_NAMES_ALWAYS_SKIP.contains(name)
				|| ANONYMOUS_ENTITY_NAME_PATTERN.matcher(name).find();
		}
		
		/**
		 * <p>Checks whether the local tag name of a method whose return type can have sub-tags
		 * already appears in the tag prefix.</p>
		 * 
		 * @param method
		 *         the {@link Method} to examine.
		 * @param tagPrefix
		 *         the current tag name prefix.
		 *         
		 * @return
		 *         <code>true</code> if the local tag name would cause a cycle.
		 *         <code>false</code> otherwise.
		 */
		private static final boolean hasCycle(Method method, String tagPrefix) {
			// With no prefix yet there are no earlier names to repeat, so a top-level method can
			// never form a cycle.
			if (StringUtils.isEmpty(tagPrefix)) return false;
			
			Class<?> returnType = method.getReturnType();
			if (!canHaveSubTags(returnType)) return false;
			
			final String localTagName = TagCollectionSourceGenerator.getLocalTagName(method).toLowerCase();
			
			// The prefix is split into names and compared whole, so local name "item" matches
			// prefix "list.item" but not "list.items"; the local name is lower-cased first, so
			// prefix segments must be lower case to match.
			return JavaCodeGenUtil.FQ_NAME_SPLITTER.splitToStream(tagPrefix).anyMatch(localTagName::equals);
		}
		
		/**
		 * <p>Examines {@link SDL} values on <strong>only</strong> the method itself, not the class.
		 * Path properties are tested relative to a tag prefix in
		 * {@link #skipTestMethodAnnotationForTagPrefix(Class, Method, String)}.</p>
		 * 
		 * @param sourceClass
		 *         the class declaring the method.
		 * @param m
		 *         the method under test.
		 * 
		 * @return
		 *         a {@link SkipResult} if the method's {@link SDL#ignore()} is set,
		 *         <code>null</code> otherwise.
		 */
		private static final SkipResult skipTestMethodAnnotation(Class<?> sourceClass, Method m) {
			SDL methodAnnotation = m.getAnnotation(SDL.class);
			if (methodAnnotation != null && methodAnnotation.ignore()) {
				return new SkipResult(Reason.ANNOTATION_IGNORE);
			}
			return null;
		}
		
		private static final SkipResult skipTestMethodAnnotationForTagPrefix(Class<?> sourceClass, Method m, String tagPrefix) {
			SDL methodAnnotation = m.getAnnotation(SDL.class);
			// With no method annotation the class's include and exclude paths apply instead; with
			// no class annotation either, every prefix passes.
			if (methodAnnotation == null) return skipTestClassAnnotation(sourceClass, tagPrefix);
			
			String includePaths = methodAnnotation.includePaths();
			String excludePaths = methodAnnotation.excludePaths();
			
			// a wildcard on the method falls back to the class's include paths
			if ("*".equals(includePaths)) {
				SDL classAnnotation = sourceClass.getAnnotation(SDL.class);
				if (classAnnotation != null) {
					includePaths = classAnnotation.includePaths();
				}
			}
			
			return includeExcludeTest(tagPrefix, includePaths, excludePaths);
		}
		
		private static final SkipResult skipTestClassAnnotation(Class<?> methodClass, String tagPrefix) {
			SDL classAnnotation = methodClass.getAnnotation(SDL.class);
			if (classAnnotation == null) return null;
			
			return includeExcludeTest(tagPrefix, classAnnotation.includePaths(), classAnnotation.excludePaths());
		}
		
		private static final SkipResult includeExcludeTest(String tagPrefix, String includePaths, String excludePaths) {
			// Exclusions are checked before inclusions, so a path that is both included and
			// excluded is skipped.
			if (!excludePaths.isEmpty()) {
				for (String excludePath : excludePaths.split(",")) {
					if (matchesPath(tagPrefix, excludePath)) {
						return new SkipResult(Reason.EXCLUDED_PATH, excludePath, tagPrefix);
					}
				}
			}
			
			// "*" includes every prefix; any other value, even empty, must match one of its
			// comma-separated paths or the method is skipped.
			boolean include = "*".equals(includePaths);
			if (!include) {
				for (String includePath : includePaths.split(",")) {
					if (matchesPath(tagPrefix, includePath)) {
						include = true;
						break;
					}
				}
			}
			if (!include) {
				return new SkipResult(Reason.INCLUDED_PATH_MATCH_FAILURE, tagPrefix, includePaths);
			}
			
			return null;
		}
		
		private static final SkipResult testReturnType(Class<?> sourceClass, Method m) {
			Class<?> methodType = m.getReturnType();
			// void, Void and GetProperty have no natural tag name, so they need an SDL annotation
			// with a non-blank tag.
			if (returnTypeRequiresTagNameForGeneration(methodType)) {
				SDL methodAnnotation = m.getAnnotation(SDL.class);
				if (methodAnnotation == null) {
					return new SkipResult(Reason.MISSING_ANNOTATION_FOR_EXPLICIT_RETURN_TYPE, methodType.getSimpleName());
				}
				
				String potentialTagName = methodAnnotation.tag();
				if (StringUtils.isBlank(potentialTagName)) {
					return new SkipResult(Reason.MISSING_EXPLICIT_TAG_NAME_FOR_RETURN_TYPE, methodType.getSimpleName());
				}
			}
			
			// A return type annotated with SDL can still yield sub-tags, so only types without the
			// annotation must map to a tag type of their own.
			if (!methodType.isAnnotationPresent(SDL.class)) {
				if (!canBeCurrentTag(m)) return new SkipResult(Reason.UNSUPPORTED_RETURN_TYPE, methodType.getSimpleName());
			}
			
			return null;
		}
		
		private static final boolean returnTypeRequiresTagNameForGeneration(Class<?> methodType) {
			if (void.class.equals(methodType)) return true;
			if (Void.class.equals(methodType)) return true;
			
			if (GetProperty.class.equals(methodType)) return true;
			
			return false;
		}
		
		/**
		 * <p>Tests whether the current path matches an include or exclude path. A path ending in
		 * <code>|</code> matches only that exact path; otherwise the path matches as a prefix.</p>
		 * 
		 * @param currentPath
		 *         the current tag prefix.
		 * @param testPath
		 *         the include or exclude path.
		 * @return
		 *         <code>true</code> if the path matches, <code>false</code> otherwise.
		 */
		private static final boolean matchesPath(String currentPath, String testPath) {
			// A trailing bar asks for an exact match, so "a.b|" matches only the prefix "a.b".
			if (StringUtil.endsWith(testPath, '|')) {
				return currentPath.equals(testPath.substring(0, testPath.length() - 1));
			}
			
			// Appending a dot keeps a prefix path on name boundaries: test path "a.b." matches
			// "a.b" and "a.b.c" but not "a.bc".
			return (currentPath + ".").startsWith(testPath);
		}
		
		private SkipResult(Reason reason, String... messageParams) {
			this.reason = reason;
			this.messageParams = messageParams;
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.sdl.GenerateTagTest.Result#getMessage()
		 */
		@Override
		public final String getMessage() {
			return reason.message.format(messageParams);
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.sdl.GenerateTagTest.Result#important()
		 */
		@Override
		public final boolean important() {
			return reason.important;
		}

		@Override
		public final boolean create() {
			return false;
		}

		@Override
		public final boolean recurse() {
			return false;
		}

		@Override
		public final boolean skip() {
			return true;
		}
		
	}
	
	/**
	 * Needs no tag prefix: true when the basic tests pass and the method yields a tag of its own
	 * or sub-tags.
	 */
	public static final boolean shouldProcessMethod(Class<?> sourceClass, Method method) {
		// 0 - Run basic tests
		final SkipResult test = SkipResult.testBasic(sourceClass, method);
		if (test != null) return false;
		
		// 1 - Test return type
		if (!canBeCurrentTag(method) && !canHaveSubTags(method.getReturnType())) return false;
		
		return true;
	}
	
	/**
	 * When allowRecursionAgain is false the result never includes recursion; a method that could
	 * only recurse then gets SKIP_DEFAULT.
	 */
	public static final Result test(Class<?> sourceClass, Method method, String tagPrefix, boolean allowRecursionAgain) {
		final SkipResult test = SkipResult.testWithTagPrefix(sourceClass, method, tagPrefix);
		if (test != null) return test;
		
		final Class<?> returnType = method.getReturnType();
		
		if (canBeCurrentTag(method)) {
			if (canHaveSubTags(returnType) && allowRecursionAgain)
				 return SuccessfulResult.CURRENT_AND_RECURSE;
			else return SuccessfulResult.CURRENT_ONLY;
		}
		
		if (allowRecursionAgain && canHaveSubTags(returnType)) return SuccessfulResult.RECURSE_ONLY;
		
		return SKIP_DEFAULT;
	}
	
	private static final boolean hasBaseTagPrefix(Class<?> cls) {
		// True if the class's SDL annotation declares a tag or tag namespace
		SDL sdl = cls.getAnnotation(SDL.class);
		if (sdl == null) return false;
		if (sdl.tag().isEmpty() && sdl.tagNamespace().isEmpty()) return false; 
		
		return true;
	}
	
	/**
	 * <p>Determine whether the {@link Method} has a main {@link TagType}.</p>
	 * 
	 * @param method
	 *         the method to test.
	 * 
	 * @return
	 *         <code>true</code> if {@link TagType#getMainType(Method)} returns a type,
	 *         or <code>false</code> otherwise.
	 */
	private static final boolean canBeCurrentTag(Method method) {
		// A method can be its own tag only when TagType gives it a main type.
		final TagType tagType = TagType.getMainType(method);
		
		if (tagType == null) return false;
		
		return true;
	}
	
	private static final boolean canHaveSubTags(Class<?> returnType) {
		// Include ALL return types annotated with SDL
		if (returnType.isAnnotationPresent(SDL.class)) return true;
		
		return false;
	}

}
