/*
 * Single callback for writing a view's header; may throw IOException.
 */
package com.bralatix.sdk.view;

import java.io.IOException;

@Deprecated
public interface HeaderPrinter
{
	void printHeader() throws IOException;
}
