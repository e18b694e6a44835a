/*
 * Removes a configured set of labels from every item of a selected entry. setConfiguration reads
 * the label names and a scope, and createActionHandler passes both to a new RemoveLabelsHandler.
 * RemoveLabelsDisplay offers the action only on entries, and only when the user may reclassify in
 * the default request's project. The handler walks each item's normal labels and queues the
 * matching ones on a single reclassify. It then submits that reclassify once and redirects back
 * with a fresh avoidcache parameter.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * This view action is used to remove labels from the items of a selected entry.
 */
public class RemoveLabels extends ViewAction {
    /**
     * Configuration keys read by both validateConfiguration and setConfiguration.
     */
    private static final String CONFIG_SCOPE = "scope";
    private static final String CONFIG_LABELS = "labels";

    /**
     * Label names are resolved in the current project.
     */
    public static final int SCOPE_CURRENT_PROJECT = 1;

    /**
     * Label names are resolved in each label's own project.
     */
    public static final int SCOPE_ALL_PROJECTS = 2;

    //------------------------------------------------------------------------
    // display helper
    //------------------------------------------------------------------------

    /**
     * Display that offers the action on entries when the user may reclassify
     * in the current project.
     */
    protected static class RemoveLabelsDisplay extends ViewActionDisplay {
        private Project project = null;
        private boolean show  = false;
        private final String display;

        /**
         * Create a new RemoveLabelsDisplay.
         * @param display The label which should be displayed on the buttons and menu.
         */
        public RemoveLabelsDisplay(String display) {
            this.display = display;
        }

        /**
         * Permission is checked once here, so show keeps the result for the life of this display
         * object.
         */
        public void init(ViewAction action, Context context, Icon itemIcon,
                Icon entryIcon, Icon viewIcon, Icon toolIcon) {
            super.init(action, context, itemIcon, entryIcon, viewIcon, toolIcon);
            project = context.getDefaultJournalRequest().getProject();
            show = project.getPermissions(context).canReclassify();
        }

        public boolean showForItems() { return false; }
        public boolean showForEntries() { return show; }
        public boolean showForView() { return false; }

        /**
         * A null name goes with each false showFor method; only the entry form has a display name.
         */
        public String getItemDisplayName() { return null; }
        public String getEntryDisplayName() { return display; }
        public String getViewDisplayName() { return null; }
    }

    /**
     * Removes the configured labels from every item of the target entry,
     * then redirects back with a fresh cache-busting parameter.
     */
    protected static class RemoveLabelsHandler extends ViewActionHandler {
        /**
         * scope is compared with SCOPE_ALL_PROJECTS in shouldRemove; any other value uses the
         * current project.
         */
        private final int scope;
        private final List<String> labels;

        public RemoveLabelsHandler(int scope, List<String> labels) {
            this.scope = scope;
            this.labels = labels;
        }

        /**
         * Reads the target entry, queues removals, submits them, then redirects the browser.
         */
        public void execute() throws IOException {
            Project project = context.getDefaultJournalRequest().getProject();
            TractionId target = getTargetId();
            SdkFactory sdk = context.getSdkFactory();

            try {
                // Removals only accumulate in recat; nothing is applied until submit is called.
                NewSingleReclassify recat = sdk.createNewSingleReclassify(target, context);
                // Volume, search and format are set on the request returned by copy(), not on the
                // default request itself.
                JournalRequest jreq = context.getDefaultJournalRequest().copy();
                jreq.setVolume('n');
                jreq.setSearchActive(false);
                jreq.setEntryFormat(new EntryFormat());
                Entry msg = context.getJournal().getEntry(target, jreq);
                ItemIterator iter = msg.getItems();
                while(iter.hasNext()) {
                    Item cur = iter.nextItem();
                    // This local labels shadows the field; shouldRemove still compares against the
                    // configured list in the field.
                    LabelIterator labels = cur.getLabels().getNormal();
                    while(labels.hasNext()) {
                        processLabel(cur.getId(), project, labels.nextLabel(), recat);
                    }
                }
                // A single submit covers the removals from all items; the redirect below is
                // reached only if it does not throw.
                recat.submit();
                String returnto = context.getUrl().getUrlGenerator().cancel(context);
                // Strips any existing avoidcache pair together with the separator character before
                // it (i - 1).
                int i = returnto.indexOf("avoidcache=");
                if(i != -1) {
                    int j = returnto.indexOf("&", i);
                    if(j != -1) {
                        // For "v?x=1&avoidcache=9&y=2", the cut runs from the '&' before
                        // avoidcache to the '&' before y, giving "v?x=1&y=2".
                        returnto = returnto.substring(0, i - 1) + returnto.substring(j);
                    } else {
                        // With no later parameter, everything from the separator onward is
                        // dropped, so "v?x=1&avoidcache=9" becomes "v?x=1".
                        returnto = returnto.substring(0, i - 1);
                    }
                }
                // Appending the current time as a new avoidcache value makes each redirect URL
                // differ from the last.
                returnto += "&avoidcache=" + context.getTodaysDate().getTime();
                HttpResponse res = context.getHttpResponse();
                res.sendRedirect(returnto);
            } catch (AuthenticationException e) {
                e.bail(context);
            } catch (SubmitAuthenticationException e) {
                e.bail(context);
            } catch (SubmitException e) {
                throw new TractionRuntimeException(e);
            } catch (JournalException e) {
                throw new TractionRuntimeException(e);
            }
        }

