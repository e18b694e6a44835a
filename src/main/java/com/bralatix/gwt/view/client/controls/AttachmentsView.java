package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.js.AttachmentsDropData;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.traction.client.util.UserAgent;

/**
 * This view contains: a.) an 'Attach file' clickable link.
 * b.) a display area listing the entry's attachments.
 * c.) a file chooser for uploading attachments, if the browser supports it.
 * <p>
 * Supporting info is contained in a hidden 'files' field.
 * </p>
 */
public class AttachmentsView extends Composite implements HasValueChangeHandlers<AttachmentsDropData> {

	public static interface Handler {
		/**
		 * User wants to remove attachment at given index.
		 */
		void onAttachmentClick(int attachmentIndex);

		/**
		 * User wants to upload chosen file.
		 */
		void onFileUploadChange();
	}

	/**
	 * Form-based attachments control: a hidden "action" field selects add, remove or refresh, and
	 * the whole form posts to "/traction".
	 */
	protected final boolean fileInputAvailable = UserAgent.supportsFileInput();
	protected Anchor attach;
	protected SimplePanel display;
	protected SimplePanel chooser;
	protected Label progress;
	protected FlowPanel container = new FlowPanel();
	protected FormPanel form;
	protected Hidden hidden_files;
	protected Hidden hidden_next_file_number;
	protected Hidden hidden_index;
	protected Hidden hidden_action;
	// Only included here if not default:
	protected Hidden hidden_previewImages;
	protected Hidden hidden_numbers;
	private FileUpload upload;
	protected HandlerRegistration onchangeHandlerRegistration;
	private Handler handler;

	/**
	 * Create the attachments view.
	 */
	public AttachmentsView() {
		container.addStyleName("attachments-view");

		form = new FormPanel();
		form.setAction("/traction");
		form.setMethod("post");

		attach = new Anchor("<i></i>" + i18n.core.editentry_attach_files_link_text(), true);
		attach.setStyleName("attachments-link");
		container.add(attach);

		display = new SimplePanel();
		display.setStyleName("attachments-display");
		container.add(display);

		// Add hidden fields needed for both upload and remove:
		container.add(new Hidden("type", "dropattachment_"));
		container.add(new Hidden("form", "filecollection"));
		container.add(new Hidden("base64", "true"));
		hidden_action = new Hidden("filecollection_action", "");
		hidden_index = new Hidden("filecollection_index", "");
		hidden_files = new Hidden("filecollection_files");
		hidden_next_file_number = new Hidden("filecollection_next_file_number");
		container.add(hidden_action);
		container.add(hidden_index);
		container.add(hidden_files);
		container.add(hidden_next_file_number);

		progress = new Label();
		progress.setStyleName("attachments-progress");
		progress.setVisible(false);
		container.add(progress);

		chooser = new SimplePanel();
		chooser.setStyleName("attachments-chooser");
		chooser.setVisible(false);

		if (fileInputAvailable) {
			// File upload needs multipart encoding; without file input, the link and chooser stay
			// hidden.
			form.setEncoding(FormPanel.ENCODING_MULTIPART);
			upload = createFileUpload();
			chooser.setWidget(upload);
		} else {
			attach.setVisible(fileInputAvailable);
			chooser.setVisible(fileInputAvailable);
		}

		container.add(chooser);

		form.setWidget(container);
		initWidget(form);

		// Clicks are caught on the whole widget and sorted out in onBrowserEvent, because the
		// attachment list is raw HTML with no widgets to attach handlers to.
		sinkEvents(Event.ONCLICK);
	}

	/**
	 * @param handler The handler called when: (a) attachment items clicked; (b) file upload chosen.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * @return true if the browser supports file input, false
	 *         otherwise.
	 */
	public boolean isFileInputAvailable() {
		return fileInputAvailable;
	}

	/**
	 * Set whether attachments are numbered.
	 */
	public void setNumbers(boolean numbers) {
		String value = numbers ? "true" : "false";
		// The numbers field is added only on first use; getNumbers() reads a missing field as
		// false.
		if (hidden_numbers != null) {
			hidden_numbers.setValue(value);
		} else {
			hidden_numbers = new Hidden("numbers", value);
			container.add(hidden_numbers);
		}
	}

	/**
	 * Get whether numbered.
	 */
	public boolean getNumbers() {
		return hidden_numbers != null && "true".equals(hidden_numbers.getValue());
	}

	/**
	 * Set false to not show image previews in-body.
	 */
	public void setPreviewImages(boolean previewImages) {
		// The preview field is added only to turn previews off; a missing field means true.
		if (hidden_previewImages != null) {
			hidden_previewImages.setValue(previewImages ? "true" : "false");
		} else if (!previewImages) {
			hidden_previewImages = new Hidden("previewimages", "false");
			container.add(hidden_previewImages);
		}
	}

	/**
	 * Get whether previewImages.
	 */
	public boolean getPreviewImages() {
		return hidden_previewImages == null || "true".equals(hidden_previewImages.getValue());
	}

