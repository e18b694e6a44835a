/*
 * Erases an entry or item, either all of its versions or only the exact version named. The target
 * id is parsed first. The "scope" query parameter defaults to "all" and must otherwise be "all" or
 * "version". An erasure is created for the target's project, given the id in the chosen mode and
 * submitted. The response is built here rather than through createResult, echoing the id, the
 * "erased" action and the scope.
 */
package com.bralatix.sdk.http.rest;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewErasure;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Handler for the {@code DELETE /traction/rest/entry/{target}} operation.
 * 
 * <p>Defaults to {@code scope=all}: erase all versions of the entry.
 * 
 * <p>{@code scope=version} removes only the exact version specified.
 */
public final class EraseEntryOperation
{
    private static final String SCOPE_ALL = "all";
    private static final String SCOPE_VERSION = "version";

    private EraseEntryOperation() {
        // not instantiable
    }

    public static final void execute(Context context, String targetIdSpec)
        throws
            TractionException,
            IOException
    {
        // The id is parsed before the scope is checked, so a bad target fails ahead of a bad
        // scope.
        TractionId id = RestWriteUtil.parseEntryOrItemId(context, targetIdSpec);
        String scope = context.getRequest().getParameter("scope");

        // Only an absent parameter takes the default; any other value, including a differently
        // cased one such as "ALL", must match exactly below.
        if (scope == null) {
            scope = SCOPE_ALL;
        }

        if (
            !SCOPE_ALL.equals(scope)
            && !SCOPE_VERSION.equals(scope)
        ) {
            throw new MessageException("\"scope\" must be \"all\" or \"version\".");
        }

        NewErasure erasure = context.getSdkFactory().createNewErasure(id.getProject());

        if (SCOPE_ALL.equals(scope)) {
            erasure.eraseAllVersions(id);
        } else {
            erasure.eraseExactVersion(id);
        }

        erasure.submit();

        // The result reports the id that was requested; nothing returned by submit is used.
        Map<String, Object> result = ImmutableMap.of(
            "result",
            ImmutableMap.of(
                "tractionId", id.toString(),
                "action", "erased",
                "scope", scope
            )
        );

        RestWriteUtil.sendResult(
            context,
            result,
            HttpServletResponse.SC_OK
        );
    }
}
