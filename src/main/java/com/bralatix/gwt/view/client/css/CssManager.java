/*
 * Applies a CSS theme by pointing one stylesheet link at a new href, through a lazily created
 * singleton. update() records the href and name from view data and keeps the name as the saved
 * one. It applies the href unless the customize dialog is open; in that case it only asks the
 * dialog to mark itself dirty if the name differs. restore() returns to that last recorded name
 * and href after dialog previews.
 */
package com.bralatix.gwt.view.client.css;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.user.client.DOM;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.customize.CustomizeDialog;
import com.bralatix.gwt.view.client.rpc.ViewData;

public class CssManager {
	
	private static CssManager instance;
	
	public static final CssManager get() {
		if (instance == null) {
			instance = new CssManager();
		}
		return instance;
	}
	
    private LinkElement css = null;
    private String curName;
    private String curHref;
    private String savedName;
	
    public void setCustomCss(String href) {
		ensureCssLink();
		css.setHref(href);
		
		ViewEngine.components.hideItemHover();
    }
    
    public void setCurrentName(String name) {
    	curName = name;
    }
    
    public String getCurrentName() {
    	return curName;
    }
    
    public void restore() {
    	curName = savedName;
    	setCustomCss(curHref);
    }
    
	public void updateFromCustomizeDialog(String cssHref, String cssName) {
		curName = cssName; 
		setCustomCss(cssHref);
	}
	
	public void update(ViewData data) {
		curHref = data.getProperty("cssHref", "");
		// With no default, the name may be null, and that null is also kept as the saved name.
		curName = data.getProperty("cssName", null);
		savedName = curName;
		
		if (CustomizeDialog.isOpen()) {
			CustomizeDialog.makeDirtyIfDifferent(curName);
		} else {
			setCustomCss(curHref);
		}
	}

	/**
	 * Runs its lookup only once, since the link is then cached in the field.
	 */
	private void ensureCssLink(){
        if (css == null) {
            Element elm = DOM.getElementById("proteus-color-css");
            if(elm != null) {
            	css = (LinkElement)elm.cast();
            }
            
            // Reached when no element has that id; a new link is appended to the body.
            if (css == null) {
                css = Document.get().createLinkElement();
                css.setRel("stylesheet");
                css.setType("text/css");
                
                Document.get().getBody().appendChild(css);
            }
        }
    }
}
