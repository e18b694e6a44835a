/*
 * Answers a DataTable request with JSON listing users, paged, filtered and sorted according to URL
 * parameters.
 */
package tsi.sdk.view;

import com.bralatix.ajax.AjaxRpcFindObjects;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Populates a DataTable with a set of Users.
 */
public class UserTable extends TractionView {

	public UserTable(ViewAssembly viewParent) {
		super(viewParent);
	}

	@Override
	public void generate() throws IOException {
		PrintWriter out = context.getWriter();
		CTractionUrl url = context.getUrl();
		int startIndex = SimpleProperties.loadInt(url, "startIndex", 0);
		// A numResults of -1 is the default when no limit is given.
		int numResults = SimpleProperties.loadInt(url, "numResults", -1);
		boolean inactive = SimpleProperties.loadBoolean(url, "inactive", false);
		String filter = SimpleProperties.loadString(url, "filter", null);
		String sortby = SimpleProperties.loadString(url, "sort", null);
		// Only the exact value "asc" sorts ascending; any other direction, such as "desc", sorts
		// descending.
		String direction = SimpleProperties.loadString(url, "direction", "asc");
		// Fast mode lasts only for the lookup and printing, and try-with-resources closes it even
		// if either step throws.
		try (Resource fastMode = ThreadLocalData.startFastMode()) {
			AjaxRpcFindObjects<User> find = AjaxRpcFindObjects.findUsers(context, startIndex, numResults, inactive, filter, sortby, "asc".equals(direction));
			JSONUtil.printObject(out, find.getResponseForJson());
		}
		// Flushing after the block ensures the JSON is pushed to the response.
		out.flush();
	}

	@Override
	public int getVolumeIndex() {
		return 0;
	}

	@Override
	public boolean requiresCurrentProject() {
		return false;
	}

}
