/*
 * Removes configured labels from the items of a single entry, offered as an entry action only to
 * users who may reclassify in the request's project. The constructor reads the label names and the
 * scope from configuration, and both are shared by every display and handler this action creates.
 * The handler loads the target entry and walks each item's normal labels. It queues one removal
 * per matching label in a single reclassify edit and submits that edit once. It then redirects
 * back to the previous page with a fresh cache-busting parameter.
 */
package com.bralatix.view.action;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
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
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.util.List;

/**
 * Custom action to remove certain labels from the items of an entry.
 * 
 *
 */
public final class RemoveLabels extends ViewAction {

    /**
     * Configuration property holding the scope: "current", "all", or an OperationScope constant
     * name.
     */
    private final static String PROP_NAME_SCOPE = "scope";

    /**
     * Configuration property holding the non-empty list of label names to remove.
     */
    private final static String PROP_NAME_LABELS = "labels";

    /**
     * Marker class representing the scope of this operation.
     * 
     */
    private static enum OperationScope {
        CURRENT_PROJECT,
        ALL_PROJECTS;

        /**
         * Maps the required scope property to a constant, trying the short aliases first. For
         * example, "ALL" matches the second check case-insensitively and returns ALL_PROJECTS
         * without reaching the enum lookup.
         */
        public static OperationScope load(Configuration config) {
            final String scopeStr = ConfiguredElement.getRequiredNonBlankProperty(config, PROP_NAME_SCOPE);

            if ("current".equalsIgnoreCase(scopeStr)) {
                return OperationScope.CURRENT_PROJECT;
            }

            if ("all".equalsIgnoreCase(scopeStr)) {
                return OperationScope.ALL_PROJECTS;
            }

            // Any other string goes to the generic enum lookup with null as its default.
            final OperationScope scope = ObjectsUtil.enumFromString(OperationScope.class, scopeStr, null);

            // A null result is turned into a configuration error that names the property, the enum
            // and the rejected string, so construction of the action fails.
            if (scope == null) {
                throw ConfiguredElement.noRecognizedEnumValueException(config, PROP_NAME_SCOPE, OperationScope.class,
                    scopeStr);
            }

            return scope;
        }
    }

    /**
     * ViewAction display for {@link RemoveLabels}.
     * 
     *
     */
    private final class RemoveLabelsDisplay extends AbstractViewActionDisplay {

        private final Project project;

        /**
         * Computed once per display from the reclassify permission in the request's project, so
         * every show check on this display returns the same answer.
         */
        private final boolean show;

