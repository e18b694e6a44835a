/*
 * Declares a view action that has neither a display nor a handler, because both factory methods
 * return null for every context.
 */
package com.bralatix.openai.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public final class ShowOpenAIEmbeddings extends ViewAction
{
    public ShowOpenAIEmbeddings(final Configuration config)
    {
        super(config);
    }

    @Override public final ViewActionDisplay createActionDisplay(final Context context)
    {
        return null;
    }

    @Override public final ViewActionHandler createActionHandler(final Context context)
    {
        return null;
    }
}
