package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Makes a LabelName, found by the "name" attribute or else the "id" attribute, the current one for
 * nested tags.
 */
public class LabelNameTag extends BooleanScopeTag {
	public LabelNameTag(Configuration config) {
		super(config);
	}

	public static final String ATTR_NAME = "name";
	public static final String ATTR_ID = "id";
	public static final String VAR_CURRENT_LABELNAME = "current.LabelName";

	/**
	 * Puts a LabelName object into the Scope.
	 * @param scope the Scope
	 * @param labelName the LabelName to be set in the Scope
	 */
	public static final void setCurrentLabelName(Scope scope, LabelName labelName) {
		scope.setVariable(VAR_CURRENT_LABELNAME, labelName);
	}	
	
    /**
     * Retrieves a LabelName object from the Scope.
     * 
     * @param scope the Scope
     * @return the current LabelName, or null if there is none
     */
	public static final LabelName getCurrentLabelName(Scope scope) {
		return (LabelName)scope.getVariable(VAR_CURRENT_LABELNAME);		
	}

	/** 
     * Sets the current LabelName in the scope as a `current value' associated with the tag.
     * From then on when subtags query the
     * Scope for the current LabelName they will get this value.
     */
	public boolean isTrue(Scope scope) {
		// When neither attribute resolves to a valid LabelName, the current LabelName in the scope
		// is left unchanged.
		LabelName ln = getLabelName(scope);
		if (ln == null) {
			return false;
		}
		
		setCurrentLabelName(scope, ln);
		
		return true;
	}
	
	protected LabelName getLabelName(Scope scope) {
		return getLabelNameFromAttributes(scope);
	}
	
	/**
	 * Returns a loaded LabelName object based off one of the attributes.
	 * @param scope the Scope
	 * @return the LabelName object
	 */
	protected LabelName getLabelNameFromAttributes(Scope scope) {
	    // The name attribute is tried first; id is used only when the name is absent or does not
	    // resolve to a valid LabelName.
	    LabelName ret = getLabelNameFromNameAttr(scope);
	    if (ret != null) {
	        return ret;
	    }
	    ret = getLabelNameFromIdAttr(scope);
	    if (ret != null) {
	        return ret;
	    }
	    return null;
	}
	
	protected LabelName getLabelNameFromNameAttr(Scope scope) {
        String specifiedLabelName = getAttributeValue(ATTR_NAME, scope, null);
        if (specifiedLabelName == null) {
            return null;
        }
        // One leading colon is dropped, so ":foo" and "foo" name the same label. Only a single
        // colon is removed.
        if (specifiedLabelName.startsWith(":")) {
            specifiedLabelName = specifiedLabelName.substring(1);
        }
        Context context = scope.getContext();
        // The name is resolved within the project of the current journal request.
        return validLabelNameOrNull(context.getSdkFactory().createLabelName(context, scope.getCurrentJournalRequest().getProject(), specifiedLabelName));
	}
	
	protected LabelName getLabelNameFromIdAttr(Scope scope) {
        String scratch = getAttributeValue(ATTR_ID, scope, null);
        // A missing or unparsable id becomes -1, which is treated as "no id", so -1 itself can
        // never be requested.
        long labelId = NativeTypeConversion.stringToLong(scratch, -1L);
        if (labelId == -1L) {
            return null;
        } else {
            Context context = scope.getContext();
            return validLabelNameOrNull(context.getSdkFactory().createLabelName(context, labelId));        
        }
	}
	
	/**
	 * Null and invalid LabelNames are both reported as null, so callers need only one check.
	 */
	protected final LabelName validLabelNameOrNull(LabelName labelName) {
        if ((labelName == null) || (!labelName.isValid())) {
            return null;
        } else {
            return labelName;
        }	    
	}
}
