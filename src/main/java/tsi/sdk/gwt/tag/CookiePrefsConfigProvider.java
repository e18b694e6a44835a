/*
 * Supplies tag configuration from the current request's cookie preferences. getConfig ignores the
 * calling tag and uses the scope, whose context request is cast to TsiServletRequest. It returns a
 * GetProperty adapter whose property lookups and name listing delegate straight to that request's
 * CookiePrefs.
 */
package tsi.sdk.gwt.tag;

import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.Set;

import tsi.http.TsiServletRequest;

public final class CookiePrefsConfigProvider implements ConfigProvider {

    @Override
    public final GetProperty getConfig(final Tag caller, Scope scope) {
        return CookiePrefsGetProperty.fromScope(scope);
    }

    public static final class CookiePrefsGetProperty implements GetProperty {

        public static final CookiePrefsGetProperty fromScope(Scope scope) {
            // The cast assumes the scope's request is a TsiServletRequest. Any other request type
            // throws ClassCastException here.
            return fromRequest((TsiServletRequest)scope.getContext().getRequest());
        }

        public static final CookiePrefsGetProperty fromRequest(TsiServletRequest req) {
            return new CookiePrefsGetProperty(req.getCookiePrefs());
        }

        private final CookiePrefs prefs;

        private CookiePrefsGetProperty(final CookiePrefs prefs) {
            this.prefs = prefs;
        }

        @Override
        public final String getProperty(String name) {
            return prefs.get(name);
        }

        @Override
        public final Set<String> getPropertyNames() {
            return prefs.definedNames();
        }

    }

}
