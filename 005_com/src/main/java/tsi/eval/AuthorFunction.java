package tsi.eval;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SimpleUserQuery;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.SimpleUserDataQuery;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.atom.data.UserDataQuery;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import tsi.rs.RsBatchTester;
import tsi.rs.RsColonLabel;

/**
 * Matches entries by author, either by exact user id or, when the text has * or ?, by a wildcard
 * pattern over the user name and, if the text has @, the email addresses.
 */
public class AuthorFunction extends Function {

	/**
	 * @param emailAddress The email address to return matches for. It must be a full exact
	 * 		email address, as specified by {@link TextSearchMatchType#EXACT} 
	 * 		and {@link UserQuery.MatchField#EMAIL_ADDRESS_ANY}.
	 * @param canAccessAddressBook Whether to also include matches from address book entries.
	 * @return A {@link UserDataQuery} object.
	 */
	private static final UserDataQuery userDataQuery(String emailAddress, boolean canAccessAddressBook) {
		// Asks for at most one active-or-inactive user whose email address matches exactly.
		final UserQuery sdkQuery = new SimpleUserQuery(null, emailAddress, TextSearchMatchType.EXACT, 1, SimpleProperties.emptyGetProperty2(), false, ActiveStatusFilter.EITHER, false, EnumSet.of(UserQuery.MatchField.EMAIL_ADDRESS_ANY), null);
		return new SimpleUserDataQuery(sdkQuery, canAccessAddressBook);
	}
	
	public String author = null;
	protected int		 	userId;
	protected Pattern 	pattern = null;
	protected boolean		searchEmails = true;

	public AuthorFunction(String author, Context context, boolean accessAddressBook) {
		super(context);
		this.author = author;
		// Quotes are stripped before deciding between exact lookup and wildcard match.
		String searchfor = RsColonLabel.removeChars(this.author, '"');
		if(searchfor.indexOf("*") == -1 && searchfor.indexOf("?") == -1) {
			// While the batch tester runs, no lookup is done and userId stays 0.
			if (!RsBatchTester.RUNNING)
			{
				this.userId = Engine.atoms.getUser(searchfor).getId();
			
				// An unknown user name yields id -1; then the first user found by email address,
				// if any, supplies the id, otherwise it stays -1.
				if( userId == -1 ){
					// Not a known user name: look the text up as an email address.
					// accessAddressBook depends on the requester's Permission.VISIBILITY permission.
					for (final Iterator<? extends UserData> users = (Iterator<? extends UserData>) Engine.admin.getUserManager().getUserDataService().findUsers(userDataQuery(searchfor, accessAddressBook)); users.hasNext(); ) {
						userId = users.next().getId().intValue();
						break;
					}
				}
			}
		} else {
			// Text between the wildcards is quoted literally; in "jo*.x?" the * becomes ".*" and the
			// ? becomes ".{1}", while "jo" and ".x" match only themselves.
			StringBuilder patternBuf = new StringBuilder();
			StringBuilder literal = new StringBuilder();
			for (int i = 0; i < searchfor.length(); i++) {
				char c = searchfor.charAt(i);
				if (c == '*' || c == '?') {
					if (literal.length() > 0) {
						patternBuf.append(Pattern.quote(literal.toString()));
						literal.setLength(0);
					}
					patternBuf.append(c == '*' ? ".*" : ".{1}");
				} else {
					literal.append(c);
				}
			}
			if (literal.length() > 0)
				patternBuf.append(Pattern.quote(literal.toString()));
			String patternStr = patternBuf.toString();
			pattern = Pattern.compile(patternStr);
			// Email addresses are only tried when the pattern itself contains @.
			searchEmails = (searchfor.indexOf("@") != -1);			
		}
	}


	/* (non-Javadoc)
	 * @see tsi.eval.Function#getType()
	 */
	@Override
	public NodeType getType() {
		return NodeType.AUTHOR;
	}

	
	/* (non-Javadoc)
	 * @see tsi.eval.Function#eval(tsi.eval.Operand)
	 */
	@Override
	public Matches eval(Operand operand) {
		if (pattern != null) {
			// The pattern must match the whole name, not just part of it.
			if (pattern.matcher(getUserName(operand)).matches() )
				return new Matches(true);
			if (searchEmails) {
				for (final String address : getUserEmailAddresses(operand)) {
					if (pattern.matcher(address).matches()) {
						return new Matches(true);
					}
				}
			}
			return new Matches(false);
		} else if(getUserId(operand) == this.userId) 
			return new Matches(true);
		else
			return new Matches(false);
	}

	protected User_ getUser(Operand operand){
		return (User_) operand.entry.getAuthor();
	}
	protected final String getUserName(Operand operand){
		return getUser(operand).getName();
	}
	protected final int getUserId(Operand operand){
		return getUser(operand).getId();
	}
	
	/**
	 * @param operand
	 * @return {@link List} of {@link String}
	 */
	protected final List<String> getUserEmailAddresses(Operand operand) {
		return getUser(operand).getUserDataInterpreter().getAllEmails();
	}

	
	/* (non-Javadoc)
	 * @see tsi.eval.Function#printPreorder(java.lang.StringBuffer, tsi.eval.Context)
	 */
	@Override
	public void printPreorder(StringBuffer result, Context prev) {
		boolean changed = contextChange(result, prev);
		result.append("(A ");
		result.append(author);
		result.append(")");
		if(changed)
			result.append(")");
	}

	
	/* (non-Javadoc)
	 * @see tsi.eval.Function#printInorder(java.lang.StringBuffer, tsi.eval.Context)
	 */
	@Override
	public void printInorder(StringBuffer result, Context prev) {
		boolean changed = inorderContextChange(result, prev);
		result.append("A(");
		result.append(author);
		result.append(")");
		if(changed)
			result.append(")");
	}

	/* (non-Javadoc)
	 * @see tsi.eval.Function#printDisplayText(java.lang.StringBuffer, tsi.eval.Context)
	 */
	@Override
	public void printDisplayText(StringBuffer result, Context prev) {
		printInorder(result, prev);		
	}


	@Override
	public SearchExpressionList getSearchExpressions(SearchExpressionList ret, Context prev) {
		// Marks this node's kind in the search expression list; the author adds no word.
		ret.addFunction(64L);
		return ret;
	}

	@Override
	public void getNonLeafTokens(NonLeafTokenSet set, Context prev) {
		boolean changed = inOrderContextChange(set.curToken, prev); 
		set.curToken.append("A(");
		// The author text is not put into the token; the token so far is closed off at "A(" and a
		// new one begins with ")".
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuffer(); 
		set.curToken.append(")");
		if(changed)
			set.curToken.append(")");
	}


	public String getAuthor() {
		return author;
	}


	public Pattern getPattern() {
		return pattern;
	}
}
