package com.bralatix.sdk.event;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>A simple event listener that forwards each event received by this view as a type-safe event object
 * to the corresponding type-safe method.
 * <p>Subclasses override the methods for the events they are interested in; all other events are ignored.
 */
public class SimpleEventListener extends TractionView
{
  /**
   * Takes the view assembly unchanged; each event is dispatched from generate(), not from the
   * constructor.
   */
  public SimpleEventListener(ViewAssembly assembly)
  {
    super(assembly);
  }
  
  /**
   * {@inheritDoc}
   * <p>Note that this implementation delegates to the type-safe event method matching the event name.
   */
  @Override
  public void generate() throws IOException
  {
    context.getUrl();
    
    // Both the event name and the data for the type-safe event objects come from the request's
    // event context.
    EventContext eventContext = context.getRequest().getEventContext();
    String event = eventContext.getEvent();
    
    // A null, empty or whitespace-only event name is rejected before dispatch. This also keeps a
    // null name out of the string switch, which would otherwise throw a NullPointerException.
    if (StringUtils.isBlank(event))
    {
      throw new MessageException("No event was sent to " + this + ".");
    }
    
    // Only AuthenticationException is translated here. Other exceptions raised by a handler,
    // including IOException-free runtime failures, propagate unchanged.
    try
    {
      // Handlers run after the blank check, so generateImpl always receives a non-blank event
      // name.
      generateImpl(eventContext, event);
    }
    catch (AuthenticationException e)
    {
      // The user running the view lacks sufficient permissions.
      throw new MessageException("The user running " + this + " does not have sufficient permissions.", e);
    }
  }
  
