package com.bralatix.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardFormParser;
import com.bralatix.sdk.http.TractionRequest;

/**
 * the PalmHeaderParser class parses the results of a submission to the palm header.
 */
@Deprecated
public class PalmHeaderParser extends StandardFormParser {
	
	public static final String FORM_NAME = "palmheader";
	private final String viewtype;
	private final boolean xrecs;
	private final String rs_disambig;
	
	public PalmHeaderParser(Configuration config, TractionRequest req) {
		super(config, req);
		// xrefviewall forces the multi view and makes getEntriesRequested read xrec instead of the
		// superclass value.
		if(getRequestParameterValue("xrefviewall") != null) {
			xrecs = true;
			viewtype = "multi";
		} else {
			xrecs = false;
			// change display names to view_type names:
			String ptype = getRequestParameterValue("ptype");
			// case null lets a missing ptype pass through as a null view type instead of throwing.
			switch(ptype) {
				case "newspage":
					ptype = "np";
					break;
				case "contents": 
					ptype = "contents";
					break;
				case "chronology":
					ptype = "rchron";
					break;
				case null, default:
					// it's all the same; pass through just so the default is explicit
					break;
			}
			viewtype = ptype;
		}
		if(getRequestParameterValue("disambig") != null) {
			// a disambig was present and requested:
			StringBuilder dis = new StringBuilder();
			String cur;
			int i=0;
			// Reads rs0, rs1, ... up to the first missing index; a gap ends the scan. Each value
			// is followed by a space, so rs0=a and rs1=b give 'a b '.
			while((cur = getRequestParameterValue("rs" + i)) != null) {
				dis.append(cur).append(" ");
				i++;
			}
			rs_disambig = dis.toString();
		} else {
			rs_disambig = null;
		}
	}

	/** 
	 * implements getVolume: determine volume setting by various paths (rather than querystring).
	 */
	@Override
	public char getVolume() {
		char vol;
		String vstr = getRequestParameterValue("pbf");
		// case null covers a missing pbf. A missing or unknown value gives '\0'.
		switch(vstr) {
		case "brief":
			vol = 'y';
			break;
		case "full":
			vol = 'n';
			break;
		case null, default:
			vol = '\0';
			break;
		}
		return vol;
	}

	
	public DateRange getFocusRange() 
	{
		return focusRange;
	}
	

	/** implements getViewType: implements the nonstandard type hack. */
	@Override
	public String getViewType() {
		return viewtype;
	}

	/** 
	 * no dynamo-form viewaction here */
	public String getViewAction() {
		return null;
	}

	/**
	 * returns the entry requested in the x-recs hack. (linear.)
	 */
	@Override
	public String getEntriesRequested() {
		if(xrecs) {
			return getRequestParameterValue("xrec");
		} else {
			return super.getEntriesRequested();
		}
	}

	/**
	 * if previous request was a disambig, return its disambig info; otherwise, use superclass.
	 */
	@Override
	public String getRapidSelectorExpr() {
		return rs_disambig != null ? rs_disambig : super.getRapidSelectorExpr(); 
	}



	@Override
	public String toString() {
		return "PalmHeaderParser";
	}

}
