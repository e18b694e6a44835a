package core.traction.sdk.mail.input;

import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.mail.IncomingMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that exposes a received message's parts and the entry being created through the
 * IncomingMessage interface.
 */
public final class IncomingMessage_ implements IncomingMessage {
	
	protected final NewReceivedMailEntry newEntry;

	protected final MessageParts_ parts;
	
	public IncomingMessage_(NewReceivedMailEntry newEntry, MessageParts_ parts) {
		this.newEntry = newEntry;
		this.parts = parts;
	}
	
	@Override
	public final String getMimetype() {
		return parts.getMimetype();
	}
	
	@Override
	public final void setBody(String body){
		parts.setBody(body);
	}

	@Override
	public final String getBody(){
		return parts.getBody();
	}
	
	@Override
	public final void setSubject(String subject){
		parts.setSubject(subject);
	}
	
	@Override
	public final String getSubject(){
		return parts.getSubject();
	}
	
	@Override
	public final String getOriginalBody(String mimetype) {
		return parts.getBody(mimetype);
	}
	
	@Override
	public final NewReceivedMailEntry getNewEntry(){
		return newEntry;
	}

	@Override
	public final List<String> getLabels() {
		// Returns a copy, so callers cannot change the label list directly and must go through
		// addLabels.
		return new ArrayList<String>(parts.cats);
	}

	@Override
	public final void addLabels(String label) {
		// Duplicate labels are ignored; the list keeps first-insertion order.
		if (!parts.cats.contains(label)) parts.cats.add(label);
	}

}
