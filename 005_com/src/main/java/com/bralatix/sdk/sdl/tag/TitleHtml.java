package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Similar to TitleSection but prints out an HTML formatted title.
 * @see com.bralatix.sdk.sdl.tag.TitleSection
 */
public class TitleHtml extends Tag
{
	public TitleHtml(Configuration config) {
		super(config);
	}

	/**
	 * Unlike TitlePage, this prints whatever getHtmlTitle returns, with no null check and no
	 * format attribute.
	 */
	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		out.print(scope.getContext().getViewAssembly().getTitles().getHtmlTitle());
	}
}
