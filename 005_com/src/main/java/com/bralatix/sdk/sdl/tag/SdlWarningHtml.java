/*
 * Renders the SDLException stored in the scope variable current.SDLException as HTML: its report
 * is captured into a string, angle brackets are escaped, and newlines become br tags.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SdlWarningHtml extends Tag {
	public SdlWarningHtml(Configuration config) {
		super(config);
	}


	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// If the variable is missing, the resulting NullPointerException is swallowed; if it
			// holds another type, the ClassCastException is swallowed; either way nothing is
			// printed.
			SDLException e = (SDLException) scope
					.getVariable("current.SDLException");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.report(pw);
			pw.flush();
			String html = sw.toString();

			// Brackets are escaped before newlines are replaced, so the br tags added afterwards
			// are not escaped themselves.
			html = FormUtil.findReplace(html, "<", "&lt;");
			html = FormUtil.findReplace(html, ">", "&gt;");
			html = FormUtil.findReplace(html, "\n", "<br>");
			out.print(html);
		} catch (ClassCastException c) {
			/* ignore */
		} catch (NullPointerException n) {
			/* ignore */
		}
	}

}
