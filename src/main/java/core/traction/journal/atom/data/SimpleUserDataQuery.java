/*
 * Wraps a UserQuery together with admin and address-book permission flags that are settled when
 * the instance is created. Every factory rejects a null query. The canAdmin overloads grant admin
 * when the caller passes true, and otherwise ask the security manager of a context. Address-book
 * access is granted by the forced flag, or else checked again on the query's context at each call.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.UserContext;

public final class SimpleUserDataQuery implements UserDataQuery {
private final UserQuery query;
private final boolean canAdmin, forceAllowAccessAddressBook;

public static final SimpleUserDataQuery createDefaultInstance(UserQuery query) {
// Neither admin nor address-book access is forced, so both depend on the query's own context.
return createInstance(query, false, false);
}

public static final SimpleUserDataQuery createInstance(UserQuery query, UserContext userCxt) {
if(query==null)
	throw new NullPointerException("UserQuery");
// The user context's address-book check runs once here and is stored as the forced flag; when it
// is false, canAccessAddressBook still falls back to the query's context.
return new SimpleUserDataQuery(query, canAdmin(false, userCxt), userCxt.getSecurityManager().checkAccessAddressBookQ());
}

public static final SimpleUserDataQuery createInstance(UserQuery query, boolean canAdmin, boolean forceAllowAccessAddressBook) {
if(query==null)
	throw new NullPointerException("UserQuery");
return new SimpleUserDataQuery(query, canAdmin(canAdmin, query.getContext()), forceAllowAccessAddressBook);
}

private static final boolean canAdmin(boolean canAdmin, Context ctx) {
if(canAdmin)
	return true;
else if(ctx==null) {
	// A missing context is logged and denies admin instead of throwing.
	Debug.logError(new NullPointerException("Context"), "Context should not be null here.");
	return false;
}
else
	return ctx.getSecurityManager().checkAdminQ(null);
}

/**
 * Unlike the Context overload, this one has no null guard on the user context.
 */
private static final boolean canAdmin(boolean canAdmin, UserContext cxt) {
if(canAdmin)
	return true;
else
	return cxt.getSecurityManager().checkAdminQ(null);
}

private SimpleUserDataQuery(UserQuery query, boolean canAdmin, boolean forceAllowAccessAddressBook) {
this.query= query;
this.canAdmin= canAdmin;
this.forceAllowAccessAddressBook= forceAllowAccessAddressBook;
}

@Override
public final UserQuery getUserQuery() {
return query;
}

@Override
public final boolean canAdmin() {
return canAdmin;
}

@Override
public final boolean canAccessAddressBook() {
if(forceAllowAccessAddressBook)
	return true;
final Context cxt= getUserQuery().getContext();
// Without a context, access is denied unless it was forced at creation.
if(cxt==null)
	return false;
return cxt.getSecurityManager().checkAccessAddressBookQ();
}
}
