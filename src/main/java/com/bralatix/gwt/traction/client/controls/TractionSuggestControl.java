package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.Project;

/**
 * Interface shared by anyone making use of suggestion controls (composite wrapper of suggest box, oracle, etc.)
 */
public interface TractionSuggestControl<T> {
	
	/**
	 * Provide a method of listening for onSuggest* calls.
	 * This provides a common way of showing the user that something is happening.
	 */
	public SimpleSuggestBox.ActivityHandler getActivityHandler();

	/**
	 * Lets the oracle or callers close the popup without going through the suggest box.
	 */
	public void hideSuggestionList();
	
	/**
	 * Suggestion boxes use two DOM elements in order to render anything. The header goes
	 * between the search input and the suggestion list.
	 * 
	 * @return Returns an element individualized for this suggestion box.
	 */
	public FlowPanel getDisplayHeader();
	
	/**
	 * Suggestion boxes use two DOM elements in order to render anything. The footer goes
	 * after the suggestion list.
	 * 
	 * @return Returns an element individualized for this suggestion box.
	 */
	public FlowPanel getDisplayFooter();
	
	/**
	 * Provide a method for checking the current context for control UIs
	 * @return Returns the current project that is being used as the search context (defaults to none)
	 */
	public default Project getContextProject(){
		// Null means there is no project context; callers must handle that case.
		return null;
	}
		
	
}
