/*
 * Boolean tag that is true when PageNameHistory.getPageNameFromAttributes resolves a page name
 * from its name, proj or nameid attributes. On success it stores the page name in the scope under
 * "current.PageName", where getCurrentPageName reads it back.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

public class PageNameTag extends BooleanScopeTag {
	public PageNameTag(Configuration config) {
		super(config);
	}

	
	public final static String VAR_PAGE_NAME="current.PageName";
	
	public boolean isTrue(Scope scope) {
		
		PageName pn = PageNameHistory.getPageNameFromAttributes(this,scope);
		
		if ( pn != null ) {
			setCurrentPageName(scope,pn); //sets in scope
			return true;
		}
		
		return false;
	}
	
	public final static void setCurrentPageName(Scope scope, PageName pn) {
		scope.setVariable(VAR_PAGE_NAME,pn);
	}
	public final static PageName getCurrentPageName(Scope scope) {
		return (PageName)scope.getVariable(VAR_PAGE_NAME);
	}

}
