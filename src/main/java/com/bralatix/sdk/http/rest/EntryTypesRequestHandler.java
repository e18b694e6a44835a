/*
 * Lists the entry classes the current user may author in one project. The project comes from the
 * first path part, and the selectable entry classes from the server configuration are filtered by
 * canAuthor and by the first occurrence of each name. The result pairs the project name with a
 * list of name and display-name maps.
 */
package com.bralatix.sdk.http.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.config.ServerConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * Request handler for the REST {@code GET /traction/rest/entry-types/{project}}
 * method.
 */
public final class EntryTypesRequestHandler
    extends AbstractRestWriteRequestHandler
{
    public EntryTypesRequestHandler(Configuration config)
    {
        super(config);
    }

    @Override
    public final Set<String> getSupportedMethods() {
        return ImmutableSet.of("GET");
    }

    @Override
    public final void get(Context context)
        throws
            TractionException,
            IOException
    {
        List<String> pathParts = RestWriteUtil.getTargetPathParts(context);

        // Only the first part is used as the project; any further parts are ignored.
        if (pathParts.isEmpty()) {
            throw new MessageException("A project must be specified.");
        }

        Project project = RestWriteUtil.resolveProject(context, pathParts.get(0));
        List<Map<String, Object>> entryClasses = new ArrayList<>();
        // Holds the names already added, so each name appears once in the output.
        Set<String> seen = new HashSet<>();

        for (
            EntryClass entryClass
            : ServerConfiguration.getInstance().getEntryClassFactory().
                  getSelectableEntryClasses()
        ) {
            // canAuthor is evaluated first, so a name is recorded only once a class passes.
            // Example: with two classes named "task" in that order, a non-authorable first one
            // does not block an authorable second one, but if both pass only the first is listed.
            if (
                entryClass.canAuthor(context, project)
                && seen.add(entryClass.getName())
            ) {
                entryClasses.add(
                    ImmutableMap.of(
                        "name", entryClass.getName(),
                        "display", entryClass.getDisplayName()
                    )
                );
            }
        }

        RestWriteUtil.sendResult(
            context,
            RestWriteUtil.createResult(
                ImmutableMap.of(
                    "project", project.getName(),
                    "entryClasses", entryClasses
                )
            ),
            HttpServletResponse.SC_OK
        );
    }
}
