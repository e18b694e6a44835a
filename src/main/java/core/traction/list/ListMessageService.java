/*
 * Keeps websocket clients up to date on list changes and carries out the list edits that cause
 * them. ListChangeEvents posted on Engine.events reach onListChange, which queues one task per
 * registration on that list. Each task runs on a separate thread as the socket's user, applies the
 * registration's view settings to its context and posts a ListChangeMessageEvent. moveListItem,
 * resetListOrder and modifyWorklist change stored state first and then post a ListChangeEvent, so
 * editors hear of their own changes by the same path. When a socket registers or unregisters, the
 * handler sends watcher updates to the other sockets on the affected lists.
 */
package core.traction.list;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.bralatix.gwt.traction.client.MoveListItemOperation;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.OrderedListIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.OrderedListUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.event.ListChangeEvent;
import core.traction.event.ListChangeMessageEvent;
import core.traction.event.ServerMessageEvent;
import core.traction.journal.atom.User_;
import core.traction.server.jetty.TractionWebSocketEndpoint;
import core.traction.util.task.RequestTaskService;
import core.traction.ws.ContentRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class ListMessageService {
  
  /**
   * Building this instance runs the constructor, which subscribes it to Engine.events and installs
   * the registration handler, so calling the empty init() forces class initialization and thus
   * that wiring.
   */
  private static final ListMessageService instance = new ListMessageService();
  
  
  /**
   * Order function handed to setOrder by moveListItem; it maps the stored list of member fqids to
   * the new order.
   */
  private static final class ListOrderModifier implements UnaryOperator<List<Long>> {
    
    private final Entry selected;
    private final Entry previous;
    private final Entry next;
    
    private ListOrderModifier(Entry selected, Entry previous, Entry next) {
      this.selected = selected;
      this.previous = previous;
      this.next = next;
    }
    
    @Override
    public final List<Long> apply(List<Long> curOrder) {
      // Placement is keyed only on the fqid of the entry after the drop point; the result is then
      // pruned in place, so it must be a mutable list.
      List<Long> newOrder = OrderedListIterator.insertBefore(curOrder, getSelectedFqid(), getNextFqid());
      removeErasedEntries(newOrder);
      return newOrder;
    }
    
    /**
     * moveListItem rejects a null selected entry before building this modifier, so on that path
     * this returns a real fqid.
     */
    private final Long getSelectedFqid() {
      if (selected == null) return null;
      return selected.getTractionId().getFqid();
    }
    
    private final Long getPreviousFqid() {
      if (previous == null) return null;
      return previous.getTractionId().getFqid();
    }
    
    private final Long getNextFqid() {
      if (next == null) return null;
      return next.getTractionId().getFqid();
    }
    
  }
  
  /**
   * Order function for separators: appends the separator's fqid when adding and deletes it when
   * removing.
   */
  private static final class ListSeparatorOrderModifier implements UnaryOperator<List<Long>> {
    
    private final Entry separator;
    private final boolean add;
    
    private ListSeparatorOrderModifier(Entry separator, boolean add) {
      this.separator = separator;
      this.add = add;
    }
    
    @Override
    public final List<Long> apply(List<Long> curOrder) {
      // Works on a LinkedList copy, so the caller's list is left unchanged and add and remove are
      // both supported.
      List<Long> newOrder = new LinkedList<>(curOrder);
      Long fqid = separator.getTractionId().getFqid();
      if (add) {
        // The contains check keeps a separator from appearing twice; adding one already present
        // leaves the order as it was.
        if (!newOrder.contains(fqid)) newOrder.add(fqid);
      } else {
        // fqid is a Long, so remove(Object) deletes the first equal element rather than treating
        // the value as an index.
        newOrder.remove(fqid);
      }
      removeErasedEntries(newOrder);
      return newOrder;
    }
    
  }
  
  /** Removes entries whose versions have all been erased from an order. */
  private static final void removeErasedEntries(List<Long> fqids) {
    // Changes the list in place; for example, order [5, 7, 9] where every version of 7 is erased
    // becomes [5, 9].
    fqids.removeIf((fqid) -> Engine.meta.areAllVersionsErased(fqid));
  }
  
  public static final ListMessageService getInstance() {
    return instance;
  }
  

  public static final void init() { }
  
  
  /**
   * Both callbacks send watcher updates for the lists whose registrations changed, skipping the
   * socket that made the change.
   */
  private final ContentRegistry.Handler<ListContext,ListRegistration> listRegistrationHandler = new ContentRegistry.Handler<ListContext,ListRegistration>() {

    @Override
    public final void onRegister(TractionWebSocketEndpoint websocket, ListRegistration newRegistration, List<ListContext> changedTargets) {
      updateListWatchers(changedTargets, websocket);
    }

    @Override
    public final void onUnregister(TractionWebSocketEndpoint websocket, List<ListContext> changedTargets) {
      updateListWatchers(changedTargets, websocket);
    }
    
  };
  
  
  public ListMessageService() {
    Engine.events.register(this);
    ListRegistration.setHandler(listRegistrationHandler);
  }
  

  /**
   * Sends a sync event without member fqids, so the other clients get only fresh watcher and
   * ordered values.
   */
  private void updateListWatchers(List<ListContext> lists, TractionWebSocketEndpoint skip) {
    for (ListContext list : lists) {
      List<ListRegistration> regs = ListRegistration.get(list);
      for (ListRegistration reg : regs) {
        if (!reg.getWebSocket().equals(skip)) {
          // There is no need to deliver new watcher information to the user that just changed the registration.
          sendEventMessage(ListChangeEvent.newSync(list), reg, false);
        }
      }
    }
  }
  
  
  /**
   * Only the eight listed operations are delivered to watchers, each with the full member list;
   * other operations are dropped. Exceptions are logged and not thrown back to the poster.
   */
  @Subscribe
  public final void onListChange(ListChangeEvent event) {
    try {
      Debug.lists.println("ListChangeEvent: ", event);
      ListContext listContext = event.getListContext();
      switch (event.getOperation()) {
        case MOVE:
        case EDIT:
        case ADD:
        case REMOVE:
        case DELETE:
        case DONE:
        case TODO:
        case RESET:
        {
          List<ListRegistration> regs = ListRegistration.get(listContext);
          Debug.lists.println(regs.size()+" listening for changes to "+listContext);
          for (ListRegistration reg : regs) {
            sendEventMessage(event, reg, true);
          }
          break;
        }
        default:
          break;
      }
    } catch (Exception e) {
      Debug.logError(e, "Problem in ListChangeEvent handling");
    }
  }
  
  
  /**
   * Captures the socket and its user now, then does the work later on a separate thread as that
   * user, timed by Meter.listEventSent.
   */
  private final void sendEventMessage(ListChangeEvent event, ListRegistration reg, boolean includeFqids) {
    TractionWebSocketEndpoint websocket = reg.getWebSocket();
    User_ user = websocket.getUser();
    RequestTaskService.enqueueInSeparateThreadAsUser(user, (context) -> Meter.listEventSent.time(() -> {
        ListContext listContext = event.getListContext();
        // Must come before getOrderedMembers and the indicator, since it sets the drafts mode,
        // search and URL that this client registered.
        reg.apply(context);
        
        ListChangeMessageEvent msg = new ListChangeMessageEvent(event, context.getUser().getId(), websocket);
        if (includeFqids) {
          List<Long> fqids = listContext.getType().getOrderedMembers(context, listContext);
          List<String> fqidStrings = fqids.stream().map(NativeTypeConversion::longToString).collect(Collectors.toList());
          msg.setFqids(fqidStrings);
          if (event.getOperation() == ListChangeEvent.Operation.RESET)
            msg.setModified(fqidStrings);  // On reset, all members are reported as modified.
          msg.setIndicator(event.getIndicatorHtml(context));
          // True when the reading user is the event's editor.
          msg.setMine(context.getUser().equals(event.getEditor()));
        }
        msg.setWatchers(ListRegistration.getWatchers(listContext));
        msg.setOrdered(listContext.isOrdered(context));
        Engine.events.post(msg);
        Debug.lists.println("Notifying user="+context.getUser()+" of change to "+listContext.getName());
    }));
  }
  
  
  /**
   * Resolves the list and the three entry ids, applies the new order, then posts a MOVE event. A
   * missing or negative id gives a null entry, and only the selected entry is required.
   */
  public void moveListItem(Context context, MoveListItemOperation move) throws AuthenticationException, SubmitException, AdminOperationException {
    ListContext list = context.getSdkFactory().createListContext(move.getListContext());
    if (!list.isValid()) throw new GenericNotFoundMessageException("No list specified.");
    Entry selected;
    Entry previous;
    Entry next;
    try {
      selected = getEntry(context, move.selectedId);
      if (selected == null) throw new MessageException("No entry was designated to move.");
      previous = getEntry(context, move.previousId);
      next = getEntry(context, move.nextId);
    } catch (DraftNotVisibleException e) {
      // A draft the user cannot see becomes a user-facing MessageException; other journal failures
      // become runtime exceptions.
      throw new MessageException(e);
    } catch (JournalException e) {
      throw TractionRuntimeException.fromException(e);
    }
    // The order is stored before the event is posted, so watchers reading members in onListChange
    // see the new order.
    list.getType().setOrder(context, list, new ListOrderModifier(selected, previous, next));
    Engine.events.post(ListChangeEvent.newMove(list, selected.getTractionId(), context.getUser()));
  }
  
  
  public static final void modifyListSeparators(Context context, TractionId separatorId, boolean add) throws SubmitException, AdminOperationException, AuthenticationException {
    Entry separator;
    try {
      // Loads the separator with a clean journal request, and finds its list from the separator
      // itself.
      separator = context.getJournal().getEntry(separatorId, context.createCleanJournalRequest());
    } catch (DraftNotVisibleException e) {
      throw new MessageException(e);
    } catch (JournalException e) {
      throw TractionRuntimeException.fromException(e);
    }
    ListContext list = OrderedListUtil.getListContextOfSeparator(separator);
    if (list == null || !list.isValid()) throw new GenericNotFoundMessageException("Failed to find the list for separator "+separator+".");
    ListSeparatorOrderModifier modifier = new ListSeparatorOrderModifier(separator, add);
    list.getType().setSeparatorOrder(context, list, modifier);
  }
  
  
  /**
   * A negative parse result, including the Long.MIN_VALUE default, means no entry. Otherwise the
   * fqid is mapped to an entry id through Engine.atoms, and the entry is read with a clean journal
   * request.
   */
  private static final Entry getEntry(Context context, String fqidSpec) throws AuthenticationException, JournalException {
    long fqid = NativeTypeConversion.string2long(fqidSpec, Long.MIN_VALUE);
    if (fqid < 0L) return null;
    return context.getJournal().getEntry(Engine.atoms.getEntryId(fqid).getOriginal(), context.createCleanJournalRequest());
  }
  
  
  /**
   * A null list returns without effect. After the reset, the RESET event makes each watcher
   * receive every member as modified.
   */
  public void resetListOrder(Context context, String listContextEncoding) throws AuthenticationException, SubmitException, AdminOperationException {
    ListContext list = context.getSdkFactory().createListContext(listContextEncoding);
    if (list == null) return;
    list.getType().resetOrder(context, list);
    Engine.events.post(ListChangeEvent.newReset(list, context.getUser()));
  }
  
  
  /**
   * Permission is checked before anything else, and a negative fqid does nothing. Only "add" and
   * "remove" act; any other method returns after the link text is built.
   */
  @SuppressWarnings("deprecation")
  public void modifyWorklist(Context context, String method, User user, long fqid, boolean sendConfirmationMessage, boolean fireWorklistAddEvent) {
    if (!user.getPermissions(context).canManageWorklist()) throw new MessageException("Sorry, but you do not have permission to manage this worklist.");
    if (fqid < 0L) return; // No action.
    
    TractionId id = Engine.atoms.getEntryId(fqid);
    String linkTextHtml = id.getName();
    try {
      Entry entry = context.getJournal().getEntry(id, context.getDefaultJournalRequest());
      // If the entry cannot be read, the link text falls back to the id's name.
      linkTextHtml = entry.getTitleHtmlText();
    } catch (AuthenticationException | JournalException e) {
      Debug.logWarning(Debug.lists, e, "Failed to retrieve single entry link text for "+id);
    }
    String linkToId = "<a class=\"status-bar-entry-title\" href=\""+context.getUrl().getUrlGenerator().permalink(id)+"\">"+linkTextHtml+"</a>";
    String sdlTemplate;
    ListChangeEvent.Operation operation;
    String message;
    String targetUserMessage;
    switch (method) {
      case "add":
        sdlTemplate = "com.bralatix.sdl.tasks.worklist#add-to-user";
        operation = ListChangeEvent.Operation.ADD;
        // Acting on your own worklist sends one message; acting on another user's worklist also
        // tells that user who did it.
        if (context.getUser().equals(user)) {
          message = i18n.core("status_message_my_worklist_add", new Object[] { linkToId });
          targetUserMessage = null;
        } else {
          message = i18n.core("status_message_other_worklist_add", new Object[] { linkToId, user.getDisplayName() });
          targetUserMessage = i18n.core("status_message_admin_worklist_add", new Object[] { linkToId, context.getUser().getDisplayName() });
        }
        break;
      case "remove":
        sdlTemplate = "com.bralatix.sdl.tasks.worklist#remove-from-user";
        operation = ListChangeEvent.Operation.REMOVE;
        if (context.getUser().equals(user)) {
          message = i18n.core("status_message_my_worklist_remove", new Object[] { linkToId });
          targetUserMessage = null;
        } else {
          message = i18n.core("status_message_other_worklist_remove", new Object[] { linkToId, user.getDisplayName() });
          targetUserMessage = i18n.core("status_message_admin_worklist_remove", new Object[] { linkToId, context.getUser().getDisplayName() });
        }
        break;
      default:
        return; // Unknown action; no effect.
    }
    SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, sdlTemplate);
    evaluator.setVariables(ImmutableMap.of("fqid", String.valueOf(fqid), "userid", String.valueOf(user.getId())));
    try {
      // A failed evaluation is logged and stops the method, so no event or status message goes
      // out.
      evaluator.evalIgoringOutput();
    } catch (IOException e) {
      Debug.logError(e, "Failed to evaluate "+evaluator);
      return;
    }
    // Removals always post an event, while additions post one only when fireWorklistAddEvent is
    // set.
    if (operation != ListChangeEvent.Operation.ADD || fireWorklistAddEvent) {
      ListContext_ listContext = (ListContext_)OrderedListUtil.createListContextForWorklist(context, user.getId());
      ListChangeEvent event = new ListChangeEvent(listContext, operation);
      event.setTractionIds(id);
      // The editor is the worklist owner, not the acting user, so mine is true on the owner's
      // clients.
      event.setEditor(user);
      Engine.events.post(event);
    }
    if (sendConfirmationMessage) {
      sendStatusMessage(context.getUser().getId(), message);
    }
    if (targetUserMessage != null) {
      sendStatusMessage(user.getId(), targetUserMessage);
    }
  }
  
  
  public void addToWorklist(Context context, User user, long fqid, boolean sendConfirmationMessage, boolean fireWorklistAddEvent) {
    modifyWorklist(context, "add", user, fqid, sendConfirmationMessage, fireWorklistAddEvent);
  }
  
  public void removeFromWorklist(Context context, User user, long fqid, boolean sendConfirmationMessage) {
    // Passing false has no effect here, since removals post their event regardless.
    modifyWorklist(context, "remove", user, fqid, sendConfirmationMessage, false);
  }
  
  
  /**
   * Status messages hide themselves after 5 seconds by default.
   */
  public void sendStatusMessage(int userId, String message) {
    sendStatusMessage(userId, message, 5);
  }
  public void sendStatusMessage(int userId, String message, int autoHideAfterSeconds) {
    HashMap<String,String> data = new HashMap<String,String>();
    data.put("message", message);
    data.put("auto_hide_after_seconds", NativeTypeConversion.intToString(autoHideAfterSeconds));
    // The message and the hide delay go to the client as strings in a "status-message" event
    // addressed by user id.
    ServerMessageEvent response = new ServerMessageEvent("status-message", userId, data);
    Engine.events.post(response);
  }
  
}
