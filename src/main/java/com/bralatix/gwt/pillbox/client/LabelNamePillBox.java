package com.bralatix.gwt.pillbox.client;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.LabelNameOracle;
import com.bralatix.gwt.traction.client.controls.LabelNameSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.util.GwtUtil;

/**
 * PillBox that deals with a list of LabelName objects.
 */
public final class LabelNamePillBox extends AbstractLabelNamePillBox<LabelName, LabelNameOracle, LabelNameSearch>
{
    /**
     * Only this provider receives a prefix from setPrefix; a custom provider passed to
     * createInstance never does, so its display text keeps the prefix.
     */
    private static final class NormalLabelNameBaseLabelNameDisplayValuePairProvider
        extends BaseLabelNameDisplayValuePairProvider<LabelName>
    {
        // The project prefix, set by the owner of this object.
        private String prefix;
        
        /**
         * While the prefix is unset, the name is handed to removePrefix with a null prefix, so it
         * is shown as stored until setPrefix is called.
         */
        @Override
        protected final String getDisplayTextFromLocalName(String localLabelName)
        {
            // strip off the prefix, if it exists.
            return LabelNameOracle.removePrefix(localLabelName, prefix);
        }
        
        public void setPrefix(String prefix) { this.prefix = prefix; }
    }    
    /**
     * create instance with sensible defaults for making a normal / frequently used 
     * pill box for label names. 
     */
    public static final LabelNamePillBox createDefaultInstance()
    {
        return createInstanceWithDefaultPairProvider(
            SimpleSuggestBoxFactory.createForLabelName());
    }

    public static final LabelNamePillBox createInstanceWithDefaultPairProvider(LabelNameSearch search)
    {
        return createInstance(search, new NormalLabelNameBaseLabelNameDisplayValuePairProvider());
    }
    
    /**
     * create instance with the specified options.
     * 
     * @param search Oracle object to use
     * @param pair id & display name provider
     */
    public static final LabelNamePillBox createInstance(LabelNameSearch search, DisplayValuePairProvider<LabelName> pair)
    {
        return new LabelNamePillBox(search, pair);
    }
    
    private LabelNamePillBox(LabelNameSearch search, DisplayValuePairProvider<LabelName> pair)
    {
        super(search, pair);
    }
    
    /**
     * This will set the pill box conents from the given label name text,
     * or clear it when the text is blank.
     */
    @Override
	public final void setValueData(Project project, String editViewText)
	{
		// setup from the project
		if (project != null) setup(project);
		
		// Blank or null text empties the box rather than parsing, so LabelName.parse only ever
		// sees non-blank text.
		if (GwtUtil.isNotBlank(editViewText)) {
			// the cornerstone of this class - we expect the value
			// to be a string that will be the tokenized value,
			// and we parse using the LabelName class that will
			// understand the information encoded therein.
			set(LabelName.parse(project, editViewText));
		}
		else {
			clear();
		}
	    
	}

	/**
	 * The edit text must match what the user would type into the input, so the project and prefix
	 * added by the oracle are stripped here.
	 */
	@Override
	public final String getEditText(Pill<LabelName> pill)
	{
	    // this will use the simple "edit format" of the label name. That is
	    // not including any type information.
	    String editFormat = pill.getObject().getEditFormat(null);
	    
	    // we need to remove the project prefix.
	    return getInput().oracle().removeProjectAndPrefix(editFormat);
	}
	/**
     * set the prefix and project for this pillbox, on the input and on the
     * display value provider.
     */
    public void setPrefix(Project p, String prefix) {
        // The project is set up first so the input and the display provider both see the new
        // project before the prefix is applied.
        setup(p);
        getInput().setPrefix(p, prefix);
        NormalLabelNameBaseLabelNameDisplayValuePairProvider pp = 
            getNormalLabelNameBaseLabelNameDisplayValuePairProvider();
        // The cast yields null for any provider other than the default one, which then keeps
        // showing names with their prefix.
        if (pp != null) {
            pp.setPrefix(prefix);
        }
    }
    
    public void setPattern(String pattern) { getInput().setPattern(pattern); }
    
    public void setPermission(Permission permission) { getInput().setPermission(permission); }
    public void setShowAddNewLabelOption(boolean showAddNewLabelOption) {
        getInput().setShowAddNewLabelOption(showAddNewLabelOption);
    }

    private final NormalLabelNameBaseLabelNameDisplayValuePairProvider getNormalLabelNameBaseLabelNameDisplayValuePairProvider() {
        // The pair provider is compared by its runtime type, so a subclass of the default provider
        // also gets the prefix.
        if (pair instanceof NormalLabelNameBaseLabelNameDisplayValuePairProvider) {
            return (NormalLabelNameBaseLabelNameDisplayValuePairProvider) pair;
        }
        return null;
    }
}
