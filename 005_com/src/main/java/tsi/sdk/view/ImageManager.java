/*
 * Provides an abstract admin view that adds uploaded images and removes selected ones, while
 * subclasses supply the actual store and the image list for the template. process picks the steps
 * by trigger: Apply runs both, Upload only adds and Remove only removes. Each branch checks the
 * browser id before any change. modifyScopeOther calls process with an empty trigger if it has not
 * run yet, then lets the subclass fill the scope. display renders the whole template itself, so
 * displayBody is left empty.
 */
package tsi.sdk.view;

import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Transformer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract class set up to manage uploaded images.  This dialog does not create the list of images
 * rather, it asks for it to be provided.
 * 
 */
public abstract class ImageManager extends AdminView {

    //
    // Triggers.
    //

    /** Adds the uploaded images */
    public static final String TRIGGER_UPLOAD = "Upload";
    /** Removes all selected images */
    public static final String TRIGGER_REMOVE = "Remove";

    /**
     * Form key whose values, read from the request URL, name the images to remove.
     */
    public static final String FORM_KEY_REMOVE_IMAGES = "remove";
    
    /**
     * Set at the start of process so that modifyScopeOther can tell whether the request was
     * already handled.
     */
    protected boolean processed = false;

    @Override
    protected void process( String trigger ) throws IOException {
        processed = true;
        // Apply adds the uploads first and then removes the selected images, and only after both
        // does it clear the inherited isDirty flag.
        if( "Apply".equals( trigger ) ) {
            ctx().verifyBrowserIdX();
            addUploadedImages();
            removeSelectedImages();
            isDirty = false;
        } else if( TRIGGER_UPLOAD.equals( trigger ) ) {
            ctx().verifyBrowserIdX();
            addUploadedImages();
        } else if( TRIGGER_REMOVE.equals( trigger ) ) {
            ctx().verifyBrowserIdX();
            removeSelectedImages();
        }
    }

    @Override
    protected void modifyScopeOther( Scope scope ) {
        if( !processed ) {
            try {
                // An empty trigger matches no branch, so this call only sets processed and changes
                // nothing.
                process( "" );
            } catch ( IOException e ) {
                // can't happen
            }
        }
        // Subclasses must fill the scope here with whatever image variables their template reads.
        setImageVariables( scope );
    }
    
    protected abstract void setImageVariables( Scope scope );

    @Override
    protected void display( PrintWriter out )  throws IOException {
        SdlFactory sdl = context.getSdlFactory();
        CompiledTemplate template = sdl.createTemplate( getSdlTemplate() );
        Tag disp = template.getRootBlock( sdl );
        Scope scope = sdl.createScope(template, context, disp);
        // The scope is filled before eval so the template sees the image variables when it
        // renders.
        modifyScopeOther( scope );
        disp.eval(scope, out);
    }
    
    @Override
    protected void displayBody(Scope scope, PrintWriter out) throws IOException {
        // the whole template is rendered by display()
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
     * Adds the uploaded images.
     */
    protected void addUploadedImages() {
        // Each uploaded file is handled on its own, so one failure does not stop the others.
        for( TempFile cur : context.getRequest().getFiles() ) {
            FileData fd = cur.getFileData();
            // A file that arrived with an error is reported and skipped; it is not passed to
            // addImage and not deleted here.
            if( fd.hasError() ) {
                addErrorMessage( fd.getErrorMessage() );
                continue;
            }

            try {
                // If addImage throws, its message becomes an error message and the loop goes on;
                // the temp file is deleted in either case.
                addImage( cur );
            } catch ( Exception e ) {
                addErrorMessage( e.getMessage() );
            }
            cur.delete();
        }
    }

    
    /**
     * Removes all the selected images.
     */
    protected void removeSelectedImages() {

        ArrayList<String> removeImages = new ArrayList<>();
        // Fills removeImages with the values stored under FORM_KEY_REMOVE_IMAGES in the request
        // URL.
        SimpleProperties.loadList(context.getUrl(), FORM_KEY_REMOVE_IMAGES, removeImages, 2); 

        for( String fileName : removeImages ) {
            // Blank entries are skipped, so an empty selection removes nothing.
            if( StringUtils.isNotBlank( fileName ) ) {
                try {
                    removeImage(fileName);
                } catch (Exception e) {
                    // Unlike the upload path, this message is converted from plain text to HTML
                    // before it is shown.
                    addErrorMessage( Transformer.textOnlyToHtml().transform(e.getMessage()) );
                }
            }
        }
    }
    
    /**
     * Subclasses store the uploaded file here; anything thrown becomes an error message in
     * addUploadedImages.
     */
    protected abstract void addImage( TempFile newLogoImageFIle ) throws IOException; 

    /**
     * Subclasses delete the named image here; anything thrown becomes an error message in
     * removeSelectedImages.
     */
    protected abstract void removeImage( String logoName ) throws IOException;
    
}
