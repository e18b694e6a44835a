/*
 * Carries two string-keyed maps as a ViewContent, one of plain string values and one of
 * ViewContent lists, filled either field by field or through the two-argument constructor.
 */
package com.bralatix.gwt.forms.client.rpc;

import com.bralatix.gwt.traction.client.ViewContent;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdatedFormValues implements ViewContent
{
    public HashMap<String,String> values;
    public HashMap<String,ArrayList<ViewContent>> data;

    public UpdatedFormValues()
    {
        // called by serializer
    }

    /**
     * Keeps the given maps themselves rather than copies, so later changes to them show here; null
     * is stored as is.
     */
    public UpdatedFormValues(HashMap<String,String> values,HashMap<String,ArrayList<ViewContent>> data)
    {
        this.values=values;
        this.data=data;
    }
}
