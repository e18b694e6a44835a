/*
 * Single callback for writing a view's footer; may throw IOException.
 */
package com.bralatix.sdk.view;

import java.io.IOException;

@Deprecated
public interface FooterPrinter
{
	void printFooter() throws IOException;
}
