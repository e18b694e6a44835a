/*
 * Preloads or refreshes the principals named by the cache-fill parameters, passing the parameters'
 * tracker to each one. ACL-entry principals are visited first, then user principals if all users
 * are included. processPrincipal skips any principal the tracker already reports as processed. The
 * default processPrincipalImpl checks for cancellation before each principal.
 */
package com.bralatix.sdk.admin;

import java.util.Iterator;

public abstract class AbstractSimplePrincipalCacheFiller implements PrincipalCacheFiller {

	protected final void processAclEntryPrincipals(Parameters parameters, boolean preload) throws InterruptedException {
		Iterator<? extends Principal> principalsFromAclEntries = parameters.getAclEntryPrincipals().iterator();
		while(principalsFromAclEntries.hasNext())
			processPrincipal(parameters, principalsFromAclEntries.next(), preload);
		// A principal in both lists is skipped the second time only if the tracker's
		// hasBeenProcessed reports it.
		if(parameters.includeAllUsers()) {
			Iterator<? extends Principal> principalsFromUsers = parameters.getUserPrincipals().iterator();
			while(principalsFromUsers.hasNext())
				processPrincipal(parameters, principalsFromUsers.next(), preload);
		}
	}

	protected final void processPrincipal(Parameters parameters, Principal principal, boolean preload) throws InterruptedException {
		if(onBeforeProcess(parameters, principal))
			processPrincipalImpl(parameters, principal, preload);
	}

	/**
	 * Processes an individual principal by preloading or refreshing it.
	 * Overriding implementations are responsible for checking for interrupts.
	 */
	protected void processPrincipalImpl(Parameters parameters, Principal principal, boolean preload) throws InterruptedException {
		checkInterruptedX();
		if(preload)
			principal.preload(parameters.getTracker());
		else
			principal.refresh(parameters.getTracker());
	}

	protected final void checkInterruptedX() throws InterruptedException {
		// Thread.interrupted clears the interrupt flag, so the thrown exception is what carries
		// the cancellation onward.
		if(Thread.interrupted())
			throw new InterruptedException("Principal cache fill operation has been cancelled.");
	}

	private final boolean onBeforeProcess(Parameters parameters, Principal principal) {
		if(parameters.getTracker().hasBeenProcessed(principal))
			return false;
		return true;
	}
}
