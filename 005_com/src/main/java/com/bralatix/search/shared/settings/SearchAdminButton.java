/*
 * Base class for admin buttons that run a search engine operation. modifyScope first lets Button
 * prepare the scope, then getOperation pairs the current SearchEngine with the operation type the
 * engine maps to this button's name, which requires server admin rights. If any of these steps
 * fails, the button reports false. With an operation in hand, it rewrites a multi-line base
 * description as HTML line breaks, stores the subclass's extra description HTML, and finally calls
 * the two-argument modifyScope hook.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.settings.Button;

public class SearchAdminButton extends Button {

    /**
     * Immutable pairing of the engine and its operation type, handed to every subclass hook.
     */
    protected static final class Operation {

        private final SearchEngine<?, ?> engine;
        private final SearchEngine.OperationType opType;

        public Operation(final SearchEngine<?, ?> engine, final SearchEngine.OperationType opType) {
            this.engine = engine;
            this.opType = opType;
        }

        public final SearchEngine<?, ?> getSearchEngine() {
            return engine;
        }

        public final SearchEngine.OperationType getOperationType() {
            return opType;
        }

    }

    @Override
    public final boolean modifyScope(final Scope scope) {

        if (!super.modifyScope(scope)) {
            return false;
        }

        final Operation op = getOperation(scope);

        if (op == null) {
            return false;
        }

        final String desc = getBaseDescription(scope, op);
        // Turn the line endings of the base description into <br>s.
        if (desc != null && desc.indexOf('\n') != -1) {
            scope.setVariable("admin.control.description", HtmlUtil.getLiteralTextWithLineBreaks(desc));
        }

        // Set on every call, so a hook that returns null writes null into the variable.
        scope.setVariable("extraDescriptionHtml", getExtraDescriptionHtml(scope, op));

        modifyScope(scope, op);

        return true;

    }

    protected Operation getOperation(final Scope scope) {
        if (!scope.getContext().getSecurityManager().checkServerAdminQ()) {
            return null;
        }

        final SearchEngine<?, ?> engine = scope.getCurrent(SearchEngine.class);

        if (engine == null) {
            return null;
        }

        final SearchEngine.OperationType opType = engine.getOperationType(getName());
        if (opType == null) {
            return null;
        }

        return new Operation(engine, opType);
    }

    protected String getBaseDescription(final Scope scope, final Operation op) {
        return scope.getVariable("admin.control.description", String.class);
    }

    protected String getExtraDescriptionHtml(final Scope scope, final Operation op) {
        return null;
    }

    protected void modifyScope(final Scope scope, final Operation op) {
        // does nothing by default
    }

}
