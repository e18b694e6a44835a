/*
 * Prepares the defaults for a new Ringi review form. Unless a valid edit target exists,
 * onBeforeCreateSources loads the request named by ringi_review_target_request in the form
 * property defaults. It lets RingiUtil check that a review may be created for that request. When
 * the subject field has no default, the field is filled with the request's default comment title.
 * A missing or unloadable request throws an exception before any default is written.
 */
package com.bralatix.ringi.data;

import com.bralatix.ringi.RingiUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.Set;

import tsi.sdk.data.EntryForm;

public class RingiReviewEntryForm extends EntryForm {

	public RingiReviewEntryForm(Context context, FormDefinition formDef) {
		super(context, formDef);
	}

	@Override
	public final void onBeforeCreateSources(GetPutProperty originalFormInitialDefaults) {
		super.onBeforeCreateSources(originalFormInitialDefaults);

		// See if we're in an 'edit' or other context where we have a valid
		// entry selected to edit. If so, then nothing more to do, here.
		if (hasValidEditTarget()) {
			return;
		}

		// Load the target request, checking that a review may be created for it.
		final Entry ringiRequest = getEligibleTargetRingiRequest();

		// The subject is filled only when no default exists, so a subject that was passed in is
		// kept.
		final Set<String> emptyFormFields = getFieldNamesWithNoDefaultValue(originalFormInitialDefaults);
		final boolean isNewRequest = emptyFormFields.contains("property_ringi_subject");
		if (isNewRequest) {
			SimpleProperties.saveString(originalFormInitialDefaults, "property_ringi_subject",
					ringiRequest.getDefaultCommentTitle());
		}
	}

	private final boolean hasValidEditTarget() {
		return checkValidEditTargetDefaultQ();
	}

	private final Entry getEligibleTargetRingiRequest() {
		long request_0_fqid = SimpleProperties.loadLong(getFormPropertyDefaults(), "ringi_review_target_request",
				Long.MIN_VALUE);
		if (request_0_fqid == Long.MIN_VALUE) {
			throw new ConfigurationException("Missing target Ringi request for this review.");
		}

		final TractionId request_0_id = context.getSdkFactory().createTractionId(request_0_fqid);
		final Entry request_0;
		try {
			request_0 = context.getJournal().getEntry(request_0_id, getDetailsJournalRequest());
		} catch (AuthenticationException | JournalException ex) {
			// The warning logs both the built ID and the raw fqid, and the caller sees only a
			// MessageException.
			Debug.logWarning(Debug.forms, ex, "Couldn't load " + request_0_id + " (" + request_0_fqid + ")");
			throw new MessageException("Failed to load the target Ringi article.");
		}
		// The eligibility check runs before the request is returned, so the subject default is
		// written only for a request that passes it.
		RingiUtil.checkCreateReviewForRequestX(request_0, -1);

		return request_0;
	}
}
