/*
 * Returns one page of the project list as JSON for asynchronous callers. The paging, inactive
 * flag, filter and sort key come from URL parameters and go straight to
 * AjaxRpcFindObjects.findProjects. No current project is required. The search runs inside a
 * fast-mode resource that closes before the writer is flushed.
 */
package tsi.sdk.view;

import com.bralatix.ajax.AjaxRpcFindObjects;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

public class ProjectTable extends TractionView
{
    @Override
    public final int getVolumeIndex()
    {
        return 0;
    }
    @Override
    public final boolean requiresCurrentProject()
    {
        return false;
    }
    
    @Override
    public final void generate() throws IOException
    {
        final PrintWriter out = this.context.getWriter();
        final CTractionUrl url = this.context.getUrl();
        
        final int startIndex = SimpleProperties.loadInt(url, "startIndex", 0);
        // Defaults to -1 when absent and is passed to the search unchanged.
        final int numResults = SimpleProperties.loadInt(url, "numResults", -1);
        final boolean inactive = SimpleProperties.loadBoolean(url, "inactive", false);
        final String filter = SimpleProperties.loadString(url, "filter", null);
        final String sortby = SimpleProperties.loadString(url, "sort", null);
        // Only the exact value "asc" sorts ascending; "desc", "ASC" or anything else sorts
        // descending.
        final String direction = SimpleProperties.loadString(url, "direction", "asc");

        try(Resource fastMode = ThreadLocalData.startFastMode();)
        {
            // The response is serialized while fast mode is still open.
            final AjaxRpcFindObjects<Project> find = 
                    AjaxRpcFindObjects.findProjects(context, startIndex, numResults, inactive, filter, sortby,
                            "asc".equals(direction));
            JSONUtil.printObject(out, find.getResponseForJson());
        }
        // Flushes only after the try block has closed the fast-mode resource.
        out.flush();
    }
}
