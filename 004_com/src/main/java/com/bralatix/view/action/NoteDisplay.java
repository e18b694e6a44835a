/*
 * Display settings for the deprecated Note action, shown on items, entries and as a tool only when
 * the user has a personal status project, and never for the whole view. Every visibility method
 * goes through a cached lookup, so each instance asks the user for the project at most once.
 * getWindowUrl opens the note view in NoteWindow and passes on the page type being left and
 * whether the current search is full-text.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * <p>Display settings of the Note action.</p>
 *
 * @deprecated See {@link Note}
 */
@Deprecated
class NoteDisplay
    extends ViewActionDisplay
{
    // 0 = not checked yet, 1 = has a personal project, -1 = has none
    private int hasPersonalProject_ = 0;

    private boolean hasPersonalProject()
    {
        // Zero means not yet checked, so the status project is looked up only on the first call
        // and the outcome is stored as 1 or -1.
        if(hasPersonalProject_ == 0)
        {
            hasPersonalProject_ = (context.getUser().getStatusProject(context) != null) ? 1 : -1;
        }

        return (hasPersonalProject_ == 1);
    }

    @Override
    public boolean showForItems()
    {
        return hasPersonalProject();
    }

    @Override
    public boolean showForEntries()
    {
        return hasPersonalProject();
    }

    @Override
    public boolean showForView()
    {
        return false;
    }

    @Override
    public int showToolMode()
    {
        // Tool mode 1 shows the tool only for users with a personal project; otherwise 0.
        return (hasPersonalProject() ? 1 : 0);
    }

    @Override
    public String getItemDisplayName()
    {
        return i18n.core("action_Note_item");
    }

    @Override
    public String getEntryDisplayName()
    {
        return i18n.core("action_Note_entry");
    }

    @Override
    public String getViewDisplayName()
    {
        return i18n.core("action_Note_view");
    }

    @Override
    public String getToolDisplayName()
    {
        return i18n.core("action_Note_tool");
    }

    @Override
    public String getWindowUrl()
    {
        SearchExpression search = context.getDefaultJournalRequest().getSearch();
        // A missing search counts as not a content search, so the parameter is then "false".
        boolean wasContentSearch = ((search != null) && (search.isFulltext()));
        TractionUrl base = context.getUrl().copy();
        base.setType("note");
        // The type is read from the context URL, not from base, so it is still the page's own type
        // after base was set to "note".
        base.setParameter("origtype", context.getUrl().getType());
        base.setParameter("wasContentSearch", NativeTypeConversion.boolean2string(wasContentSearch));
        return base.toString();
    }

    @Override
    public String getFormTarget()
    {
        return "NoteWindow";
    }

    @Override
    public String getFormTargetOpenJS()
    {
        return "showNote();";
    }

    @Override
    public String getWindowFeatures()
    {
        return FormUtil.findWindowFeatures(context.getUserAgent(), "modern_comment_window_features", 
            "modern_comment_window_width", "modern_comment_window_height");
    }
}
