/*
 * Validates and carries out a new-user journal record, leaving the per-schema steps (user setup,
 * ID, UUID, principal encoding, ID check) to subclasses. The shared process_ pipeline calls
 * validateCustomRecordProperties, then processRecord, which reserves the record's unique
 * properties with a ticket and passes a merged property map to the abstract
 * initializeUser(HashMap). On success, finishCustomResultProperties looks up the new user for the
 * Result before saveCustomRecordProperties fills in the record's missing ID, UUID and principal
 * encoding. The nested Result converts any fatal exception into a UserCreationException.
 */
package core.traction.journal.record.processor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.admin.UserNameCollisionException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.User_;
import core.traction.journal.record.NewUserRecord;

import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.admin.UserAdmin;
import tsi.sdk.JournalRequest_;
import tsi.sdk.admin.principal.TractionType;
import tsi.sdk.view.ConfirmRegistration;

/**
 * Base class responsible for all SCHEMA-SPECIFIC user account creation.
 * Its nested {@link Result} is the result class for processing a user
 * creation record.
 * 
 * TO IMPLEMENT FOR A SPECIFIC SCHEMA:
 * {@link #initializeUser(HashMap)}
 * {@link #getNewUserId}
 * {@link #getNewUserUuid}
 * {@link #getNewUserPrincipalEncoding}
 * {@link #checkUserIdX}
 */
