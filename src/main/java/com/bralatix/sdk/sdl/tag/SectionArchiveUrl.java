package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

/**
 * Prints the section's archive URL, building it once from entries.url and caching it in scope.
 */
public class SectionArchiveUrl extends Tag {

	private static final Pattern TYPE_PARAM = Pattern.compile("&type=");
	private static final Pattern EDATE_PARAM_AND_VALUE = Pattern.compile("&edate=[^&]*");
	private static final Pattern STICKY_PARAM_AND_VALUE = Pattern.compile("(&stickyparams=[^&]+)");
	
	public SectionArchiveUrl (Configuration config){
		super(config);
	}
	/*
	 * Generate (if necessary) and print the archive/drilldown url for this section
	 */
	public void eval (Scope scope, PrintWriter out) throws IOException {
		String arcURL = (String) scope.getVariable("current.SectionArchiveURL");
		if (arcURL == null) {
			String entriesURL = (String) scope.getVariable("entries.url");
			if (entriesURL != null) {
				arcURL = entriesURL;
				//If we are not in a drilldown already
				if (entriesURL.indexOf("&type=single") == -1 && entriesURL.indexOf("&type=multi") == -1) {
					//Set type=archive and move the previous type value to sectiontype
					arcURL = TYPE_PARAM.matcher(arcURL).replaceFirst("&type=archive&sectiontype=");
					//Convert edate=someValue to edate=all
					arcURL = EDATE_PARAM_AND_VALUE.matcher(arcURL).replaceFirst("&edate=all");
					//Add sectiontype to url... go through stickyparams to get it
					arcURL = STICKY_PARAM_AND_VALUE.matcher(arcURL).replaceFirst("$1,sectiontype");
				}
				scope.setVariable("current.SectionArchiveURL", arcURL);
			}
		}	
		if (arcURL != null) {
			out.print(arcURL);
		}
	}
}
