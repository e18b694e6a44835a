package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

/**
 * An Entries query that, by default, uses the current Entry's
 * LabelName, adding it to the labels and its Rapid Selector form to
 * the request parameter.
 *
 * <p>The default value for the "type" attribute is "cat".</p>
 */

public class EntryLabeledEntries extends Entries
{
	/**
	 * The type attribute defaults to "cat" when the tag does not set it.
	 */
	@Override
    protected String getType(Scope scope)
	{
		return getAttributeValue("type", scope, "cat");
	}

    /**
     * Default labels come from the current Entry's own LabelName. It is added both to the label
     * collection and, in Rapid Selector form for the current project, to the request parameter.
     * Both are left unchanged when there is no current Entry.
     */
    @Override
	protected void getLabelsDefault(Scope scope, Project curProj,
            Collection<LabelName> labels, StringBuilder catRequestParam)
    {
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
        {
        	logMissingObjectWarning(scope, Entry.class);
        	return;
        }

        LabelName labelName = entry.getLabelName();
        labels.add(labelName);
        catRequestParam.append(labelName.getRapidSelectorFormat(curProj));
    }
}
