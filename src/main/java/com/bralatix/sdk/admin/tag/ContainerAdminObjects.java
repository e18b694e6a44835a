package com.bralatix.sdk.admin.tag;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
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
 * Loop tag over a container's admin objects, filtered by include or exclude attributes and
 * rendered once per approved object.
 */
public abstract class ContainerAdminObjects<T extends AdminObject> extends LoopTag {
    public final static String ATTR_INCLUDE = "include";
    public final static String ATTR_EXCLUDE = "exclude";

    public final static String ATTR_DEFAULT_CONFIGURATION_VARIABLE = "defaultconfigvar";
    public final static String ATTR_DEFAULT_CONFIGURATION_NAMESPACE = "defaultconfignamespace";

    /**
     * The result follows the order of the names, not of the available objects. Unknown names are
     * dropped, and a duplicated name yields the object twice.
     */
    private final static <T extends AdminObject> List<T> getElementsIncludingNamed(final Iterable<? extends T> available, final Collection<String> names) {
    		// look up each named element, keeping the order of the names
    		return names.stream().map(name -> Iterables.find(available, element -> Objects.equals(name, element.getName()), null)).filter(Objects::nonNull).collect(Collectors.toList());
    }

  protected abstract Iterable<? extends T> getAdminObjects(final Scope scope, final ContainerProcessor processor);

	public ContainerAdminObjects(final Configuration config) {
		super(config);
	}

	/**
     * This implements the looping List part of LoopTag by
     * having the caller provide iterator and getting all of the
     * looping done for them in one spot.
     */
    @Override
    public final void eval(final Scope sup, final PrintWriter sink) throws IOException {
        final ContainerProcessor processor = SettingContainerTag.getCurrentContainerProcessor(sup);
        if (null == processor) {
            logMissingObjectWarning(sup, ContainerProcessor.class);
            return;
        }

        // Filtering happens before skip and max, so those count only the objects that pass the
        // filter.
        final Iterator<? extends T> it = getFilteredAdminObjects(sup, processor).iterator();
        final Scope sc = sup.create(this);
        int loopcounter = 0;

        applySkipAttribute(sup, it);

        final int max = getMaxAttribute(sup);
        while (it.hasNext()) {
            T adminObject = it.next();
            // The counter increments for every object reached, including vetoed ones and ones that
            // failed, so max limits attempts, not rendered items.
            if (!shouldContinueLoop(loopcounter++, it, sc, max)) {
                break;
            }
            try {
                if (modifyScope(sc, processor, adminObject)) {
                    // Clears the error on the outer scope so the message of an earlier failure
                    // does not persist into later output.
                    SimpleProperties.saveString(sup, AdminObjectTag.VAR_ERROR, null);
                    evalChildren(sc, sink);
                }
            } catch (AuthenticationException e) {
                Debug.logInfo(Debug.setup, e, "Failed to render UI for " + adminObject);
                // An authentication failure skips the item silently with no message.
                continue;
            } catch (RuntimeException e) {
                Debug.logError(e, "Failed to render UI for " + adminObject);
                // The error message is printed unescaped. The loop goes on to the next object.
                SimpleProperties.saveString(sup, AdminObjectTag.VAR_ERROR, e.toString());
                sink.print("<div class=\"errormsg\">");
                sink.print(e.getMessage());
                sink.print("</div>");
            }
        }

    		// Receives the attempt count, not the number of objects actually rendered.
    		evalNones(loopcounter, sc, sink);
    }

	private final Iterable<? extends T> getFilteredAdminObjects(final Scope scope, final ContainerProcessor processor) {
		// TODO: we don't do this, but we should cache these settings
		// TODO: we should check to see if "*" is at front or back or front or back and use that to determine whether it's a allow-all, deny-all or otherwise
		Iterable<? extends T> adminObjects = getAdminObjects(scope, processor);
        final String includestr = getAttributeValue(ATTR_INCLUDE, scope, null);
		// An include list wins over exclude, and "*" means no include filter, so exclude then
		// applies.
		if (includestr != null && !"*".equals(includestr)) {
			// inclusion list!
			final List<String> includeNames = new ArrayList<>();
			NativeTypeConversion.stringToList(includestr, includeNames);
			return getElementsIncludingNamed(adminObjects, includeNames);
		} else {
	        final String excludestr = getAttributeValue(ATTR_EXCLUDE, scope, null);
	        if (excludestr != null) {
	        		// they're using an exclusion list
	        		List<String> excludeNames = new ArrayList<String>();
	        		NativeTypeConversion.stringToList(excludestr, excludeNames);
	        		return getElementsExcludingNamed(adminObjects, excludeNames);
	        }
		}
		return adminObjects;
	}

    /**
     * Allows consumers to modify the scope. Use the passed processor rather than
     * the one stored in the scope (in current.ContainerProcessor) because the container
     * might be embedded within another container and the scope's might not be correct.
     *
     * @return false if the container should not be modified (e.g. not permitted by ACL)
     */
    protected abstract boolean modifyScope(final Scope scope, final ContainerProcessor processor, final T adminObject) throws AuthenticationException;

	/**
	 * A lazy filtered view, so the underlying objects are read again each time it is iterated.
	 */
	private final Iterable<? extends T> getElementsExcludingNamed(final Iterable<? extends T> available,
		final Collection<String> names) {
		return Iterables.filter(available, element -> !names.contains(element.getName()));
	}

}
