/*
 * Printer with no overrides, so every callback inherited from AbstractPrinter does nothing.
 */
package com.bralatix.sdk.view;

@Deprecated
public class NullPrinter extends AbstractPrinter
{
	public NullPrinter(ViewAssembly assembly)
	{
		super(assembly);
	}
}
