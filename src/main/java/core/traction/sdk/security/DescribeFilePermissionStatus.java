package core.traction.sdk.security;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.i18n;

/**
 * Description file permission options.
 */
public enum DescribeFilePermissionStatus
{
    /** User has write permission and is the file author. */
    ALLOWED_AUTHOR, 
    
    /** User has write permission but is NOT the file author. */
    ALLOWED_EDIT,
    
    /** User meets basic requirements but the file appears not to exist. */
    ALLOWED_BUT_NON_EXISTENT,
    
    /** File does not belong to any project. */
    UNSUPPORTED_NO_PROJECT, 
    
    /** Description entries not supported in entry share folders. */
    UNSUPPORTED_ENTRY_SHARE; 
    
    /**
     * Only the two ALLOWED_ values pass; ALLOWED_BUT_NON_EXISTENT counts as not allowed even
     * though throwException treats it as a missing file.
     */
    public final boolean isAllowed()
    {
        return ( this == ALLOWED_AUTHOR || this == ALLOWED_EDIT );
    }
    
    /**
     * Returns normally for ALLOWED_AUTHOR and ALLOWED_EDIT; every other status throws, so callers
     * can call this unconditionally after a check.
     */
    public final void throwException( String filePath )
    {
        switch ( this )
        {
        case ALLOWED_BUT_NON_EXISTENT:
            // The file path is the only argument passed into the localized message.
            throw new FileNotFoundException ( i18n.core( "file_other_message_invalid_file_url", new String[] { filePath } ) );
        case UNSUPPORTED_NO_PROJECT:
            throw new MessageException ( "Only files associated with a particular space support description entries." );
        case UNSUPPORTED_ENTRY_SHARE:
            throw new MessageException ( "Entry share folders do not support description entries." );
        default:
            return;
        }
    }
}
