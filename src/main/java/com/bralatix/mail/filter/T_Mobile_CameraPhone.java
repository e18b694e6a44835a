/*
 * For messages that pass fixed operator and sender checks, removes a fixed set of decoration
 * attachments and renumbers the remaining ones from 1. It then rebuilds the entry content as image
 * tokens followed by the message's plain-text body. The tokens come from
 * InlineImages.getImageToken after renumbering, so they use the new numbers. Messages that fail
 * the check are left untouched.
 */
package com.bralatix.mail.filter;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * A mail filter customized for T-Mobile camera phone email notifications.
 */
public class T_Mobile_CameraPhone extends MailFilter {
	/**
	 * Matched by exact, case-sensitive file name; listed attachments are left out of the entry,
	 * and any temp file for them is deleted.
	 */
	private static final Set<String> IGNORE_ATTACHMENTS =
			ImmutableSet.of("dottedLine_350.gif",
					"dottedLine_600.gif",
					"masthead.jpg",
					"spacer.gif",
					"audio.gif");

	/**
	 * Either test alone is enough: the X-Operator header compared ignoring case, or the From
	 * header ending in the fixed domain suffix, compared with case kept.
	 */
	private static final boolean appearsToBeTMobileMessage(final IncomingMessage incomingMessage) {
		final NewReceivedMailEntry entry = incomingMessage.getNewEntry();
		if (Strings.CI.equals(entry.getEmailHeader("X-Operator"), "T-Mobile")) {
			return true;
		} else if (Strings.CS.endsWith(entry.getEmailHeader("From"), "@tmomail.net")) {
			return true;
		}

		return false;
	}

	public T_Mobile_CameraPhone(final Configuration config) {
		super(config);
	}

	@Override
	public void process(final FilterContext filterContext, final IncomingMessage incomingMessage) {
		Debug.mailfilter.println("T_Mobile_CameraPhone");

		// If this message doesn't appear to be from a T-Mobile phone, short-circuit.
		if (!appearsToBeTMobileMessage(incomingMessage)) {
			return;
		}

		final NewReceivedMailEntry newEntry = incomingMessage.getNewEntry();
		final Context context = filterContext.getContext();
		final List<FileData> keep = new ArrayList<>();
		final List<String> imageRsExpressions = new ArrayList<>();
		String firstImageFileName = null;

		// Only kept attachments are numbered. For example, if the second of three attachments is
		// dropped, the others become 1 and 2, and the tokens built after setNumber carry these
		// numbers.
		int number = 1;
		for (FileData attachment : newEntry.getAttachments()) {
			if (IGNORE_ATTACHMENTS.contains(attachment.getFilename())) {
				Debug.mailfilter.println("[tmobile] Killing ", attachment);
				// Only the temp file is deleted; when the factory returns none for this
				// attachment, the attachment is simply left out of keep.
				final TempFile temp = context.getSdkFactory().getExistingTempFile(attachment);
				if (temp != null) {
					temp.delete();
					Debug.mailfilter.println("[tmobile] Deleted ", attachment);
				}
			}
			else {
				attachment.setNumber(number);
				keep.add(attachment);
				number++;

				if (attachment.appearsToBeImage()) {
					if (firstImageFileName == null) {
						firstImageFileName = attachment.getFilename();
					}
					imageRsExpressions.add(InlineImages.getImageToken(attachment));
				}
			}
		}

		newEntry.setAttachments(keep);

		// Substitute in the image name for the title if the title is blank.
		if (StringUtils.isBlank(newEntry.getTitle())) {
			newEntry.setTitle(HtmlUtil.getLiteralText(firstImageFileName));
		}

		// Inject image tags into the message.
		final String imagesContent = StringUtil.join(imageRsExpressions, "\r\n\r\n");
		// The content is built from the message's text/plain body, not from the entry's current
		// content, so this replaces any content the entry already had.
		final String textBody = incomingMessage.getBody("text/plain");
		if (StringUtils.isBlank(textBody)) {
			newEntry.setContent(imagesContent);
		} else {
			newEntry.setContent(imagesContent + "\r\n\r\n" + textBody);
		}
	}
}
