/*
 * Caches label-name lookups in a static map keyed by project and permission string. A hit is
 * answered at once through the callback; a miss asks the SDK service and stores the reply before
 * passing it on. Failures are forwarded and never stored, so the next call retries. reset swaps in
 * an empty map, which drops every entry.
 */
package com.bralatix.gwt.traction.client.cache;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.LabelNamesResult;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;

import java.util.HashMap;

public class LabelNameCache
{
    private static HashMap<String, LabelNamesResult> cache = new HashMap<String, LabelNamesResult>();
    public static void reset() { cache = new HashMap<String, LabelNamesResult>(); }

    public static void getLabelNames (
        Project p,
        String requireAnyPermissions,
        final AsyncCallback<LabelNamesResult> callback)
    {
        // The key joins the project name and the permission string with a dot: project "Docs" with
        // "read" gives "Docs.read", and a null string gives "Docs.null".
        final String key = p.getName()+"."+requireAnyPermissions;
        final LabelNamesResult cached = cache.get (key);
        if (cached != null)
            callback.onSuccess (cached);
        else
        {
            final SdkServiceAsync sdk = ServiceFactory.getSdkService();
            sdk.getLabelNames (p, requireAnyPermissions, true, new AsyncCallback<LabelNamesResult>()
            {
                public void onSuccess (LabelNamesResult labels)
                {
                    // Stored before notifying, so a caller that asks again from inside its
                    // callback gets a hit. Two overlapping misses for one key both reach the
                    // service, and the later reply wins.
                    cache.put (key, labels);
                    callback.onSuccess(labels);
                }
                public void onFailure (Throwable t)
                { callback.onFailure(t); }
            });
        }
    }
}
