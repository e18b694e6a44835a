/*
 * Wraps a received message's parts and the entry being created so that callers read them through
 * IncomingMessage; every method except getNewEntry forwards to the same parts object.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.mail.IncomingMessage;

/**
 * Adapter that exposes a received message's parts and the entry being created through the
 * IncomingMessage interface.
 */
public final class IncomingMessage_ implements IncomingMessage {
	
	/**
	 * Stored as given and only handed back by getNewEntry.
	 */
	protected final NewReceivedMailEntry newEntry;

	/**
	 * Setters write here, so later getters return the new values, and so does any other holder of
	 * this parts object.
	 */
	protected final MessageParts_ parts;
	
	public IncomingMessage_(NewReceivedMailEntry newEntry, MessageParts_ parts) {
		this.newEntry = newEntry;
		this.parts = parts;
	}
	
	@Override
	public final String getMimetype() {
		return parts.getMimetype();
	}
	
	public final void setBody(String body){
		parts.setBody(body);
	}

	@Override
	public final String getBody(){
		return parts.getBody();
	}
	
	public final void setSubject(String subject){
		parts.setSubject(subject);
	}
	
	@Override
	public final String getSubject(){
		return parts.getSubject();
	}
	
	@Override
	public final String getBody(String mimetype) {
		return parts.getBody(mimetype);
	}
	
	@Override
	public final NewReceivedMailEntry getNewEntry(){
		return newEntry;
	}

}
