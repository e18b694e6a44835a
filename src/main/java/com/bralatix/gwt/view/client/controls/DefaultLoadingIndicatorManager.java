/*
 * Tracks pending load requests and shows the slow-loading display only while at least one of them
 * has been reported slow. show() returns a registration that starts in the loading tracker; onSlow
 * moves it to the slow tracker, and onCompleted removes it from whichever tracker holds it. Each
 * tracker runs a hook when it goes from empty to non-empty and when it becomes empty again, and
 * the slow tracker's hooks show or hide the Display and swap the document's loading and idle
 * classes. Disabling clears both trackers and expires their registrations; while disabled, show()
 * hands out a no-op registration and reports change nothing.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.LoadingRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the "live" loading indicators shown to the user.
 *
 */
public final class DefaultLoadingIndicatorManager implements LoadingIndicatorManager {

  /**
   * Hooks run only on transitions. For example, add A runs onFirstAdded, add B does nothing,
   * remove A does nothing, and remove B runs onLastRemoved. Removing a request that is not held
   * returns false and runs no hook.
   */
  private static abstract class Tracker {
    private final List<LoadingRegistrationImpl> requests =
        new ArrayList<LoadingRegistrationImpl>();
    public final int size() {
      return requests.size();
    }
    public final void add(LoadingRegistrationImpl request) {
      if (requests.isEmpty()) {
        onFirstAdded();
      }
      requests.add(request);
    }
    public final boolean remove(LoadingRegistrationImpl request) {
      final boolean removed = requests.remove(request);
      if (removed && requests.isEmpty()) {
        onLastRemoved();
      }
      return removed;
    }
    /**
     * Expires every registration before clearing, so later onSlow or onCompleted calls from those
     * registrations are ignored; onLastRemoved runs once, and only if the tracker held something.
     */
    public final void removeAll() {
      if (!requests.isEmpty()) {
        for (LoadingRegistrationImpl request : requests) {
          request.expire();
        }
        requests.clear();
        onLastRemoved();
      }
    }
    abstract void onFirstAdded();
    abstract void onLastRemoved();
  }

  private static enum LoadingState {
    LOADING, SLOW, COMPLETE

  }

  public static final DefaultLoadingIndicatorManager createDefault() {
    return new DefaultLoadingIndicatorManager(new CssSlowLoadingDisplay());
  }

  public static final DefaultLoadingIndicatorManager createCustom(Display display) {
    return new DefaultLoadingIndicatorManager(display);
  }

  /**
   * Builds the plain JavaScript snapshot that getState returns.
   */
  private static native JavaScriptObject createStateObject(boolean enabled, int loadingCount, int slowCount) /*-{
    return {
      enabled: enabled,
      loading: loadingCount,
      slow: slowCount
    };
  }-*/;

  private final class LoadingRegistrationImpl implements LoadingRegistration {

    /**
     * Moves only forward, LOADING to SLOW to COMPLETE; repeated or late reports are ignored.
     */
    private LoadingState state = LoadingState.LOADING;

    @Override
    public final void onSlow() {
      if (this.state == LoadingState.LOADING) {
        this.state = LoadingState.SLOW;
        DefaultLoadingIndicatorManager.this.onSlow(this);
      }
    }

    @Override
    public final void onCompleted() {
      if (this.state == LoadingState.LOADING) {
        state = LoadingState.COMPLETE;
        onLoadComplete(this);
      } else if (this.state == LoadingState.SLOW) {
        state = LoadingState.COMPLETE;
        onSlowLoadComplete(this);
      }
    }

    /**
     * Binds both methods to this registration so that JavaScript callers can call them detached
     * and still reach the right instance.
     */
    @Override
    public final native JavaScriptObject toNative() /*-{
      return {
        onSlow: $wnd.traction.utils.bind(this, this.@com.bralatix.gwt.view.client.controls.DefaultLoadingIndicatorManager.LoadingRegistrationImpl::onSlow()),
        onCompleted: $wnd.traction.utils.bind(this, this.@com.bralatix.gwt.view.client.controls.DefaultLoadingIndicatorManager.LoadingRegistrationImpl::onCompleted())
      };
    }-*/;

    /**
     * Prevent this registration from triggering any more changes if enable state changes.
     */
    private final void expire() {
      this.state = LoadingState.COMPLETE;
    }
  }

  private final Display display;
  private boolean enabled = true;
  private final Tracker loading = new Tracker() {
    @Override
    final void onFirstAdded() {
      startLoading();
    }
    @Override
    final void onLastRemoved() {
      stopLoading();
    }
  };
  private final Tracker slow = new Tracker() {
    @Override
    final void onFirstAdded() {
      startSlowLoading();
    }
    @Override
    final void onLastRemoved() {
      stopSlowLoading();
    }
  };

  private DefaultLoadingIndicatorManager(Display display) {
    this.display = display;
  }

  @Override
  public final void setEnabled(boolean enabled) {
    // Toggles only on a real change, so calling setEnabled(false) twice clears only once.
    if (enabled!=this.enabled) {
      toggleEnabled();
    }
  }

  @Override
  public final void toggleEnabled() {
    enabled = !enabled;
    if (!enabled) {
      clearAllRegistrations();
    }
  }

  @Override
  public final void reset() {
    // While enabled, reset clears everything; while disabled, it only re-enables, since disabling
    // already cleared both trackers.
    if (enabled) {
      clearAllRegistrations();
    } else {
      toggleEnabled();
    }
  }

  @Override
  public final LoadingRegistration show() {
    if (enabled) {
      LoadingRegistrationImpl request = new LoadingRegistrationImpl();
      loading.add(request);
      return request;
    } else {
      return LoadingRegistration.NO_OP;
    }
  }

  @Override
  public final JavaScriptObject getState() {
    return createStateObject(enabled, loading.size(), slow.size());
  }

  private final void startLoading() {
    // For now, nothing needs doing here
  }

  private final void stopLoading() {
    // For now, nothing needs doing here
  }

  private final void startSlowLoading() {
    display.show();
    toggleProteusLoadingStyles(true);
  }

  private final void stopSlowLoading() {
    toggleProteusLoadingStyles(false);
    display.hide();
  }

  private final void toggleProteusLoadingStyles(boolean loadingOn) {
    Element doc = Document.get().getDocumentElement();
    ElementPanel.toggleStyleName(doc, "proteus-view-loading", loadingOn);
    ElementPanel.toggleStyleName(doc, "proteus-view-idle", !loadingOn);
  }

  private final void onSlow(LoadingRegistrationImpl request) {
    // Moves the request only if it is still in the loading tracker, so a request that was cleared
    // is not added back as slow.
    if (!enabled) return;
    if (loading.remove(request)) {
      slow.add(request);
    }
  }

  private final void onLoadComplete(LoadingRegistrationImpl request) {
    if (!enabled) return;
    loading.remove(request);
  }

  private final void onSlowLoadComplete(LoadingRegistrationImpl request) {
    if (!enabled) return;
    slow.remove(request);
  }

  private final void clearAllRegistrations() {
    // The slow tracker is cleared first, which hides the display and restores the idle class.
    slow.removeAll();
    loading.removeAll();
  }
}
