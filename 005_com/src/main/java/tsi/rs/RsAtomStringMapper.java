/*
 * Maps project and label references to generic tokens keyed by their numeric atom IDs, and maps
 * those keys back to names and project paths through Engine.atoms. getGenericLabel and
 * getGenericProject build the tokens. getSpecificString reverses them, reading the key as a
 * project ID or, for labels, as a long. getGenericUrl rewrites absolute paths that match a project
 * path pattern into a project token plus the rest of the path. Lookups that find no valid atom
 * return null, or the URL unchanged.
 */
package tsi.rs;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import java.util.regex.Matcher;

public class RsAtomStringMapper extends RsStringMapper {

  @Override
  public String getGenericLabel(RsProjectTypeValue ptv) {
    // Only values with action 99 are mapped; any other action, and any project or label that is
    // not valid, returns null.
    if (ptv.action == 99) {
      // With neither a type nor a value, the generic form is the project token prefixed by "::".
      if ((ptv.type == null) && (ptv.value == null)) {
        // This is a project label (only, with no type or value)
        
        String genericProjectName =  getGenericProject(ptv.projectName) ;
        if (genericProjectName != null) {
          return "::" + genericProjectName ;
        }
      } else {
        LabelName_ label = Engine.atoms.getLabelName(null, ptv) ;
        if (label.isValid()) {
          return getGenericToken(String.valueOf(label.getId()), TokenType.LABEL) ;
        }
      }
    }
    return null ;
  }

  @Override
  public String getGenericProject(Project project) {
    String ret = null ;
    // We parse on (project) IDs.
    if (project.isValid()) {
      ret = getGenericToken(String.valueOf(project.getId()), TokenType.PROJECT) ;
    }
    return ret ;
  }

  @Override
  public String getSpecificString(String key, TokenType type) {
    String ret = null ;
    switch (type) {
    case PROJECT:
      Project_ p = Engine.atoms.getProjectFromId(key) ;
      if (p.isValid()) {
        ret = p.getName() ;
      }
      break ;
    case LABEL:
      // Keys that are not numbers become -1 and are rejected below, so no label lookup is made for
      // them.
      long keynum = NativeTypeConversion.string2long(key, -1L) ;
      if (keynum < 0) break ;
      LabelName_ l = Engine.atoms.getLabelName(keynum) ;
      if (l.isValid()) {
        ret = l.getName() ;
      }
      break ;
    // Project --> URL path
    case WEBDAV_SHARE_PATH:
      p = Engine.atoms.getProjectFromId(key) ;
      if (p.isValid()) {
        ret = p.getSharePathName() ;
      }
      break ;
    case FILE_SYSTEM_SHARE_PATH:
      p = Engine.atoms.getProjectFromId(key) ;
      if (p.isValid()) {
        ret = p.getFileSystemSharePathName() ;
      }
      break ;
    case ATTACHMENTS_PATH:
      p = Engine.atoms.getProjectFromId(key) ;
      if (p.isValid()) {
        ret = p.getAttachmentsPathName() ;
      }
      break ;
    default:
      break ;
    }
    return ret ;
  }

  @Override
  public String getGenericUrl(String url) {
    // Null, empty and relative URLs come back unchanged.
    if ((url == null) || "".equals(url)) return url ;
    if (url.charAt(0) != '/') return url ;
    // The patterns are tried in order: WebDAV share, file-system share, then attachments. The
    // first full match decides, and a matched but invalid project returns the URL as it is. Group
    // 2 is the project ID or name, and group 3 is the trailing path.
    Matcher m = PATH_PROJECT_WEBDAV_SHARE.matcher(url) ;
    if (m.matches()) {
      Project p = Engine.atoms.getProjectFromIdOrName(m.group(2)) ;
      if (p.isValid()) {
        return getGenericProjectUrl(p, TokenType.WEBDAV_SHARE_PATH, m.group(3)) ;
      } else {
        // Invalid project.
        return url ;
      }
    }
    m = PATH_PROJECT_FILE_SYSTEM_SHARE.matcher(url) ;
    if (m.matches()) {
      Project p = Engine.atoms.getProjectFromIdOrName(m.group(2)) ;
      if (p.isValid()) {
        return getGenericProjectUrl(p, TokenType.FILE_SYSTEM_SHARE_PATH, m.group(3)) ;
      } else {
        // Invalid project.
        return url ;
      }
    }
    m = PATH_PROJECT_ATTACHMENTS.matcher(url) ;
    if (m.matches()) {
      Project p = Engine.atoms.getProjectFromIdOrName(m.group(2)) ;
      if (p.isValid()) {
        return getGenericProjectUrl(p, TokenType.ATTACHMENTS_PATH, m.group(3)) ;
      } else {
        // Invalid project.
        return url ;
      }
    }
    return url ;
  }

  @Override
  public String getGenericProjectUrl(Project p, TokenType t, String path) {
    // This is common code for TokenType.WebdavSharePath, etc, and TokenType.AttachmentsPath.
    if (t != TokenType.WEBDAV_SHARE_PATH && t != TokenType.FILE_SYSTEM_SHARE_PATH
        && t != TokenType.ATTACHMENTS_PATH) {
     // Only the three project-path types are accepted; any other type throws instead of returning
     // null.
     throw new IllegalArgumentException("TokenType must be WebdavSharePath, FileSystemSharePath or AttachmentsPath.") ;
    }
    return getGenericToken(String.valueOf(p.getId()), t) + path ;
  
  }

}
