/*
 * Base oracle for label-name suggestions. Subclasses provide typed items, the fixed project, the
 * permission and the header/footer setup. This class turns typed items into extra suggestions and
 * reports each label's value in its rapid-selector form.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.user.client.ui.SuggestOracle;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLabelNameOracle<T extends LabelName>
extends TractionSuggestOracle<T>
{
	/**
	 * Case-insensitive prefix strip: "Proj:Name" with prefix "proj:" yields "Name". A null prefix
	 * or no match returns rs unchanged, and rs itself must not be null.
	 */
	public static final String removePrefix (String rs, String prefix)
	{
		if ((prefix!=null) && rs.toLowerCase().startsWith(prefix.toLowerCase()))
			rs = rs.substring(prefix.length());
		return rs;
	}
	
	protected abstract void setResultsHeaderAndFooter (Project project, ArrayList<T> matches);
	
	public String getResultValue(LabelName labelname)
	{
		return labelname.getRapidSelectorFormat();
	}
	
	public abstract List<? extends T> getTypedItems(String query);
	
	public void addSyntheticSuggestions (String query, ArrayList<SuggestOracle.Suggestion> matches)
	{
		// A null list adds nothing; otherwise each item becomes a NewTypedSuggestion tied to the
		// query and is appended after the existing matches.
		List<? extends T> lns = this.getTypedItems(query);
		if (lns!=null)
		{
			for( T ln : lns )
				matches.add( new NewTypedSuggestion(query,ln) );
		}
	}
	
	protected abstract Project getFixedProject();
	
	protected abstract Permission getPermission();
	
	/**
	 * Casts the inherited control, so this fails with ClassCastException if the oracle serves some
	 * other kind of box.
	 */
	protected AbstractLabelNameSearch<T,?> labelNameSearch()
	{
		return (AbstractLabelNameSearch<T,?>) control;
	}
}
