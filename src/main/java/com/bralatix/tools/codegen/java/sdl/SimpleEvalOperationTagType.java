package com.bralatix.tools.codegen.java.sdl;

/**
 * <p>{@link TagType} for custom tags which call a method on an object,
 * but do not print the result to output.</p> 
 */
enum SimpleEvalOperationTagType implements TagType {
	
	/**
	 * The boolean sets whether generated code imports and handles IOException from the target
	 * method.
	 */
	OPERATION(false),
	OPERATION_WITH_IOEXCEPTION(true),
	;
	
	private final boolean ioException;
	
	/**
	 * <p>Constructor.</p>
	 * 
	 * @param ioException
	 *         whether the target method can throw an IOException.
	 */
	private SimpleEvalOperationTagType(boolean ioException) {
		this.ioException = ioException;
	}
	
	/**
	 * <p>Indicates whether the target method can throw an IOException.</p>
	 * 
	 * @return
	 *         <code>true</code> if the target method can throw an IOException.
	 *         <code>false</code> otherwise.
	 */
	public final boolean hasIOException() { return ioException; }

	/* (non-Javadoc)
	 * @see com.bralatix.tools.codegen.java.sdl.TagType#get()
	 */
	@Override
	public final TagFileGenerator get() {
		return new SimpleEvalOperationTagFileGenerator(this);
	}

}
