package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * Custom Label Action Loop.
 * <p>Iterates all Custom Label Actions defined for the current journal, 
 * leaving each in the sdl variable "<tt>current.CustomLabelAction</tt>".</p> 
 * <p>If the current principal does not have reclassify permission 
 * unconditionally, the iterator <em>will</em> be empty.</p>
 */
public class CustomLabelActionsTag extends LoopTag
{
	public CustomLabelActionsTag(Configuration config)
	{
		super(config);
	}
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		Iterator<CustomLabelAction> iter;
		// The reclassify check is made with a null project, so only unconditional permission
		// counts; permission granted on some projects alone still yields an empty loop.
		if (scope.getContext().getSecurityManager().checkReclassifyQ((Project)null))
		{
			iter = getCustomLabelActions(scope);
		}
		else
		{
			iter = Collections.emptyIterator();
		}
		
		Scope s = scope.create(this);
		int loopCounter = 0;
		// Skip is applied to the iterator before the loop, so skipped actions are never bound and
		// are not counted by loopCounter.
		applySkipAttribute(scope, iter);
		int max = getMaxAttribute(scope);
		while (iter.hasNext())
		{
			CustomLabelAction action = iter.next();
			// The counter is incremented even for the item that stops the loop, so evalNones sees
			// at least one when any action existed.
			if (shouldContinueLoop(loopCounter++, iter, s, max))
			{
				s.setVariable("current.CustomLabelAction", action);
				evalChildren(s, out);
			}
			else
				break;
		}
		// Runs after the loop in every case, including when permission was denied and the iterator
		// was empty from the start.
		evalNones(loopCounter, s, out);
	}
	
	protected Iterator<CustomLabelAction> getCustomLabelActions(Scope scope)
	{
		Context context = scope.getContext();
		return Arrays.asList(context.getJournal().getJournalProperties().getCustomLabelActionSet(context).getCustomLabelActions()).iterator();
	}
}
