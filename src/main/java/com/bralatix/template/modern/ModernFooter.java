package com.bralatix.template.modern;

import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ViewAssembly;

/**
 * Modern Footer
 * 
 * @deprecated No longer supported
 */
@Deprecated
public class ModernFooter extends AbstractPrinter {
	
	/**
	 * Adds no output of its own; everything comes from AbstractPrinter.
	 */
	public ModernFooter(ViewAssembly va) {
		super(va);
	}
}
