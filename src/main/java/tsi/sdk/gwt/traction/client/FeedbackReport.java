/*
 * Plain data returned by getFeedbackReport, filled in by the server.
 */
package tsi.sdk.gwt.traction.client;

import com.bralatix.gwt.traction.client.ViewContent;

public class FeedbackReport implements ViewContent
{
	public String username;
	public String email;
	public String details;
	public String formActionUrl;
}
