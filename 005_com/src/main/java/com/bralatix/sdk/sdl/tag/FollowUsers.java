/*
 * Loops over the follow relationships of the scope's current user and evaluates the tag body once
 * per related user. The configured type property picks the direction: "followers" gives the users
 * following the current user, and any other value or none gives the users the current user
 * follows. The sort attribute sets the order, and LoopTag's skip and max attributes limit the
 * range. For each item, the child scope gets the follow start date and has its current user
 * replaced by the related user. The final loop count is passed to evalNones.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class FollowUsers extends LoopTag
{
	public FollowUsers(Configuration config)
	{
		super(config);
	}

    public static final String VAR_FOLLOW_START_DATE = "follow.startdate";

    public static final String PROP_NAME_TYPE = "type";
    public static final String TYPE_FOLLOWING = "following";
    public static final String TYPE_FOLLOWERS = "followers";
    
    public static final String ATTR_SORT = "sort";
    
    public enum FollowType  {
	Outgoing, // users the current user follows
	Incoming; // users following the current user
	
	public final static FollowType getFollowType(final String typeString)
	{
	    // Only the exact string "followers" yields Incoming; null, "following" or any misspelling
	    // falls back to Outgoing.
	    if ( TYPE_FOLLOWERS.equals(typeString) )
		return Incoming;
	    else
		return Outgoing;
	}
    }
    
    protected FollowType getFollowType()
    {
	return getFollowTypeFromTag(getConfiguration());
    }
    
    public final static FollowType getFollowTypeFromTag(final GetProperty tagProperties)
    {
	return FollowType.getFollowType(SimpleProperties.loadString(tagProperties, PROP_NAME_TYPE, TYPE_FOLLOWING));
    }

    @Override
    public void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
	int loopcounter = 0;
        final User currentUser = scope.getCurrentUser();
        // Child scope, so replacing the current user inside the loop leaves the caller's scope
        // untouched; currentUser was read from the outer scope first.
        final Scope s = scope.create(this);
        final List<? extends User.FollowRelationship> followRelationships;
        switch (getFollowType())
        {
        case Incoming:
            followRelationships = currentUser.getFollowers(scope.getContext(),
        	    getSortOrder(scope));
            break;

        default:
            followRelationships = currentUser.getFollowing(scope.getContext(),
        	    getSortOrder(scope));
            break;
        }
	final Iterator <? extends User.FollowRelationship> iter =
	    followRelationships.iterator();
	applySkipAttribute(scope, iter);
	final int max = getMaxAttribute(scope);
	while (iter.hasNext())
	{
	    final User.FollowRelationship followRelationship = iter.next();
	    // Both variables are set before shouldContinueLoop runs, so that check already sees the
	    // item being considered.
	    s.setVariable(VAR_FOLLOW_START_DATE,
	                  followRelationship.getFollowStartDate());
	    s.setCurrentUser(followRelationship.getFollowingOrFollowerUser());
	    // loopcounter is incremented even for the item that ends the loop, so evalNones receives
	    // the number of items examined, not only those rendered.
	    if (shouldContinueLoop(loopcounter++, iter, s, max))
	    {
		evalChildren(s, out);
	    }
	    else
	    {
		break;
	    }
	}
	evalNones(loopcounter, s, out);
    }

    protected User.FollowRelationship.SortOrder getSortOrder(final Scope scope)
    {
    	return User.FollowRelationship.SortOrder.getByNameOrMnemonic(
    	    getAttributeValue(ATTR_SORT, scope, null));
    }
}
