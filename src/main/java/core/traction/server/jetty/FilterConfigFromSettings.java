/*
 * Wraps an existing FilterConfig so that each init parameter is looked up in server settings under
 * a key namespaced by ns, with the wrapped config's own value passed as the default. The filter
 * name, servlet context and parameter-name list come straight from the wrapped config.
 * fromServerSettings builds one over the server's settings with defaults.
 */
package core.traction.server.jetty;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import tsi.admin.ServerAdmin;

/**
 * Simple {@link FilterConfig} wrapper which loads init parameters from Traction Application Server/User data settings.
 * 
 */
public final class FilterConfigFromSettings implements FilterConfig {

    /**
     * Fetched on every fromServerSettings call, so each wrapper reads the settings that are
     * current when it is created.
     */
    static final GetProperty serverSettings() {
        return ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();
    }

    public static final FilterConfig fromServerSettings(FilterConfig wrapped, String ns) {
        return new FilterConfigFromSettings(serverSettings(), wrapped, ns);
    }

    private final GetProperty settings;

    private final FilterConfig wrapped;

    private final String ns;

    private FilterConfigFromSettings(GetProperty settings, FilterConfig wrapped, String ns) {
        this.settings = settings;
        this.wrapped = wrapped;
        this.ns = ns;
    }

    @Override
    public final String getFilterName() {
        return wrapped.getFilterName();
    }

    @Override
    public final String getInitParameter(String parameterName) {
        // The namespaced key is built from ns and the requested name, and the wrapped config's
        // value for the same name is the fallback passed to loadString.
        return SimpleProperties.loadString(settings, SimplePropertyNameMapper.ns(ns, parameterName),
                wrapped.getInitParameter(parameterName));
    }

    @Override
    public final Enumeration<String> getInitParameterNames() {
        // Only names known to the wrapped config are listed, so a value that exists only in
        // settings is not enumerated here, though getInitParameter can still return it.
        return wrapped.getInitParameterNames();
    }

    @Override
    public final ServletContext getServletContext() {
        return wrapped.getServletContext();
    }

}