  /**
   * Dispatches the event to its type-safe handler method.
   * @param eventContext The {@link EventContext} for the event.
   * @param event The event name from the {@link EventContext}.
   *
   * @throws AuthenticationException If the user lacks sufficient permissions.
   */
  private final void generateImpl(EventContext eventContext, String event) throws AuthenticationException
  {
    // Matching is exact and case-sensitive. An event name with different case or surrounding
    // spaces falls through to the default branch and is only logged.
    switch (event)
    {
      case "init":
        init(new InitEvent(context, eventContext));
        break;
      // Entry events pass the entry source id, file events the file source, user events the user
      // source and project events the project source. A new case must use the getter that matches
      // its event family.
      case "post":
        entryPosted(new PostEvent(context, eventContext, eventContext.getSource()));
        break;
      case "edit":
        entryEdited(new EditEvent(context, eventContext, eventContext.getSource()));
        break;
      case "erase":
        entriesErased(new EraseEvent(context, eventContext, eventContext.getSource()));
        break;
      case "before_erase":
        entryAboutToBeErased(new BeforeEraseEvent(context, eventContext, eventContext.getSource()));
        break;
      case "email":
        entriesEmailed(new EmailEvent(context, eventContext, eventContext.getSource()));
        break;
      case "reclassify":
        entriesReclassified(new ReclassifyEvent(context, eventContext, eventContext.getSource()));
        break;
      case "publish":
        entriesPublished(new PublishEvent(context, eventContext, eventContext.getSource()));
        break;
      case "unpublish":
        entriesUnpublished(new UnpublishEvent(context, eventContext, eventContext.getSource()));
        break;
      case "lock":
        entriesLocked(new LockEvent(context, eventContext, eventContext.getSource()));
        break;
      case "unlock":
        entriesUnlocked(new UnlockEvent(context, eventContext, eventContext.getSource()));
        break;
      case "hide":
        entriesHidden(new HideEvent(context, eventContext, eventContext.getSource()));
        break;
      case "show":
        entriesShown(new ShowEvent(context, eventContext, eventContext.getSource()));
        break;
      case "file_create":
        fileCreated(new FileCreateEvent(context, eventContext, eventContext.getFileSource()));
        break;
      case "file_edit":
        fileEdited(new FileEditEvent(context, eventContext, eventContext.getFileSource()));
        break;
      case "file_delete":
        fileDeleted(new FileDeleteEvent(context, eventContext, eventContext.getFileSource()));
        break;
      case "file_status_change":
        fileStatusChanged(new FileStatusChangeEvent(context, eventContext, eventContext.getFileSource()));
        break;
      // A move is the only event that also carries a destination and a directory flag. The same
      // handler therefore receives both file and directory moves.
      case "file_move":
        fileMove(new FileMoveEvent(context, eventContext, eventContext.getFileSource(),
          eventContext.getFileMoveDestination(), eventContext.isFileDirectory()));
        break;
      case "directory_create":
        directoryCreated(new DirectoryCreateEvent(context, eventContext, eventContext.getFileSource()));
        break;
      case "user_create":
        userCreated(new UserCreateEvent(context, eventContext, eventContext.getUserSource()));
        break;
      case "user_edit_settings":
        userSettingsChanged(new UserSettingsEditEvent(context, eventContext, eventContext.getUserSource()));
        break;
      case "user_edit_name":
        userNameChanged(new UserNameEditEvent(context, eventContext, eventContext.getUserSource()));
        break;
      case "user_toggle_active":
        userActiveStatusToggled(new UserActiveToggleEvent(context, eventContext, eventContext.getUserSource()));
        break;
      case "project_create":
        projectCreated(new ProjectCreateEvent(context, eventContext, eventContext.getProjectSource()));
        break;
      case "project_edit_settings":
        projectSettingsChanged(new ProjectSettingsEditEvent(context, eventContext, eventContext.getProjectSource()));
        break;
      case "project_edit_name":
        projectNameChanged(new ProjectNameEditEvent(context, eventContext, eventContext.getProjectSource()));
        break;
      case "project_toggle_active":
        projectActiveStatusToggled(new ProjectActiveToggleEvent(context, eventContext, eventContext.getProjectSource()));
        break;
      case "project_delete":
        projectDeleted(new ProjectDeleteEvent(context, eventContext, eventContext.getProjectSource()));
        break;
      // Unknown events are not an error, so new server-side event names do not break existing
      // listeners. They only produce a debug line naming this class and its configuration.
      default:
        // Unknown event types are only logged.
        Debug.event.println(getClass().getName() + ":" + config + " does not handle events of type " + event + ".");
        break;
    }
  }
  
  /**
   * {@inheritDoc}
   * <p>Note that this implementation returns <code>0</code>.
   */
  @Override
  public int getVolumeIndex()
  {
    // Every listener built on this class reports volume index 0 unless a subclass overrides this.
    return 0;
  }
  
