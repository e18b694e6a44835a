package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.MimeTypeUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A mail filter that adds inline image tags for all of the attached image type files which are processed.
 */
public class InlineImages extends MailFilter {
	public static final Pattern IMAGE_TOKEN =
			Pattern.compile(Pattern.quote("[[") + "\\s*/?\\s*image\\s+[^\\[]*" + Pattern.quote("]]"), Pattern.CASE_INSENSITIVE);

	public static final String getImageToken(FileData attachment) {
		return "[[ /image @" + attachment.getNumber() + " 100% ]]";
	}

	public InlineImages(Configuration config) {
		super(config);
	}

	@Override
	public final void process(final FilterContext context,
			final IncomingMessage incomingMessage) {
		// Only process text/plain messages.
		if (!MimeTypeUtil.isTextPlainContentType(incomingMessage.getMimetype())) {
			// Only text/plain bodies get tokens; other types are left untouched.
			return;
		}

		final NewEntry newEntry = incomingMessage.getNewEntry();
		final String content = newEntry.getContent();

		// If the content already contains an image token, leave the
		// image placement to the writer.
		if (content != null && IMAGE_TOKEN.matcher(content).find()) {
			// An image token already in the content means placement was chosen by the writer, so
			// nothing is added.
			return;
		}

		Debug.mailfilter.println("InlineAttachedImages");
		final List<String> imageRsExpressions = new ArrayList<>();
		String firstImageFileName = null;

		for (final FileData attachment : newEntry.getAttachments()) {
			// Collect an image token for each attached image.
			if (attachment.appearsToBeImage()) {
				if (firstImageFileName == null) {
					firstImageFileName = attachment.getFilename();
				}
				imageRsExpressions.add(getImageToken(attachment));
			}
		}

		if (imageRsExpressions.isEmpty()) {
			return;
		}

		// Substitute in the image name for the title if the title is blank.
		if (StringUtils.isBlank(newEntry.getTitle())) {
			// Only reached with at least one image, so firstImageFileName is set here.
			newEntry.setTitle(HtmlUtil.getLiteralText(firstImageFileName));
		}

		// Inject image tags into the message.
		final String imagesBody = StringUtil.join(imageRsExpressions, "\r\n\r\n");
		if (StringUtils.isBlank(content)) {
			newEntry.setContent(imagesBody);
		} else {
			// Image tokens go before the existing text, separated by a blank line.
			newEntry.setContent(imagesBody + "\r\n\r\n" + content);
		}
	}
}
