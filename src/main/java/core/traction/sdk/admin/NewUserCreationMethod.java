package core.traction.sdk.admin;

/**
 * The different ways in which new user accounts may be created in the system.
 */
public enum NewUserCreationMethod {
  /**
   * An administrator creates a general user account.
   */
  ADMIN_GENERAL(false, false, false),
  
  /**
   * An administrator creates a user account for an external principal.
   */
  ADMIN_EXTERNAL_PRINCIPAL(false, true, false),
  
  /**
   * The new user registers itself.
   */
  SELF_REGISTRATION(true, false, false),
  
  /**
   * A user account is created for a general invitation.
   */
  INVITATION_GENERAL(false, false, true),
  
  /**
   * A user account is created for an invitation of an external principal.
   */
  INVITATION_FOR_EXTERNAL_PRINCIPAL(false, true, true),
  
  /**
   * A user account is created on the first login of an external principal.
   */
  FIRST_LOGIN_FOR_EXTERNAL_PRINCIPAL(true, true, false);
  
  /**
   * The first boolean value indicates whether the actor is the "new user" itself.  If
   * <code>true</code>, then a "self" process is being followed; if <code>false</code>, then an administrative
   * process is being followed.
   */
  private final boolean asSelf;
  
  /**
   * The second boolean value indicates whether an external (non-native) principal is being utilized.
   */
  private final boolean externalPrincipal;
  
  /**
   * The third boolean value indicates whether the method is some kind of invitation or not.
   */
  private final boolean invitation;
  
  /**
   * Defines a new user creation method.
   * 
   * @param asSelf
   *          Is the actor the "new user" itself? If <code>true</code>, then a "self" process is being followed;
   *          if <code>false</code>, then an administrative process is being followed.
   * @param externalPrincipal
   *          Is an external (non-native) principal being utilized?
   * @param invitation
   *          Is the method some kind of invitation or not?
   */
  private NewUserCreationMethod(boolean asSelf, boolean externalPrincipal, boolean invitation) {
    // The three flags are independent, but the six constants use only six of the eight
    // combinations; self-registration and first-login are the only "self" methods, and no "self"
    // method is also an invitation.
    this.asSelf = asSelf;
    this.externalPrincipal = externalPrincipal;
    this.invitation = invitation;
  }
  
  /**
   * Is this a self operation, as opposed to an administrative operation?
   * 
   * @return <code>true</code> if the operation is being performed in a "self" manner, <code>false</code> if
   *         in an administrative manner.
   */
  public final boolean asSelf() {
    // Callers use this to decide whether the context user or a placeholder stands as the creator
    // of the record.
    return this.asSelf;
  }
  
  /**
   * Is this accounting for a new user that will be based upon an external (non-native) principal?
   * 
   * @return <code>true</code> if an external principal is utilized, <code>false</code> otherwise.
   */
  public final boolean isForExternalPrincipal() {
    // True for both administrator-created and invitation accounts tied to an external principal,
    // and for first login.
    return this.externalPrincipal;
  }
  
  /**
   * Is this accounting for some kind of new user invitation?
   * 
   * @return <code>true</code> if it is some kind of invitation, <code>false</code> otherwise.
   */
  public final boolean isInvitation() {
    // True only for the two invitation constants; invitation properties are applied only when no
    // custom principal is set.
    return this.invitation;
  }
  
}
