/*
 * Parses the authoredby keyword: it switches the lookup entry and URL to the authoredby type and
 * stores a user id as the URL's record. The id comes from the named user or, when no argument
 * follows, from the lookup's current user.
 */
package tsi.rs;

import com.bralatix.sdk.util.FormUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;

class RsAuthoredByState extends RsKeywordState
{
    public RsAuthoredByState()
    {
    }

// 'authoredby <user>' restricts to that user's id; without a user, to the current user's.

    @Override
    public int parse(RsLookup lookup, int tokenNum)
    {
        lookup.entry.type = 4;
        lookup.url.setType("authoredby");
        if (tokenNum + 1 < lookup.numTokens)
        {
            String username = FormUtil.removeQuotes(lookup.tokens[tokenNum + 1], '"');
            User_ user = Engine.atoms.getUser(username);
            // An unknown username still yields a record, "-1", so the restriction matches no user
            // instead of being dropped.
            if (user.isValid()) lookup.url.setRec(String.valueOf(user.getId()));
            else lookup.url.setRec("-1"); // no such user
            // Consumes both the keyword and the username token.
            return 2;
        }
        // With no argument and no current user, the record is left as it was.
        if (lookup.user != null) lookup.url.setRec(String.valueOf(lookup.user.getId()));
        return 1;
    }

    @Override
    public int process(RsLookup lookup, int tokenNum)
    {
        return 1;
    }
}
