package core.traction.sdk;

import com.bralatix.gwt.traction.client.rpc.InvitationRequest;
import com.bralatix.sdk.InvitationMessage;

/**
 * The message, link and title of an invitation sent from the GWT client, read from its request.
 */
public final class InvitationMessage_ implements InvitationMessage {

	private final InvitationRequest request;

	public InvitationMessage_(InvitationRequest request) {
		this.request = request;
	}

	@Override
	public final String getMessage() {
		return request.messageText;
	}

	@Override
	public final String getUrl() {
		return request.url;
	}

	@Override
	public final String getTitle() {
		return request.title;
	}

}
