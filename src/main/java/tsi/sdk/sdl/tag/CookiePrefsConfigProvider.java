/*
 * Gives tags a property source read from the current request's cookie preferences. getConfig wraps
 * the scope's request, and each getProperty lookup is answered by that request's CookiePrefs
 * object. A new wrapper is built on every getConfig call, so no state is kept between calls.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider;

import tsi.http.TsiServletRequest;

/**
 * Implementation to retrieve a property directly from the cookie preferences object
 */
public final class CookiePrefsConfigProvider implements ConfigProvider
  {

  public final static class CookiePrefsGetProperty implements GetProperty
    {
    public static final CookiePrefsGetProperty fromScope(Scope scope)
      {
      // The cast assumes the context's request is a TsiServletRequest; any other request type
      // throws ClassCastException.
      return fromRequest((TsiServletRequest) scope.getContext().getRequest());
      }
    
    public static final CookiePrefsGetProperty fromRequest(TsiServletRequest req)
      {
      return new CookiePrefsGetProperty(req.getCookiePrefs());
      }
    
    private final CookiePrefs prefs;
    
    private CookiePrefsGetProperty(CookiePrefs prefs)
      {
      this.prefs = prefs;
      }

    public final String getProperty(String name)
      {
      return prefs.get(name);
      }
    }

  public final GetProperty getConfig(Tag tag, Scope scope)
    {
    return CookiePrefsGetProperty.fromScope(scope);
    }

  }
