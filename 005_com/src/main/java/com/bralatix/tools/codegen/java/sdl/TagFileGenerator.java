/*
 * Defines the contract for generators that write a tag class's source to a PrintWriter. A
 * Parameters object supplies the class name, the body code, the method names, the imports and an
 * Options set of flags. Parameters builds its final import set from those flags, and
 * SimpleParameters holds the values given to its getInstance factory.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Resource;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

interface TagFileGenerator {

	/** Package name used to initially tease out auto generated tag
	 * definitions. */
	static final String DEFAULT_PACKAGE_SPEC = "com.bralatix.sdk.sdl.tag.auto"; 

	/**
	 * Interface for controlling the logic and templates within the individual
	 * implementations. Just a touch of overkill but allows this to be used when
	 * it's not exposed on the interface.
	 */
	static interface Options {

		boolean useNewScope();

		boolean setAttributesAsNewScopeVariables();

		boolean useDefaultSafeMethod();
		
	}

	static interface Parameters {

		String getClassName();

		default String getImplementsInterfaceName() { return null; }

		String getCode();

		Iterable<String> getMethods();

		Set<String> getCustomImports();

		Options getOptions();

		/**
		 * With useNewScope, the Resource class name is added to the custom imports. Sets.union
		 * returns a live view, so later changes to the custom import set show through.
		 */
		default Set<String> getImports() {
			if (getOptions().useNewScope()) {
				return Sets.union(ImmutableSet.of(Resource.class.getName()), getCustomImports());
			} else {
				return getCustomImports();
			}
		}

	}

	static class SimpleParameters implements Parameters {

		/**
		 * Stores the given references as they are. MethodChain is returned as the Iterable<String>
		 * from getMethods.
		 */
		static SimpleParameters getInstance(final String className, final String code, final MethodChain methods, final Set<String> customImports, final Options options) {
			return new SimpleParameters(className, code, methods, customImports, options);
		}

		private final String className;
		private final String code;
		private final MethodChain methods;
		private final Set<String> customImports;
		private final Options options;

		private SimpleParameters(final String className, final String code, final MethodChain methods, final Set<String> customImports, final Options options) {
			this.className = className;
			this.code = code;
			this.methods = methods;
			this.customImports = customImports;
			this.options = options;
		}

		@Override
		public String getClassName() {
			return className;
		}

		@Override
		public String getCode() {
			return code;
		}

		@Override
		public Iterable<String> getMethods() {
			return methods;
		}

		@Override
		public Set<String> getCustomImports() {
			return customImports;
		}

		@Override
		public Options getOptions() {
			return options;
		}

	}

	/**
	 * Writes the generated source for the given parameters to out, following the flags in its
	 * Options.
	 */
	void generate(PrintWriter out, Parameters parameters) throws IOException;

}
