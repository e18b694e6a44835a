/*
 * Label-name pill box for entry labels. The default provider shows the local name as is, with the
 * base class adding any project prefix and the new marker. The pill value, however, is the fqid of
 * the label's details, which overrides the base rapid-selector value. Each default instance gets
 * its own provider, so one box's context project does not affect another box. setValueData has no
 * effect here, and edit text comes from the label's edit format.
 */
package com.bralatix.gwt.pillbox.client;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EntryLabelName;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.EntryLabelNameOracle;
import com.bralatix.gwt.traction.client.controls.EntryLabelNameSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;

public final class EntryLabelNamePillBox extends AbstractLabelNamePillBox<EntryLabelName, EntryLabelNameOracle, EntryLabelNameSearch> {

    private final static class EntryLabelNameDisplayValuePairProvider extends BaseLabelNameDisplayValuePairProvider<EntryLabelName> {

        public EntryLabelNameDisplayValuePairProvider() {}

        /**
         * @param ln the entry label name
         * @return the fqid of the label name's details
         */
        @Override
        public final String getValue(EntryLabelName ln) {
            // The label's details and their id must be non-null to produce a value.
            return ln.getDetails().getId().getFqid();
        }

        @Override
        protected final String getDisplayTextFromLocalName(String localName) {
            // Entry labels apply no transformation to the local name.
            return localName;
        }

    }

    public static final EntryLabelNamePillBox createDefaultInstance() {
        return createInstanceWithDefaultPairProvider(SimpleSuggestBoxFactory.createForEntryLabelName());
    }

    public static final EntryLabelNamePillBox createInstanceWithDefaultPairProvider(EntryLabelNameSearch search) {
        // A new provider is made per box because the provider stores the context project set
        // through setup.
        return createInstance(search, new EntryLabelNameDisplayValuePairProvider());
    }

    public static final EntryLabelNamePillBox createInstance(
                                                             EntryLabelNameSearch search,
                                                             DisplayValuePairProvider<EntryLabelName> pair
            ) {
        return new EntryLabelNamePillBox(search, pair);
    }

    public EntryLabelNamePillBox(EntryLabelNameSearch search, DisplayValuePairProvider<? super EntryLabelName> pair) {
        super(search, pair);
    }

    @Override
    public final void setValueData(Project contextProject, String value) {
    }

    @Override
    public final String getEditText(Pill<EntryLabelName> pill) {
        // The edit text is taken from the pill's label by getEditFormat with a null argument.
        return pill.getObject().getEditFormat(null);
    }

}
