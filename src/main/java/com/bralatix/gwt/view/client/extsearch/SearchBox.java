/*
 * Starts a new advanced search from a copy of the current view state, switching its view type,
 * setting the query, clearing any filter and then navigating.
 */
package com.bralatix.gwt.view.client.extsearch;

import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.ViewEngine;

public class SearchBox {
	
	public static final void findSimilar(String extSearchViewType, String query) {
		ViewState vs = ViewEngine.state.copy();
		vs.setType(extSearchViewType);
		vs.setParameter("query", query);
		vs.setParameter("filter", null);
		vs.setParameter("adv", "t");
		vs.setParameter("searchtype", "adv");
		ViewEngine.navigate(vs);
	}

}
