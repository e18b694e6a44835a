package com.bralatix.gwt.view.client.liveblog;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.rpc.AutoRefreshManager;
import com.bralatix.gwt.view.client.render.ViewRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Renders a "LiveBlog" view (made by the server tag GwtRpcLiveBlog): the stream of posts, with the
 * post form when "form" is set, refreshed every "autoRefresh.period" seconds.
 */
public final class LiveBlogRenderer extends ViewRenderer<LiveBlog> {

	@Override
	public LiveBlog render(ViewRequest request, ViewData view, Panel container) {
		final LiveBlog blog = new LiveBlog(view.getProperty("url"), view.getPropertyInt("autoRefresh.period", 0),
				view.getPropertyBoolean("form", false), view.getProperty("entrytype"), view.getProperty("contextFqid"));
		blog.set(view);
		blog.setAutoRefreshMode(AutoRefreshManager.Mode.fromString(view.getProperty("autoRefresh.mode"), AutoRefreshManager.Mode.UPDATE_IMMEDIATELY));
		applyClassProperty(blog, view);
		return blog;
	}

	@Override
	public void destroy(LiveBlog blog) {
		blog.destroy();
	}
}
