/*
 * Conditional tag that loads a single entry, an attachment list or a document through an inner
 * SingleEntries helper, is true when that load produced something, and then loops its true
 * children over the result. isTrue completes the ResultsBuilder and stores it in the scope under
 * "<name>_builder", and evalTrueChildren reads it back from there, so isTrue must run first on the
 * same scope. Attributes, filename and line number given to the tag are forwarded to the helper so
 * both see the same configuration. Subclasses can swap the helper and supply a custom URL or
 * entries type for singleton sets.
 */
package com.bralatix.sdk.query.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.ResultsBuilder;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Supplier;

public abstract class AbstractEntryTag extends BooleanScopeTag {

    public static final String ATTR_MAIN = "main";

    protected class SingleEntries extends Entries {

        protected SingleEntries(Configuration config) {
            super(config);
        }

        @Override
        protected String getType(Scope scope) {
            // An explicit "type" attribute wins; without one the type is "single".
            String fromAttr = getAttributeValue("type", scope);
            if (fromAttr != null) { return fromAttr; }
            return "single";
        }

        @Override
        public final void evalChildren(Scope scope, PrintWriter out) throws IOException {
            // The children evaluated are the outer tag's true children, not any children of the
            // helper itself.
            evalTemplatesAsChildren(scope, out, AbstractEntryTag.this.getSeparatedChildren().getTrueChildren());
        }

        @Override
        public boolean skipLoopContinuationCheck(Scope scope) {
            // When the attribute is absent, the loop continuation check is skipped.
            return getBooleanAttributeValue("skipLoopContinuationCheck", scope, true);
        }

        @Override
        protected void onBeforeEvalChildren(Scope localScope) {
            super.onBeforeEvalChildren(localScope);
            // This runs after super.onBeforeEvalChildren, and when the "main" attribute is true
            // the local scope's current entry becomes the view's main entry.
            if (this.getBooleanAttributeValue(ATTR_MAIN, localScope)) {
                // access the TractionView for this request
                TractionView view = localScope.getContext().getTractionView();
                Entry entry = localScope.getCurrentEntry();
                view.setMainEntry(entry);
            }
        }

        @Override
        protected ResultsBuilder getResultsBuilder(Scope scope, Scope localScope) {
            ResultsBuilder builder = super.getResultsBuilder(scope, localScope);
            // Marks every request built by this helper as a single-result request.
            builder.single = true;
            return builder;
        }

    }

    /**
     * Check the existing result builder to see if the request returned anything to work with.
     * @param builder The results builder.
     * @return true if calling a doLoop* method with the ResultsBuilder will execute the children
     */
    static final boolean hasResult(ResultsBuilder builder) {
        // The order entries, attachments, document matches evalTrueChildren; an exhausted entry
        // iterator gives false even if attachments or a document are also set.
        if (builder.entries != null) {
            return builder.entries.hasNext();
        } else if (builder.attachments != null) {
            return builder.attachments.hasNext();
        } else if (builder.document != null) {
            return true;
        } else {
            return false;
        }
    }

    public static final JournalRequest getNoChunkingTagAttributesJournalRequest(StickyJournalRequestModifications mods, Scope scope, boolean setCurrentSticky) {
        // Working on a copy means the scope's request changes only when setCurrentSticky is true.
        JournalRequest jreq = scope.getCurrentJournalRequest().copy();
        QueryBuilder.applyStickyJournalRequestModifications(mods, jreq, scope);

        // Only the sticky modifications become the current request; local attributes go on a separate copy
        if (setCurrentSticky) {
            scope.setCurrentJournalRequest(jreq);
            jreq = jreq.copy();
        }

        // For example, with setCurrentSticky true the scope keeps the sticky-modified request and
        // the caller gets a further copy with the no-chunking local attributes; with false, the
        // scope's request is left as it was.
        QueryBuilder.applyLocalAttributesToJournalRequest(QueryBuilder.NO_CHUNKING_MODIFICATIONS, jreq, scope);

        return jreq;
    }

    protected final SingleEntries entries;

    public AbstractEntryTag(Configuration config) {
        super(config);
        // createSingleEntries is overridable and called here, so an override runs before the
        // subclass's own fields are set.
        this.entries = createSingleEntries(config);
    }

    @Override
    public void addAttribute(Attribute attribute) {
        super.addAttribute(attribute);
        this.entries.addAttribute(attribute);
    }

    @Override
    public void setFilename(String filename) {
        super.setFilename(filename);
        this.entries.setFilename(filename);
    }

    @Override
    public void setLineNumber(int lineNumber) {
        super.setLineNumber(lineNumber);
        this.entries.setLineNumber(lineNumber);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        // Complete the results builder, and record whether true or false.
        ResultsBuilder builder = entries.getCompletedResultsBuilder(scope, scope);
        if (hasResult(builder)) {
            // The key is derived from the tag name so evalTrueChildren can find this builder
            // later.
            scope.setVariable(this.getName() + "_builder", builder);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void evalTrueChildren(Scope scope, PrintWriter out) throws IOException {
        ResultsBuilder builder = scope.getVariable(this.getName() + "_builder", ResultsBuilder.class);
        if (builder.entries != null) {
            entries.doLoopForEntries(scope, out, builder);
        } else if (builder.attachments != null) {
            entries.doLoopForAttachments(scope, out, builder);
        } else if (builder.document != null) {
            entries.doLoopForSingleDocument(scope, out, builder);
        }
    }

    protected SingleEntries createSingleEntries(Configuration config) {
        return new SingleEntries(config);
    }

    /**
     * Create a singleton EntrySet from the given entry.
     * @param scope the scope
     * @param entry may be null
     * @param getJrequest supplies the journal request used when entry is null
     * @return The EntrySet
     */
    protected EntrySet createSingletonEntrySet(Scope scope, Entry entry, Supplier<? extends CJournalRequest> getJrequest) {
        if (entry == null) {
            // With no entry to take a request from, the supplier is invoked, and only in this
            // branch; custom URL and entries type are asked for with a null entry.
            return SimpleEntrySet.createEmptyInstance(getJrequest.get(), getCustomUrl(scope, null), getEntriesType(scope, null));
        } else {
            return SimpleEntrySet.createInstance(entry.getJournalRequest(), ImmutableSet.of(entry), getCustomUrl(scope, entry), getEntriesType(scope, entry));
        }
    }

    protected String getCustomUrl(Scope scope, Entry entry) {
        // Subclasses override this to give singleton entry sets a URL; for a missing entry it is
        // called with null.
        return null; /* by default, don't supply a URL */
    }

    protected String getEntriesType(Scope scope, Entry entry) {
        // If not overriden, just chain the entries.getTypeForEntriesTypeVariable() method
        return entries.getTypeForEntriesTypeVariable(scope);
    }

}
