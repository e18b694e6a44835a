/*
 * Polls the server on a timer and refreshes page elements matched by a configurable GQuery
 * selector. start() lazily creates the one shared instance and enables it, which runs update() at
 * once. update() gathers each matched element's data attributes and id and sends them in one
 * getLiveContent call; the callback writes each result into its element, then schedules the next
 * run. Because the next run is scheduled only after a response, or when nothing matches, at most
 * one request is outstanding. A DifferenceMonitor skips DOM writes whose content repeats the
 * previous cycle.
 */
package com.bralatix.gwt.traction.client.live;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.InvocationException;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.HashMap;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

public class LiveRegionUpdater
{
  private static LiveRegionUpdater singleton = null;
  
  private Timer   timer;
  private int     interval;
  private String  gquery;
  private boolean enabled = false;
  
  private DifferenceMonitor diffMonitor = new DifferenceMonitor();
  
  /**
   * Remembers the content written per element id in the last completed cycle and in the current
   * one. Example: id "a" gets "x", which counts as different because there is no previous entry;
   * after cycle(), "x" again compares equal and is skipped. If "a" is not reported during a cycle,
   * its entry is dropped at the following cycle.
   */
  private static final class DifferenceMonitor
  {
    private HashMap<String, String> previous = new HashMap<String, String>();
    private HashMap<String, String> current  = new HashMap<String, String>();
    
    public boolean isDifferent(String key, String value)
    {
      current.put(key, value);
      String oldvalue = previous.get(key);
      if (oldvalue == null)
      {
        return (value != null);
      }
      return !(oldvalue.equals(value));
    }
    
    public void cycle()
    {
      previous.clear();
      HashMap<String, String> next = previous;
      previous = current;
      current = next;
    }
  }
  
  /**
   * Repeated calls return the same instance, and setEnabled ignores an unchanged flag, so calling
   * start while already running does not trigger an extra update.
   */
  public static final LiveRegionUpdater start()
  {
    GWT.log("LiveRegionUpdater.start");
    if (singleton == null)
    {
      singleton = new LiveRegionUpdater();
    }
    singleton.setEnabled(true);
    return singleton;
  }
  
  public static final void stop()
  {
    GWT.log("LiveRegionUpdater.stop");
    if (singleton != null)
    {
      singleton.setEnabled(false);
      singleton.timer.cancel();
    }
  }
  
  private LiveRegionUpdater()
  {
    Options live = Options.get("Live");
    // The cast applies after multiplying, so a fractional setting keeps its milliseconds:
    // 2.5 seconds becomes 2500 ms.
    this.interval = (int) (live.getNumber("refresh_seconds", 30.0) * 1000);
    this.gquery = live.getString("gquery", "div[data-region=live]");
  }
  
  private final void updateTimer()
  {
    if (enabled)
    {
      initTimer();
    }
    else
    {
      clearTimer();
    }
  }
  
  private final void initTimer()
  {
    // A timer kept from an earlier start is reused, so after a stop and a later start polling is
    // restarted here.
    if (timer != null) { timer.run(); return; }
    
    timer = new Timer()
    {
      @Override
      public void run()
      {
        update();
      }
    };
    // run() calls update() synchronously instead of waiting an interval, so the first poll happens
    // during start().
    timer.run();
  }
  
  private final void clearTimer()
  {
    if (timer == null) { return; }
    timer.cancel();
  }
  
  private void update()
  {
    try
    {
      ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
      final ArrayList<String> ids = new ArrayList<String>();
      
      NodeList<Element> liveElements = getLiveElements();
      if (liveElements.getLength() == 0)
      {
        // With no matching elements no request is sent, but polling continues so elements added
        // later are picked up.
        timer.schedule(interval);
      }
      else
      {
        int max = liveElements.getLength();
        for (int i = 0; i < max; i++)
        {
          Element elm = liveElements.getItem(i);
          if (elm != null)
          {
            HashMap<String, String> attributes = GwtUtil.getDataAttributes(elm);
            data.add(attributes);
            // Ids are assigned now so the callback can find each element again by id; the index in
            // ids matches the index in data.
            ids.add(ensureElementId(elm));
          }
        }
        
        SdkServiceAsync sdk = ServiceFactory.getSdkService();
        sdk.getLiveContent(data, new AsyncSuccessCallback<ArrayList<String>>()
        {
          @Override
          public final void onSuccess(ArrayList<String> results)
          {
            // After stop(), a successful request neither updates elements nor reschedules.
            if (!enabled) { return; }
            try
            {
              // Results are paired with ids by position, so the server must return them in request
              // order.
              for (int i = 0; i < results.size(); i++)
              {
                String id     = ids.get(i);
                String result = results.get(i);
                updateElementContent(id, result);
              }
              cycleAndReschedule();
            }
            catch (Exception e)
            {
              SubmitFeedbackDialog.handle(e);
            }
          }
          
          @Override
          protected final void handleInvocationException(InvocationException e)
          {
            if (!enabled) { return; }
            // The failure notice is written into every element and recorded by the monitor, so
            // once requests succeed again the real content differs and is rewritten.
            String reqFailedMsg = "<span class=\"live-activity-error\">(" + i18n.core.xmlrequest_failed_alert_message() + ")</span>";
            try
            {
              for (int i = 0; i < ids.size(); i++)
              {
                String id = ids.get(i);
                updateElementContent(id, reqFailedMsg);
              }
              cycleAndReschedule();
            }
            catch (Exception x)
            {
              SubmitFeedbackDialog.handle(x);
            }
          }
        });
      }
    }
    catch (Exception e)
    {
      SubmitFeedbackDialog.handle(e);
    }
  }
  
  private final void cycleAndReschedule()
  {
    diffMonitor.cycle();
    timer.schedule(interval);
  }
  
  private NodeList<Element> getLiveElements()
  {
    return GQuery.$(gquery).get();
  }
  
  private final void updateElementContent(String elementId, String content)
  {
    Element elm = DOM.getElementById(elementId);
    // Because of short-circuit evaluation, content is recorded in the monitor only when the
    // element exists and the content is non-null.
    if ((elm != null) && (content != null) && diffMonitor.isDifferent(elementId, content))
    {
      elm.setInnerHTML(content);
      // Whitespace-only content hides the element: for example "  " empties it and makes it
      // invisible, and later non-blank content shows it again.
      boolean isEmpty = (content.trim().length() == 0);
      UIObject.setVisible(elm, !isEmpty);
    }
  }
  
  public String ensureElementId(Element element)
  {
    String id = element.getId();
    if ((id == null) || (id.length() == 0))
    {
      id = DOM.createUniqueId();
      element.setId(id);
    }
    return id;
  }

  public void setEnabled(boolean enabled)
  {
    if (this.enabled == enabled) { return; }
    this.enabled = enabled;
    updateTimer();
  }
  
}
