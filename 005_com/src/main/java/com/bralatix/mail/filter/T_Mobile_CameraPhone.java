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

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Cleans up messages that appear to come from T-Mobile: decorative attachments are deleted,
 * the remaining attachments are renumbered, and image tokens for the image attachments are
 * put in front of the plain text body.
 */
public class T_Mobile_CameraPhone extends MailFilter {

	private static final Set<String> IGNORE_ATTACHMENTS = ImmutableSet.of(
			"dottedLine_350.gif",
			"dottedLine_600.gif",
			"masthead.jpg",
			"spacer.gif", "audio.gif");

	private static final boolean appearsToBeTMobileMessage(IncomingMessage incomingMessage) {
		NewReceivedMailEntry entry = incomingMessage.getNewEntry();
		
		// Either header is enough; both comparisons treat a missing header as no match.
		if (StringUtils.equalsIgnoreCase(entry.getEmailHeader("X-Operator"), "T-Mobile")) {
			return true;
		}
		if (StringUtils.endsWith(entry.getEmailHeader("From"), "@tmomail.net")) {
			return true;
		}

		return false;
	}

	@Override
	public void process(FilterContext context, IncomingMessage incomingMessage) {
		Debug.mailfilter.println("T_Mobile_CameraPhone");

		if (!appearsToBeTMobileMessage(incomingMessage)) {
			// Do nothing.
			return;
		}

		NewReceivedMailEntry entry = incomingMessage.getNewEntry();
		Context mainContext = context.getContext();

		List<FileData> keep = new ArrayList<>();
		List<String> imageRsExpressions = new ArrayList<>();
		String firstImageFileName = null;
		int number = 1;

		for (FileData attachment : entry.getAttachments()) {
			// Decorative attachments are recognised by exact file name only.
			if (IGNORE_ATTACHMENTS.contains(attachment.getFilename())) {
				Debug.mailfilter.println("[tmobile] Killing ", attachment);
				TempFile temp = mainContext.getSdkFactory().createTempFile(mainContext, attachment);
				if (temp != null) {
					temp.delete();
					Debug.mailfilter.println("[tmobile] Deleted ", attachment);
				}
				// N.B. Do not keep attachment.
			} else {
				// Kept attachments are renumbered from 1 in order before their image tokens are
				// built, so each token refers to the new number.
				attachment.setNumber(number);
				keep.add(attachment);
				++number;

				if (attachment.appearsToBeImage()) {
					if (firstImageFileName == null) {
						firstImageFileName = attachment.getFilename();
					}
					imageRsExpressions.add(InlineImages.getImageToken(attachment));
				}
			}
		}

		// Replacing the list drops the skipped attachments from the entry.
		entry.setAttachments(keep);

		// firstImageFileName may be null here when no kept attachment is an image.
		if (StringUtils.isBlank(entry.getTitle())) {
			// Looks like the post will need a title, so the image name is a decent option.
			entry.setTitle(HtmlUtil.getLiteralText(firstImageFileName));
		}

		// The image tokens go before the plain text body.
		String imagesContent = StringUtil.join(imageRsExpressions, "\r\n\r\n");
		// The entry's content is rebuilt from the message's plain text body, so any earlier change
		// to the entry's content is replaced.
		String textBody = incomingMessage.getBody("text/plain");
		if (StringUtils.isBlank(textBody)) {
			entry.setContent(imagesContent);
		} else {
			entry.setContent(imagesContent + "\r\n\r\n" + textBody);
		}
	}

	@Override
	public final boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
		return false;
	}

}
