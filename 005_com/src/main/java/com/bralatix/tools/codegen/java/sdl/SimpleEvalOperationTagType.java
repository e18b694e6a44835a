/*
 * Two constants that differ only in whether the target method throws IOException; each get()
 * returns a new SimpleEvalOperationTagFileGenerator bound to the constant.
 */
package com.bralatix.tools.codegen.java.sdl;

enum SimpleEvalOperationTagType implements TagType {
	OPERATION(false),
	OPERATION_WITH_IOEXCEPTION(true);

	private final boolean ioException;

	SimpleEvalOperationTagType(boolean ioException) {
		this.ioException = ioException;
	}

	public final boolean hasIOException() {
		return ioException;
	}

	@Override
	public TagFileGenerator get() {
		return new SimpleEvalOperationTagFileGenerator(this);
	}
}
