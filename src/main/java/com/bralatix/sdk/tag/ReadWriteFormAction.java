package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
* Simple tag to generate the FORM tag action for read/write forms.
*/
public class ReadWriteFormAction extends Tag {

	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public ReadWriteFormAction(Configuration config) {
	    super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
	    // Uses the scope's current URL generator, like the read-only variant.
	    out.print(TractionUrlGenerator.getReadWriteFormAction(scope.getCurrentUrlGenerator()));
	}
}
