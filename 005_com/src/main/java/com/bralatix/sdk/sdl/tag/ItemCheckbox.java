package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag that returns true (displays a checkbox for view/select of ToDos) if the current item has a label
 * of "to do", "todo", or "done".
 * <p>
 * During evaluation this tag sets these 4 variables in expanded scope.
 * <table border="1">
 *  <tr><th>Variable Name</th><th>Type</th><th>Value</th></tr>
 *  <tr><td>todoaction</td><td>String</td><td>Unique ID of To Do Action</td></tr>
 *  <tr><td>doneaction</td><td>String</td><td>Unique ID of Done Action</td></tr>
 *  <tr><td>readonly</td><td>Boolean</td><td>If current user doesn't have Reclassify rights, the value is true.</td></tr>
 *  <tr><td>state</td><td>String</td><td>Values:
 *    <ul>
 *    <li>"todo" if todo or to do present, no done present</li>
 *    <li>"done" if done present, no todo or to do present</li>
 *    <li>"mixed" if todo or to do present, and done present</li>
 *    </ul>
 *    </td>
 *  </tr>
 * </table>
 * </p>
 */
public class ItemCheckbox extends BooleanScopeTag {
	public ItemCheckbox(Configuration config) {
		super(config);
	}


	// These global variables store the action ids so we don't have
	// to reloop over the journal's custom label actions
	/** Global variable name for storing ToDo label custom action ID to save fetching repeatedly. */ 
	public static final String _TODO_ACTION_ID = "_todo_action_id";

	/** Global variable name for storing Done label custom action ID to save fetching repeatedly. */ 
	public static final String _DONE_ACTION_ID = "_done_action_id";

	/** Name of property in scope for the To Do label custom action. */
	public static final String VAR_TODO_ACTION = "todoaction";
	
	/** Name of property in scope for the Done label custom action. */
	public static final String VAR_DONE_ACTION = "doneaction";
	
	/** Name of property in scope for the read-only state (true if user lacks permissions). */
	public static final String VAR_READONLY = "readonly";

	/** Name of property in scope for the checkbox state (todo, done, or mixed). */
	public static final String VAR_STATE = "state";

	/** Name of the ToDo action in the journal's custom label actions. */
	public static final String ACTION_TODO = "To Do";

	/** Name of the Done action in the journal's custom label actions. */
	public static final String ACTION_DONE = "Done";

	/** Name of special To Do label, in the absence of an action for this. */
	public static final String LABEL_TODO = "todo";

	/** Name of special To Do label, in the absence of an action for this. */
	public static final String LABEL_TO_DO = "to do";

	/** Name of special Done label, in the absence of an action for this. */
	public static final String LABEL_DONE = "done";
	
	/* 
     * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public boolean isTrue(Scope s)	{
		Item i = s.getCurrentItem();
		if(i == null)return false;
		boolean ret = false;
		
		Context ctx = s.getContext();

		// get custom labels action IDs from scope storage
		String todoActionID = (String) s.getGlobalVariable(_TODO_ACTION_ID);
		// Action IDs are cached in global scope, so the journal lookup happens only once per
		// global scope.
		String doneActionID = (String) s.getGlobalVariable(_DONE_ACTION_ID);
		if(todoActionID == null) {
		    CustomLabelActionSet caSet = 
		        ctx.getJournal().getJournalProperties().
		            getCustomLabelActionSet(ctx);
			CustomLabelAction done = caSet.getDoneAction();
			CustomLabelAction todo = caSet.getTodoAction();
			if(done != null) doneActionID = done.getUniqueId();
			if(todo != null) todoActionID = todo.getUniqueId();
			
			// If IDs are null, that means actions are not set up.
			// Store empty string instead.
			if(todoActionID == null || doneActionID == null) {
				todoActionID = "";
				doneActionID = "";
			}

			// Store in scope.
			s.setGlobalVariable(_TODO_ACTION_ID, todoActionID);
			s.setGlobalVariable(_DONE_ACTION_ID, doneActionID);
		}
		
		// An empty ID means the actions are not set up, so the tag is false and no variables are
		// saved.
		if(0 < todoActionID.length()) {
    		boolean todoPresent = false;
    		boolean donePresent = false;
    		// This starts true and can only turn false; one project without reclassify rights
    		// makes the checkbox read-only.
    		boolean reclassifyQ = true;
    		TractionSecurityManager sm = ctx.getSecurityManager();
    		LabelIterator iLabels = i.getLabels();
    		while(iLabels.hasNext()) {
                Label l = iLabels.nextLabel();
                int status = l.getStatus();
    			LabelName ln = l.getLabelName();
    			String shortname = ln.getShortName();
    			// Only labels with status 0, 1 or 101 count; any other status is ignored.
    			if(	0 == status ||
    				1 == status ||
    				101 == status)	{
                    			    			
    				if(LABEL_TODO.equalsIgnoreCase(shortname) ||
    						LABEL_TO_DO.equalsIgnoreCase(shortname)) {
    					todoPresent = true;
    					// only determine if still readonly
    					if(reclassifyQ) 
    						reclassifyQ = sm.checkReclassifyQ(ln.getProject());
    				} else if(LABEL_DONE.equalsIgnoreCase(shortname)) {
    					donePresent = true;
    					// only determine if still readonly
    					if(reclassifyQ) 
    						reclassifyQ = sm.checkReclassifyQ(ln.getProject());
    				}
    			}
    		}
    		// The scope variables are set only when the result is true, so templates must not read
    		// them otherwise.
    		if(todoPresent || donePresent) {
    			ret = true;
    			
    			SimpleProperties.saveBoolean(s, VAR_READONLY, !reclassifyQ);
    			SimpleProperties.saveString(s, VAR_STATE, todoPresent 
    					? (donePresent ? "mixed" : "todo")
    					: "done");
    			SimpleProperties.saveString(s, VAR_TODO_ACTION, todoActionID);
    			SimpleProperties.saveString(s, VAR_DONE_ACTION, doneActionID);
    		}
		}
		return ret;
	}
}
