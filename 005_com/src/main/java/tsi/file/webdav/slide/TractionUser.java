/*
 * Makes a Slide user role from an id and resolves that id once, at construction, to a User_
 * object: "guest" maps to the visitor user, an id containing a colon goes through Principal_, and
 * any other id is looked up directly.
 */
package tsi.file.webdav.slide;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import org.apache.slide.common.Uri;

import slideroles.basic.UserRoleImpl;

import tsi.sdk.admin.principal.Principal_;

public class TractionUser extends UserRoleImpl {
	
	private User_ user_;
	
	public TractionUser (String p) {
		// A bare id gets the URI "/users/" plus the id, so "u1" becomes "/users/u1".
		this("/users/"+p,p);
	}
	
	public TractionUser (Uri uri, String p) {
		this(uri.toString(),p);
	}
	
	public TractionUser (String uri, String p) {
		super(uri);
	  if ( p.equals("guest") ) {
		  user_ = Engine.atoms.getVisitorUser();
	  } else if ( p.indexOf(":") != -1 ) {
		  user_ = (User_)Principal_.create(null,p).getTractionUser();
	  } else {
		  user_ = Engine.atoms.getUserFromId(p);
		}
	}
	
	public User_ getTractionUser () {return user_;}
	
	/**
	 * Shows the resolved user's id, or "-" when the lookup gave null.
	 */
	public String toString () {return user_!=null ? String.valueOf(user_.getId())  : "-";}
	
	public boolean equals (Object other) {
		// A null user_ only equals another null user_; hashCode is not overridden to
		// match.
		if ( other instanceof TractionUser ) return user_ == null ? ((TractionUser)other).user_ == null : user_.equals(((TractionUser)other).user_);
		return false;
	}
	
}
