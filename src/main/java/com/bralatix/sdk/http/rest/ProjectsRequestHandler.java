/*
 * Lists the projects visible to the caller in sorted order, each with its name, id, display title
 * and seven permission flags reported by the security manager. An optional "permission" query
 * parameter, either "author" or "comment", drops projects where that flag is false. Any other
 * non-null value is rejected before any project is examined. The surviving projects are sent as an
 * OK result under the key "projects".
 */
package com.bralatix.sdk.http.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionSecurityManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * Handles a <code>GET</code> action to
 * <code>/rest/v1/mayhem/projects</code>.
 */
public final class ProjectsRequestHandler
    extends AbstractRestWriteRequestHandler
{
    public ProjectsRequestHandler(Configuration config)
    {
        super(config);
    }

    @Override
    public final Set<String> getSupportedMethods()
    {
        return ImmutableSet.of("GET");
    }

    @Override
    public final void get(Context ctx)
        throws TractionException, IOException
    {
        String permission = ctx.getRequest().getParameter("permission");
        // Null means no filtering; checking up front makes a bad value fail without computing any
        // permissions.
        if (permission != null && !"author".equals(permission)
            && !"comment".equals(permission))
        {
            throw new MessageException(
                "Unrecognized permission filter: " + permission);
        }

        TractionSecurityManager security = ctx.getSecurityManager();

        // Sorting works on this new list rather than on the collection returned by
        // getAllVisibleProjects.
        List<? extends Project> projects = new ArrayList<Project>(
            ctx.getProjects().getAllVisibleProjects());
        // A null comparator sorts by the projects' natural ordering, which List.sort requires
        // Project to provide; otherwise it throws ClassCastException.
        projects.sort(null);

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Project project: projects)
        {
            // All seven checks run for every project, including ones the filter then skips,
            // because the filter test reads the flags computed here.
            boolean author = security.checkAuthorQ(project);
            boolean comment = security.checkPostCommentQ(project);
            boolean edit = security.checkEditQ(project);
            boolean reclassify = security.checkReclassifyQ(project);
            boolean attach = security.checkCreateNewAttachmentQ(project);
            boolean erase = security.checkEraseQ(project);
            boolean eraseOwn = security.checkEraseOwnQ(project);

            // Example: with permission=comment, a project where checkPostCommentQ is false is
            // skipped even if the user may author there.
            if (("author".equals(permission) && !author)
                || ("comment".equals(permission) && !comment))
            {
                continue;
            }

            // LinkedHashMap keeps insertion order, so these keys, and those of the project map
            // below, are output in the order written.
            Map<String, Object> permissions = new LinkedHashMap<String, Object>();
            permissions.put("author", author);
            permissions.put("comment", comment);
            permissions.put("edit", edit);
            permissions.put("reclassify", reclassify);
            permissions.put("attach", attach);
            permissions.put("erase", erase);
            permissions.put("eraseOwn", eraseOwn);

            Map<String, Object> projectMap = new LinkedHashMap<String, Object>();
            projectMap.put("name", project.getName());
            projectMap.put("id", project.getId());
            projectMap.put("title", project.getDisplayName());
            projectMap.put("permissions", permissions);

            result.add(projectMap);
        }

        RestWriteUtil.sendResult(
            ctx,
            RestWriteUtil.createResult(
                ImmutableMap.of("projects", result)),
            HttpServletResponse.SC_OK);
    }
}
