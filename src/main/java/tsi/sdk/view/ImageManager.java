package tsi.sdk.view;

import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public abstract class ImageManager extends AdminView {

	public static final String TRIGGER_UPLOAD = "Upload";
	public static final String TRIGGER_REMOVE = "Remove";

	public static final String FORM_KEY_REMOVE_IMAGES = "remove";

	/**
	 * Set to true after this is processed 
	 */
	protected boolean processed = false;
	
	public ImageManager(final ViewAssembly assembly) {
		super(assembly);
	}
	
	/**
	 * Does the specific work required of the image manager, against a tailored view of data
	 * 
	 * @throws IOException
	 */
	@Override
	protected void process(final String trigger) throws IOException {
		processed = true;
		
		if ("Apply".equals(trigger)) {
			ctx().checkBrowserIdX();
			addUploadedImages();
			removeSelectedImages();
			
			isDirty = false;
		} else if (TRIGGER_UPLOAD.equals(trigger)) {
			ctx().checkBrowserIdX();
			addUploadedImages();
		} else if (TRIGGER_REMOVE.equals(trigger)) {
			ctx().checkBrowserIdX();
			removeSelectedImages();
		}
	}
	
	/**
	 * By default we process the form - this is redundanct but ensures that during SDL template 
	 * processing, especially when a director-style module is used, that the change to the 
	 * project is saved before the SDL is processed.
	 */
	@Override
	protected void modifyScopeOther(final Scope scope) {
		if (!processed) {
			try {
				process("");
			} catch (final IOException e) {
				// ignore exception here
			}
		}
		setImageVariables(scope);
	}
	
	/**
	 * Set the image-related variables in scope
	 * 
	 * @param scope SDL scope
	 */
	protected abstract void setImageVariables(Scope scope);
	
	/**
	 * Modified display since we have a custom, quite simple, modifyScope method
	 */
	@Override
	protected void display(final PrintWriter out) throws IOException {
		final SdlFactory sdl = context.getSdlFactory();
		final CompiledTemplate template = sdl.getCompiledTemplate(getSdlTemplate());
		final Tag disp = template.getRootBlock();
		final Scope scope = sdl.createGlobalScope(template, context, disp);

		modifyScopeOther(scope);

		disp.eval(scope, out);
	}
	
	/**
	 * Override since we have a custom, already completed modifyScope method
	 */
	@Override
	protected void displayBody(final Scope scope, final PrintWriter out) throws IOException {
		// leave me blank
	}
	
	@Override
	protected String getDefaultTitle() {
		return "Image Manager";
	}

	@Override
	protected String getDefaultIconPath() {
		return "/images/modern/icons/ic_fileinspect.gif";
	}
	
	@Override
	protected String getDefaultSdlTemplate() {
		return "com.bralatix.sdl.admin.imagemanager";
	}
	
	/**
	 * Process the uploaded files. Saves them to disk as image files.
	 */
	protected void addUploadedImages() {
		for (final TempFile cur : context.getRequest().getFiles()) {
			final FileData fd = cur.getFileData();

			if (fd.hasError()) {
				addErrorMessage(fd.getErrorMessage());
			} else {
				try {
					// add using appropriate storage strategy
					addImage(cur);
				} catch (final Exception e) {
					addErrorMessage(e.getMessage());
				}
				cur.delete();
			}
		}
	}

	/**
	 * Remove the selected images from the image dir
	 */
	protected void removeSelectedImages() {
		final ArrayList<String> removeImages = new ArrayList<String>();
		SimpleProperties.loadList(context.getUrl(), FORM_KEY_REMOVE_IMAGES, removeImages, 2);
		
		for(final String fileName : removeImages){
			if (StringUtils.isNotBlank(fileName)) {
				try {
					removeImage(fileName);
				} catch (final Exception e) {
					addErrorMessage(Transformer.textOnlyToHtml().transform(e.getMessage()));
				}
			}
		}
	}
	
	/**
	 * Add image to storage.
	 * 
	 * @param file Uploaded file
	 * 
	 * @throws IOException if a problem was encountered adding the file to the server
	 */
	protected abstract void addImage(TempFile file) throws IOException;
	
	/**
	 * Remove image from storage.
	 *
	 * @param fileName Name passed in from the form to be removed
	 * 
	 * @throws IOException if the fileName was not found to be removed
	 */
	protected abstract void removeImage(String fileName) throws IOException;
}
