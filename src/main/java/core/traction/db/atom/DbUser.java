/*
 * Represents a user stored in the repository, built from a JPA user row or standing as an invalid
 * placeholder. Profile pictures and id collections come from the admin managers of the current
 * journal info. The password field is read from the user's JPA row, which is fetched from the user
 * manager on each call.
 */
package core.traction.db.atom;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.IdCollectionSet;

import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaUser;
import core.traction.journal.admin.EntityProfilePictureManager;
import core.traction.journal.atom.SimpleStaticUniqueUserIdentifier;
import core.traction.journal.atom.UniqueUserIdentifier;
import core.traction.journal.atom.User_;
import core.traction.journal.record.PasswordField;

import java.util.UUID;

public class DbUser extends User_ {

  public static DbUser invalid() {
    return new DbUser(SimpleStaticUniqueUserIdentifier.forInvalid());
  }  

  public static final DbUser forJpaUser(final JpaUser user) {
    // A null row yields the invalid placeholder, so callers always get a user object.
    if(user == null) { return invalid(); }
    // UUID.fromString throws on a malformed object id.
    return new DbUser(new SimpleStaticUniqueUserIdentifier(user.getUserId(), 
                                                           user.getName(), 
                                                           UUID.fromString(user.getObjectId())));
  }
  
  protected DbUser(UniqueUserIdentifier id) {
    super(id);
  }
  
  public EntityProfilePictureManager getProfilePictureManager() {
    return DbEngine.getCurrentDbJournalInfo()
                   .admin()
                   .getProfilePictureManager()
                   .getManagerForUser(this);
  }
  
  public IdCollectionSet getIdCollections(final Context context) {
    // Collections come from the admin id-collection manager for this user.
    return DbEngine.getCurrentDbJournalInfo()
                   .admin()
                   .getIdCollectionManager()
                   .getIdCollections(this);
  }
  
  public final PasswordField getPasswordField() {
    final JpaUser user = getJpaUser();
    // With no backing row the call fails with an exception that has no message.
    if(user==null) { throw new IllegalArgumentException(); }
    // The hash travels with its version number, so the field knows which hashing scheme produced
    // it.
    return new PasswordField(user.getPasswordHash(), user.getPasswordHashVersion());
    
  }
  
  public final JpaUser getJpaUser() {
    // Queried on each call, and may return null when no row matches this user.
    return DbEngine.getRepositoryQueryManager().getUserManager().getUser(this);
  }
    
}
