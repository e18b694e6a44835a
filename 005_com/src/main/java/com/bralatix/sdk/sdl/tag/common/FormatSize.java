package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Formats a file size into a more-human-readable format, dealing in
 * KB, MB, etc, as appropriate.  The base unit is assumed to be bytes.
 */
public class FormatSize extends Tag {
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// -1 means missing or unparseable, and then nothing is printed. An actual size of -1 is
		// suppressed the same way.
		double size = NativeTypeConversion.string2double(getAttributeValue("size",scope),-1);
		
		if (size != -1)
			out.print(AbstractFile.getFormattedSize(size));
	}
}