	/**
	 * Create new FileUpload.
	 */
	private FileUpload createFileUpload() {
		FileUpload ret = new FileUpload();
		ret.setName("file");
		// Attach chosen file
		if (onchangeHandlerRegistration != null) {
			onchangeHandlerRegistration.removeHandler();
		}
		onchangeHandlerRegistration = ret.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				if (handler != null) {
					handler.onFileUploadChange();
				}
			}
		});
		return ret;
	}

	/**
	 * Set the form for uploading file.
	 */
	public void setFormForUpload() {
		hidden_action.setValue("adduploads");
	}

	/**
	 * Set the form for removing attachment by index.
	 * 
	 * @param index The attachment's index.
	 */
	public void setFormForRemove(int index) {
		hidden_index.setValue(String.valueOf(index));
		hidden_action.setValue("remove");
	}

	/**
	 * Trigger form submit for refreshing attachment display.
	 */
	public void setFormForRefresh(AttachmentsDropData data) {
		// An empty action asks the server just to re-render the posted file list.
		hidden_action.setValue("");
		hidden_files.setValue(data.getAttachmentsListSerialization());
		hidden_next_file_number.setValue(String.valueOf(data.getNextAvailableAttachmentNumber()));
		GWT.log("files=" + hidden_files.getValue());
		form.submit();
	}

	/**
	 * Show or hide the attachment chooser.
	 */
	public void setChooserVisible(boolean visible) {
		attach.setVisible(!visible);
		display.setVisible(visible);
		chooser.setVisible(visible && fileInputAvailable);
	}

	/**
	 * Set the attachments display html.
	 * 
	 * @param value The html.
	 */
	public void setDisplay(String value) {
		if (value != null && value.length() > 0) {
			setChooserVisible(true);
		}
		// Runs even for empty text; the chooser is shown only for non-empty HTML and never hidden
		// here.
		display.getElement().setInnerHTML(value);
	}

	/**
	 * Show progress while uploading the chosen attachment.
	 */
	public void startUploading() {
		progress.setText(i18n.core.Uploading() + "...");
		setProcessing(true);
	}

	/**
	 * Show progress while removing an attachment.
	 */
	public void startRemoving() {
		progress.setText(i18n.core.Removing() + "...");
		setProcessing(true);
	}

	/**
	 * Update view to reflect state of processing.
	 */
	public void doneProcessing() {
		if (fileInputAvailable) {
			// Replace the used file input with a fresh one.
			upload = createFileUpload();
			chooser.setWidget(upload);
		}
		setProcessing(false);
	}

	private void setProcessing(boolean uploading) {
		progress.setVisible(uploading);
		// The chooser and the progress label are never shown at the same time.
		chooser.setVisible(!uploading);
	}

	/**
	 * Initialize the display.
	 */
	public void reset() {
		// setDisplay("") clears the HTML without changing chooser visibility; the last call hides
		// the chooser and shows the link.
		setDisplay("");
		setProcessing(false);
		hidden_files.setValue("");
		hidden_next_file_number.setValue("");
		setChooserVisible(false);
	}

	@Override
	public void onBrowserEvent(Event event) {

		switch (event.getTypeInt()) {
		case Event.ONCLICK: {
			EventTarget target = event.getEventTarget();
			if (Element.is(target)) {
				Element elm = Element.as(target);
				if (elm == attach.getElement()) {
					setChooserVisible(true);
				} else {
					int index = getAttachmentIndex(elm);
					if (index != -1) {
						// click on an existing attachment displayed
						// for the entry, so tell form it is to be
						// removed from temporary storage for the entry.
						event.preventDefault();
						event.stopPropagation();
						if (handler != null) {
							handler.onAttachmentClick(index);
						}
					}
				}
			}
		}
		}

		super.onBrowserEvent(event);
	}

	/**
	 * Get attachment index based on event target.
	 * 
	 * @param elm The clicked element.
	 * @return The 0-based index or -1.
	 */
	private int getAttachmentIndex(Element elm) {
		Element displayElement = display.getElement();
		if (displayElement.isOrHasChild(elm)) {
			NodeList<Element> li = displayElement.getElementsByTagName("LI");
			for (int i = 0; i < li.getLength(); i++) {
				Element cur = li.getItem(i);
				if (cur.isOrHasChild(elm)) {
					String index = cur.getAttribute("data-index");
					// data-index is 1-based, so "3" becomes 2; without it, the item's position
					// among the LI elements is used.
					return !GwtUtil.isEmpty(index) ? GwtUtil.parseInt(index) - 1
							: i;
				}
			}
		}
		return -1;
	}

	/**
	 * @param tabIndex
	 *            The tabindex for the file chooser (if non-null).
	 */
	public void setChooserTabIndex(int tabIndex) {
		if (upload != null) {
			upload.getElement().setTabIndex(tabIndex);
		}
	}

	/**
	 * Update display with the serialization created from the given
	 * AttachhmentsDropData.
	 */
	public void updateDisplay(AttachmentsDropData data) {

		setDisplay(data.getHtml());
		String value = data.getAttachmentsListSerialization();

		hidden_files.setValue(value != null ? value : "");
		hidden_next_file_number.setValue(String.valueOf(data.getNextAvailableAttachmentNumber()));

		// Fires on every redraw, even if the data is unchanged.
		ValueChangeEvent.fire(this, data);
	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<AttachmentsDropData> handler) {
		return addHandler(handler, ValueChangeEvent.getType());
	}
}
