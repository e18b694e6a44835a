/*
 * Renders only the "entrycontrols" block of the shared elements template for one entry, so the
 * controls can be loaded into a page asynchronously. generate resolves the target id from the URL,
 * fetches that exact entry through the journal with the default request, and evaluates the block
 * with both status-message flags set to "true". For hide-draft and publish-draft operations,
 * getTargetId swaps in the latest id from the target's history, so the controls are rendered for
 * that newest version.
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
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.atom.TractionId_;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class renders the control buttons of an entry view for asynchronous loads.
 */
public final class EntryControls_ extends TractionView {
    private static final String SDL_TEMPLATE_SPEC_ELEMENTS = "com.bralatix.sdl.lib.elements";

    public EntryControls_(final ViewAssembly va) {
        super(va);
    }

    @Override
    public final void generate() throws IOException {
        final TractionId target = getTargetId();
        if (target == null) {
            // A missing entry in the URL, for any operation, ends here with this message.
            throw new MessageException("Missing or invalid target.");
        }
        final PrintWriter out = context.getWriter();
        final Entry entry;

        try {
            entry = context.getJournal().getExactEntry(target, context.getDefaultJournalRequest());
        } catch (final JournalException e) {
            Debug.logWarning(e, "");
            // Journal failures are logged as a warning and rethrown as runtime exceptions.
            throw TractionRuntimeException.fromException(e);
        } catch (final AuthenticationException e) {
            e.bail(context);
            // The throw ends the view after bail and also keeps the final entry definitely
            // assigned for the code below.
            throw new ViewCompleteException();
        }

        final SdlFactory sdl = context.getSdlFactory();
        CompiledTemplate template = sdl.getCompiledTemplate(SDL_TEMPLATE_SPEC_ELEMENTS);
        Tag root = template.getRootBlock();
        Scope scope = sdl.createGlobalScope(template, context, root);
        final Tag entrycontrols = template.getBlock("entrycontrols");

        scope.setCurrentEntry(entry);
        scope.setVariable("forceStatusMessage", "true");
        scope.setVariable("onlyStatusMessage", "true");
        // Only the entrycontrols block is evaluated, not the template's root, so the response
        // holds just the controls.
        entrycontrols.eval(scope, out);

        out.flush();
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }

    private final TractionId getTargetId() {
        final CTractionUrl url = context.getUrl();
        // The cast to TractionId_ is needed to reach getLatestFromHistory; a null entry in the URL
        // is returned as is, and is caught by the check in generate for all operations.
        final TractionId_ target = (TractionId_) url.getEntry();
        final String operation = url.getParameter("operation");
        // Operation names are compared case-insensitively; any other operation keeps the URL's
        // entry unchanged.
        if (target != null && (NewStatusChange.StatusChangeAction.HIDE_DRAFT.getActionName().equalsIgnoreCase(operation) || NewStatusChange.StatusChangeAction.PUBLISH_DRAFT.getActionName().equalsIgnoreCase(operation))) {
            return target.getLatestFromHistory();
        }
        return target;
    }
}
