/*
 * Two constants that differ only in what hasIOException reports; get builds a
 * SimpleEvalPrintOperationTagFileGenerator bound to the constant.
 */
package com.bralatix.tools.codegen.java.sdl;

enum SimpleEvalPrintOperationTagType implements TagType {
	OPERATION(false),
	OPERATION_WITH_IOEXCEPTION(true);

	private final boolean ioException;

	SimpleEvalPrintOperationTagType(boolean ioException) {
		this.ioException = ioException;
	}

	public final boolean hasIOException() {
		return ioException;
	}

	@Override
	public final TagFileGenerator get() {
		return new SimpleEvalPrintOperationTagFileGenerator(this);
	}
}
