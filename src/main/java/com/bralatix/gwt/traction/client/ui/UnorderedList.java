/*
 * Creates an ElementPanel for the tag name UL, the HTML unordered list.
 */
package com.bralatix.gwt.traction.client.ui;

public class UnorderedList extends ElementPanel {
	
	public UnorderedList(){
		super("UL");
	}
}
