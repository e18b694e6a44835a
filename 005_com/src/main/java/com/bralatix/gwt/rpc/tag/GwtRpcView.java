/*
 * Base SDL tag that builds a tree of ViewData nodes. eval finds or creates the current parent view
 * and creates this tag's view in a child scope. It stores the tag's attributes as properties and
 * evaluates the body with that view as current, so nested tags attach to it. It then lets
 * subclasses adjust the view through modifyViewData and finally attaches the view to the parent.
 * Runtime failures in the body are logged and turned into an error view on the parent. The static
 * helpers manage the root view held as a scope global.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.ProblemInfo;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class GwtRpcView extends Tag {

    public static final String ATTR_NAME = "name";
    public static final String ATTR_KEY = "key";


    public static final ViewData getRootViewData(Scope scope) {
        return scope.getCurrentGlobal(ViewData.class);
    }

    public static final void setRootViewData(Scope scope, ViewData root) {
        scope.setCurrentGlobal(ViewData.class, root);
    }

    /**
     * When no view is current yet, a root view is built and registered both as the scope global
     * and as the current view, so later calls in the same scope reuse it.
     */
    public static final ViewData getOrCreateCurrentView(Scope scope) {
        ViewData current = scope.getCurrent(ViewData.class);
        if (current != null) {
            return current;
        }
        current = createRootView(scope.getContext(), scope.getCurrentJournalRequest());
        setRootViewData(scope, current);
        scope.setCurrent(ViewData.class, current);
        return current;
    }

    public static final ViewData createRootView(Context context, CJournalRequest jrequest) {
        // The root has an empty name and carries the root data under the "rData" content key.
        ViewData root = new ViewData("");
        root.addContent("rData", RpcFactory.createRootData(context, jrequest));
        return root;
    }

    public static final void logAndAddErrorViewData(Context context, Throwable e, ViewData parent) {
        // Reports the deepest cause when one is found and falls back to e otherwise. The error
        // view always goes under "views", whatever key the failing tag uses.
        Throwable report = e;
        Throwable rootCause = ExceptionUtils.getRootCause(e);
        if (rootCause != null) {
            report = rootCause;
        }
        ProblemInfo problem = context.getServer().createProblemInfo(context.getRequest(), report);
        problem.log();
        parent.addView("views", createErrorViewData(problem));
    }

    public static final ViewData createErrorViewData(ProblemInfo problem) {
        String message = problem.getErrorMessage();
        ViewData error = new ViewData("error");
        error.putProperty("message", message);
        error.putProperty("messageTextOnly", Transformer.htmlToTextOnly().transform(message));
        // Any problem level other than ISSUE is marked friendly.
        error.putPropertyBoolean("friendly", problem.getLevel() != ProblemInfo.Level.ISSUE);
        error.putProperty("stack", problem.getStackTrace());
        return error;
    }


    public String getName(Scope scope) {
        return getAttributeValue(ATTR_NAME, scope);
    }

    /**
     * Override to modify the view data after the body has been evaluated.
     */
    public void modifyViewData(Scope scope, ViewData parent, PrintWriter parentOutput,
            ViewData data, PrintWriter output) throws IOException {
    }

    /**
     * Evaluates the attribute's value in the given scope.
     */
    public String getAttributeValue(Attribute attribute, Scope scope) {
        return attribute.eval(scope);
    }

    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        // The key decides which content list of the parent receives this view and defaults to
        // "views".
        String key = getAttributeValue(ATTR_KEY, scope, "views");

        ViewData parent = getOrCreateCurrentView(scope);
        Scope s = scope.create(this);

        // A subclass may return null here to suppress the view; the body is then not evaluated and
        // nothing is added to the parent.
        final ViewData view = createViewData(scope, s); // calls getName()
        if (null == view) {
            return;
        }
        storeAttributesInProperties(scope, view);

        s.setCurrent(ViewData.class, view);

        StringWriter sw = new StringWriter();
        PrintWriter pw = SingleThreadPrintWriter.createInstance(sw);
        try {
            // Body output goes into a private buffer rather than out, so it can be attached to the
            // view.
            evalChildren(s, pw);
        } catch (ViewCompleteException e) {
            // ViewCompleteException passes through untouched; other runtime exceptions stop the
            // body but let the view still be finished and added.
            throw e;
        } catch (RuntimeException e) {
            logAndAddErrorViewData(scope.getContext(), e, parent);
        }
        pw.flush();
        String output = sw.toString();
        if (StringUtils.isNotBlank(output)) {
            view.setOutput(output);
        }

        // The buffer has already been read, so anything a subclass writes to output here does not
        // reach the view's stored output.
        modifyViewData(s, parent, out, view, pw);

        // The view is attached last, after any error view the body produced, so an error shows up
        // before its view when both use "views".
        parent.addView(key, view);
    }

    /**
     * The name is evaluated in the parent scope, where the tag's attributes are evaluated too.
     */
    protected ViewData createViewData(Scope parentScope, Scope scope) {
        return new ViewData(getName(parentScope));
    }

    /**
     * Only the first name and the first key attribute are skipped. With attributes name, key, name
     * and title, the properties become the second name and title.
     */
    private void storeAttributesInProperties(Scope scope, ViewData view) {
        boolean skipFirstName = true;
        boolean skipFirstKey = true;
        for (Attribute attribute : getAttributes()) {
            String aName = attribute.getName();
            if (ATTR_NAME.equals(aName) && skipFirstName) {
                skipFirstName = false;
            } else if (ATTR_KEY.equals(aName) && skipFirstKey) {
                skipFirstKey = false;
            } else {
                view.putProperty(aName, getAttributeValue(attribute, scope));
            }
        }
    }
}
