/*
 * A filter tag whose output is the rendered text passed through FormUtil.cvtQuotesForFormField,
 * for use inside form fields.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;

public class FormEncode extends FilterTag
{
    public FormEncode(Configuration config)
    {
        super(config);
    }

    public final String applyFilter(final Scope scope, final String output)
    {
        return FormUtil.cvtQuotesForFormField(output);
    }
}
