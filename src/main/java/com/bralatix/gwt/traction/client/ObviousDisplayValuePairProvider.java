/*
 * Supplies display text, display HTML and value by asking each object for its own, and offers one
 * shared instance that serves any element type.
 */
package com.bralatix.gwt.traction.client;

public class ObviousDisplayValuePairProvider<T extends HasDisplayValuePair>
    implements DisplayValuePairProvider<T>
{
    private static final ObviousDisplayValuePairProvider<HasDisplayValuePair>
        DEFAULT_INSTANCE = new ObviousDisplayValuePairProvider<HasDisplayValuePair>();
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final <T extends HasDisplayValuePair> DisplayValuePairProvider<T> getDefaultInstance()
    {
        // The double cast through the raw type lets the single instance be returned for any T; the
        // class has no fields, so one instance serves every caller.
        return (DisplayValuePairProvider<T>) (DisplayValuePairProvider) DEFAULT_INSTANCE;
    }
    
    @Override
    public String getDisplayText(T obj)
    {
        return obj.getDisplayText();
    }

    @Override
    public String getDisplayHtml(T obj)
    {
        return obj.getDisplayHtml();
    }

    @Override
    public String getValue(T obj)
    {
        return obj.getValue();
    }
}
