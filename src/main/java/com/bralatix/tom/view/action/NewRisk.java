/*
 * Fills the new risk form after the inherited NewArticleDisplay defaults. A tom_threat entry in
 * scope or view is stored as the 'tom_threat' default together with its owning process, and onsave
 * is then set to 'rv'. Every form gets '+:Open' as the 'tom_overall_status' default. showToolMode
 * mirrors the single case applyCurrentEntry handles: it returns -1 while a tom_threat entry is
 * current and 0 otherwise.
 */
package com.bralatix.tom.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

public final class NewRisk extends NewArticle {

    public NewRisk(final Configuration config) {
        super(config);
    }

    public final ViewActionDisplay createActionDisplay(final Context context) {
        return new NewRiskDisplay(context);
    }

    protected final class NewRiskDisplay extends NewArticleDisplay {
        private NewRiskDisplay(final Context context) {
            super(context);
        }

        /**
         * This display does not support the URL-based path; any call throws
         * UnsupportedOperationException.
         */
        protected final void modifyNormalNewUrl(TractionUrl url) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void modifyNormalGwtActionProperties(
                                                       final GetPutProperty gwtActionProps) {
            super.modifyNormalGwtActionProperties(gwtActionProps);

            if (applyCurrentEntry(gwtActionProps)) {
                // if we are anchored on an entry, set the onsave value to
                // go return to to it
                gwtActionProps.putProperty("onsave", "rv");
            }

            // The status default is written whether or not a threat was applied.
            SimpleProperties
                .saveString(
                            getGwtActionPropertiesFormDefaults(gwtActionProps),
                            "tom_overall_status", "+:Open");
        }

        /**
         * Only tom_threat entries are handled; a null entry or another class writes nothing and
         * returns false.
         */
        private final boolean applyCurrentEntry(
                                                final GetPutProperty gwtActionProps) {
            boolean rv = false;
            final Entry entry = getEntryFromScopeOrView();
            if (entry == null) {
                return rv;
            }

            final EntryClass entryClass = entry.getEntryClass();
            switch (entryClass.getName()) {
            case "tom_threat": {
                setDefault(gwtActionProps, entry, "tom_threat");

                // The owning process is looked up with a clean journal request. A threat without
                // one still counts as applied and returns true; it just gets no 'tom_process'
                // default.
                final Entry ownerProcess = entry.getOwningEntry(
                                                                this.context.createCleanJournalRequest(),
                                                                "tom_process");
                if (ownerProcess != null) {
                    setDefault(gwtActionProps, ownerProcess, "tom_process");
                }

                rv = true;
            }
                break;
            }

            return rv;
        }

        /**
         * Saves the entry's original fqid as a long default under the given field name.
         */
        private final void setDefault(final GetPutProperty gwtActionProps,
                                      final Entry entry, final String name) {
            SimpleProperties.saveLong(
                                      getGwtActionPropertiesFormDefaults(gwtActionProps), name,
                                      entry.getOriginalId().getFqid());
        }

        @Override
        public final int showToolMode() {
            final Entry entry = this.getEntryFromScopeOrView();
            if (entry == null) {
                return 0;
            }

            final EntryClass entryClass = entry.getEntryClass();
            switch (entryClass.getName()) {
            case "tom_threat": {
                return -1;
            }
            }

            return 0;
        }
    }
}
