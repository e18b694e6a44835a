/*
 * Adapts a servlet FilterConfig so that each init parameter is looked up in the server property
 * settings under a name built from the namespace ns and the parameter name, with the wrapped
 * config's value passed as the fallback. The filter name, servlet context and parameter-name list
 * all come straight from the wrapped config. Instances come only from fromServerSettings, because
 * the constructor is private.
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
 * A {@link FilterConfig} implementation that uses server-configured settings by
 * default, overriding the {@link #getInitParameter(String)} with configured
 * values and falling back to the wrapped configuration.
 */
public final class FilterConfigFromSettings implements FilterConfig
{
 
    private final GetProperty settings;
    private final FilterConfig wrapped;
    /**
     * This is joined with each parameter name by SimplePropertyNameMapper.ns to form the settings
     * key.
     */
    private final String ns;

    protected static final GetProperty serverSettings()
    {
        return ServerAdmin.getServerDataInterpreter()
                .getPropertiesWithDefaults();
    }

    public static final FilterConfig fromServerSettings( final FilterConfig wrapped,
            final String ns )
    {
        // The settings object is fetched once here and reused for every later lookup on this
        // instance.
        return new FilterConfigFromSettings( serverSettings(), wrapped, ns );
    }

    private FilterConfigFromSettings( GetProperty settings,
            final FilterConfig wrapped, final String ns )
    {
        this.settings = settings;
        this.wrapped = wrapped;
        this.ns = ns;
    }

    @Override
    public final String getFilterName()
    {
        return wrapped.getFilterName();
    }

    @Override
    public final String getInitParameter( String parameterName )
    {
        // The wrapped value is read on every call, even when the settings hold the scoped name,
        // because it is evaluated before loadString runs.
        return SimpleProperties.loadString( settings,
                SimplePropertyNameMapper.ns( ns, parameterName ),
                wrapped.getInitParameter( parameterName ) );
    }

    @Override
    public final Enumeration< String > getInitParameterNames()
    {
        // Only the wrapped names are listed, so a parameter present only in the settings does not
        // appear here.
        return wrapped.getInitParameterNames();
    }

    @Override
    public final ServletContext getServletContext()
    {
        return wrapped.getServletContext();
    }
}
