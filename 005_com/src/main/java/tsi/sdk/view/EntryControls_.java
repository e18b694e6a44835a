/*
 * Renders the "entrycontrols" block of the shared elements template for one journal entry and
 * writes it to the response. generate resolves the target id from the request URL, loads that
 * exact entry, then evaluates the block with both status-message flags set to "true". If the
 * "operation" parameter names the hide-draft or publish-draft action, the newest id from the
 * target's history is used instead of the URL's own id.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.atom.TractionId_;

import java.io.IOException;
import java.io.PrintWriter;

public final class EntryControls_
extends TractionView {

	private static final String SDL_TEMPLATE_SPEC_ELEMENTS = "com.bralatix.sdl.lib.elements";
	
	@Override
	public final void generate()
	throws IOException {

		TractionId target = getTargetId();
		// getTargetId returns null when the URL carries no entry, so a request without a target
		// fails here.
		if (target == null) {
			throw new MessageException("Missing or invalid target.");
		}

		PrintWriter out = context.getWriter();
		Entry entry;
		try {
			entry = context.getJournal().getExactEntry(target, context.getDefaultJournalRequest());
		} catch (JournalException e) {
			Debug.logWarning(e, "");
			throw TractionRuntimeException.fromException(e);
		} catch (AuthenticationException e) {
			// After bail handles the authentication failure, throwing ViewCompleteException ends
			// generate so nothing is rendered.
			e.bail(context);
			throw new ViewCompleteException();
		}	// end try/catch

		SdlFactory sdl = context.getSdlFactory();
		CompiledTemplate template = sdl.createTemplate(SDL_TEMPLATE_SPEC_ELEMENTS);
		Tag root = template.getRootBlock(sdl);
		Scope scope = sdl.createScope(template, context, root);
		Tag entrycontrols = template.getBlock(sdl, "entrycontrols");
		// The block renders against the scope's current entry, so it must be set before eval.
		scope.setCurrentEntry(entry);
		scope.setVariable("forceStatusMessage", "true");
		scope.setVariable("onlyStatusMessage", "true");
		entrycontrols.eval(scope, out);	
		out.flush();
	}

	@Override
	public final int getVolumeIndex() {
		return 0;
	}
	
	private final TractionId getTargetId() {
		CTractionUrl url = context.getUrl();
		TractionId_ target = (TractionId_) url.getEntry();
		String operation = url.getParameter("operation");
		// Calling equalsIgnoreCase on the action name accepts a null operation parameter, which
		// falls through to returning the URL's id unchanged.
		if (target != null && ((NewStatusChange.StatusChangeAction.HIDE_DRAFT.getActionName().equalsIgnoreCase(operation))
				|| (NewStatusChange.StatusChangeAction.PUBLISH_DRAFT.getActionName().equalsIgnoreCase(operation)))) {
			return target.getLatestFromHistory();
		} else {
			return target;
		}
	}
}
