/*
 * Converts project-specific names into generic tokens and back when Atom data is imported or
 * exported. Labels and projects become generic tokens built from their numeric ids.
 * getSpecificString reverses this by looking an id up and returning the project name, label name
 * or one of the project's paths. getGenericUrl rewrites an absolute path whose leading part names
 * a project share or attachments folder into a generic token followed by the rest of the path. All
 * lookups go through Engine.atoms, and any invalid result yields null or the unchanged URL.
 */
package tsi.rs;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * This class maps Specific stuff to Generic on import and vice-versa on export of Atom protocol data.
 */

public class RsAtomStringMapper extends RsStringMapper {

    /**
     * <p>Maps label to generic when translating RTF items up to sdk.</p>
     * 
     * @param ptv is the object whose name is substituted.
     * @return 
     *     <ul>
     *         <li>generic project prefixed with "::" if both type and value are null</li>
     *         <li>Generic String of the label if there is a label for the given action and type</li>
     *     </ul>
     */
    @Override
	public String getGenericLabel( final RsProjectTypeValue ptv ) {
        // Only action 99 is translated; every other action returns null.
        if ( ptv.action == 99 ) {
            if ( ptv.type == null && ptv.value == null ) {
                final String genericProjectName = getGenericProject( ptv.projectName );
                // An invalid project makes getGenericProject return null, so the label result is
                // null as well.
                if ( genericProjectName != null) {
                    return "::" + genericProjectName;
                }
            } else {
                final LabelName_ label = Engine.atoms.getLabelName(null, ptv );
                if ( label.isValid() ) {
                    // The label's id is turned into a decimal string and becomes the key of the
                    // generic token.
                    return getGenericToken( String.valueOf( label.getId() ), TokenType.LABEL );
                }
            }
        }
        return null;
    }

    @Override
	public String getGenericProject(final Project project){
        String ret = null;
        if ( project.isValid() ) {
            ret = getGenericToken( String.valueOf( project.getId() ), TokenType.PROJECT );
        }
        return ret;
    }

    @Override
    public String getSpecificString( String key, TokenType type ) {
        String ret = null;
        // Each case returns null when the project or label is not valid; types not listed fall
        // into the empty default and also return null.
        switch (type) {
            case PROJECT -> {
                final Project_ p = Engine.atoms.getProjectFromId( key );
                if ( p.isValid() ) {
                    ret = p.getName();
                }
            }
            case LABEL -> {
                // A key that is not a number parses to the default of -1 and is rejected by the
                // check below. For example, "abc" gives -1, so the result is null.
                final long keynum = NativeTypeConversion.string2long( key, -1L );
                if ( keynum >= 0 ) {
                    LabelName_ label = Engine.atoms.getLabelName( keynum );
                    if ( label.isValid() ) {
                        ret = label.getName();
                    }
                }
            }
            case WEBDAV_SHARE_PATH -> {
                final Project_ p = Engine.atoms.getProjectFromId( key );
                if ( p.isValid() ) {
                    ret = p.getSharePathName();
                }
            }
            case FILE_SYSTEM_SHARE_PATH -> {
                final Project_ p = Engine.atoms.getProjectFromId( key );
                if ( p.isValid() ) {
                    ret = p.getFileSystemSharePathName();
                }
            }
            case ATTACHMENTS_PATH -> {
                final Project_ p = Engine.atoms.getProjectFromId( key );
                if ( p.isValid() ) {
                    ret = p.getAttachmentsPathName();
                }
            }
            default -> {
            }
        }
        return ret;
    }

    @Override
    public String getGenericUrl(String url){
       // A non-blank URL that does not start with '/' is returned unchanged; only absolute paths
       // are tested against the patterns.
       if (StringUtils.isNotBlank(url) && url.charAt(0) !='/')
             return url;
       // The patterns are tried in the order WebDAV share, file system share, then attachments,
       // and the first full match decides. Group 2 is looked up as a project id or name, and group
       // 3 is appended after the token.
       Matcher matcher = PATH_PROJECT_WEBDAV_SHARE.matcher(url);
       if (matcher.matches()){
            Project p = Engine.atoms.getProjectFromIdOrName(matcher.group(2));
            if (p.isValid()){
            	return getGenericProjectUrl(p, TokenType.WEBDAV_SHARE_PATH, matcher.group(3));
            }
            // A path that matches but names no valid project is returned as it stands.
            return url;
        }

        matcher = PATH_PROJECT_FILE_SYSTEM_SHARE.matcher(url);
        if (matcher.matches()){
            Project p = Engine.atoms.getProjectFromIdOrName(matcher.group(2));
            if (p.isValid()){
            	return getGenericProjectUrl(p, TokenType.FILE_SYSTEM_SHARE_PATH, matcher.group(3));
            }
            return url;
        }

        matcher = PATH_PROJECT_ATTACHMENTS.matcher(url);
        if (matcher.matches()){
            Project p = Engine.atoms.getProjectFromIdOrName(matcher.group(2));
            if (p.isValid()){
            	return getGenericProjectUrl(p, TokenType.ATTACHMENTS_PATH, matcher.group(3));
            }
            return url;
        }
        return url;
    }

    @Override
    public String getGenericProjectUrl(Project p, TokenType tokenType, String path) {
        if (tokenType != TokenType.WEBDAV_SHARE_PATH &&  tokenType != TokenType.FILE_SYSTEM_SHARE_PATH && tokenType != TokenType.ATTACHMENTS_PATH){
            throw new IllegalArgumentException("TokenType must be WebdavSharePath, FileSystemSharePath or AttachmentsPath.");
        }
        // The path remainder is appended exactly as matched, with no separator added.
        return getGenericToken( String.valueOf( p.getId() ), tokenType ) + path;
    }

}
