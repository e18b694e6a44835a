/*
 * Exposes the current request's cookie preferences to the sdk as configuration properties.
 * getConfig takes the calling scope's request, casts it to TsiServletRequest and wraps its
 * CookiePrefs in a CookiePrefsGetProperty. Property lookups and name listings on that wrapper are
 * then passed straight to the prefs object.
 */
package tsi.sdk.gwt.tag;

import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.Set;

import tsi.http.TsiServletRequest;

/**
 * Provides user-specific cookie defined configuration attributes to the sdk framework.
 */
public final class CookiePrefsConfigProvider implements ConfigProvider
{
	@Override
	public final GetProperty getConfig(Tag callingTag, Scope scope)
	{
		return CookiePrefsGetProperty.fromScope(scope);
	}
	
	public static final class CookiePrefsGetProperty implements GetProperty
	{
		private final CookiePrefs	prefs;
		
		public static final CookiePrefsGetProperty fromScope(Scope s)
		{
			// The cast throws ClassCastException if the scope's request is not a
			// TsiServletRequest.
			return fromRequest((TsiServletRequest) s.getContext().getRequest());
		}
		
		public static final CookiePrefsGetProperty fromRequest(TsiServletRequest req)
		{
			return new CookiePrefsGetProperty(req.getCookiePrefs());
		}

		private CookiePrefsGetProperty(CookiePrefs prefs)
		{
			this.prefs = prefs;
		}

		@Override
		public final String getProperty(String propertyName)
		{
			return prefs.get(propertyName);
		}

		@Override
		public final String[] getPropertyNames()
		{
			Set<String> s = prefs.definedNames();
			// Copies the defined names into a new array sized to the set, in the set's iteration
			// order.
			return  s.toArray(new String[s.size()]);
		}
	}
}
