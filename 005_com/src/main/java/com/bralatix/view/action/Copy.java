/*
 * Offers a "Copy" action on an existing entry by opening the new-entry editor with that entry
 * loaded as a template. The Display decides where the action shows and how it launches, and the
 * Handler answers a request by redirecting the browser. Both build their target through
 * getCreateWithTemplateUrl. When the skin supports GWT actions and the entry class has a new-entry
 * form factory, the Display instead fills properties for a client-side form. Entry-class lookups
 * go through overridable getEntryClass methods, so a subclass can send the copy to another class.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;

public class Copy extends AbstractSingleExistingEntryFormLauncherViewAction {

    /**
     * Copies the current request URL and records its type as "origtype", so the original view type
     * is still known after the type is switched to the entry class's new-entry view. It then names
     * the source entry as the template to load.
     */
    protected static final TractionUrl getCreateWithTemplateUrl(Entry entry) {
        Context context = entry.getContext();
        final TractionUrl url = context.getUrl().copy();
        url.setParameter("origtype", context.getUrl().getType());

        EntryClass entryClass = entry.getEntryClass();
        url.setType(entryClass.getNewEntryViewType(context));
        // this only  sets URL properties, but does not change the context's entry class.
        EditFormParser.setEntryClass(url, entryClass);
        url.setParameter("edit_load_template_id", entry.getTractionId().getName());

        // Tells the edit form to load the entry as a template:
        url.setParameter("edit_action", EditFormParser.Action.LOAD_TEMPLATE.getValue());
        return url;
    }

    /**
     * Each visibility method returns its "show" answer only when getEntry() yields an entry, so a
     * missing entry hides the action everywhere.
     */
    protected class Display extends AbstractSingleExistingEntryFormLauncherDisplay {
        protected Display() {

        }

        protected Entry getCandidateEntry() {
            return this.getEntryFromScopeOrView();
        }

        /**
         * Never offered for items; only the entry, view and tool placements can show it.
         */
        public final boolean showForItems() {
            return false;
        }

        public final boolean showForEntries() {
            // hide overall if the entry is null
            final Entry entry = this.getEntry();
            if (entry == null) return false;
            return true;
        }

        public final boolean showForView() {
            // hide overall if the entry is null
            final Entry entry = this.getEntry();
            if (entry == null) return false;
            return true;
        }

        /**
         * Tool mode is 1 when an entry is present and 0 when it is absent.
         */
        public final int showToolMode() {
            // hide overall if the entry is null
            final Entry entry = this.getEntry();
            if (entry == null) return 0;
            return 1;
        }

        public String getItemDisplayName() {
            return this.getToolDisplayName();
        }

        public String getEntryDisplayName() {
            return this.getToolDisplayName();
        }

        public String getViewDisplayName() {
            return this.getToolDisplayName();
        }

        public String getToolDisplayName() {
            return i18n.core("Copy");
        }

        /**
         * Returns null, which disables the GWT path, when the skin lacks GWT action support. It
         * also returns null when the entry class has no new-entry form factory.
         */
        private final FormFactory getCopyFormFactoryFromEntryClass(final Entry entry) {
            if (!this.skinSupportsGwtActions()) return null;
            return this.getEntryClass(entry).getNewEntryFormFactory();
        }

        /**
         * True only when an entry exists and a copy form factory is available, the same checks
         * setGwtActionProperties repeats before it writes anything.
         */
        public final boolean getUseGwtAction() {
            final Entry entry = this.getEntry();
            if (entry == null) return false;
            if (this.getCopyFormFactoryFromEntryClass(entry) == null) return false;
            return true;
        }

        /**
         * Writes the form name, the source entry's fqid under the "copy" namespace, an optional
         * onsave action and a localized title built from the entry name. It then calls
         * modifyGwtActionProperties so subclasses can add or change properties last. It writes
         * nothing if there is no entry or no form factory.
         */
        protected final void setGwtActionProperties(final GetPutProperty gwtActionProps) {
            final Entry entry = this.getEntry();
            if (entry == null) return;
            final FormFactory copyFormFactory = this.getCopyFormFactoryFromEntryClass(entry);
            if (copyFormFactory == null) return;

            gwtActionProps.putProperty("form", copyFormFactory.getName());

            final GetPutProperty copy = gwtActionProps.getNamespace("copy");
            copy.putLongProperty("fqid", this.getEntry().getTractionId().getFqid());

            // The onsave property is left out when the URL carries no "onsave" parameter.
            final String onSave = this.getOnSaveAction();
            if (onSave != null) gwtActionProps.putProperty("onsave", onSave);

            gwtActionProps.putProperty("html", i18n.core("form_title_copy_default", new String[] { entry.getTractionId().getName() }));

            this.modifyGwtActionProperties(gwtActionProps, entry, copyFormFactory);
        }

        protected void modifyGwtActionProperties(final GetPutProperty gwtActionProps, final Entry entry, final FormFactory copyFormFactory) {
            // no default impl
        }

        protected String getOnSaveAction() {
            return this.context.getUrl().getParameter("onsave");
        }

        public final String getGwtActionKey() {
            return "form";
        }

        /**
         * Delegates to the outer action's getEntryClass, so an override in either the outer class
         * or a Display subclass changes the target class.
         */
        protected EntryClass getEntryClass(final Entry entry) {
            return Copy.this.getEntryClass(entry);
        }

        /**
         * getCreateWithTemplateUrl sets the type and entry class from entry.getEntryClass(). This
         * method then overwrites both with this.getEntryClass(entry), so a subclass that targets a
         * different class still gets the right editor. Returns null when there is no entry.
         */
        public final String getWindowUrl() {
            final Entry entry = this.getEntry();
            if (entry == null) return null;
            final TractionUrl url = Copy.getCreateWithTemplateUrl(entry);
            final EntryClass entryClass = this.getEntryClass(entry);
            url.setType(entryClass.getNewEntryViewType(this.context));
            EditFormParser.setEntryClass(url, entryClass);
            this.modifyNormalUrl(url);
            return url.toString();
        }

        protected void modifyNormalUrl(final TractionUrl url) {}

        /**
         * When the entry class gives no features key, its direct window features are used.
         * Otherwise the features are loaded by that key for the user agent, with the agent's
         * new-entry specs passed as the third argument.
         */
        protected final String getWindowFeaturesFromEntryClass() {
            final Entry entry = this.getEntry();
            if (entry == null) return null;
            final EntryClass entryClass = this.getEntryClass(entry);
            final String key = entryClass.getEditorWindowFeaturesKey(this.context);
            if (key == null) return entryClass.getEditorWindowFeatures(this.context);
            return SimpleProperties.loadString(this.context.getUserAgent(), key, this.context.getUserAgent().getNewEntrySpecs());
        }

        public String getWindowFeatures() {
            return this.getWindowFeaturesFromEntryClass();
        }

        protected final String getWindowNameFromEntryClass() {
            final Entry entry = this.getEntry();
            if (entry == null) return null;
            return this.getEntryClass(entry).getEditorWindowName(this.context);
        }

        /**
         * Falls back to the inherited window name when the entry class gives none, which includes
         * the case of no entry.
         */
        public String getWindowName() {
            final String fromEntryClass = this.getWindowNameFromEntryClass();
            if (fromEntryClass != null) return fromEntryClass;
            return super.getWindowName();
        }

    }

    protected class Handler extends AbstractSingleExistingEntryHandler {
        protected Handler() {
        }

        /**
         * An authentication failure is handed to bail and then ends the view with
         * ViewCompleteException, so no redirect is sent. A load failure is reported to the user as
         * a MessageException carrying the same message.
         */
        public final void execute() throws IOException {
            Entry entry;

            try {
                entry = getEntry();

            } catch (AuthenticationException e) {
                e.bail(context);
                throw new ViewCompleteException();

            } catch (DocumentLoadFailedException e) {
                throw new MessageException(e.getMessage());
            }
            context.getHttpResponse().sendRedirect(getUrl(entry).toString());
        }


        protected TractionUrl getUrl(final Entry entry) {
            return Copy.getCreateWithTemplateUrl(entry);
        }

    }

    public boolean validateConfiguration(final Configuration configuration, final PrintWriter errorStream) {
        return false;
    }

    public ViewActionDisplay createActionDisplay() {
        return new Display();
    }

    public ViewActionHandler createActionHandler() {
        return new Handler();
    }

    /**
     * Requires the security manager's author check to pass, the entry class to allow authoring,
     * and the class to be marked as a copy-action target.
     */
    protected boolean isApplicable(final Entry entry) {
        if (!entry.getContext().getSecurityManager().checkAuthorQ(null)) return false;
        final EntryClass entryClass = this.getEntryClass(entry);
        return (entryClass.canAuthor(entry.getContext(), null) && entryClass.isCopyActionTarget());

    }

    protected EntryClass getEntryClass(final Entry entry) {
        return entry.getEntryClass();
    }
}
