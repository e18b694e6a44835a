/*
 * Describes a reclassification seen from the receiving side, which may span several stored
 * references. The primary reference is kept in refs together with any added through addReference,
 * and label lists are gathered across all of them.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Reclassification;

import core.traction.db.jpa.JpaReference;

import java.util.ArrayList;
import java.util.List;

public final class DbIncomingReclassification extends DbReference implements Reclassification
{
	private ArrayList<JpaReference> refs = new ArrayList<JpaReference>();
	
	public DbIncomingReclassification(JpaReference primaryRef, int direction, CJournalRequest jrequest)
	{
		super(primaryRef,direction,jrequest,false);
	
		refs.add(primaryRef);
	}
	

	public final void addReference(JpaReference ref)
	{
		refs.add(ref);
	}
	
	
	private final List<? extends LabelName> getLabelsFromProperty(String name)
	{
		ArrayList<LabelName> ret = new ArrayList<LabelName>();
		
		// Labels from every reference are collected into one list in the order the references were
		// added, starting with the primary one.
		for(JpaReference jpaRef : refs)
		{
			DbReclassification.loadLabelsFromProperty(jpaRef,name,ret);
		}
		
		return ret;
	}


	@Override
	public final List<? extends LabelName> getAdded()
	{
		return getLabelsFromProperty("labels_added");
	}


	@Override
	public final List<? extends LabelName> getRemoved()
	{
		return getLabelsFromProperty("labels_removed");
	}


	@Override
	public final String getDescription()
	{
		StringBuilder ret = new StringBuilder();
		
		// The description text is built by a shared DbReclassification helper from this object and
		// the request's project.
		DbReclassification.appendLabelChangeDescriptions(this,jrequest.getProject(),ret);

		return ret.toString();
	}
}
