/*
 * Turns the values of a URL parameter (by default "cat") into two ordered sets of label names for
 * one request. Each trimmed, non-empty value is first checked against the "::*:" all-projects
 * form. Any other value is normalized and passed to the context's selector, whose results go into
 * both sets. Unrecognized labels become error messages on the view instead of failing the request.
 * When nothing is found, the shared EMPTY instance is returned, and callers only ever see the sets
 * through unmodifiable views.
 */
package tsi.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SequencedSetUtil;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.WildcardProjectLabelName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;

import tsi.view.URLspec;

/**
 * <p>
 * Parses the requested label names (categories) of a {@link URLspec} for a request.
 * </p>
 */
@Beta
final class RequestedLabelNames {

    /**
     * Shared result for a missing parameter or one that yields no labels, so callers get an
     * instance rather than null.
     */
    static final RequestedLabelNames EMPTY = new RequestedLabelNames(
            SequencedSetUtil.emptySequencedSet(),
            SequencedSetUtil.emptySequencedSet());
    
    static final RequestedLabelNames loadDefaultInstance(
            Context_ ctx, URLspec urlSpec) {
        return loadInstance(ctx, urlSpec, "cat");
    }

    static final RequestedLabelNames loadInstance(
            Context_ ctx, URLspec urlSpec, String paramName) {
        ArrayList<String> urlCats = new ArrayList<String>();
        // When the parameter cannot be loaded into the list, no labels were requested.
        if (!SimpleProperties.loadList(urlSpec, paramName, urlCats, 1)) {
            return EMPTY;
        }

        // LinkedHashSet keeps first-seen order across all values and drops a label that two values
        // resolve to.
        SequencedSet<LabelName> expanded = new LinkedHashSet<>();
        SequencedSet<LabelName> unexpanded = new LinkedHashSet<>();
        
        Project_ proj = ctx.jreq().project();
        for(String urlCatSpec : urlCats) {
            urlCatSpec = urlCatSpec.trim();
            if (!urlCatSpec.isEmpty())
                loadRequestedLabelNames(ctx, proj, urlCatSpec, expanded, unexpanded);
        }
        if (expanded.isEmpty() && unexpanded.isEmpty())
            return EMPTY;
        else
            return new RequestedLabelNames(expanded, unexpanded);
    }


    /**
     * Adds the labels for one spec. The all-projects form is tried first, and when it handles the
     * spec the selector is not called.
     */
    private static final void loadRequestedLabelNames(
            Context_ ctx, 
            Project_ proj,
            String catSpec,
            Set<LabelName> expanded,
            Set<LabelName> unexpanded) {
        // any 'all projects' types
        if (loadSingleLabelNameAllProjects(ctx, proj, catSpec, expanded, unexpanded))
            return;

        // otherwise parse the single category spec using the selector;
        // it may yield 0 or more label names
        try {
            SequencedSet<? extends LabelName> results = 
                    ctx.getRapidSelector().parseLabelNames(getNormalizedCatSpec(catSpec), proj);
            if (!results.isEmpty()) {
                expanded.addAll(results);
                unexpanded.addAll(results);
            }
                
        } catch (UnrecognizedLabelException e) {
            // The label is skipped and reported, so the other values in the same request still
            // load.
            ctx.getTractionView().addErrorMessage(e.getMessage());
        }

    }
    
    /**
     * Returns true when the spec uses the "::*:" prefix and has been handled, even if no label
     * matched; false passes it on to the selector. For example, "::*:" alone returns true and adds
     * nothing, while "::*:foo*" returns false because a '*' after the prefix is left to the
     * selector as a wildcard.
     */
    private static final boolean loadSingleLabelNameAllProjects(
            Context_ ctx, 
            Project_ proj,
            String catSpec,
            Set<LabelName> expanded,
            Set<LabelName> unexpanded) {

        if (!catSpec.startsWith("::*:"))
            return false;
        
        String labelNameSpec = catSpec.substring("::*:".length());
        if (labelNameSpec.isEmpty())
            // it is *all* anyway since it was ::*: only
            return true;
        
        if (labelNameSpec.indexOf('*') != -1)
            // assume it is a wildcard
            return false;
        
        // see if we can find the label on any project
        Iterator<LabelName> results = ctx.projectSet().getReadOwn().stream()
            .map(p -> p.getTopicLabelGroup(ctx))
            .filter(Objects::nonNull)
            .map(LabelGroup::getLabels)
            .map(labels -> labels.getLabelName(labelNameSpec))
            .filter(Objects::nonNull)
            .filter(LabelName::isValid)
            .iterator();
        
        // Every readable project whose topic label group has a valid label of that name
        // contributes it to expanded. Only the first match is wrapped for unexpanded, where it
        // stands for the label on any project.
        if (results.hasNext()) {
            LabelName first = results.next();
            // the first match stands for the label on any project
            expanded.add(first);
            unexpanded.add(new WildcardProjectLabelName(first));
            
            // now go through the rest if we have any
            results.forEachRemaining(expanded::add);
        }
        // it matched the syntax for all
        return true;
    }
    
    /**
     * For example, "open issues" becomes "\":open issues\"". A missing leading ':' is added, then
     * a spec with a space and no quote is wrapped in quotes. charAt(0) needs a non-empty spec,
     * which loadInstance ensures by skipping empty trimmed values.
     */
    private static final String getNormalizedCatSpec(String catSpec) {
        if (catSpec.charAt(0)!=':')
            catSpec = ":" + catSpec;
        if (catSpec.indexOf(' ') != -1 && catSpec.indexOf('"') == -1)
            catSpec = "\"" + catSpec + "\"";
        return catSpec;
    }

    /**
     * Holds every matched label, while unexpanded keeps one wildcard entry per all-projects spec
     * in place of its per-project matches.
     */
    private final SequencedSet<LabelName> expanded;
    private final SequencedSet<LabelName> unexpanded;

    private RequestedLabelNames(SequencedSet<LabelName> expanded, SequencedSet<LabelName> unexpanded) {
        this.expanded = expanded;
        this.unexpanded = unexpanded;
    }

    public final SequencedSet<? extends LabelName> getExpanded() {
        return Collections.unmodifiableSequencedSet(expanded);
    }

    public final SequencedSet<? extends LabelName> getUnexpanded() {
        return Collections.unmodifiableSequencedSet(unexpanded);
    }

}
