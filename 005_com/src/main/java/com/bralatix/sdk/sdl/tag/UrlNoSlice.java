package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlNoSlice extends Tag {
	public UrlNoSlice(Configuration config)
	{
		super(config);
	}

	
	// matches edate=(something): has a question mark or an ampersand before and followed by either & or end of line.
	public static final Pattern EDATE_IN_URL = Pattern.compile("(?i)(\\?|&)(edate=[^&]*)(&|$)");
	
	// matches sdate=(something): has a question mark or an ampersand before and followed by either & or end of line.
	public static final Pattern SDATE_IN_URL = Pattern.compile("(?i)(\\?|&)(sdate=[^&]*)(&|$)");
	
	// add additional patterns as needed
	public static final Pattern[] REMOVE_PARAM_PATTERNS = new Pattern[] { EDATE_IN_URL, SDATE_IN_URL };

	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		String ret = "";
		
		// evaluate body of tag
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		super.evalChildren(scope, pw);
		sw.flush();
		String initialURL = sw.toString();
		// and build initial URL
		if ( null != initialURL && ! initialURL.trim().equals("") )
		{
			/// fix url, and print it out
			ret = initialURL;
			for ( Pattern p : REMOVE_PARAM_PATTERNS ) {	
				Matcher matcher  = p.matcher(ret);
				// Only the first match of each pattern is removed; a repeated sdate or edate
				// stays.
				if ( matcher.find() )
				{
					// we don't know if it has a & before or after, but we still have the
					// other if to see, so we output same char in the end
					String start = "?".equals( matcher.group(1) ) ? "?" : "";
					String end   = "&".equals( matcher.group(3) ) ? "&" : "";
					ret = matcher.replaceFirst(start+end);
				}
			}
		}
		out.print(ret);
	}
}
