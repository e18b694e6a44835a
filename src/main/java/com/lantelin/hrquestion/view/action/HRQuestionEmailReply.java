/*
 * Customizes the email reply action for HR question entries. The display builds its form from the
 * "hrquestion_emailreply" form factory and fills in the default project and the to, from and
 * reply-to addresses. Action handling goes to an UnsupportedViewActionHandler. The from and
 * reply-to addresses come from the SME project that HRQuestionUtil finds for the entry.
 */
package com.lantelin.hrquestion.view.action;


import com.bralatix.sdk.Configuration;
import com.lantelin.hrquestion.HRQuestionUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.view.action.EmailReply;

/**
 * Custom HR Question Email Reply user action.
 *
 */
public final class HRQuestionEmailReply extends EmailReply {

    public HRQuestionEmailReply(Configuration config) { super(config); }

    @Override
    public final ViewActionDisplay createActionDisplay(final Context context) {
        return new HRQuestionEmailReplyDisplay(context);
    }

    @Override
    public final ViewActionHandler createActionHandler(final Context context) {
        // The inherited reply handler is not used; every context gets an
        // UnsupportedViewActionHandler instead.
        return new UnsupportedViewActionHandler(context);
    }

    protected final class HRQuestionEmailReplyDisplay extends EmailReplyDisplay {

        public HRQuestionEmailReplyDisplay(final Context context) {
            super(context);
        }

        @Override
        protected final FormFactory getFormFactory() {
            return ServerConfiguration.getInstance().getDataFactory().getFormFactory("hrquestion_emailreply");
        }

        @Override
        protected final void modifyNormalGwtActionProperties(final GetPutProperty gwtActionProps) {
            // Reply-target properties are set first, and the project and address properties are
            // written after them.
            super.modifyNormalGwtActionPropertiesForReplyTarget(gwtActionProps);

            // use the HR SME project as the default project, if there is a valid one.
            final Project proj = HRQuestionUtil.getSmeProject(context, getEntry());
            // default_projid is written only when the SME project is non-null and valid; otherwise
            // this method does not set it.
            if ((proj != null) && proj.isValid()) gwtActionProps.putIntProperty("default_projid", proj.getId());

            // set the to, from and reply-to email address fields:
            gwtActionProps.putProperty("edit_email_to", HRQuestionUtil.getReplyToAddress(getEntry()));
            // proj is passed here and on the next line even when it is null or invalid, unlike the
            // default project check above.
            gwtActionProps.putProperty("edit_email_from", HRQuestionUtil.getFromAddress(context, proj));
            gwtActionProps.putProperty("edit_email_replyto", HRQuestionUtil.getReplyToAddress(context, proj));
        }

    }
}
