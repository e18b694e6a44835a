package com.bralatix.sdldoc.tag;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.SimpleAbstractForeach;
import com.bralatix.sdldoc.doclet.SdlTagData;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>
 * Iterates over all of the current {@linkplain SdlTagData tag's} children as current
 * scope elements.
 */
public final class SdlDocTagChildren extends SimpleAbstractForeach<SdlTagData> {
    /**
     * <p>
     * Returns the children of the current tag.
     */
    @Override
    protected final Set<SdlTagData> getSource(Scope scope) {
        SdlTagData data = SdlTagData.getCurrent(scope);
        // Copied into a TreeSet so exclusions never touch the tag data's own children, and
        // iteration follows SdlTagData's natural order.
        Set<SdlTagData> ret = new TreeSet<>(data.getChildren());

        String exclude = getAttributeValue("exclude", scope);
        if (exclude != null) {
            // Each listed value removes matching children; several patterns may be given in one
            // attribute.
            NativeTypeConversion.string2list(exclude, value -> excludeChildren(value, ret));
        }

        return ret;
    }

    /**
     * <p>
     * Removes all the excluded elements from the return set.
     */
    private final void excludeChildren(String value, Set<SdlTagData> ret) {
        // Only the text before the first '*' is used as a prefix; "foo*bar" removes every name
        // starting with "foo".
        int star = value.indexOf('*');
        Iterator<SdlTagData> iter = ret.iterator();
        // Without '*' only exact, case-sensitive name matches are removed.
        if (star != -1) {
            value = value.substring(0, star);
            while (iter.hasNext()) {
                SdlTagData data = iter.next();
                if (data.getName().startsWith(value)) {
                    iter.remove();
                }
            }
        } else {
            while (iter.hasNext()) {
                SdlTagData data = iter.next();
                if (data.getName().equals(value)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * <p>
     * Sets the current of the scope to one of the children's tag data.
     */
    @Override
    protected void modifyScope(Scope scope, SdlTagData cur, int index) {
        // Each child becomes the current tag, so nested tags describe the child.
        SdlTagData.setCurrent(scope, cur);
    }

}
