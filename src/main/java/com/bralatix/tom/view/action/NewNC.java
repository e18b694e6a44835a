/*
 * Builds the form for creating qm_nc entries as follow-ups of a qm_feedback entry or an
 * audit_finding, by overriding hooks of the NewFollowUpEntry display. The title and target-id
 * property hooks branch on the target's class name. For audit findings,
 * modifyNormalGwtActionPropertiesOther copies several values into defaults for the 'next' form:
 * the finding, its process, audit profile and event, the clause and any repeat-issue label. The
 * standard and the initiator type are written through gwtActionProps instead. The setup form
 * factory is 'qm_nc_setup', and no entry form factory name is supplied.
 */
package com.bralatix.tom.view.action;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.tom.TomUtil;

public final class NewNC extends NewFollowUpEntry {

    private final class Display extends NewFollowUpEntry.Display {

        private Display(final Context context) {
            super(context);
        }

        @Override
        protected final EntryClass getEntryClass() {
            return ServerConfiguration.getInstance().getEntryClassFactory()
                .getEntryClass("qm_nc");
        }

        @Override
        protected final Entry getEligibleFollowUpTargetEntry() {
            final Entry entry = getEntryFromScopeOrView();
            if (entry == null) {
                return null;
            }

            // Only qm_feedback and audit_finding entries are eligible targets; a missing entry or
            // any other class yields null.
            final EntryClass entryClass = entry.getEntryClass();
            switch (entryClass.getName()) {
            case "qm_feedback":
            case "audit_finding":
                return entry;

            }

            return null;
        }

        @Override
        protected final String getDefaultFormTitle() {
            return i18n.msg("@quality", "entry_class_qm_nc_display_name");
        }

        @Override
        protected final String getFormTitleForFollowUpEntry(
                                                            final Entry followUpTarget) {
            String rv = null;
            // The two message keys come from different bundles, '@quality' and '@tom', and each
            // takes the target's traction id name as its single argument. Any other class falls
            // back to the default title.
            switch (followUpTarget.getEntryClass().getName()) {
            case "qm_feedback": {
                rv = i18n
                    .msg("@quality", "form_default_title_nc_for_feedback",
                         new String[] { followUpTarget.getTractionId().getName() });
            }
                break;
            case "audit_finding": {
                rv = i18n.msg("@tom", "form_default_title_nc_for_finding",
                              new String[] { followUpTarget.getTractionId().getName() });
            }
                break;
            default: {
                rv = getDefaultFormTitle();
            }
                break;
            }

            return rv;
        }

        @Override
        protected final String getFollowUpTargetIdGwtActionPropertyName(
                                                                        final Entry followUpEntry) {
            String rv = null;
            // Maps the target class to the property that carries its id; any class other than the
            // two handled yields null.
            switch (followUpEntry.getEntryClass().getName()) {
            case "qm_feedback": {
                rv = "feedback_fqid";
            }
                break;
            case "audit_finding": {
                rv = "audit_finding";
            }
                break;
            }
            return rv;
        }

        @Override
        protected final String getEntrySetupFormFactoryName() {
            return "qm_nc_setup";
        }

        @Override
        protected final String getEntryFormFactoryName() {
            return null;
        }

