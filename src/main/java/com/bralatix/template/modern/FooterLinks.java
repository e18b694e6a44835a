package com.bralatix.template.modern;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;

/**
 * FooterLinks handles all the links that appear in the footer. This is, printing, privacy, etc.
 * 
 * @deprecated No longer supported
 */
@Deprecated
public class FooterLinks {
	protected CTractionUrl url;
	protected Context context;
	
	public FooterLinks(Context context, CTractionUrl url) {
		this.context = context;
		this.url = url;
	}
	
	public String print() {
		// Works on a copy so the shared footer URL keeps its own parameters.
		TractionUrl printURL = url.copy();
		printURL.setParameter("style", "print");
		return printURL.toString();
	}
	
	public String privacy() {
		// Placeholder link; the same goes for help().
		return "#";
	}
	
	public String feedback() {
		return url.getUrlGenerator().feedback();
	}
	
	public String contact() {
		return context.getServer().getSettings().getContactLink();
	}
	
	public String help() {
		return "#";
	}

}