        public RemoveLabelsDisplay(Context context) {
            super(context);
            project = context.getDefaultJournalRequest().getProject();
            // The permission is read for the default journal request's project, which is also the
            // project the handler resolves names against in CURRENT_PROJECT scope.
            show = project.getPermissions(context).canReclassify();
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.AbstractViewActionDisplay#showForItems()
         */
        @Override
        public boolean showForItems() {
            // Only the entry form of the action is ever offered; the item and view forms are off,
            // and their display names are null to match.
            return false;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.AbstractViewActionDisplay#showForEntries()
         */
        @Override
        public boolean showForEntries() {
            return show;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.AbstractViewActionDisplay#showForView()
         */
        @Override
        public boolean showForView() {
            return false;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.AbstractViewActionDisplay#getItemDisplayName()
         */
        @Override
        public String getItemDisplayName() {
            return null;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.AbstractViewActionDisplay#getEntryDisplayName()
         */
        @Override
        public String getEntryDisplayName() {
            // Entry display name comes from the action itself, which the constructor requires
            // through the "display_name" property.
            return getAction().getDisplayName();
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.AbstractViewActionDisplay#getViewDisplayName()
         */
        @Override
        public String getViewDisplayName() {
            return null;
        }

    }

    /**
     * ViewAction handler for {@link RemoveLabels}.
     * 
     *
     */
    private final class RemoveLabelsHandler extends AbstractViewActionHandler {

        private RemoveLabelsHandler(Context context) {
            super(context);
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.AbstractViewActionHandler#execute()
         */
        @Override
        public void execute() throws IOException {
            // Current project used by shouldRemove to resolve label names when the scope is
            // CURRENT_PROJECT.
            final Project project = context.getDefaultJournalRequest().getProject();

            final TractionId target = getTargetId();
            final SdkFactory sdk = context.getSdkFactory();
            try {
                final NewSingleReclassify recat = sdk.createNewSingleReclassify(target);

                // Works on a copy so the volume, search and format changes below do not alter the
                // default request other code reads.
                JournalRequest jreq = context.getDefaultJournalRequest().copy();
                jreq.setVolume('n');
                jreq.setSearchActive(false);
                jreq.setEntryFormat(new EntryFormat());
                // The entry is fetched with the adjusted request, and its items supply the labels
                // to check.
                final Entry msg = context.getJournal().getEntry(target, jreq);
                ItemIterator iter = msg.getItems();
                while (iter.hasNext()) {
                    Item cur = iter.next();
                    // Only the normal labels of each item are examined, and each one is checked on
                    // its own against the configured names.
                    LabelIterator itemLabels = cur.getLabels().getNormal();
                    while (itemLabels.hasNext()) {
                        processLabel(cur.getId(), project, itemLabels.next(), recat);
                    }
                }

                // All queued removals go out in one submit after the loops, so a failure here
                // leaves every label in place.
                recat.submit();

                //Grab the url to go back to before we did this tool.
                String returnto = context.getUrl().getUrlGenerator().cancel(context);
                //Remove the avoidcache parameter so it doesn't get chained to more and more.
                int i = returnto.indexOf("avoidcache=");
                // Cuts out the old avoidcache parameter together with the character just before
                // it. For example, "v?x=1&avoidcache=5&y=2" becomes "v?x=1&y=2"; without a later
                // '&' the URL is cut at that character instead.
                if (i != -1) {
                    int j = returnto.indexOf("&", i);
                    if (j != -1) {
                        returnto = returnto.substring(0, i - 1) + returnto.substring(j);
                    } else {
                        returnto = returnto.substring(0, i - 1);
                    }
                }
                //Add on current date to bust the cache in the browser.
                returnto += "&avoidcache=" + context.getTodaysDate().getTime();
                // The redirect ends the view, so nothing is rendered after a successful run.
                context.sendRedirectAndCompleteView(returnto);
            } catch (AuthenticationException e) {
                // Both authentication failures are passed to bail with the context rather than
                // being thrown.
                e.bail(context);
            } catch (SubmitAuthenticationException e) {
                e.bail(context);
            } catch (SubmitException | JournalException e) {
                // Submit and journal failures are wrapped in an unchecked exception, because
                // execute declares only IOException.
                throw new TractionRuntimeException(e);
            }
        }

        /**
         * Resolves the label's name in the project the scope picks and tests it against the
         * configured list with exact string equality.
         */
        private final boolean shouldRemove(Project curproj, LabelName label) {
            final String test;
            if (scope == OperationScope.ALL_PROJECTS) {
                // In ALL_PROJECTS scope the name is taken relative to the label's own project, so
                // a configured name matches labels of that name in any project.
                test = label.getName(label.getProject());
            } else {
                // In CURRENT_PROJECT scope the name is taken relative to the request's project.
                test = label.getName(curproj);
            }
            return labels.contains(test);
        }

        private final void processLabel(int itemId, Project curproj, Label label, NewSingleReclassify recat)
                throws AuthenticationException {
            LabelName ln = label.getLabelName();
            if (shouldRemove(curproj, ln)) {
                // Only queues the removal on the shared edit; nothing changes until execute
                // submits it.
                recat.remove(itemId, ln);
            }
        }
    }

    /**
     * List of labels to remove.
     */
    private final List<String> labels;

    /**
     * Actual scope of this operation.
     */
    private final OperationScope scope;

    /**
     * @param config the configuration.
     */
    public RemoveLabels(Configuration config) {
        // The superclass reads the general configuration before this constructor reads its own
        // properties.
        super(config);

        // ensure the action has a name
        getRequiredProperty(config, "display_name");

        // internalize our list of labels (which are expected to be "names", not
        // "full names", in the target project.)
        labels = ImmutableList.copyOf(getRequiredNonEmptyListProperty(config, PROP_NAME_LABELS));

        // resolve our scope
        scope = OperationScope.load(config);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionDisplay(com.bralatix.sdk.Context)
     */
    @Override
    public ViewActionDisplay createActionDisplay(Context context) {
        return new RemoveLabelsDisplay(context);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionHandler(com.bralatix.sdk.Context)
     */
    @Override
    public ViewActionHandler createActionHandler(Context context) {
        return new RemoveLabelsHandler(context);
    }

}
