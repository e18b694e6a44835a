/*
 * Creates the new form for tom_risk_task entries, linked to the tom_risk entry in scope or view.
 * getRiskEntry is shared by showToolMode and applyCurrentEntry. showToolMode returns 0 when no
 * risk is current. applyCurrentEntry saves the risk's original fqid as the
 * 'tom_followup_target_risk' default. View-based entry creation is disabled.
 */
package com.bralatix.tom.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

public final class NewRiskTask extends NewArticle {

    public NewRiskTask(final Configuration config) {
        super(config);
    }

    public final ViewActionDisplay createActionDisplay(final Context context) {
        return new NewRiskTaskDisplay(context);
    }

    private final class NewRiskTaskDisplay extends NewArticleDisplay {
        private NewRiskTaskDisplay(final Context context) {
            super(context);
        }

        @Override
        public int showToolMode() {
            // Without a current risk entry, 0 is returned before the superclass is consulted.
            if (getRiskEntry() == null) {
                return 0;
            }

            return super.showToolMode();
        }

        @Override
        protected final EntryClass getEntryClass() {
            return ServerConfiguration.getInstance().getEntryClassFactory()
                .getEntryClass("tom_risk_task");
        }

        protected final void modifyNormalNewUrl(final TractionUrl url) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void modifyNormalGwtActionProperties(
                                                       final GetPutProperty gwtActionProps) {
            super.modifyNormalGwtActionProperties(gwtActionProps);

            // The risk default is written first. onsave is then set to 'rv' whether or not a risk
            // was found.
            applyCurrentEntry(gwtActionProps);

            gwtActionProps.putProperty("onsave", "rv");
        }

        /**
         * Returns the current entry only when its class name is exactly tom_risk; a null entry or
         * any other class gives null.
         */
        private final Entry getRiskEntry() {
            final Entry entry = getEntryFromScopeOrView();
            if (entry == null) {
                return null;
            }

            if ("tom_risk".equals(entry.getEntryClass().getName())) {
                return entry;
            }

            return null;
        }

        private final void applyCurrentEntry(
                                             final GetPutProperty gwtActionProps) {
            final Entry risk = getRiskEntry();
            // With no current risk the form defaults are left untouched.
            if (risk != null) {
                SimpleProperties.saveLong(
                                          getGwtActionPropertiesFormDefaults(gwtActionProps),
                                          "tom_followup_target_risk", risk.getOriginalId()
                                              .getFqid());
            }
        }
    }

    protected final boolean supportsViewBasedEntryCreation() {
        return false;
    }
}
