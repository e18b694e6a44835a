package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.File;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import org.apache.commons.lang3.StringUtils;

/**
 * This tag returns 'true' if the user has the specified permission on the current file.
 */
public class FilePermissionTag extends BooleanTag
{
  //
  // Static
  //
  
  public static final String PROP_CHAR = "char";
  public static final String PROP_NAME = "name";
  public static final String REQUIRE_FILE = "require_file";
  
  /**
   * Returns 'true' if the current user has the specified file permissions for the specified file
   * 
   * @param file
   * @param p
   * @param requireFile
   * @return
   */
  public static final boolean hasPermission(File file, Permission p, boolean requireFile)
  {
    // A null file never has permission.
    if (file == null)
    {
      return false;
    }
    
    return AbstractFile.hasFilePermission(file.getContext().getSecurityManager(), p, requireFile, file);
  }
  
  //
  // Member data
  //
  
  protected volatile Permission fromTagConfig;
  
  protected volatile boolean requireFile = false;
  
  //
  // Interface
  //

  /**
   * @see BooleanTag#isTrue(Scope)
   */
  @Override
  public final boolean isTrue(Scope scope)
  {
    File file = scope.getCurrentFile();
    if (file == null)
    {
      logMissingObjectWarning(scope, File.class);
      return false;
    }
    
    return hasPermission(file, getPermission(scope), requireFile);
  }
  
  //
  // Overrides
  //

  /** 
   * Default behavior is to determine based on the permission from config (or checking configuration again
   * if it hasn't been defined yet.
   * @param scope
   * @return the desired permission
   */
  protected Permission getPermission(Scope scope)
  {
    // The permission is resolved from configuration on first use and cached in a volatile field.
    // If nothing is configured, the lookup repeats on each call.
    if (fromTagConfig == null)
    {
      // require_file is set before the permission is published and kept only when a permission was found in configuration.
      requireFile = SimpleProperties.loadBoolean(getConfiguration(), REQUIRE_FILE, false);
      if (initPermission(getConfiguration()) == null)
        requireFile = false;
    }
    
    return fromTagConfig;
  }
  
  /**
   * Initialize. Default behavior is to check char and name attributes
   * @param conf
   * @return Permission
   */
  protected Permission initPermission(GetProperty conf)
  {
    // A non-blank "char" attribute takes precedence, and only its first character is used. "name"
    // is read only when "char" is blank.
    String charAttr = SimpleProperties.loadString(conf, PROP_CHAR);
    if (StringUtils.isBlank(charAttr))
    {
      String nameAttr = SimpleProperties.loadString(conf, PROP_NAME);
      if (nameAttr != null)
      {
        fromTagConfig = Permission.getPermission(nameAttr);
      }
    }
    else
    {
      fromTagConfig = Permission.getPermission(charAttr.charAt(0));
    }
    
    return fromTagConfig;
  }
}
