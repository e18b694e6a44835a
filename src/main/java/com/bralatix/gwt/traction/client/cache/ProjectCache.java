/*
 * Caches project lists per permission code in a static map. A stored list is returned
 * synchronously through the callback; otherwise the SDK service is asked. ProjectsCallback carries
 * the cache key through to the reply, where onProjectsRetrieved stores the list before the
 * caller's callback runs. Failures are forwarded without caching, and reset discards all stored
 * lists.
 */
package com.bralatix.gwt.traction.client.cache;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;

public final class ProjectCache
{
    private static HashMap<String, ArrayList<Project>> cache = new HashMap<String, ArrayList<Project>>();
    public static void reset() { cache = new HashMap<String, ArrayList<Project>>(); }

    public static void getProjects (Permission permission, AsyncCallback<ArrayList<Project>> callback)
    {
        // A null permission is rejected at once, before any callback or service call happens.
        if (permission == null) throw new NullPointerException ("permission");
        final String key = String.valueOf (permission.code);
        final ArrayList<Project> cached = cache.get (key);
        // A hit hands back the very list instance that is stored, so changes a caller makes to it
        // show up in later hits.
        if (cached != null)
            callback.onSuccess(cached);
        else
        {
            final SdkServiceAsync sdk = ServiceFactory.getSdkService();
            sdk.getProjects (permission.code, new ProjectsCallback (callback, key));
        }
    }

    /**
     * Remembers the caller's callback and the key computed at request time. If reset runs while
     * the request is pending, the reply is still stored, under that key, in the new map.
     */
    private final static class ProjectsCallback implements AsyncCallback<ArrayList<Project>>
    {
        private final AsyncCallback<ArrayList<Project>> callback;
        private final String key;

        private ProjectsCallback (AsyncCallback<ArrayList<Project>> callback, String key)
        { this.callback = callback; this.key=key; }

        public final void onSuccess (ArrayList<Project> projects)
        {
            onProjectsRetrieved (key, projects);
            callback.onSuccess(projects);
        }

        public final void onFailure (Throwable t)
        { callback.onFailure(t); }
    }

    private final static void onProjectsRetrieved (String key, ArrayList<Project> projects)
    { cache.put (key, projects); }
}
