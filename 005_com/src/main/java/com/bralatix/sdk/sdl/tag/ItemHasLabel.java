package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag to determine if the current item (as determined by Scope.getCurrentItem())
 * has the label specified by the "labelname" attribute.  If the item has a label
 * of the given name, <code>true</code> is returned, otherwise <code>false</code>.
 * 
 */
public class ItemHasLabel extends BooleanTag {
	public ItemHasLabel(Configuration config) {
		super(config);
	}


	/** The attribute for finding the string label to compare with */
	public static final String LABEL_NAME = "labelname";
	
	/** 
	 * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public boolean isTrue(Scope s) {
		boolean ret = false;
		Item curItem = s.getCurrentItem();
		if(curItem == null) return ret;
		
		// A configured labelname overrides the attribute, which is used only as the default.
		String labelName = SimpleProperties.loadString(getConfiguration(), LABEL_NAME, 
				getAttributeValue(LABEL_NAME, s, null));
		
		if(labelName != null) {
			Context ctx = s.getContext();
			
			// A leading "::" is cut to ":" before parsing, for example "::foo" becomes ":foo".
			if (labelName.startsWith("::")) labelName = labelName.substring(1);
			// The name is resolved against the current request's project, so the same text may
			// match different labels in different projects.
			LabelName searchLabel = ctx.getSdkFactory().createLabelName(ctx, 
					s.getCurrentJournalRequest().getProject(), labelName);
			
			// An invalid or unresolvable name is false, not an error.
			if(searchLabel != null && searchLabel.isValid()) {
				LabelIterator li = curItem.getLabels();

				// The loop stops at the first match.
				while(!ret && li.hasNext()) {
					Label curLabel = li.nextLabel();
					LabelName curLabelName = curLabel.getLabelName();
					
					if(curLabelName.equals(searchLabel)) ret = true;
				}
			}
		}

		return ret;
	}
}
