/*
 * Writes a sort order select element with four options whose labels default to localized core
 * strings and can each be overridden by an attribute. The current journal request's numeric sort
 * order decides which option is marked selected.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Sort order select tag.
 * <p>
 *
 */
public final class SelectSortOrder extends Tag {
    public static final String ATTR_NAME = "name";
    public static final String ATTR_NEWEST_FIRST = "newestfirst";
    public static final String ATTR_OLDEST_FIRST = "oldestfirst";
    public static final String ATTR_A_TO_Z = "atoz";
    public static final String ATTR_Z_TO_A = "ztoa";
    public static final String ATTR_ATTRIBUTES = "attributes";
    
    public SelectSortOrder(Configuration config) {
        super(config);
    }
    
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		String name = getAttributeValue(ATTR_NAME, scope, "rs");
		String newestfirst = getAttributeValue(ATTR_NEWEST_FIRST, scope, i18n.core("chunknav_newest_first"));
		String oldestfirst = getAttributeValue(ATTR_OLDEST_FIRST, scope, i18n.core("chunknav_oldest_first"));
		String atoz = getAttributeValue(ATTR_A_TO_Z, scope, i18n.core("chunknav_alpha_a_first"));
		String ztoa = getAttributeValue(ATTR_Z_TO_A, scope, i18n.core("chunknav_alpha_z_first"));
		String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");

	    // Codes 0 and 2 both select "filo", 1 selects "fifo", 3 "alpha" and 5 "reversealpha". Any
	    // other code, such as 4, leaves every option unselected.
	    int sort = scope.getCurrentJournalRequest().getSortOrder();

	    HtmlUtil.writeBeginSelect(out, name, attributes);
	    HtmlUtil.writeOption(out, newestfirst, "filo",
	    				sort == 2 || sort == 0);
	    HtmlUtil.writeOption(out, oldestfirst, "fifo", sort == 1);
	    HtmlUtil.writeOption(out, atoz, "alpha", sort == 3);
	    HtmlUtil.writeOption(out, ztoa, "reversealpha", sort == 5);
	    HtmlUtil.writeEndSelect(out);
	}

}