  /**
   * Handles the <em>init</em> event.
   * @param event The <em>init</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void init(InitEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>post</em> event, fired when a new {@link Entry} is posted.
   * @param event The <em>post</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void entryPosted(PostEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>edit</em> event, fired when an {@link Entry} is edited.
   * @param event The <em>edit</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void entryEdited(EditEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>erase</em> event, fired when entries are erased.
   * @param event The <em>erase</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void entriesErased(EraseEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>before_erase</em> event, fired when an {@link Entry} is about to be erased.
   * @param event The <em>before_erase</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void entryAboutToBeErased(BeforeEraseEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>email</em> event, fired when entries are emailed.
   * @param event The <em>email</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void entriesEmailed(EmailEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>reclassify</em> event, fired when entries are reclassified.
   * @param event The <em>reclassify</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void entriesReclassified(ReclassifyEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>publish</em> event, fired when entries are published.
   * @param event The <em>publish</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void entriesPublished(PublishEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>unpublish</em> event, fired when entries are unpublished.
   * @param event The <em>unpublish</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void entriesUnpublished(UnpublishEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>lock</em> event, fired when entries are locked.
   * @param event The <em>lock</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void entriesLocked(LockEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>unlock</em> event, fired when entries are unlocked.
   * @param event The <em>unlock</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void entriesUnlocked(UnlockEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>hide</em> event, fired when entries are hidden.
   * @param event The <em>hide</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void entriesHidden(HideEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>show</em> event, fired when hidden entries are shown again.
   * @param event The <em>show</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void entriesShown(ShowEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>file_create</em> event, fired when a file is created.
   * @param event The <em>file_create</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void fileCreated(FileCreateEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>file_edit</em> event, fired when a file is edited.
   * @param event The <em>file_edit</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void fileEdited(FileEditEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>file_delete</em> event, fired when a file is deleted.
   * @param event The <em>file_delete</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void fileDeleted(FileDeleteEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>file_status_change</em> event, fired when the status of a file changes.
   * @param event The <em>file_status_change</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void fileStatusChanged(FileStatusChangeEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>file_move</em> event, fired when a file or directory is moved.
   * @param event The <em>file_move</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void fileMove(FileMoveEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>directory_create</em> event, fired when a directory is created.
   * @param event The <em>directory_create</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void directoryCreated(DirectoryCreateEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>user_create</em> event, fired when a {@link User} is created.
   * @param event The <em>user_create</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void userCreated(UserCreateEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>user_edit_settings</em> event, fired when a {@link User}'s settings are changed.
   * @param event The <em>user_edit_settings</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void userSettingsChanged(UserSettingsEditEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>user_edit_name</em> event, fired when a {@link User}'s name is changed.
   * @param event The <em>user_edit_name</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void userNameChanged(UserNameEditEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>user_toggle_active</em> event, fired when a {@link User}'s active status is toggled.
   * @param event The <em>user_toggle_active</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void userActiveStatusToggled(UserActiveToggleEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>project_create</em> event, fired when a project is created.
   * @param event The <em>project_create</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void projectCreated(ProjectCreateEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>project_edit_settings</em> event, fired when a project's settings are changed.
   * @param event The <em>project_edit_settings</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void projectSettingsChanged(ProjectSettingsEditEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>project_edit_name</em> event, fired when a project's name is changed.
   * @param event The <em>project_edit_name</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void projectNameChanged(ProjectNameEditEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>project_toggle_active</em> event, fired when a project's active status is toggled.
   * @param event The <em>project_toggle_active</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void projectActiveStatusToggled(ProjectActiveToggleEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Handles the <em>project_delete</em> event, fired when a project is deleted.
   * @param event The <em>project_delete</em> event.
   *
   * @throws AuthenticationException If the user running the view lacks sufficient permissions.
   */
  public void projectDeleted(ProjectDeleteEvent event) throws AuthenticationException
  {
    // Ignore by default.
  }
  
  /**
   * Returns the current {@link EventContext} of the view's request.
   * @return The {@link EventContext}, or <code>null</code> if none was set on the request.
   */
  public EventContext getEventContext()
  {
    // This may return null when no event context was set. Callers outside generate() must check
    // for that, as the two helpers below do.
    return context.getRequest().getEventContext();
  }
  
  /**
   * Returns the author {@link User} of the current {@link EventContext}.
   * <p>Equivalent to calling <code>getEventContext().getAuthorUser()</code>.
   * @return The author {@link User}, or <code>null</code> if no event context was set on the request.
   */
  public User getAuthorUser()
  {
    EventContext eventContext = getEventContext();
    // Null-safe: a missing event context yields null instead of a NullPointerException.
    return ((eventContext != null) ? eventContext.getAuthorUser() : null);
  }
  
  /**
   * Returns the {@link Date} of the current {@link EventContext}.
   * <p>Equivalent to calling <code>getEventContext().getDate()</code>.
   * @return The event {@link Date}, or <code>null</code> if no event context was set on the request.
   */
  public Date getEventDate()
  {
    EventContext eventContext = getEventContext();
    // Null-safe in the same way as getAuthorUser().
    return ((eventContext != null) ? eventContext.getDate() : null);
  }
}
