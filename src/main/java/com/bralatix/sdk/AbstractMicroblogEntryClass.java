/*
 * Wraps the author, comment and edit checks of EntryClass so each returns false for any user
 * without a named account and otherwise defers to the inherited rule; the account test runs first,
 * so the parent check is skipped for other users.
 */
package com.bralatix.sdk;

/**
 * Entry class that only allows named accounts to author, comment on
 * and edit entries.
 */
public abstract class AbstractMicroblogEntryClass extends EntryClass {

  public AbstractMicroblogEntryClass(Configuration config) {
    super(config);
  }

  @Override
  public boolean canAuthor(Context context, Project project) {
    return context.getUser().isNamedAccount() 
      && super.canAuthor(context, project);
  }

  @Override
  public boolean canComment(Context context, 
                            TractionId targetId, 
                            Project project) {
    return context.getUser().isNamedAccount() 
      && super.canComment(context, targetId, project);
  }
    
  @Override
  public boolean canEdit(Context context, TractionId id) {
    return context.getUser().isNamedAccount() 
      && super.canEdit(context, id);
  }

}
