/*
 * Wraps a UserId as a token the parser and renderers can handle. getToken returns an inner
 * RenderToken bound to the given ItemRenderer, and that object reads the enclosing token's target
 * to supply the User and a mention-style flag. apply hands this token back to the parser's
 * user-reference callback.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
   This token dereferences to a particular piece of data about a particular user.
 */
@XmlType @XmlAccessorType(XmlAccessType.FIELD)
public class UserReferenceToken extends ViewToken {
	/**
	 * Left null by the no-argument constructor until setTarget is called; RenderToken.getUser
	 * reads it directly.
	 */
	protected UserId target;

	public UserReferenceToken() {
		super();
	}

	public UserReferenceToken(UserId target) {
		super();
		this.target = target;
	}

	public UserId getTarget() {
		return target;
	}

	public void setTarget(UserId target) {
		this.target = target;
	}

	@Override
	public com.bralatix.sdk.token.Token getToken(ItemRenderer rend) {
		return new RenderToken(rend);
	}

	public class RenderToken extends ViewToken.RenderToken implements com.bralatix.sdk.token.UserReferenceToken {
		public RenderToken(ItemRenderer rend) {
			super(rend);
		}

		@Override
		public User getUser() {
			return target.getUser();
		}

		@Override
		public boolean wasMentionStyle() {
			// Reads the "mention" property from the outer token, not from this render object, and
			// defaults to false when it is absent.
			return SimpleProperties.loadBoolean(UserReferenceToken.this, "mention", false);
		}
	}

	@Override
	public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry, I rawItem) {
		// Double dispatch: the parser decides what a user reference becomes, given the raw entry
		// and item.
		return parser.processUserReferenceToken(this, rawEntry, rawItem);
	}
}
