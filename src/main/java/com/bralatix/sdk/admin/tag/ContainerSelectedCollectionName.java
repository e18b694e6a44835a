/*
 * Prints the namespaced name of the collection that should appear selected in the current
 * container. getSelectedCollection picks one from the processor's list in priority order, using
 * getMatchingCollection for exact-name lookups. eval then prefixes the chosen name with the
 * container name. Nothing is printed without a current processor or when the container has no
 * collections.
 */
package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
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

public final class ContainerSelectedCollectionName extends Tag {

    /**
     * Find the collection that should be selected given a set of candidates. This uses
     * the following priority order:
     * <ol>
     * <li>The container-namespaced {@code tab} URL parameter</li>
     * <li>The container's {@code collection_default} configuration property</li>
     * <li>The first listed Collection</li>
     * </ol>
     */
    private final static AdminObjectCollection getSelectedCollection(final Scope scope, final ContainerProcessor processor) {
      List<? extends AdminObjectCollection> collections = processor.getCollections();
        // With no collections the result is null, so eval prints nothing.
        if (CollectionsUtil.isNullOrEmpty(collections)) {
          return null;
        }

        final String containerName = processor.getContainer().getName();
        final String testFromUrl = scope.getContext().getUrl().getParameter(SimplePropertyNameMapper.ns(containerName, "tab"));
        // The parameter value must carry the container prefix; a value without it skips to the
        // configured default.
        if (null != testFromUrl && testFromUrl.startsWith(containerName + "_")) {
          // For container name main and value main_users, the prefix is five characters and the
          // substring is users.
          final String fromUrl = testFromUrl.substring(containerName.length() + 1);
          AdminObjectCollection c = getMatchingCollection(collections, fromUrl);
          if (c != null) {
            return c;
          }
        }

        // A configured default that matches no collection falls through to the first one, as does
        // a URL value with no match.
        final String fromContainerConfig = SimpleProperties.loadTrimmedOrNull(processor.getContainer().getConfiguration(), "collection_default");
        if (null != fromContainerConfig) {
          AdminObjectCollection c = getMatchingCollection(collections, fromContainerConfig);
          if (c != null) {
            return c;
          }
        }

        // The list is non-empty here because of the earlier check, so getFirst returns an element.
        return collections.getFirst();
      }

    private final static AdminObjectCollection getMatchingCollection (final List<? extends AdminObjectCollection> collections, final String name) {
        for (final AdminObjectCollection c : collections) {
          // The match is exact and case-sensitive, and the first match wins if names repeat.
          if (name.equals(c.getName())) {
            return c;
          }
        }

        return null;
    }


	public ContainerSelectedCollectionName (final Configuration config) {
		super(config);
	}

  @Override
	public final void eval(final Scope scope, final PrintWriter sink) throws IOException {

	// Unlike the namespace tags, this has no fallback to the setting manager, so without a current
	// processor nothing is printed.
	ContainerProcessor processor = SettingContainerTag.getCurrentContainerProcessor(scope);
	if (null == processor) {
		return;
    }


    AdminObjectCollection selected = getSelectedCollection(scope, processor);
	if (selected != null) {
		// Prints the bare collection name namespaced by container, not the raw URL value with its
		// prefix.
		sink.print(SimplePropertyNameMapper.ns(processor.getContainer().getName(), selected.getName()));
	}
}

}
