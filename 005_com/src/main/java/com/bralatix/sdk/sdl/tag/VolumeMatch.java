package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * Returns true if the current view's volume matches the match property specified
 * in the view's configuration.
 */
public class VolumeMatch extends BooleanTag {
    public VolumeMatch(Configuration config) {
        super(config);
    }


  /**
   * Required property to specify the character to match.  'y' is used if it is unset.
   */
  public static final String PROP_MATCH = "match";

  /**
   * The match setting, set lazily when evaluated for the first time.
   */
  protected char match = '\0';


  /**
   * Retrieves the match property and stores it so it can be used repeatedly.
   * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  @Override
  public boolean isTrue(Scope scope) {
    // The NUL character marks the value as not yet loaded. The result is cached per tag instance,
    // so later configuration changes are ignored.
    if (this.match == '\0') {
      String m = SimpleProperties.loadString(getConfiguration(), PROP_MATCH, null);
      // Only the first character is used. A missing or empty property falls back to 'y'.
      this.match = (m == null || m.length() <= 0) ?
              'y' : m.charAt(0);
    }

    return (this.match == scope.getCurrentJournalRequest().getVolume());
  }


  /**
   * Checks the configuration to make sure the property is set to something.
   * @see com.bralatix.sdk.sdl.BooleanTag#validateConfiguration(Configuration, PrintWriter)
   */
  @Override
  public boolean validateConfiguration(Configuration config,
          PrintWriter errorStream) {
    // Returns true when there is a problem, even though a missing value still works at runtime
    // through the 'y' default.
    boolean ret = false;
    String m = config.getProperty(PROP_MATCH);
    if (m == null || m.trim().length() == 0) {
      errorStream.println("Required match property is missing!");
      ret = true;
    }
    return ret;
  }


}
