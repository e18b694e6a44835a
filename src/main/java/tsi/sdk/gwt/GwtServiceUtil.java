package tsi.sdk.gwt;

import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.UrlUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;

import java.util.HashMap;
import java.util.Map;

import tsi.WikiServlet;
import tsi.admin.ServerAdmin;
import tsi.auth.AuthException;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.Context_;

public final class GwtServiceUtil {

    private GwtServiceUtil() {
        // class of static helper methods
    }

    /**
     * Same as the four-argument form with no extra URL parameters.
     */
    public static final void initDataParser(TsiServletRequest req, ViewState state, String methodName) {
        initDataParser(req, state, methodName, null);
    }

    public static final void initDataParser(TsiServletRequest req, ViewState state, String methodName,
            Map<String, String> extraUrlParameters) {
        // Parameters are collected into one map and applied together, so later sources win on key
        // clashes: the view state's parameters first, then "type", then "rpcMethod", then the
        // extra URL parameters.
        Map<String, String> params = new HashMap<>();

        if (state != null) {
            // set url related information
            params.putAll(state.getParameterMap());
            params.put("type", state.getType());
        }

        // simply overwrite any rpcMethod that we might have included when
        // constructing the state
        if (methodName != null) {
            params.put("rpcMethod", methodName);
        }

        if (extraUrlParameters != null) {
            params.putAll(extraUrlParameters);
        }

        // With no view state, method name or extra parameters the request is left untouched.
        if (!params.isEmpty()) {
            req.modifyRequest(params);
        }
    }

    /**
     * Fails fast before any context work. A server in shutdown is reported ahead of initialization
     * problems, and a missing license is reported ahead of a missing journal configuration.
     */
    public static final void checkServerStateX() {
        if (Engine.shutdown.inShutdown()) {
            throw new ServerShuttingDownException();
        }

        ServerAdmin.checkSuccessfulInitializationX();

        if (ServerAdmin.redirectToLicenseSetup()) {
            throw new ConfigurationException(i18n.core("license_needs_to_be_configured_message"));
        } else if (ServerAdmin.redirectToJournalSetup()) {
            throw new ConfigurationException(i18n.core("journal_needs_to_be_configured"));
        }

    }

    /**
     * Builds and returns a {@link SdlEvaluator} for the given template and
     * variables. This method requests and initializes a {@link Context} and
     * thus needs a valid {@link HttpServletRequest} and
     * {@link HttpServletResponse} as well as a view type for skinning.
     * 
     * <p>
     * If the given template and variables require additional information to
     * be included in the URL that will be generated for this {@link Context},
     * then these variables can be provided with another map that contains
     * variable names as keys and the URL parameter names as values. For
     * example, if a template requests the value of the variable
     * <em>${journal_entry_id}</em> and you want to use the URL parameter JS
     * in the URL construction, then you would provide a map containing the
     * entry <code>journal_entry_id : JS</code>.
     * 
     * @param servlet
     *            the servlet handling this request.
     * 
     * @param template
     *            the template to evaluate.
     * 
     * @param variables
     *            if not null, holds variable names with their values for
     *            template evaluation.
     * 
     * @param varNames2UrlParamNames
     *            if not null, contains the translation from variable names to
     *            URL parameter names.
     * 
     * @param state
     *            if not null, the {@link ViewState} of this page.
     * 
     * @param forSkin
     *            if not null, the view type to use for skinning in the context
     *            generation.
     * 
     * @return the {@link SdlEvaluator} configured with the given template and
     *         variables.
     * 
     * @throws GwtTractionException
     */
    public static final SdlEvaluator getSdlEvaluator(TractionServiceServlet servlet, String template,
            Map<String, ?> variables, Map<String, String> varNames2UrlParamNames, ViewState state, String forSkin)
            throws GwtTractionException {
        // The extra URL parameters, always including the encoded template, must be known before
        // the context is built, because URLs generated for that context are derived from them.
        Context context = getNormallyInitializedContext(servlet, state, forSkin,
                getExtraUrlParametersFromVariables(template, variables, varNames2UrlParamNames));
        return getSdlEvaluator(context, template, variables);
    }

    public static final SdlEvaluator getSdlEvaluator(Context context, String template, Map<String, ?> variables) {
        // The evaluator's journal request is set from the context's default, so the context must
        // already be initialized.
        SdlEvaluator sdleval = context.getSdlFactory().createSdlEvaluator(context, template);

        // set the current journal request for the evaluation
        sdleval.getScope().setCurrentJournalRequest(context.getDefaultJournalRequest());
        if (variables != null) {
            sdleval.setVariables(variables);
        }

        return sdleval;
    }

