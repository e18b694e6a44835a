/*
 * Builds query parameters for items, either from explicit scoping objects or through
 * createDefaultInstance, which assembles the context, options and the project, author and
 * entry-type scopings from plain arguments. asEntryQueryParameters wraps the same fields in an
 * EntryQueryParameters, with the options converted by ItemQueryOptions.asEntryQueryOptions, so
 * that an item query can be passed to code that takes the general entry form.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

import java.util.HashSet;

@SuppressWarnings( { "JavaDoc", "GwtInconsistentSerializableClass" } )
public class ItemQueryParameters extends AbstractGenericEntryQueryParameters<ItemDetails, ItemQueryOptions> {

    // Convenience single-step factory method to save client code
    // from having to use multiple intermediary steps.
    public static final ItemQueryParameters createDefaultInstance(
            ViewState currentViewState,
            String currentSkinName,
            String queryText,
            int maxResults,
            QueryOtherProperties otherProps,
            TemplateEvaluationParameters customSdlQuery,
            HashSet<Project> projects,
            HashSet<User> authors,
            HashSet<String> indexEntryTypes,
            boolean includeTemplates,
            boolean searchPageNames,
            Project currentProject
    ) {
        ProjectScoping projScope;
        // With no projects given, whether null or empty, the scope falls back to projects where
        // the querier has AUTHOR permission, with 1 passed as the active-status filter code.
        // Otherwise only the listed projects are searched.
        if ( projects == null || projects.isEmpty() )
            projScope = new PermissionBasedProjectScoping( Permission.AUTHOR, 1 );
        else projScope = new SpecificProjectsScoping( projects );
        return new ItemQueryParameters(
                queryText,
                QueryContext.createInstance( currentViewState, currentSkinName, currentProject ),
                otherProps,
                new ItemQueryOptions( maxResults, customSdlQuery, null, searchPageNames ),
                projScope,
                new SpecificUserScoping( authors ),
                new SpecificEntryTypesScoping( includeTemplates, indexEntryTypes )
        );
    }

    public ItemQueryParameters() {
    }

    public ItemQueryParameters(
            String text,
            QueryContext queryContext,
            QueryOtherProperties props,
            ItemQueryOptions options,
            ProjectScoping projects,
            UserScoping authors,
            EntryTypesScoping entryTypes
    ) {
        super( text, queryContext, props, options, projects, authors, entryTypes );
    }

    public EntryQueryParameters asEntryQueryParameters() {
        // Calls options.asEntryQueryOptions, so options must be non-null here or this throws a
        // NullPointerException.
        return new EntryQueryParameters(
                text,
                queryContext,
                props,
                options.asEntryQueryOptions(),
                projects,
                authors,
                entryTypes
        );
    }

}
