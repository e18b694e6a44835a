/*
 * Writes one page of users as JSON. Paging, inactive inclusion, filter text and sort column and
 * direction come from URL parameters. The search and the JSON printing both run inside a
 * thread-local fast-mode resource.
 */
package tsi.sdk.view;

import com.bralatix.ajax.AjaxRpcFindObjects;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes a page of users, filtered and sorted per the URL parameters, as JSON.
 */

public class UserTable extends TractionView {
	
	protected void init(Context context) {
		super.init(context);
	}

	public void generate() throws IOException {
		PrintWriter out = context.getWriter();
		CTractionUrl url = context.getUrl();

		int startIndex = SimpleProperties.loadInt(url, "startIndex", 0);
		// The default -1 is passed to findUsers unchanged when the parameter is absent.
		int numResults = SimpleProperties.loadInt(url, "numResults", -1);
		boolean inactive = SimpleProperties.loadBoolean(url, "inactive", false);
		String filter = SimpleProperties.loadString(url, "filter", null);
		String sortby = SimpleProperties.loadString(url, "sort", null);
		// Only the exact string "asc" sorts ascending; "desc", "ASC" or any other value sorts
		// descending. An absent parameter gives ascending.
		String direction = SimpleProperties.loadString(url, "direction", "asc");

		// try-with-resources closes the fast-mode resource after the JSON is printed, even if the
		// find or the printing throws.
		try (Resource fastMode = ThreadLocalData.startFastMode()) {
			AjaxRpcFindObjects<User> find = AjaxRpcFindObjects.findUsers(context, startIndex, numResults, inactive, filter, sortby, "asc".equals(direction));
			JSONUtil.printObject(out, find.getResponseForJson());
		}

		out.flush();
	}

	public int getVolumeIndex() {
		return 0;
	}
	
	@Override
	public boolean requiresCurrentProject() {
		// The view can be served without a current project.
		return false;
	}
}
