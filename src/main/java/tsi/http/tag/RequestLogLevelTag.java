/*
 * Applies a per-request log level taken from the tag's level attribute to the current request. The
 * attribute is first read as a numeric code through LogLevel.fromCode. If that yields no level,
 * the text is matched as a LogLevel constant name instead, with NORMAL passed as the default. The
 * level is set on the request only when a non-null level results.
 */
package tsi.http.tag;

import static com.bralatix.sdk.props.NativeTypeConversion.string2int;
import static com.tractionsoftware.commons.util.ObjectsUtil.enumFromString;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.http.TsiServletRequest.LogLevel;
import tsi.sdk.Context_;

public final class RequestLogLevelTag extends Tag {
  
  public static final String ATTR_LEVEL = "level";

  public RequestLogLevelTag(Configuration config ) { super(config); }
  
  @Override
  public final void eval( Scope scope, PrintWriter out ) throws IOException {
    LogLevel logLevel = getLogLevel(scope);
    if(logLevel != null) {
      ((Context_)scope.getContext()).req.setLogLevel(logLevel);
    }
  }

  private final LogLevel getLogLevel( Scope scope ) {
    final String levelAttr = getAttributeValue(ATTR_LEVEL, scope);
    
    // Integer.MIN_VALUE is the fallback when the text does not convert to an int, so names such as
    // a constant name reach the lookup below.
    final int levelCode = string2int(levelAttr, Integer.MIN_VALUE);
    final LogLevel logLevel = LogLevel.fromCode(levelCode);
    if ( logLevel != null ) {
      return logLevel;
    }
    
    // Reached only when the value is not a known numeric code.
    return enumFromString(LogLevel.class, levelAttr, LogLevel.NORMAL);
  }

}
