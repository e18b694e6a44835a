/*
 * Form parser whose only customization is the "file" view type.
 */
package com.bralatix.sdk.form;

@SuppressWarnings("nls")

public class FileFormParser extends StandardFormParser {
    @Override
    public String getViewType() {
        return "file";
    }
}
