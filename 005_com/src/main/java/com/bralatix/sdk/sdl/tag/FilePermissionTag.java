package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * true if the current file has the specified permission
 * 
 * TODO: add a way to scope this to write/read/delete permission
 */
public class FilePermissionTag extends BooleanTag {
    public FilePermissionTag(Configuration config) {
        super(config);
    }


  public static final String PROP_CHAR = "char";
  public static final String PROP_NAME = "name";

  // @needsreview: Should this be configurable? Can it be used without file?
  public static final String REQUIRE_FILE = "require_file";

  // a volatile fromTagConfig is used throughout the class as a read/write cache, taking advantage of
  // the atomic-ity of volatiles' read/write operations
  protected volatile Permission fromTagConfig;

  public static final boolean hasPermForScopedFile(Scope scope, Permission p, boolean requireFile) {
    File cur = FileTag.getCurrentFile(scope);
    if (cur == null) {
      // no such animal -- can't say we have it
      return false;
    }
    return hasPermForFile(scope, p, requireFile, cur);
  }

  /**
   * Returns true if the current file has the specified permission.
   * 
   * @param scope
   * @param p the specified permission
   * @param requireFile should return true if file is currently null?
   * @param cur the file to check
   */
  public static final boolean hasPermForFile(Scope scope, Permission p, boolean requireFile, File cur) {
    return hasPermForFile(scope.getContext(), p, requireFile, cur);
  }

  /**
   * Returns true if the specified file has the specified permission.
   * 
   * @param context the context to check permission within
   * @param p the specified permission
   * @param requireFile should return true if file is null?
   * @param file the file to check
   */
  public static final boolean hasPermForFile(Context context, Permission p, boolean requireFile, File file) {
    // The requireFile flag is passed to the security check, which decides the outcome for a null
    // file.
    return File.hasFilePermission(context.getSecurityManager(), p, requireFile, file);
  }

  protected volatile boolean requireFile = false;

  @Override
  public final boolean isTrue(Scope scope) {
    // The permission may be null when neither "char" nor "name" is configured; that null goes to
    // the security check.
    return hasPermForScopedFile(scope, getPermission(scope), requireFile);
  }

  protected Permission getPermission(Scope scope) {
    if (fromTagConfig == null) {
      // requireFile is loaded only when a permission was resolved, so it stays false for an
      // unconfigured tag.
      if (initPermission(getConfiguration()) != null) {
        requireFile = SimpleProperties.loadBoolean(getConfiguration(), REQUIRE_FILE, false);
      }
    }
    // not sure if this is good design...
    return fromTagConfig;
  }

  protected Permission initPermission(GetProperty conf) {
    String charAttr = SimpleProperties.loadString(conf, PROP_CHAR, null);
    // "char" takes precedence over "name", and only its first character is used; an empty char
    // value falls back to "name".
    if (charAttr != null && charAttr.length() > 0) {
      fromTagConfig = Permission.factory.getPermission(charAttr.charAt(0));
    } else {
      String nameAttr = SimpleProperties.loadString(conf, PROP_NAME, null);
      if (nameAttr != null) {
        fromTagConfig = Permission.factory.getPermission(nameAttr);
      }
    }
    return fromTagConfig;
  }
}