    /**
     * Returns a map of URL-encoded parameter names to URL-encoded values, always holding
     * "template". Variables with a null or absent value are skipped, and a null parameter name
     * falls back to the variable name. For example, variables {journal_entry_id: 42} with mapping
     * {journal_entry_id: JS} add JS=42. If either map is null or empty, only "template" is
     * returned.
     */
    private static final Map<String, String> getExtraUrlParametersFromVariables(String template,
            Map<String, ?> variables, Map<String, String> varNames2UrlParamNames) {
        // proceed with the URL parameter name to value lookup map
        Map<String, String> extraUrlParams = new HashMap<>();
        // start with the template itself!
        extraUrlParams.put("template", UrlUtil.getUrlEncoding(template));

        if (!CollectionsUtil.isNullOrEmpty(variables) && !CollectionsUtil.isNullOrEmpty(varNames2UrlParamNames)) {
            // in this case we have variables and a variable name to URL
            // parameter name mapping, so now we can build the map of
            // URL parameter name to (current) value
            for (Map.Entry<String, String> varName2UrlParamName : varNames2UrlParamNames.entrySet()) {
                String varName = varName2UrlParamName.getKey();
                Object paramValueObj = variables.get(varName);
                if (paramValueObj == null) {
                    continue;
                }

                String paramValue = paramValueObj.toString();
                String paramName = varName2UrlParamName.getValue();
                if (paramName == null) {
                    // in this case we assume that the variable name is
                    // equal to the URL parameter name
                    paramName = varName;
                }

                // A later mapping that resolves to the same parameter name overwrites an earlier
                // one, and that includes overwriting "template".
                extraUrlParams.put(UrlUtil.getUrlEncoding(paramName), UrlUtil.getUrlEncoding(paramValue));
            }

            return extraUrlParams;
        } else {
            return extraUrlParams;
        }

    }

    /**
     * The new context is stored on the request before the view assembly is set up, because that
     * step reads and may replace req.ctx. The value returned is whatever req.ctx holds afterwards.
     */
    public static final Context_ getNormallyInitializedContext(TractionServiceServlet servlet, ViewState state,
            String forSkin, Map<String, String> extraUrlParameters) throws GwtTractionException {
        TsiServletRequest req = (TsiServletRequest) servlet.getRequest();
        TsiServletResponse res = (TsiServletResponse) servlet.getResponse();

        // in this case we attempt to get the context as if we were a normal
        // handler (i.e., get content-based)
        req.ctx = (Context_) servlet.getContext(state, extraUrlParameters);
        setViewAssemblyForUrlGeneration(req, res, forSkin);

        return req.ctx;
    }

    /**
     * Manually adds a view assembly to the given {@link Context}, mainly for
     * URL generation purposes.
     * 
     * <p>
     * If the specified view type is null, than there will be no view assembly
     * initialization.
     * 
     * @param req
     *            the {@link HttpServletRequest} associated with this
     *            {@link Context}.
     * 
     * @param res
     *            the corresponding {@link HttpServletResponse}.
     * 
     * @param forSkin
     *            null if no view assembly initialization should be done, else
     *            the view type to initialize the view assembly for.
     * 
     * @throws GwtTractionException
     */
    public static final void setViewAssemblyForUrlGeneration(TsiServletRequest req, TsiServletResponse res,
            String forSkin) throws GwtTractionException {
        // Any failure during view assembly setup, checked or unchecked, reaches the caller as a
        // GwtTractionException wrapping the cause.
        try {
            setViewAssemblyForUrlGeneration_(req, res, forSkin);
        } catch (Exception e) {
            throw new GwtTractionException(e);
        }
    }

    private static final void setViewAssemblyForUrlGeneration_(TsiServletRequest req, TsiServletResponse res,
            String forSkin)
            throws AuthException, AuthenticationException, LicenseException {
        // No skin type means no view assembly is wanted. If the request already names a handler,
        // the assembly is also left alone.
        if (forSkin == null) {
            return;
        }

        if (req.getDataParser().hasProperty("handler")) {
            return;
        }

        String type = req.getFormParser().getViewType();
        Skin skin = req.ctx.getSkinChooser().getSkin(req.ctx, type);
        Skin gwtRpcSkin = req.ctx.getSkinChooser().getGwtRpcSkin(skin);

        // The view assembly is only built on top of a GWT RPC skin overlay.
        if (gwtRpcSkin == null) {
            // in this case we have no GWT skin overlay, so we don't do
            // anything here
            return;
        }

        // check if the given type requests documents for a certain journal
        // entry only. In that case we have to adjust the type accordingly
        TractionId_ targetEntry = GwtConnector.getDocsViewSingleEntryTargetCandidate(type, req.ctx);
        if (targetEntry != null && targetEntry.isValid()) {
            String newViewType = GwtConnector.getAlternativeDocumentsViewType(targetEntry);
            if (newViewType != null) {
                // make sure to adjust the request to view the attachments
                GwtConnector.modifyRequestForSingleEntryDocumentsView(req, res, newViewType, targetEntry);
                // set the type accordingly
                type = req.getFormParser().getViewType();
            }
        }

        // skinning with page/[page_type] is handled in WikiServlet, which
        // returns an appropriately initialized context
        if (type.startsWith("page/")) {
            // substring(5) removes the "page/" prefix. For "page/foo" it passes "foo".
            req.ctx = WikiServlet.handlePage(type.substring(5), req.ctx, req, res);
            // obtain the updated type from the returned context
            type = req.ctx.getUrl().getType();
            // remember to update our skin information as well to reflect that
            // we are now skinning the given page/[page_type] view
            skin = req.ctx.getSkinChooser().getSkin(req.ctx, type);
            gwtRpcSkin = req.ctx.getSkinChooser().getGwtRpcSkin(skin);
        }

        // Whatever type and skin remain at this point, possibly replaced by the single-entry or
        // page handling above, decide the assembly.
        req.ctx.initWithViewAssembly(ConfigurationManager.getViewFactory().getViewAssembly(req.ctx, gwtRpcSkin, type));
    }
}
