/*
 * Wraps the standard print action's display so the print link is offered only for printable views.
 * Display passes init, the window URL and all display names to the wrapped display, never shows
 * for items or entries, and gates the view and tool modes on currentViewShouldBePrintable. That
 * check decides a page with a main entry by ControlPrintUtil's rules, and allows a multi-entry
 * view when any of its entries is allowed. Other views in one space with print control on are
 * allowed only for super users, for views of the exception label, and for view types outside the
 * listing and dynamic groups.
 */
package com.bralatix.controlprint.view;

import com.bralatix.controlprint.ControlPrintUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewType;
import com.bralatix.view.action.PrintVersion;

import org.apache.commons.lang3.StringUtils;

public final class ControlPrintVersion extends PrintVersion
{

    @Override
    public final ViewActionDisplay createActionDisplay()
    {
        return new Display(super.createActionDisplay());
    }

    private static final class Display extends ViewActionDisplay
    {
        /**
         * The print action's own display, used for every answer this class does not change.
         */
        private final ViewActionDisplay wrapped;

        private Display(ViewActionDisplay wrapped)
        {
            super();
            this.wrapped = wrapped;
        }

        private final boolean currentViewShouldBePrintable()
        {
            Entry main = context.getTractionView().getMainEntry();
            if (main != null) {
                // A page with a main entry is decided by that entry alone, before the view type is
                // considered.
                return ControlPrintUtil.printingAllowed(main);
            }
            // Must look at the ORIGINAL URL, not the GWT-RPC-fied one.
            String viewType = context.getOriginalUrl().getType();
            if (StringUtils.isBlank(viewType)) {
                // Views without types are allowed.
                return true;
            }
            // Converted so that the names compared below match the normal view types.
            viewType = ViewType.gwtrpcTypeToNormalType(viewType);
            if ("multi".equals(viewType)) {
                // Entry ids come from the current URL, while the type came from the original one.
                TractionId[] ids = context.getUrl().getEntries();
                if (ids == null || ids.length == 0) {
                    return false;
                }
                // Example: of three listed entries, if the first is refused and the second
                // allowed, the view is printable; a list in which every entry is refused is not.
                EntryIterator multi = context.getJournal().getEntries(ids, context.getDefaultJournalRequest());
                while (multi.hasNext()) {
                    if (ControlPrintUtil.printingAllowed((Entry)multi.next())) {
                        return true;
                    }
                }
                return false;
            }
            // Views not limited to a single space are printable, as are views in a space without
            // print control.
            Project only = context.getDefaultJournalRequest().getOnlyProject();
            if (only == null) {
                return true;
            }
            if (!ControlPrintUtil.isControlEnabledForSpace(context, only)) {
                return true;
            }
            if (ControlPrintUtil.isSuperUser(context)) {
                return true;
            }
            // Reached only for a single space with print control on and a user who is not a super
            // user.
            switch (viewType) {
                // By-type and by-LabelName views can also be allowed.
                case "cat":
                case "addcat":
                case "addcatpresent":
                case "remcat":
                case "remcatgone":
                    // Label views are printable only when they show the space's exception label.
                    if (isExceptionLabelNameView(only)) {
                        return true;
                    }
                    return false;

                // Listing views are not printable.
                case "rchron":
                case "authoredby":
                case "activethreads":
                case "discussions":
                case "all":
                case "np":

                case "dashboard":

                case "pagenamehistory":
                case "pagenameidhistory":
                case "addedpages":
                case "renamedpages":
                case "orphanedpages":
                case "allpagenameoperations":
                case "addpagenameoperations":
                case "changepagenameoperations":
                case "removepagenameoperations":
                case "allpagenames":
                case "assignedpagenames":
                case "unassignedpagenames":
                case "orphanedpagenames":

                case "published":
                case "unpublished":
                case "rejected":
                case "unrejected":
                case "locked":
                case "unlocked":
                case "namerefs":
                    return false;

                default:
                    // Dynamic view types are not printable either.
                    if (viewType.startsWith("feed_")
                            || viewType.startsWith("posts_")
                            || viewType.startsWith("all_")
                            || viewType.startsWith("wiki_")
                            || viewType.startsWith("tasks_")
                            || viewType.startsWith("status_")
                            || viewType.startsWith("moderation_")) {
                        return false;
                    }
                    // Unknown view types which aren't dynamic views can be allowed.
                    return true;
            }
        }

        private final boolean isExceptionLabelNameView(Project only)
        {
            LabelName exceptionLn = ControlPrintUtil.getExceptionLabelName(context, only);
            if (exceptionLn == null) {
                return false;
            }
            // Label names are read from the original URL, as the view type is.
            LabelName[] viewLns = context.getOriginalUrl().getLabelNames();
            if (viewLns == null || viewLns.length != 1) {
                // Must be a view of exactly one LabelName.
                return false;
            }
            if (viewLns[0].equals(exceptionLn)) {
                return true;
            }
            return false;
        }

        @Override
        public final void init(ViewAction action, Context context, Icon itemIcon, Icon entryIcon, Icon viewIcon,
                Icon toolIcon)
        {
            super.init(action, context, itemIcon, entryIcon, viewIcon, toolIcon);
            // The wrapped display gets the same arguments, since its URL and names are returned
            // unchanged.
            wrapped.init(action, context, itemIcon, entryIcon, viewIcon, toolIcon);
        }

        @Override
        public final String getWindowUrl()
        {
            return wrapped.getWindowUrl();
        }

        public final boolean showForItems()
        {
            // Item placements are hidden whatever the wrapped display says; entry placements below
            // are hidden the same way.
            return false;
        }

        public final boolean showForEntries()
        {
            return false;
        }

        @Override
        public final boolean showForView()
        {
            // The printability check runs only when the wrapped display would show for the view.
            if (wrapped.showForView()) {
                return currentViewShouldBePrintable();
            }
            return false;
        }

        @Override
        public final int showToolMode()
        {
            int ret = wrapped.showToolMode();
            // A zero from the wrapped display is returned without the check, and any other mode
            // becomes 0 when the view is not printable.
            if (ret == 0 || !currentViewShouldBePrintable()) {
                return 0;
            }
            return ret;
        }

        @Override
        public final String getItemDisplayName()
        {
            return wrapped.getItemDisplayName();
        }

        @Override
        public final String getEntryDisplayName()
        {
            return wrapped.getEntryDisplayName();
        }

        @Override
        public final String getViewDisplayName()
        {
            return wrapped.getViewDisplayName();
        }

        @Override
        public final String getToolDisplayName()
        {
            return wrapped.getToolDisplayName();
        }
    }

}
