/*
 * Prints the namespaced name of the admin object collection selected for the current container.
 * The choice comes from a URL parameter, then from the container's "collection_default" property,
 * then falls back to the first collection. Nothing is printed when there is no processor or the
 * container has no collections.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

public final class ContainerSelectedCollectionName extends Tag {
    public ContainerSelectedCollectionName(Configuration config) {
        super(config);
    }


    private static final AdminObjectCollection getSelectedCollection(Scope scope, ContainerProcessor processor) {       
        List<AdminObjectCollection> collections = Arrays.asList(processor.getCollections());
        // This guard makes the get(0) fallback below safe.
        if (collections.isEmpty()) return null;
        
        String containerName = processor.getContainer().getName(); 
        String fromUrl = scope.getContext().getUrl().getParameter(PropNamespace.ns(containerName, "tab" ));
                
        // The Url has some thoughts on the matter...
        if (fromUrl != null && fromUrl.startsWith(containerName+'_')) {                
            // The parameter value carries the container name plus an underscore as a prefix; for
            // container "mail", the value "mail_inbox" is matched as "inbox". Unprefixed or
            // unknown values fall through to the configured default.
            String testFromUrl = fromUrl.substring(containerName.length()+1);
            AdminObjectCollection collection = getMatchingCollection(collections,testFromUrl);
            if (collection != null) return collection;
        }
        
        // A blank or missing default is skipped. A default naming no existing collection also
        // falls through to the first collection.
        String fromContainerConfig = SimpleProperties.loadString(processor.getContainer().getConfiguration(),"collection_default","").trim();
        if (fromContainerConfig.length() > 0) {
            AdminObjectCollection collection = getMatchingCollection(collections,fromContainerConfig);
            if (collection != null) return collection;
        }              

        // if we can't figure out anything better, use the first collection
        return collections.get(0);
    }
    
    private static final AdminObjectCollection getMatchingCollection(List<AdminObjectCollection> collections, String name) {
        for (AdminObjectCollection collection : collections) {
            // Exact, case-sensitive match on the collection name; the first match wins.
            if (name.equals(collection.getName())) {
                return collection;
            }                    
        }
        return null;
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        ContainerProcessor processor = SettingContainer.getCurrentContainerProcessor(scope);
        if (processor == null) return;
        
        AdminObjectCollection selected = getSelectedCollection(scope,processor);
        if (selected == null) return;
                        
        // Output is the selected collection's name namespaced by PropNamespace.ns under the
        // container name.
        out.print(PropNamespace.ns(processor.getContainer().getName(),selected.getName()));
    }

}