public abstract class NewUserRecordProcessor<J extends JournalInfo<J>>
  extends RecordProcessor<NewUserRecord,J>
{
  /**
   * A new immutable set is built on each call; getFinalUserProperties copies these keys unchanged
   * from the record's settings into the final map.
   */
  public static final Set<String> specialSettingNames() {
    return ImmutableSet.of(
        "username",
        "password",
        "password_encrypted",
        "emails",
        "longname",
        "serverdigestson_initial"
    );
  }
  
  /**
   * Kept for subclasses; the shared code in this class does not read it.
   */
  protected final JournalRequest_ jreq;

  public NewUserRecordProcessor(NewUserRecord record, J journalInfo,
      JournalRequest_ jreq)
  {
    super(record,journalInfo);
    this.jreq = jreq;
  }
  
  
  
  
  /* --------------------------------------------------------------------------
  ** Results.
  ** ----------------------------------------------------------------------- */

  
  @Override
  protected RecordProcessor.Result getEmptyResult() {
    return new Result();
  }
  
  /**
   * Runs the shared pipeline, then returns the same Result object that getResult would return,
   * cast to this subclass's Result type.
   */
  public final Result process()
  {
    Debug.records.println("[NewUserRecordProcessor] process");
    process_();
    return newUserResult();
  }
  
  public Result getResult() {
    return newUserResult();
  }
  protected Result newUserResult() {
    // The cast holds because getEmptyResult, which the base constructor uses to create result,
    // always builds this nested Result.
    return (Result)result;
  }
  
  /**
   * Should save any properties that were determined during processing.
   */
  @Override
  protected void saveCustomRecordProperties()
  {
    // assign user ID
    if(record.newUser.id==-101) {
      // The ID is replaced only when it is exactly -101; any other value, including 0, is kept as
      // the client sent it.
      record.newUser.id = getNewUserId();
    }
    
    // assign user UUID
    if(record.newUser.uuid==null) {
      record.newUser.uuid = getNewUserUuid();
    }
    
    // initialize principal encoding
    if(record.principalEncoding==null) {
      // This runs after validatePrincipalEncodingX, so a generated encoding is not passed through
      // that check.
      record.principalEncoding = getNewUserPrincipalEncoding();
    }
  }
  
  public static class Result
    extends RecordProcessor.Result
  {
    // result properties
    public User_ user;
    
    /**
     * Prints the trace to the debug log first, then wraps the exception, so creationException can
     * always cast what getFatalException returns.
     */
    @Override
    protected Exception getTypedFatalException(Exception e)
    {
      e.printStackTrace(Debug.log);
      return UserCreationException.fromException(e);
    }
    
    public UserCreationException creationException() {
      return (UserCreationException)getFatalException();
    }
    
    @Override
    protected String getSuccessString()
    {
      // Read through toString, which calls it only when there is no fatal exception, after
      // finishCustomResultProperties has set user.
      return user.getName()+" ("+user.getId()+")";
    }
    
  }
  
  
  
  
  
  
  /* --------------------------------------------------------------------------
  ** User account creation.
  ** ----------------------------------------------------------------------- */
  
  @Override
  protected final void processRecord()
    throws Exception
  {
    // The ticket is closed when initializeUser returns or throws. If the reservation itself fails,
    // createTicket throws and initializeUser is never called.
    try (
      UniquePropertiesTracker.Ticket<Void,NewUserRecord> ticket = createTicket()) {
      
      initializeUser(getFinalUserProperties());
    }
  }
  private final UniquePropertiesTracker.Ticket<Void,NewUserRecord> createTicket()
    throws UserCreationException {
    
    // No existing user is passed (the first argument is null), since the account does not exist
    // yet.
    return UniqueUserPropertiesTracker.forNewUser().tryToReserveUniqueProperites(null,record);
  }
  
  protected abstract void initializeUser(HashMap<String,String> properties)
    throws UserCreationException;
  
  @Override
  protected final void validateCustomRecordProperties()
    throws Exception
  {
    // The checks run in this order and the first one to throw stops the rest, so a bad ID hides
    // any name or encoding problem.
    checkUserIdX();
    validateUserNameX();
    validatePrincipalEncodingX();
  }
  
  @Override
  protected void finishCustomResultProperties()
  {
    // In process_ this runs before saveCustomRecordProperties. That is why the user is looked up
    // with getNewUserId() rather than record.newUser.id, which may still be -101 at this point.
    initializeUser();
  }
  
  /**
   * Get final, archived settings based on user's settings described in the
   * record and the server's defaults.
   */
  private final HashMap<String,String> getFinalUserProperties()
  {
    // backing map of the final properties
    final HashMap<String,String> finalMap = new HashMap<String,String>();
    // profile reads the record's own settings map and finalProps writes into finalMap, so values
    // saved through finalProps end up in the returned map.
    final MapPropertyStore
      // original user settings, includes subscription settings
      profile = new MapPropertyStore("NewUserRecord settings",
          record.getSettingsForWrite()),
      // actual user properties we're going to save
      finalProps = new MapPropertyStore("Final properties for new user",finalMap);
    
    // LONG NAME
    {
      String longName = SimpleProperties.loadString(
          profile,
          "longname");
      // A long name given explicitly is kept as is, even when it is blank.
      if(longName==null)
      {
        StringBuilder fullName = new StringBuilder();
        for(String nextPropName : ConfirmRegistration.longNameCompositieProfilePropertyNames())
        {
          String nextPart = SimpleProperties.loadString(profile,nextPropName);
          // Blank parts are skipped and single spaces go only between kept parts. For example,
          // "Ada", "" and "Lovelace" give "Ada Lovelace". If every part is blank, an empty string
          // is saved.
          if(StringUtils.isNotBlank(nextPart)) {
            if(!fullName.isEmpty()) {
              fullName.append(' ');
            }
            fullName.append(nextPart);
          }
        }
        longName = fullName.toString();
      }
      SimpleProperties.saveString(finalProps,"longname",longName);
    }
    
    // PASSWORD CHANGE
    SimpleProperties.saveBoolean(finalProps,"changepw",record.forcePasswordChange);
    
    
    // PREFERRED EMAIL
    String email = StringUtils.trimToNull(SimpleProperties.loadString(
        profile,
        "emails"));
    // A missing or whitespace-only email saves neither key. Otherwise the trimmed address becomes
    // the one-element emails list and the preferred email.
    if(email!=null)
    {
      SimpleProperties.saveList(finalProps,
          "emails",
          ImmutableList.of(
              email),
          1);
      SimpleProperties.saveString(finalProps,
          UserPreferences.USER_ATTR_PREFERRED_EMAIL,
          email);
    }
    
    
    // SPECIAL PROPERTIES
    finalProps.putProperties(profile,specialSettingNames());
    
    // COMPUTE PROPERTIES THAT ARE AFFECTED BY POLICY
    {
      GetProperty serverProps = ServerAdmin.getServerDataInterpreter().
          getPropertiesWithDefaults();
      
      // The record's serverdigestson_initial takes precedence. Without it, the server's
      // selfreg_subscribe_digest (with defaults applied) is used, and true is the value when
      // neither is set.
      boolean serverDigestsOn = SimpleProperties.loadBoolean(
          profile,
          "serverdigestson_initial",
          SimpleProperties.loadBoolean(
              serverProps,
              "selfreg_subscribe_digest",
              // global default for subscription
              true));
      SimpleProperties.saveBoolean(finalProps,"serverdigestson",serverDigestsOn);
    }
    
    
    return finalMap;
  }
  
  private final void initializeUser() {
    newUserResult().user =  Engine.atoms.getUser(getNewUserId());
  }
  
  protected abstract int getNewUserId();
  protected abstract String getNewUserUuid();
  
  protected abstract String getNewUserPrincipalEncoding();
  
  
  
  
  
  /* --------------------------------------------------------------------------
  ** VALIDATION.
  ** ----------------------------------------------------------------------- */
  
  private final void validateUserNameX()
    throws UserCreationException
  {
    // A missing name fails before the collision lookup runs.
    if(record.newUser.name==null) {
      throw new UserCreationException(
          i18n.core("error_message_new_user_no_name"),
          3);
    }
    
    // check for collision
    UserAdmin.UserNameError error = UserAdmin.getUserNameError(
        record.newUser.name,
        -1);
    // Only NONE passes. A COLLISION becomes the more specific UserNameCollisionException, and
    // every other error type becomes a plain UserCreationException with the lookup's message.
    switch(error.getType())
    {
      case NONE :
        break;
      case COLLISION :
        throw new UserNameCollisionException(error.getMessage(),record.newUser.name);
      default :
        throw new UserCreationException(
            error.getMessage(),
            3);
    }
  }
  
  protected final void validatePrincipalEncodingX()
      throws UserCreationException
  {
    // This rejects any encoding the client supplies that TractionType recognises as built-in. A
    // null encoding is left to the check's own handling and may later be filled in by
    // getNewUserPrincipalEncoding.
    if(TractionType.isTractionTypePrincipalEncoding(record.principalEncoding)) {
      throw new UserCreationException(
          "The principal encoding \""+record.principalEncoding+
          "\" cannot be used for a new user account. "
          +"This is a built-in Traction-type principal encoding. "
          +"Only one such encoding is valid for a given user account, "
          +"and that single valid encoding must be assigned automatically. "
          +"Use the principalEncoding field on the UserField of a NewUserRecord "
          +"for external security principal encodings only.");
    }
  }
  
  /**
   * Runs first in validateCustomRecordProperties, before the name and encoding checks.
   */
  protected abstract void checkUserIdX()
    throws UserCreationException;
}
