/*
 * Serves one page of projects as JSON: it reads paging, inactive, filter and sort settings from
 * the URL, runs a project search through AjaxRpcFindObjects in thread-local fast mode, and prints
 * the search response. The view needs no current project.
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
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;

public class ProjectTable extends TractionView {

	public ProjectTable(ViewAssembly assembly) {
		super(assembly);
 	}

	@Override
	public final void generate() throws IOException {
		PrintWriter out = context.getWriter();

		CTractionUrl url = context.getUrl();
		int startIndex = SimpleProperties.loadInt(url, "startIndex", 0);
		int numResults = SimpleProperties.loadInt(url, "numResults", -1);
		boolean inactive = SimpleProperties.loadBoolean(url, "inactive", false);
		String filter = SimpleProperties.loadString(url, "filter", null);
		String sortby = SimpleProperties.loadString(url, "sort", null);
		String direction = SimpleProperties.loadString(url, "direction", "asc");

		// Try-with-resources closes fast mode even if the search or the printing throws.
		try (Resource fastMode = ThreadLocalData.startFastMode()) {
			// Any direction other than exactly "asc" sorts descending; "ASC" and "desc" both give
			// descending order.
			AjaxRpcFindObjects<Project> find = AjaxRpcFindObjects.findProjects(
					context, startIndex, numResults, inactive, filter, sortby,
					"asc".equals(direction));

			JSONUtil.printObject(out, find.getResponseForJson());
		}
		
		out.flush();
	}

	@Override
	public final int getVolumeIndex() {
		return 0;
	}

	@Override
	public final boolean requiresCurrentProject() {
		return false;
	}
}
