package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>Abstract superclass for tags that create new entries.</p>
 *  
 * @see NewCommentTag
 */
public abstract class NewEntryTag<N extends NewEntry>
	extends EntryOperationTag<N>
{	
	
	//---------------------
	// Semi-public interface
	//---------------------
	
	/** Returns the project the entry will be posted to, if the user may author in it */
	protected Project getPostProject(Scope scope, EditFormData data)
	{
		// Returns null when no project was chosen or the user may not author in it.
		if(data.project != null && scope.getContext().getSecurityManager().checkAuthorQ(data.project))
			return data.project;
		else
			return null;
	}
	
	/** Hook for subclasses to customise the new entry */
	protected void modifyNewEntryCustom(Scope scope, EditFormData data, N result)
	{
		// Do nothing in the default implementation
	}
	
	/**
	 * Final so that every new entry passes through the same entry point. Subclasses customise
	 * through modifyNewEntryCustom.
	 */
	protected final void modifyNewEntry(Scope scope, EditFormData data, N result)
	{		
		modifyNewEntryCustom(scope, data, result);
	}
	
	
	//---------------------
	// Protected/private interface
	//---------------------
	
	/** Saves custom data */
	@Override protected final void modifyScopeForSuccess(Scope scope, EditFormData data, N entry)
	{
		// Custom data
			
			Project   post = entry.getProject();
			
			// No project may have been chosen yet
				if(post == null)
					scope.setVariable("edit.projectname", "");
				else
					scope.setVariable("edit.projectname", post.getName());
			
		// Tag-specific data
		
			modifyScopeForSuccessCustom(scope, data, entry);
	}
	
	/**
	 * Called last in modifyScopeForSuccess, after edit.projectname has been set.
	 */
	protected void modifyScopeForSuccessCustom(Scope scope, EditFormData data, N entry)
	{
		// Hook for subclasses
	}
}
