/*
 * Supplies a template with its attributes and values; the default method bundles the three into
 * TemplateEvaluationParameters, and EntryLabelNameOracle also reads "maxresults" from the
 * attributes.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

import java.util.HashMap;

public interface EntrySearchTemplateSource
{
    HashMap<String, String> getAttributes();
    HashMap<String, String> getValues();
    String getTemplate();

    default TemplateEvaluationParameters asTemplateEvaluationParameters()
    {
        return new TemplateEvaluationParameters(getTemplate(), getAttributes(), getValues());
    }
}
