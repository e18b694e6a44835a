/*
 * Serves request parameters from a URLspec, while cookies, headers, servlet path and path info
 * come from a wrapped RequestData. It implements both RequestData interfaces, so one object can
 * stand in for either. setValue writes into the URLspec, so later reads through this object see
 * the new value.
 */
package core.traction.sdk;

import com.bralatix.sdk.http.RequestData;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tsi.http.DataParser;
import tsi.view.URLspec;

public final class UrlRequestData
        implements RequestData, com.bralatix.sdk.RequestData {

    private final RequestData reqData;
    private final URLspec url;

    public UrlRequestData(RequestData reqdata, URLspec url) {
        this.reqData = reqdata;
        this.url = url;
    }

    @Override
    public final String getValue(String param) {
        // Only "proj" is special-cased; every other name goes to the URL's parameter lookup.
        if("proj".equals(param)) {
            return url.getProj(1); // use Project 1, aka the first one
        }
        else {
            return url.getParam(param);
        }
    }

    @Override
    public final List<String> getValues(String param) {
        // Arrays.asList gives a fixed-size list backed by the returned array, so add or remove on
        // it throws UnsupportedOperationException.
        return Arrays.asList(url.getParamValues(param));
    }

    @Override
    public final void setValue(String name, String value) {
        url.setParam(name, value);
    }

    @Override
    public final String getCookieValue(String cookie) {
        return reqData.getCookieValue(cookie);
    }

    @Override
    public final String getHeaderValue(String header) {
        return reqData.getHeaderValue(header);
    }

    @Override
    public final String findTrigger() {
        // Searches only the URL's extra params for the trigger, and passes this object as the data
        // source, so lookups use the URL values above.
        return DataParser.findTrigger(url.getExtraParams(), this);
    }

    @Override
    public final Iterator<String> getParameterNames() {
        return url.getAllParams().iterator();
    }

    @Override
    public final String getServletPath() {
        return this.reqData.getServletPath();
    }

    @Override
    public final String getPathInfo() {
        return this.reqData.getPathInfo();
    }

    @Override
    public final String getProperty(String name) {
        // Routes through getValue, so the "proj" property also resolves to the first project of
        // the URL.
        return getValue(name);
    }

    @Override
    public final Set<String> getPropertyNames() {
        // Property names are all the URL parameters and do not come from the wrapped request.
        return url.getAllParams();
    }

}
