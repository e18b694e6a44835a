/*
 * Serves a read-only listing of one project's labels: the first target path part names the
 * project, and an optional "active" query parameter picks which labels are included. get walks
 * each label group of the project and turns each label the filter admits into a map of name,
 * localized display name, group name and rapid-selector form. The maps go into a single flat list,
 * which is sent with the project name as an OK result. parseActive turns the parameter into a
 * filter: it defaults to active labels and rejects unknown values.
 */
package com.bralatix.sdk.http.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * Handles a <code>GET</code> action to
 * <code>/rest/v1/mayhem/labels</code>.
 */
public final class LabelsRequestHandler
    extends AbstractRestWriteRequestHandler
{
    public LabelsRequestHandler(Configuration config)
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
        List<String> pathParts = RestWriteUtil.getTargetPathParts(ctx);
        // Without a project part there is nothing to resolve, so the request fails before any
        // lookup.
        if (pathParts.isEmpty())
        {
            throw new MessageException("A project must be specified.");
        }

        Project project = RestWriteUtil.resolveProject(ctx, pathParts.get(0));
        // The filter is parsed before the loop, so an unrecognized value rejects the request
        // before any label is read.
        ActiveStatusFilter active =
            parseActive(ctx.getRequest().getParameter("active"));

        // Labels from all groups are collected into one list; each map records its group name so
        // clients can regroup them.
        List<Map<String, Object>> labels = new ArrayList<Map<String, Object>>();
        for (LabelGroup group : project.getLabelGroups(ctx))
        {
            LabelNameIterator iter = group.getLabels().get(active);
            while (iter.hasNext())
            {
                LabelName name = iter.next();

                Map<String, Object> labelMap = new HashMap<String, Object>();
                labelMap.put("name", name.getName());
                labelMap.put(
                    "display",
                    name.getLocalDisplayName(ctx.getDefaultJournalRequest()));
                labelMap.put("group", group.getName());
                // The rapid-selector form is computed relative to this project.
                labelMap.put("rapidSelector", name.getRapidSelectorFormat(project));

                labels.add(labelMap);
            }
        }

        RestWriteUtil.sendResult(
            ctx,
            RestWriteUtil.createResult(
                ImmutableMap.of(
                    "project", project.getName(),
                    "labels", labels)),
            HttpServletResponse.SC_OK);
    }

    //if no value is provided or if it's "active", use ACTIVE
    private static ActiveStatusFilter parseActive(String val)
    {
        // Matching is case-sensitive, so "Active" or "ALL" fall through to the error below rather
        // than matching.
        if (val == null || "active".equals(val))
        {
            return ActiveStatusFilter.ACTIVE;
        }
        else if ("inactive".equals(val))
        {
            return ActiveStatusFilter.INACTIVE;
        }
        else if ("all".equals(val))
        {
            // "all" maps to EITHER, so labels of both statuses are listed.
            return ActiveStatusFilter.EITHER;
        }
        else
        {
            throw new MessageException("Unrecognized active filter: " + val);
        }
    }
}
