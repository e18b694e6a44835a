package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Output the name of the currently selected collection in the current
 * container.  The name is based on a specially-named value in the admin URL:
 * <code>containername_tab=containername_collectionname</code>, falling back
 * to the container's configured default collection and then to the first
 * collection.
 */
public final class ContainerSelectedCollectionName extends Tag {
    /**
     * Returns null only when the container has no collections; otherwise some collection is always
     * chosen.
     */
    private static final AdminObjectCollection getSelectedCollection(final Scope scope, final ContainerProcessor processor) {
        final List<? extends AdminObjectCollection> collections = processor.getCollections();
        if (CollectionsUtil.isNullOrEmpty(collections)) return null;

        // The URL parameter name and the expected value prefix both start with the container name.
        final String containerName = processor.getContainer().getName();

        // from URL?
        final String fromUrl = scope.getContext().getUrl()
                .getParameter(SimplePropertyNameMapper.ns(containerName, "tab"));
        // Example: for container "mail", the value "mail_inbox" selects the collection "inbox". A
        // value without the prefix is ignored.
        if (fromUrl != null && fromUrl.startsWith(containerName + '_')) {
            // Strips the container name and one separator character, which is name length + 1
            // characters.
            final String testFromUrl = fromUrl.substring(containerName.length() + 1);
            final AdminObjectCollection collection = getMatchingCollection(collections, testFromUrl);
            if (collection != null) return collection;
        }

        // default config?
        final String fromContainerConfig = SimpleProperties
                .loadTrimmedOrNull(processor.getContainer().getConfiguration(), "collection_default");
        // A configured default that names no existing collection falls through to the first
        // collection.
        if (fromContainerConfig != null) {
            final AdminObjectCollection collection = getMatchingCollection(collections, fromContainerConfig);
            if (collection != null) return collection;
        }

        // take the first
        return collections.get(0);
    }

    /**
     * Matching is exact and case-sensitive, and the first match in list order wins.
     */
    private static final AdminObjectCollection getMatchingCollection(final List<? extends AdminObjectCollection> collections, final String name) {
        for (final AdminObjectCollection collection : collections) {
            if (name.equals(collection.getName())) {
                return collection;
            }
        }
        return null;
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final ContainerProcessor processor = SettingContainerTag.getCurrentContainerProcessor(scope);
        if (processor == null) return;

        final AdminObjectCollection selected = getSelectedCollection(scope, processor);
        // null here means the container has no collections.
        if (selected == null) return;

        // TODO: is it safe to do this?  namespace the collection name by the container name?
        out.print(SimplePropertyNameMapper.ns(processor.getContainer().getName(), selected.getName()));
    }
}
