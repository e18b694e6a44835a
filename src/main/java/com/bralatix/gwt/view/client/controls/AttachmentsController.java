package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.FormPanel;
import com.bralatix.gwt.traction.client.js.AttachmentData;
import com.bralatix.gwt.traction.client.js.AttachmentsDropData;
import com.bralatix.gwt.traction.client.util.GwtUtil;

/**
 * Links an AttachmentsView to its drop data: it sends upload, remove and refresh through the
 * view's form and redraws from the server's reply.
 */
public class AttachmentsController {

	private AttachmentsView view;
	private AttachmentsDropData attachments;

	/**
	 * Construct the controller for the AttachmentsView.
	 */
	public AttachmentsController(AttachmentsView view) {
		this.view = view;

		attachments = new AttachmentsDropData(new AttachmentsDropData.Handler() {
			@Override
			public void onDataChange(boolean isDataComplete) {
				// Incomplete data triggers a form refresh so the server can fill in what is
				// missing; the submit reply then updates the display.
				if (isDataComplete) {
					updateDisplay();
				} else {
					refresh();
				}
			}
		});

		view.setHandler(new AttachmentsView.Handler() {
			@Override
			public void onAttachmentClick(int attachmentIndex) {
				// User wants to remove an attachment
				remove(attachmentIndex);
			}

			@Override
			public void onFileUploadChange() {
				// User choose an attachment
				AttachmentsController.this.upload();
			}
		});

		view.form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
			@Override
			public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
				// Update attachments info and display from upload response.

				String resultAsJsonEncoding =
					GwtUtil.getJsonEncodingFromHtmlBase64EncodedResponse(event.getResults());

				// A reply without a decodable payload is ignored; the progress state stays shown
				// because done() is not reached.
				if (resultAsJsonEncoding == null) {
					return;
				}

				AttachmentsDropData data = new AttachmentsDropData(resultAsJsonEncoding);
				// The display is updated before done() restores the chooser.
				setAttachments(data);
				done();
			}
		});
	}

	/**
	 * Upload the chosen file.
	 */
	private void upload() {
		view.setFormForUpload();
		view.startUploading();
		view.form.submit();
	}

	/**
	 * Remove attachment at given index.
	 */
	private void remove(int index) {
		view.setFormForRemove(index);
		view.startRemoving();
		view.form.submit();
	}

	/**
	 * Submit the form to refresh the attachments from the current data.
	 */
	public void refresh() {
		view.setFormForRefresh(attachments);
	}

	/**
	 * Update display of attachments list.
	 */
	public void updateDisplay() {
		view.updateDisplay(attachments);
	}

	/**
	 * Called after processing is finished.
	 */
	private void done() {
		view.doneProcessing();
	}

	/**
	 * Get space-delimited list of attachment
	 * file names for use in entry title.
	 */
	public String getTitleFromFileNames() {
		// Returns null, not an empty string, when there are no attachments; for files "a.txt" and
		// "b.png" it gives "a.txt b.png".
		String title = null;
		AttachmentData[] files = attachments.getAttachments();
		for (AttachmentData file : files) {
			if (title != null) {
				title += " ";
			} else {
				title = ""; // set to string
			}
			title += file.getFileName();
		}
		return title;
	}

	/**
	 * Get inline images (from image attachments).
	 */
	public String getInlineImages() {
		// Each image adds two newlines and its link, so the result starts with "\n\n" whenever it
		// is non-empty.
		String inline = "";
		AttachmentData[] files = attachments.getAttachments();
		for (AttachmentData file : files) {
			// Append inline image rewrite-service links for each image:
			if (file.isImage()) {
				inline += ("\n\n" + file.getInlineImageRs());
			}
		}
		return inline;
	}

	/**
	 * Get attachments drop data.
	 */
	public AttachmentsDropData getAttachments() {
		return attachments;
	}

	/*
	 * Set entry's attachment HTML and hidden field data.
	 */
	public void setAttachments(AttachmentsDropData newAttachments) {
		System.err.println("AttachmentsControl.setAttachments -\n\nOld:" + this.attachments + "\n\nnew:\n" + newAttachments);

		// Merges into the existing data object instead of replacing it, so callers holding
		// getAttachments() see the change; null input resets the view.
		attachments.updateWithDropData(newAttachments);
		if (newAttachments != null) {
			updateDisplay();
		} else {
			view.reset();
		}
	}

	public boolean hasAttachments() {
		return attachments.getAttachmentCount() > 0;
	}

	public String getAttachmentsListSerialization() {
		return attachments.getAttachmentsListSerialization();
	}

	public int getNextAvailableAttachmentNumber() {
		return attachments.getNextAvailableAttachmentNumber();
	}
}
