/*
 * GWT RPC service for views. Single and batched view requests go to GwtConnector. getDeferred
 * evaluates one named SDL template per view in a shared context. evalSdlTemplate evaluates one
 * template with given variables through an SdlEvaluator. On both evaluation paths, a ViewData is
 * made current in the scope; the template's text goes into its "output" property, or that ViewData
 * is returned directly.
 */
package com.bralatix.gwt.view.server;

import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewService;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.gwt.GwtConnector;
import tsi.sdk.gwt.GwtServiceUtil;

public final class ViewServiceImpl extends TractionServiceServlet implements ViewService
{
    private static final long serialVersionUID = 8099072989827201760L;

    public ViewServiceImpl(Configuration config) {
        super(config);
    }


	@Override
	public ViewData get(final ViewRequest request) throws GwtTractionException {
	    return GwtConnector.get(this, request, "get");
	}

    @Override
    public ArrayList<ViewData> batch(final ArrayList<ViewRequest> inputRequests) throws GwtTractionException {
        return GwtConnector.batch(this, inputRequests, "batch");
    }

    @Override
    public ArrayList<ViewData> getDeferred(final ArrayList<ViewData> views,
            final ViewState state, final String forSkin) throws GwtTractionException
    {
        // One context serves every view in the list, so all are evaluated against the same state
        // and skin.
        final Context context = GwtServiceUtil.getNormallyInitializedContext(this, state, forSkin, null);
        // Results are added in input order, one per view, so they line up with the views by index.
        final ArrayList<ViewData> results = new ArrayList<ViewData>(views.size());

        for (final ViewData view : views)
        {
            results.add(this.getDeferredResult(context, view));
        }

        return results;
    }

    /**
     * Evaluates a single template for a single view.
     * <p>
     * Expects the {@link ViewData} to include a "template" property to indicate which template should be included
     * to evaluate the view. Transfers all the properties of the {@link ViewData} object over to the scope as
     * variables and evaluates the template. The result view gets the evaluated text in its "output" property;
     * if that text is blank and the result view has exactly one child view, that child view is returned instead.
     *
     * @param context the context to evaluate in
     * @param view the view describing the deferred request
     * @return a view representing the deferred content
     */
    private final ViewData getDeferredResult(final Context context, final ViewData view)
    {
        final ViewData result = new ViewData("HTML");
        final String template = view.getProperty("template");

        // A blank template name returns an empty HTML view with no "output" property, unlike a
        // template that is not found, which sets "output" to "".
        if (StringUtils.isBlank(template)) {
            Debug.logWarning("Deferred request did not include the specification for a template to evaluate.");
            return result;
        }

        try
        {
            final StringWriter  sw  = new StringWriter();
            final PrintWriter   pw  = new PrintWriter(sw);
            final Template      include = context.getSdlFactory().getTemplate(template);

            if (include == null) {
                Debug.logWarning("Deferred request refers to non-existent template " + template);
                result.putProperty("output", "");
                return result;
            }

            final Scope scope;
            final Tag scopeTag;

            // A template that is not a tag is wrapped in a PassThroughTag, so there is always a
            // tag to create the scope from and to evaluate.
            if (include instanceof Tag)
             {
                scopeTag = (Tag) include;
                scope = context.getCurrentScope().create(scopeTag);
            }
            else
            {
                scopeTag = new PassThroughTag();
                scopeTag.addChild(include);
                scope = context.getCurrentScope().create(scopeTag);
            }

            // Making result the current ViewData lets the evaluated template reach it through the
            // scope, which is how it can gain child content.
            scope.setCurrent(ViewData.class, result);

            // Every request property, including "template" itself, becomes a scope variable with
            // its string value.
            for (final String name : view.getPropertyNames())
            {
                final String value = view.getProperty(name);

                scope.setVariable(name, value);
            }

            scopeTag.eval(scope, pw);
            pw.flush();

            final String output = sw.toString();

            result.putProperty("output", output);

            // Any non-blank text is returned as the result's output, even if the template also
            // added children.
            if (!StringUtils.isBlank(output))
            {
                return result;
            }

            final ArrayList<ViewContent> children = result.getContent();

            // With blank output, a single child replaces the result. For example, whitespace
            // output with one child returns that child, while the same output with zero or two
            // children returns result.
            if (CollectionsUtil.size(children) != 1)
            {
                return result;
            }

            return (ViewData) children.getFirst();
        }
        catch (final IOException e)
        {
            Debug.logError(e, "Unexpected error while evaluating template " + template + " for getDeferred");
        }

        // After an IOException, the result is returned as built so far, possibly without an
        // "output" property.
        return result;
    }

    @Override
    public ViewData evalSdlTemplate(final String template, final HashMap<String, String> variables, final ViewState state, final String forSkin) throws GwtTractionException
    {
        final Map<String, String> varNames2UrlParamNames = new HashMap<String, String>();

        // the "q" variable is passed as the "query" url parameter
        varNames2UrlParamNames.put("q",     "query");
        varNames2UrlParamNames.put("query", null);

        final SdlEvaluator sdlEval = GwtServiceUtil.getSdlEvaluator(this, template, variables, varNames2UrlParamNames,
                state, forSkin);

        // An invalid evaluator stops the call with an error naming the template, before any
        // evaluation.
        if (!sdlEval.isValid()) {
            throw new GwtTractionException("Invalid template specification: " + template);
        }

        final String output = sdlEval.eval();
        // If the template left a current ViewData in the scope, that view is returned and the
        // evaluated text is not attached to it; otherwise a new view with an empty type carries
        // the text as "output".
        ViewData ret = sdlEval.getScope().getCurrent(ViewData.class);

        if (null == ret) {
            ret = new ViewData("");
            ret.putProperty("output", output);
        }

        return ret;
    }
}
