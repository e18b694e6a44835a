package com.bralatix.sdk.admin.tag;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Abstract tag which loops over admin objects within a container. Sets up the
 * scope so that subclass tags can behave appropriately.
 */
public abstract class ContainerAdminObjects<T extends AdminObject> extends LoopTag {
    /**
     * Names of the tag attributes read by this loop; the include and exclude values are split into
     * lists of element names.
     */
    public static final String ATTR_INCLUDE = "include";
    public static final String ATTR_EXCLUDE = "exclude";
    public static final String ATTR_DEFAULT_CONFIGURATION_VARIABLE = "defaultconfigvar";
    public static final String ATTR_DEFAULT_CONFIGURATION_NAMESPACE = "defaultconfignamespace";

    /**
     * Filter out elements that do not have the given names, and return a new
     * {@link List} in the order of the given names. Names without a matching
     * element are skipped.
     *
     * @param <T> the element type
     * @param available existing elements
     * @param names element names to include. assumed to have no duplicates.
     * @return the new list
     */
    private static final <T extends AdminObject> List<T> getElementsIncludingNamed(final Iterable<? extends T> available, final Collection<String> names) {
        // Iterates over the names rather than the elements, so the result follows the order of the
        // include list. Each name costs a linear scan, so the whole lookup is O(names × elements).
        return names.stream()
                .map((name) -> Iterables.find(available, (el) -> Objects.equals(name, el.getName()), null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Filter out elements that have the given names, and return a filtered
     * view of the original elements.
     *
     * @param available existing elements
     * @param names element names to exclude. assumed to have no duplicates.
     * @return the filtered view
     */
    private final Iterable<? extends T> getElementsExcludingNamed(final Iterable<? extends T> available, final Collection<String> names) {
        // Returns a lazy view, so the names are checked again each time the view is iterated.
        return Iterables.filter(available, (el) -> !names.contains(el.getName()));
    }

    /**
     * Execute children once per admin object with right scoping.
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        // ensure we've got something to loop
        final ContainerProcessor processor = SettingContainerTag.getCurrentContainerProcessor(scope);
        // Without an enclosing container there is nothing to loop over; a warning is logged and
        // neither the body nor the none branch is evaluated.
        if (processor == null) {
            logMissingObjectWarning(scope, ContainerProcessor.class);
            return;
        }

        // The filtering happens before the skip is applied, so a skip count is measured against
        // the included objects and not against the raw list.
        final Iterator<? extends T> adminObjects = getFilteredAdminObjects(scope, processor).iterator();
        // All iterations share one child scope, so bindings from one object remain visible to the
        // next unless modifyScope overwrites them.
        final Scope s = scope.create(this);

        int loopcounter = 0;

        // The skip is applied to the outer scope's attributes and consumes elements from the same
        // iterator that the loop then reads.
        this.applySkipAttribute(scope, adminObjects);

        final int max = getMaxAttribute(scope);
        while (adminObjects.hasNext()) {
            final T adminObject = adminObjects.next();

            // break out if we've reached our limit
            if (!shouldContinueLoop(loopcounter++, adminObjects, s, max)) {
                break;
            }

            try {
                // When modifyScope returns false, the body is silently skipped for that object
                // while the counter still advances.
                if (modifyScope(s, processor, adminObject)) {
                    // Clears the error that an earlier object may have left, before the body runs
                    // for this object.
                    SimpleProperties.saveString(scope, "admin.object.error", null);
                    this.evalChildren(s, out);
                }
            } catch (final AuthenticationException e) {
                // we'll just not process this adminobject
                Debug.logInfo(Debug.setup, e, "Failed to render UI for " + adminObject);
            } catch (final RuntimeException e) {
                // something else happened
                Debug.logError(e, "Failed to render UI for " + adminObject);
                // The error is stored on the outer scope, so it stays visible after the loop until
                // a later successful object clears it.
                SimpleProperties.saveString(scope, "admin.object.error", e.toString());
                // for the case where there was a render problem.
                out.print("<div class=\"errormsg\">");
                // The exception message goes into the HTML without escaping and may be null, in
                // which case "null" is printed.
                out.print(e.getMessage()); // use toString? not for non-devs.
                out.print("</div>");
            }
        }

        // Receives the number of loop iterations, including an object whose body was skipped or
        // failed.
        this.evalNones(loopcounter, s, out);
    }

    /**
     * Helper to filter our list of objects based on {@link #ATTR_INCLUDE} and
     * {@link #ATTR_EXCLUDE}. An include value of {@code *} includes everything.
     *
     * @param scope the {@link Scope} to get configuration from
     * @param processor the {@link ContainerProcessor} providing the objects
     * @return the original objects or the filtered ones
     */
    private final Iterable<? extends T> getFilteredAdminObjects(final Scope scope, final ContainerProcessor processor) {
        // An include value of "*" falls through to the exclude check, so "*" combined with an
        // exclude list still applies that exclusion.
        final Iterable<? extends T> adminObjects = getAdminObjects(scope, processor);

        // including??
        final String includestr = this.getAttributeValue(ATTR_INCLUDE, scope, null);
        // Any other non-null include value overrides exclude completely.
        if (includestr != null && !"*".equals(includestr)) {
            final List<String> includeNames = new ArrayList<>();
            NativeTypeConversion.stringToList(includestr, includeNames);
            return getElementsIncludingNamed(adminObjects, includeNames);
        } else {
            // excluding??
            final String excludestr = this.getAttributeValue(ATTR_EXCLUDE, scope, null);
            if (excludestr != null) {
                final List<String> excludeNames = new ArrayList<>();
                NativeTypeConversion.stringToList(excludestr, excludeNames);
                return getElementsExcludingNamed(adminObjects, excludeNames);
            } else {
                return adminObjects;
            }
        }
    }

    /**
     * Get the objects which we will loop.
     *
     * @param scope the {@link Scope}
     * @param processor the {@link ContainerProcessor}
     * @return the objects to loop over
     */
    protected abstract Iterable<? extends T> getAdminObjects(Scope scope, ContainerProcessor processor);

    /**
     * Modify the scope based on a {@link AdminObject}.
     *
     * @param scope the scope in which {@link #evalChildren(Scope, PrintWriter)} will
     * be executed, which has already been created for this tag
     * @param processor the {@link ContainerProcessor}
     * @param adminObject the {@link AdminObject} for this iteration
     * @return {@code true} if the children should be processed, {@code false} if the
     * modification could not take place
     */
    protected abstract boolean modifyScope(Scope scope, ContainerProcessor processor, T adminObject) throws AuthenticationException;
}
