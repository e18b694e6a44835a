/*
 * Adapts a URL spec to the request-data interface: parameter reads and writes go to the URL spec,
 * while cookies, headers, servlet path and path info come from the wrapped request data.
 * Properties are the same as parameters, so getProperty answers through getValue, including its
 * special case.
 */
package core.traction.sdk;

import com.bralatix.sdk.RequestData;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tsi.http.DataParser;
import tsi.view.URLspec;

/**
 * Request data that reads parameters from a URL spec and delegates cookies, headers and paths to the wrapped request data.
 */
public final class UrlRequestData implements RequestData
{
    private final RequestData reqData;

    private final URLspec url;

    public UrlRequestData(final RequestData reqdata, final URLspec url)
    {
        this.reqData = reqdata;
        this.url = url;
    }

    @Override
    public final String getValue(final String param)
    {
        // The "proj" parameter is not read from the URL parameters but from the spec's project,
        // through getProj(1).
        if ("proj".equals(param))
            return this.url.getProj(1);
        else
            return this.url.getParam(param);
    }

    @Override
    public final List<String> getValues(final String param)
    {
        // Arrays.asList gives a fixed-size list over the returned array, so callers cannot add or
        // remove values.
        return Arrays.asList(this.url.getParamValues(param));
    }

    @Override
    public final void setValue(final String name, final String value)
    {
        this.url.setParam(name, value);
    }

    @Override
    public final String getCookieValue(final String cookie)
    {
        return this.reqData.getCookieValue(cookie);
    }

    @Override
    public final String getHeaderValue(final String header)
    {
        return this.reqData.getHeaderValue(header);
    }

    @Override
    public final String findTrigger()
    {
        // The trigger is searched in the URL's extra params, and this object is passed along, so
        // any parameter reads made during the search see the URL spec's values.
        return DataParser.findTrigger(this.url.getExtraParams(), this);
    }

    @Override
    public final Iterator<String> getParameterNames()
    {
        return this.url.getAllParams().iterator();
    }

    @Override
    public final String getServletPath()
    {
        return this.reqData.getServletPath();
    }

    @Override
    public final String getPathInfo()
    {
        return this.reqData.getPathInfo();
    }

    @Override
    public final String getProperty(final String name)
    {
        return this.getValue(name);
    }

    @Override
    public final String[] getPropertyNames()
    {
        final Set<String> params = this.url.getAllParams();
        // The array is sized to the set, so toArray fills it rather than allocating another.
        return params.toArray(new String[params.size()]);
    }

}
