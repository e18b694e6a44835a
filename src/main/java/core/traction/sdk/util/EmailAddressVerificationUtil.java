package core.traction.sdk.util;

import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.PropStore;

import tsi.sdk.Context_;

public final class EmailAddressVerificationUtil {
	
	/*
		Store the verification key. Does nothing in this SDK implementation.
	 */
	public static final void setKey(Context_ ctx, String emailAddress, String key, PropStore userProps) {}
	/*
		Craft an email.
		
		Sending it does nothing in this SDK implementation.
		 */
	public static final EmailAddressVerificationMessage createEmailAddressVerificationMessage(String address) {
		// The message only holds the address; send() delivers nothing and never throws.
		return new EmailAddressVerificationMessage(address);
	}
	public static final class EmailAddressVerificationMessage {
		private final String address;
		private EmailAddressVerificationMessage(String address) {
			this.address = address;
		}
		public final String getAddress() {
			return address;
		}
		public final void send(String theVerificationKey) throws MessagingException {}
	}
}
