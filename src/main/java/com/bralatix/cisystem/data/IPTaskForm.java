package com.bralatix.cisystem.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;

/**
 * Base class for forms that create tasks on IP forms.
 */
public abstract class IPTaskForm extends IPAssociatedEntryForm {
    /**
     * Standard constructor.
     * 
     * @see AbstractForm#AbstractForm(Context, FormDefinition)
     */
    public IPTaskForm(final Context context, final FormDefinition definition) {
        super(context, definition);
    }

    /**
     * Incorporate the IP form's template (if any) into the data source values and
     * add "To do" to tags if necessary.
     * @param sourceEntry the IO/IP entry
     * @param formDefaultsNamespace the property map with the value fields and any
     * to properties 
     */
    @Override
    protected final void
            setDefaultsFromTemplate(final Entry sourceEntry,
                                    final GetPutProperty formDefaultsNamespace) {
        // The "To do" tag is added before the template content is copied.
        addToDoTag(formDefaultsNamespace);

        // Copy properties from the source IP entry's template if necessary.
        setContentDefaultsFromTemplate(() -> getTemplateId(sourceEntry), 
                                       formDefaultsNamespace);
    }

    /**
     * Subclasses should return the TractionId of the equivalent documents set on 
     * the source entry
     * 
     * @param entry - the Innovation or IP entry from which the form was launched
     * @return the template from the corresponding document set, or null if there
     * is none
     */
    protected abstract TractionId getTemplateId(Entry entry);
}
