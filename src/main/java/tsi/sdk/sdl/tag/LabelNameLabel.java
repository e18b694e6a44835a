package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.tag.LabelNameTag;

import core.traction.journal.atom.LabelName_;
import core.traction.sdk.VirtualLabel;

import java.io.IOException;
import java.io.PrintWriter;

/** Sets the current label of a label name, so that child tags know which label is referenced. */
public final class LabelNameLabel extends Tag {

	public LabelNameLabel(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// Without a current label name, nothing is set and the children are skipped.
		LabelName_ ln = (LabelName_) LabelNameTag.getCurrentLabelName(scope);
		if (ln != null) {
			VirtualLabel label = new VirtualLabel(ln, scope.getCurrentJournalRequest());
			scope.setCurrentLabel(label);
			evalChildren(scope, out);
		}
	}
}
