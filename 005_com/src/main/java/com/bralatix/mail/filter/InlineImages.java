/*
 * For plain text messages, puts an image token for each image attachment in front of the entry
 * content so the images show inline. Content that already contains an image token is left
 * untouched. When the title is blank, the first image's file name becomes the title. getImageToken
 * is also used by T_Mobile_CameraPhone to build the same tokens.
 */
package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class InlineImages extends MailFilter {

	/**
	 * Matches an image token already present in the content.
	 */
	public static final Pattern IMAGE_TOKEN = Pattern.compile(
			Pattern.quote("[[") + "\\s*/?\\s*image\\s+[^\\[]*" + Pattern.quote("]]"), 
			Pattern.CASE_INSENSITIVE
			);

	public static final String getImageToken(FileData attachment) {
		return "[[ /image @" + attachment.getNumber() + " 100% ]]";
	}

	public InlineImages() {
		super();
	}

	@Override
	public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
		return false;
	}

	@Override
	public final void process(FilterContext context, IncomingMessage incomingMessage) {
		String mimeType = incomingMessage.getMimetype();
		// Accepts "text/plain" exactly or with parameters such as "text/plain; charset=UTF-8". A
		// null mimetype fails both tests and returns.
		if (!Objects.equals(mimeType, "text/plain") && !StringUtils.startsWith(mimeType, "text/plain;")){
			// Only read plain text bodies
			return;
		}
		NewEntry newEntry = incomingMessage.getNewEntry();
		String content = newEntry.getContent();
		if (content != null) {
			// find is used, so a token anywhere in the content counts.
			if (IMAGE_TOKEN.matcher(content).find()) {
				// The content already has image tokens, e.g. from another filter.
				return;
			}
		}
		Debug.mailfilter.println("InlineAttachedImages");
		List<String> imageRsExpressions = new ArrayList<>();
		String firstImageFileName = null;
		// Tokens follow attachment order, and non-image attachments get no token.
		for (FileData attachment : newEntry.getAttachments()) {
			if (attachment.appearsToBeImage()) {
				if (firstImageFileName == null) {
					firstImageFileName = attachment.getFilename();
				}
				imageRsExpressions.add(getImageToken(attachment));
			}
		}
		if (imageRsExpressions.isEmpty()) {
			// Nothing to change.
			return;
		}

		// At least one image was found by this point, so firstImageFileName was taken from it.
		if (StringUtils.isBlank(newEntry.getTitle())) {
			// Looks like the post will need a title, so the image name is a decent option.
			newEntry.setTitle(HtmlUtil.getLiteralText(firstImageFileName));
		}

		// Example: two images give "tokenA\r\n\r\ntokenB", with a blank line between tokens.
		String imagesBody = StringUtil.join(imageRsExpressions, "\r\n\r\n");
		// Whitespace-only content is replaced by the tokens rather than kept after them.
		if (StringUtils.isBlank(content)) {
			newEntry.setContent(imagesBody);
		} else {
			newEntry.setContent(imagesBody + "\r\n\r\n" + content);
		}
	}

}