        @Override
        protected final void modifyNormalGwtActionPropertiesOther(
                                                                  final GetPutProperty gwtActionProps,
                                                                  final Entry followUpTarget) {
            // Moves an existing onsave value into the 'next' namespace and removes it from the top
            // level. For example, an onsave of 'rv' set earlier ends up only under 'next'. When
            // onsave is absent, nothing changes.
            final String onSave = gwtActionProps.getProperty("onsave");
            if (onSave != null) {
                gwtActionProps.getNamespace("next")
                    .putProperty("onsave", onSave);
                gwtActionProps.removeProperty("onsave");
            }

            // Everything below applies only to audit_finding targets; feedback targets get just
            // the onsave move above.
            if (SdkServiceUtil.checkRequiredEntryClass(followUpTarget, "audit_finding")) {
                final GetPutProperty gwtNextFormProps = gwtActionProps
                    .getNamespace("next");

                // The finding, its process, profile and event are each written as label-name
                // bucket defaults on the next form. The profile and event are kept in locals
                // because the standard lookup and the audit type check below reuse them.
                setDefaultEntryLabelNameBucketValue(gwtNextFormProps,
                                                    followUpTarget, "audit_finding", "audit_finding");
                setDefaultEntryLabelNameBucketValue(
                                                    gwtNextFormProps,
                                                    TomUtil.getProcess(followUpTarget),
                                                    "tom_process", "tom_process");

                final Entry profile = AuditUtil.getProfile(followUpTarget);
                setDefaultEntryLabelNameBucketValue(gwtNextFormProps, profile,
                                                    "audit_profile", "audit_profile");

                final Entry event = AuditUtil.getEvent(followUpTarget);
                setDefaultEntryLabelNameBucketValue(gwtNextFormProps, event,
                                                    "audit_event", "audit_event");

                // The standard is resolved from the audit profile using a clean journal request
                // and written as the 'tom_standard_target' reference default.
                setDefaultReferenceBucketValue(
                                               gwtActionProps,
                                               TomUtil.getStandardEntry(
                                                                        profile,
                                                                        this.context
                                                                            .createCleanJournalRequest()),
                                               "tom_standard_target",
                                               "tom_standard_target");

                final String clause = followUpTarget.getProperties()
                    .getProperty("tom_standard_clause");
                // The clause is copied only when the finding has one, into the 'property'
                // namespace of the next form's defaults.
                if (clause != null) {
                    NewNC
                        .getGwtActionPropertiesFormDefaults(gwtNextFormProps)
                        .getNamespace("property")
                        .putProperty("tom_standard_clause", clause);
                }

                // The audit type comes from the first label the event has in the audit_type
                // bucket. Its local name is compared case-insensitively, so 'Audit Type:Internal'
                // matches too. Any other value leaves qm_nc_initiatortype unset.
                if (event != null) {
                    final LabelNameBucket typeBucket = ServerConfiguration
                        .getInstance().getDataFactory()
                        .getLabelNameBucket("audit_type");
                    final LabelIterator typeLabels = event.getAllLabels()
                        .getMatching(typeBucket);
                    if (typeLabels.hasNext()) {
                        final Label typeLabel = typeLabels.next();
                        final String type = typeLabel.getLabelName()
                            .getLocalName();
                        if ("audit type:internal".equalsIgnoreCase(type)) {
                            getGwtActionPropertiesFormDefaults(gwtActionProps)
                            .putProperty(
                                         "qm_nc_initiatortype",
                                         "+:Initiator Type:Audit:Internal");
                        } else if ("audit type:external"
                            .equalsIgnoreCase(type)) {
                            getGwtActionPropertiesFormDefaults(gwtActionProps)
                            .putProperty(
                                         "qm_nc_initiatortype",
                                         "+:Initiator Type:Audit:External");
                        }

                    }
                }

                final LabelNameBucket repeatIssueBucket = ServerConfiguration
                    .getInstance().getDataFactory()
                    .getLabelNameBucket("audit_finding_repeatissue");
                // The repeat-issue bucket may be absent, so it is checked before use. Only the
                // finding's first matching label counts, and it is written as '+' followed by its
                // local rapid-selector form.
                if (repeatIssueBucket != null) {
                    final LabelIterator repeatIssueLabels = followUpTarget
                        .getAllLabels().getMatching(repeatIssueBucket);
                    if (repeatIssueLabels.hasNext()) {
                        final Label repeatIssueLabel = repeatIssueLabels.next();
                        getGwtActionPropertiesFormDefaults(gwtNextFormProps)
                        .putProperty(
                                     "qm_repeatissue",
                                     "+"
                                         + repeatIssueLabel
                                             .getLabelName()
                                             .getRapidSelectorFormatLocal());
                    }
                }
            }
        }
    }

    public NewNC(final Configuration config) {
        super(config);
    }

    public final ViewActionDisplay createActionDisplay(final Context context) {
        return new Display(context);
    }
}