        /**
         * The label's name is rendered relative to a project chosen by scope, and that string is
         * then looked up in the configured list.
         */
        private final boolean shouldRemove(Project curproj, LabelName label) {
            String test;
            if(scope==SCOPE_ALL_PROJECTS) {
                test = label.getName(label.getProject());
            } else {
                test = label.getName(curproj);
            }
            // List.contains uses String.equals, so the match is exact and case-sensitive.
            return labels.contains(test);
        }

        /**
         * Only normal labels reach this method, and each match queues one removal for that item
         * id.
         */
        private final void processLabel(int itemId, Project curproj, Label label, NewSingleReclassify recat)
                throws AuthenticationException {
            LabelName ln = label.getLabelName();
            if(shouldRemove(curproj, ln)) {
                recat.remove(itemId, ln);
            }
        }
    }

    //------------------------------------------------------------------------
    // Main support class code
    //------------------------------------------------------------------------

    private ArrayList<String> labels = new ArrayList<String>();
    /**
     * Defaults to the current project until setConfiguration reads a scope.
     */
    private int scope = SCOPE_CURRENT_PROJECT;

    @Override
    public ViewActionDisplay createActionDisplay() {
        return new RemoveLabelsDisplay(getDisplayName());
    }

    @Override
    public ViewActionHandler createActionHandler() {
        // The handler receives the current list reference; setConfiguration assigns a new list, so
        // earlier handlers keep the old one.
        return new RemoveLabelsHandler(scope, labels);
    }

    @Override
    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
        // Every check runs without stopping early, so each problem gets written to errorStream.
        // ret becomes true for a missing or invalid scope and for any helper check that returns
        // true.
        boolean ret = false;
        if (requireProperty("display_name", configuration, errorStream)) {
            ret = true;
        }

        if(requireNonEmptyProperty(CONFIG_LABELS, configuration, errorStream)) {
            ret = true;
        }

        String scopestr = SimpleProperties.loadString(configuration, CONFIG_SCOPE, null);
        if(scopestr == null) {
            errorStream.println("scope=[current/all] is missing.");
            ret = true;
        } else {
            // Accepts only "current" or "all", ignoring case.
            if(scopestr.equalsIgnoreCase("current") || scopestr.equalsIgnoreCase("all")) {
                // That's ok.
            } else {
                errorStream.println("The value of the scope property is set to '" + scopestr + "'. It must be either 'all' or 'current'.");
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // The loaded label names are copied into a new ArrayList owned by this action.
        labels = new ArrayList<String>(SimpleProperties.loadListSingleProperty(config, CONFIG_LABELS));
        String scopestr = SimpleProperties.loadString(config, CONFIG_SCOPE, null);
        // Anything other than "current" (ignoring case) selects all-projects scope, so a validated
        // "all" maps there.
        if(scopestr.equalsIgnoreCase("current")) {
            scope = SCOPE_CURRENT_PROJECT;
        } else {
            scope = SCOPE_ALL_PROJECTS;
        }
    }
}
