package com.bralatix.ringi.data;

import com.google.common.collect.ImmutableMap;
import com.bralatix.ringi.ReviewResult;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;

/**
 * An customized source for Ringi reviews because we need to apply some special UI
 * behaviors to the approve/reject/reason fields.
 * 
 *
 */
public final class RingiReviewEntrySource extends EntrySource {
	/**
	 * Get the default approval reason for a direct approval of a review with no
	 * explicit approval reason specified by the user.
	 * <p>
	 * We show this message to the user so that they can change it or also leave it
	 * alone.
	 * </p>
	 * 
	 * @return the default approval reason message
	 */
	private static final String getDefaultApprovalReason() {
		return i18n.msg("@ringi", "review_approval_reason_default");
	}

	public RingiReviewEntrySource(Context context, Configuration config, FormDefinition formDefinition,
			GetProperty sourceInstanceConfiguration, AbstractEntrySource.Parameters defaultParameters) {
		super(context, config, formDefinition, sourceInstanceConfiguration, defaultParameters);
	}

	/**
	 * Only a change to the result field returns values; any other field gets an empty map, leaving
	 * the form as it is.
	 */
	public final Map<String, String> getUpdatedDependentValues(GetProperty formValues, String modifiedFieldName) {
		if ("property_ringi_review_result".equals(modifiedFieldName)) {
			final ReviewResult newApprovalSetting = ReviewResult
					.fromFormValue(formValues.getProperty("property_ringi_review_result"));
			final String currentReason = StringUtils.trimToEmpty(formValues.getProperty("property_ringi_review_reason"));
			switch (newApprovalSetting) {
			case APPROVAL:
				// Fills in the default reason only when the user has typed none, so a reason they
				// wrote is never replaced.
				if (currentReason.isEmpty()) {
					return ImmutableMap.of("property_ringi_review_reason", getDefaultApprovalReason());
				}
				break;
			case REJECTION:
			case NONE:
				// Clears the reason only if it still equals the default text; a reason the user
				// changed is kept.
				if (getDefaultApprovalReason().equals(currentReason)) {
					return ImmutableMap.of("property_ringi_review_reason", "");
				}
				break;
			default:
			}
			// Returns the trimmed current reason, so leading and trailing whitespace is dropped
			// from the field.
			return ImmutableMap.of("property_ringi_review_reason", currentReason);
		}
		return ImmutableMap.of();
	}
}
