package core.traction.journal.record.processor;

import core.traction.journal.admin.event.AdminEventManager;
import core.traction.journal.admin.event.PropertyChangeEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends property-change notifications for a batch of settings changes.
 * Exceptions thrown by listeners are added to the result as non-fatal
 * exceptions.
 */
public final class SafePropertyChangeNotificationManager<D,T>
{
  private final D dbManager;
  private final T target;
  private final AdminEventManager<D,T> events;
  private final SettingsChangeRecordProcessor.Result result;
  private final Map<String,String> settingsChanges;

  public SafePropertyChangeNotificationManager(
      D dbManager,
      T target,
      Map<String,String> settingsChanges,
      SettingsChangeRecordProcessor.Result result,
      AdminEventManager<D,T> events)
  {
    this.dbManager = dbManager;
    this.target = target;
    // The changes are copied, so later edits to the caller's map do not affect this batch.
    this.settingsChanges = new HashMap<String,String>(settingsChanges);
    this.result = result;
    this.events = events;
  }
  
  public final void run()
  {
    boolean notified = false;
    for(Map.Entry<String,String> entry : settingsChanges.entrySet()) {
      // notified records whether any entry was sent.
      notified |= safeNotifyPropertyChange(entry.getKey(),entry.getValue());
    }
    if(notified) {
      // follow the batch with a null change notification
      safeNotifyPropertyChange(null,null);
    }
  }
  
  private final boolean safeNotifyPropertyChange(String name, String value)
  {
    // Only RuntimeExceptions are caught. They become non-fatal exceptions on the result, so the
    // remaining notifications still run.
    try {
      events.notifyPropertyChange(
          target,
          new PropertyChangeEvent<>(dbManager,name,value));
      return true;
    }
    catch(RuntimeException e) {
      result.addException(e);
      return false;
    }
  }
}
