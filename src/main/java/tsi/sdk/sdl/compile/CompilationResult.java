package tsi.sdk.sdl.compile;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Text;
import com.bralatix.sdk.sdl.tag.lang.NoOpTag;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains the artifacts produced by the SDL generator in a single compilation pass.
 * 
 * Can represent an empty result, a successful compilation, 
 * or a <em>failed</em> compilation.
 */
public final class CompilationResult {
	/**
	 * Epoch zero, used as the compile time of an empty result, so it sorts before any real source
	 * modification time.
	 */
	public static final Date NEVER = new Date(0L);
	/**
	 * One shared placeholder root for every empty result; its configuration is empty.
	 */
	private static final NoOpTag TAG_NO_OP_PLACEHOLDER = new NoOpTag(SimpleProperties.getEmptyConfiguration("noop")); 
	private final Tag root;
	private final ImmutableMap<String, Tag> blocks;
	private final ImmutableMap<String, String> imports;
	private final ImmutableList<SDLException> warnings;
	private final String compilationError;
	private final Date compiledAt;

	/** Create an empty result. */
	public static final CompilationResult createEmpty() { 
		// Error is null here, so hasError() is false for an empty result even though nothing was
		// compiled.
		return new CompilationResult(TAG_NO_OP_PLACEHOLDER, ImmutableMap.of(), ImmutableMap.of(), ImmutableList.of(), null, NEVER); 
	}

	/** Create a compilation result to capture an error. */
	public static final CompilationResult createForError(final Date compiledAt, final Exception e) {
		// The error result still carries a renderable root whose only child is a Text that starts
		// with "Compile failed: " followed by the exception's toString.
		final Tag root = new PassThroughTag();
		root.addChild(new Text("Compile failed: " + e));
		// The error text is e.toString(), never null, which is what makes hasError() report true;
		// blocks, imports and warnings are left empty.
		return new CompilationResult(root, ImmutableMap.of(), ImmutableMap.of(), ImmutableList.of(), e.toString(), compiledAt); 
	}

	/** Create a CompilationResult for a successful compilation. */
	public static final CompilationResult createForSuccess(
		final Tag root, 
		final Map<String, Tag> blocks, 
		final Map<String, String> imports, 
		final List<SDLException> warnings, 
		final Date compiledAt
	){ 
		// The maps and list are copied into immutable collections, so later changes to the
		// builder's collections do not reach this result.
		return new CompilationResult(
			root, 
			ImmutableMap.copyOf(blocks), 
			ImmutableMap.copyOf(imports), 
			ImmutableList.copyOf(warnings), 
			null, compiledAt
		); 
	}

	/**
	 * Creates a new Compilation result.
	 * @param root — root of the wrapped template.
	 * @param blocks — contained blocks
	 * @param imports - contained imports
	 * @param warnings — warnings produced during compilation
	 * @param compilationError - the error text, or null when the compilation did not fail
	 * @param compiledAt - last modified time when the compilation was performed.
	 */
	private CompilationResult(	
		final Tag root, 
		final ImmutableMap<String, Tag> blocks, 
		final ImmutableMap<String, String> imports, 
		final ImmutableList<SDLException> warnings, 
		final String compilationError, 
		final Date compiledAt)
	{
		// Fields are stored as given; the factory methods are the only callers and pass immutable
		// collections.
		this.root = root;
		this.blocks = blocks;
		this.imports = imports;
		this.warnings = warnings;
		this.compilationError = compilationError;
		this.compiledAt = compiledAt;
	}

	/**
	 * @return true when the compilation produced an error.
	 */
	public final boolean hasError() {
		// A non-null error string is the only signal of failure.
		if ( compilationError == null ) return false;
		return true;
	}

	/**
	 * @return the error encountered as the result of compilation.
	 */
	public final String getError() { return compilationError; }

	/**
	 * Get the template name associated with the specified import name.
	 * @return null when there is no such import imported in this compilation result.
	 */
	public final String getImport(final String importName) {
		// A null name answers null rather than reaching the map lookup.
		if ( importName == null ) return null;
		return imports.get(importName);
	}
	
	/**
	 * @return the list of warnings produced by this compile operation (may be empty).
	 */
	public final List<SDLException> getWarnings() { return warnings; }
	
	/** 
	 * Get the root Tag for the generated SDL class. 
	 * For empty compilations the result is a NoOpTag placeholder instance.
	 * @return the root tag.
	 */
	public final Tag getRoot() {	return root;}
	
	/**
	 * Get a block tag given its name.
	 * @param name	the name of the requested block.
	 * @return null when there is no such block in this template.
	 */
	public final Tag getBlock(final String name) {
		// A null name answers null, the same as an unknown block.
		if ( name == null ) return null;
		return blocks.get(name);
	}
	
	/**
	 * @return the Set of names for blocks contained in this template.
	 */
	public final Set<String> getBlockNames() { return blocks.keySet();}

	/**
	 * @return the point in time when the compilation occurred.
	 */
	public final Date getCompiledAt() { return compiledAt; }


}
