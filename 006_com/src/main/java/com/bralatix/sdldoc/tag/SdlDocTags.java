package com.bralatix.sdldoc.tag;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.SimpleAbstractForeach;
import com.bralatix.sdldoc.doclet.SdlDoclet;
import com.bralatix.sdldoc.doclet.SdlTagData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>
 * Iterates over all of the current loaded tags.
 */
public final class SdlDocTags extends SimpleAbstractForeach<SdlTagData> {
    /**
     * <p>
     * Gets a tag and appends it into the list.
     */
    private static final SdlTagData addTagDataForValue(Collection<SdlTagData> tags, String value) {
        // Unknown names are skipped silently; the caller gets null back.
        SdlTagData data = SdlTagData.getTagData(value);
        if (data != null) {
            tags.add(data);
        }
        return data;
    }

    /**
     * <p>
     * Returns all the tags if attribute {@code all} is true, otherwise
     * returns only tags based on attributes {@code name} or attributes {@code packages}.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected final Iterable<SdlTagData> getSource(Scope scope) {
        // "tags" mode takes precedence over "all" and "packages".
        if (NativeTypeConversion.string2boolean(getAttributeValue("tags", scope), false)) {
            Set<SdlTagData> index = new TreeSet<>();
            String tags = SdlDoclet.options.getSingleOption("tags", (String) null);
            NativeTypeConversion.string2list(tags, tagName -> {
                SdlTagData tagData = SdlTagData.getTagData(tagName);
                // An unknown name gives null, which addSdlTagAndRelatives ignores.
                addSdlTagAndRelatives(tagData, index);
            });
            return index;
        }

        if (NativeTypeConversion.string2boolean(getAttributeValue("all", scope), false)) {
            // Starts from the doclet's known tags; entries added later pass the documentation
            // check, duplicates collapse in the set.
            Set<SdlTagData> index = new TreeSet<>(SdlDoclet.tags.values());
            Set<String> allTagNames = SdlDoclet.sdl.getAllTagNames();
            for (String name : allTagNames) {
                SdlTagData tag = SdlTagData.getTagData(name);
                if (tag != null && tag.isOkForDocumentation()) {
                    index.add(tag);
                }
            }

            return index;
        }
        String packages = getAttributeValue("packages", scope);
        if (packages == null) {
            // A List keeps attribute order and may hold duplicates, unlike the other modes.
            List<SdlTagData> tags = new ArrayList<>();
            addSdlTagDataFromAttributes(scope, tags);
            return tags;
        }
        Set<SdlTagData> index = new TreeSet<>();
        List<String> packageList = NativeTypeConversion.string2list(packages);
        Set<String> allTagNames = SdlDoclet.sdl.getAllTagNames();
        for (String name : allTagNames) {
            SdlTagData tag = SdlTagData.getTagData(name);
            if (tag != null && tag.isOkForDocumentation()) {
                // Exact package match only; subpackages are not included.
                String tagPackage = tag.getTag().getClass().getPackage().getName();
                if (packageList.contains(tagPackage)) {
                    index.add(tag);
                } else {
                    // Only tags that pass the documentation check are logged as skipped.
                    System.err.println("skipping " + name + " in package=" + tagPackage);
                }
            }
        }
        return index;
    }

    /**
     * <p>
     * Sets the current sdl tag as the scoped tag.
     */
    @Override
    protected void modifyScope(Scope scope, SdlTagData cur, int index) {
        SdlTagData.setCurrent(scope, cur);
    }

    /**
     * <p>
     * Adds a tag into the set and all of its children and parents.
     */
    private final void addSdlTagAndRelatives(SdlTagData tag, Set<SdlTagData> set) {
        // The contains check stops cycles between parents and children from recursing forever.
        if (tag == null || set.contains(tag)) {
            return;
        }
        set.add(tag);
        for (SdlTagData child : tag.getChildren()) {
            addSdlTagAndRelatives(child, set);
        }
        for (SdlTagData parent : tag.getParents()) {
            addSdlTagAndRelatives(parent, set);
        }
    }

    /**
     * <p>
     * Uses the {@code name} attributes to find all the SdlTag data objects.
     * If no name attribute is given then defaults to the {@code tags} option.
     */
    private final void addSdlTagDataFromAttributes(Scope scope, List<SdlTagData> tags) {
        Attribute[] attrs = getAttributesByName("name");
        if (attrs != null && attrs.length != 0) {
            for (Attribute attr : attrs) {
                NativeTypeConversion.string2list(attr.eval(scope), value -> addTagDataForValue(tags, value));
            }
        } else {
            // The option value is split into a list and each tag name is looked up.
            NativeTypeConversion.string2list(
                    SdlDoclet.options.getSingleOption("tags", (String) null),
                    value -> addTagDataForValue(tags, value)
            );
        }
    }

}
