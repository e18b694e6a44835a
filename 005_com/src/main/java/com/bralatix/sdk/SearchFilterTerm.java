/*
 * Describes one filter term: its name, target field and label, its raw value, a context-formatted
 * value, and an encoding.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;

@SDL (tag="search.filter.term")
public interface SearchFilterTerm
{
    String getName();

    String getFieldName();

    String getFieldDisplayName();

    String getValue();

    String getFormattedValue(Context ctx);

    String getEncoding();
}
