/*
 * Posts each received message at once: every MailEntryData goes straight to forkAsUserForPost,
 * postProcess does nothing, and hitMax always returns false.
 */
package core.traction.sdk.mail.input;

import core.traction.sdk.mail.MailboxReader;

public class ImmediateMailEntryPoster extends MailEntryPoster {

	public ImmediateMailEntryPoster(MailboxReader mailboxReader, DirectiveDriver directiveDriver, boolean serverMailbox) {
		super(mailboxReader, directiveDriver, serverMailbox);
	}

	@Override
	public void preProcess(){
		super.preProcess();
	}
	
	@Override
	protected void handleMailEntryData(MailEntryData med) {
		forkAsUserForPost(med);
	}

	@Override
	public void postProcess(){
	}

	@Override
	protected boolean hitMax() {
		return false;
	}
		
}
