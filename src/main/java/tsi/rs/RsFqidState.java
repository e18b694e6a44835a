package tsi.rs;

import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;

/**
 * A class implements the keyword, fqid, which looks for a project,record-id
 * number.
 * <p>
 * The keyword is followed by a string encoded id.
 */

class RsFqidState extends RsKeywordState {
	/**
	 * Create the state.
	 */
	public RsFqidState() {
	}

	@Override
	public int parse(RsLookup lookup, int tokenNum) {
		/*
		 * This keyword must be followed with another word.
		 */
		if ((tokenNum + 1) >= lookup.numTokens) {
			// Without a following token there is no id to look up, so the keyword is rejected and
			// nothing is consumed.
			return 0;
		}

		// A token that is not a number becomes -1 rather than throwing.
		long l = NativeTypeConversion.stringToLong(lookup.tokens[tokenNum + 1], -1L);
		TractionId_ id = Engine.atoms.getEntryId(l);
		if (lookup.userContext.getSecurityManager().checkReadQ(id)) {
			lookup.entry.type = 4;
			lookup.url.setProj(id.project().getName());
			lookup.url.setRec(String.valueOf(id.getEntry()));
			lookup.url.setType("single"); //$NON-NLS-1$
			// Consumes the keyword and its id token; the url is only changed when the read check
			// passes.
			return 2;
		}

		return 0;
	}

	public int process(RsLookup lookup, int tokenNum) {
		/*
		 * The parse side did all the work.
		 */
		return (2);
	}
}
