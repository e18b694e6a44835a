package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * Import an `<img>` tag for a file.
 * 
 * @sdl.result an `<img>` tag and any necessary metadata
 * @sdl.parameter width maximum width of the image
 * @sdl.parameter height maximum height of the image
 * @sdl.parameter Any other HTML attribute (i.e. not one of the known ones above) will be passed
 *                through to the `<img>` tag.
 */
public class HTMLFileImage extends HTMLIconImage {

	/**
	 * This selects which image of the file gets shown and is set once per configuration through
	 * the "mode" property.
	 */
	private static enum Mode { IMAGE, ICON, THUMBNAIL, ICONTHUMBNAIL };
    private static final String PROP_NAME_MODE = "mode";
    /**
     * The field is volatile because setConfiguration may run on another thread than eval, and
     * readers must see the updated mode.
     */
    private volatile Mode mode;
	
    public HTMLFileImage(Configuration config) {
    	super(config);
    	// A missing or unrecognised mode falls back to IMAGE.
    	this.mode = ObjectsUtil.enumFromString(Mode.class, config.getProperty(PROP_NAME_MODE), Mode.IMAGE);
    }
    
    @Override
    protected final Icon getIcon(Scope scope) {
        File file = getFile(scope);
        if (null == file) {
            return null;
        }
        
        // IMAGE is not a case here, so it falls through to the check below.
        switch (mode) {
        	case ICON:
        		return file.getIcon(scope.getCurrentJournalRequest());
        	case THUMBNAIL:
        		return file.getThumbnail(scope.getCurrentJournalRequest());
        	case ICONTHUMBNAIL:
        		return file.getIconThumbnail(scope.getCurrentJournalRequest());
        }
                
        // In IMAGE mode a file that is not an image yields null, so the tag writes nothing.
        if (file.isImage()) {
            return file.getImage(scope.getCurrentJournalRequest());
        } else {
            return null;
        }
    }

    /**
     * Attempt to retrieve the file that ought to be the subject of this tag for use in determining
     * the icon to include.
     * 
     * @param scope
     * @return null to indicate that no file matches; in that case, a warning has already
     * been logged
     */
    protected File getFile(Scope scope) {
        File file = scope.getCurrentFile();
        if (null == file) {
            logMissingObjectWarning(scope, File.class);
            return null;
        }
        
        return file;
    }
    
	@Override
	protected String getDefaultImageDialogTitle(Scope scope, Icon icon) {
		// Only IMAGE and THUMBNAIL show the file itself, so only they take its filename as the
		// dialog title; icon modes get none.
		switch (mode) {
			case THUMBNAIL:
			case IMAGE:
				File file = getFile(scope);
				return (file != null) ? file.getFilename() : null;
		}
		
		return null;
	}

}
