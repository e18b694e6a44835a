/*
 * Serves three XML-RPC category calls on top of the metaWeblog handler: listing a project's
 * categories, reading a post's categories, and adding categories to a post. Each call opens a
 * Context from xmlRpcConnector() using the surrogate environment and a "username:password"
 * credential. The try-with-resources block closes that Context on every exit. Any exception is
 * printed to the xmlrpc debug stream when it is enabled and rethrown as an XmlRpcException with
 * code 4. Category ids are label names in rapid selector format: the two read calls emit them and
 * setPostCategories parses them back.
 */
package com.bralatix.xmlrpc;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.util.log.Debug;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;

/**
 * parseid and xmlRpcConnector are called unqualified, so they come from the superclass chain.
 */
public class mt extends metaWeblog {

  public mt(Configuration config) {
    super(config);
  }

  /**
   * Returns one map per active label in each of the project's label groups, skipping only the
   * group named after LabelType.RESPONSE; entries follow group order and then label order.
   */
  public Vector getCategoryList(HashMap surrogateEnvironment, String blogid, String username, String password)
      throws XmlRpcException {
    Debug.xmlrpc.println("mt.getCategoryList:");

    try (Context context = xmlRpcConnector()
        .createContext(surrogateEnvironment, username + ":" + password)) {
      SdkFactory factory = context.getSdkFactory();

      Project project = factory.createProject(blogid);
      // This exception is caught by the handler below and rethrown with the same code 4 and
      // message.
      if (!project.isValid()) {
        throw new XmlRpcException(4, blogid + " is not a valid project name.");
      }

      Vector<Hashtable<String, String>> response = new Vector<>();
      for (LabelGroup curGroup : project.getLabelGroups(context)) {
        if (LabelType.RESPONSE.getName().equals(curGroup.getName())) {
          continue;
        }

        LabelNameIterator iter = curGroup.getLabels().getActive();
        while (iter.hasNext()) {
          LabelName cur = iter.next();
          Hashtable<String, String> hash = new Hashtable<>();
          // The rapid selector string is what setPostCategories later passes to parseLabelName, so
          // the two stay compatible.
          hash.put("categoryId", cur.getRapidSelectorFormat());
          hash.put("categoryName", cur.getLocalName());
          response.add(hash);
        }
      }
      return response;
    } catch (Exception e) {
      if (Debug.xmlrpc.enabled())
        e.printStackTrace(Debug.xmlrpc);
      throw new XmlRpcException(4, e.getMessage());
    }
  }

  /**
   * Lists the normal labels on the title item of the entry that postid resolves to.
   */
  public Vector getPostCategories(HashMap surrogateEnvironment, String postid, String username, String password)
      throws XmlRpcException {
    Debug.xmlrpc.println("mt.getPostCategories :");
    try (Context context = xmlRpcConnector()
        .createContext(surrogateEnvironment, username + ":" + password)) {
      Journal journal = context.getJournal();

      TractionId id = parseid(context, postid, true);
      Entry e = journal.getEntry(id, context.getDefaultJournalRequest());
      // An id other than the entry's original, on an entry that has updates, is resolved to the
      // current version; the original id keeps the entry as fetched.
      if (e.hasUpdates() && !id.equals(e.getOriginalId())) {
        e = e.getCurrentVersion(context.getDefaultJournalRequest());
      }

      Vector<Hashtable<String, String>> response = new Vector<>();
      LabelIterator iter = e.getTitleItem().getLabels().getNormal();
      // Only the first label gets isPrimary "true": three labels yield "true", "false", "false",
      // and a post with no labels yields an empty vector.
      boolean isPrimarySet = false;
      while (iter.hasNext()) {
        Hashtable<String, String> hash = new Hashtable<>();
        LabelName cur = iter.next().getLabelName();
        hash.put("categoryId", cur.getRapidSelectorFormat());
        hash.put("categoryName", cur.getLocalName());
        // The first category is the primary one
        hash.put("isPrimary", (isPrimarySet) ? "false" : "true");
        Debug.xmlrpc.println("mt.getPostCategories (categoryId):   ", cur.getRapidSelectorFormat());
        Debug.xmlrpc.println("mt.getPostCategories (categoryName): ", cur.getLocalName());
        Debug.xmlrpc.println("mt.getPostCategories (isPrimary):    ", ((isPrimarySet) ? "false" : "true"));
        isPrimarySet = true;
        response.add(hash);
      }
      return response;
    } catch (Exception e) {
      if (Debug.xmlrpc.enabled())
        e.printStackTrace(Debug.xmlrpc);
      throw new XmlRpcException(4, e.getMessage());
    }
  }

  /**
   * Builds one reclassification against the resolved entry, adds a label for each non-null
   * category map, submits it and returns true; any failure surfaces as an XmlRpcException instead
   * of false.
   */
  public boolean setPostCategories(HashMap surrogateEnvironment, String postid, String username, String password,
      Vector categories)
      throws XmlRpcException {
    Debug.xmlrpc.println("mt.setPostCategories:");

    try (Context context = xmlRpcConnector()
        .createContext(surrogateEnvironment, username + ":" + password)) {
      Debug.xmlrpc.println("mt.setPostCategories: checkpoint 1");
      Journal journal = context.getJournal();
      SdkFactory factory = context.getSdkFactory();

      Debug.xmlrpc.println("mt.setPostCategories: checkpoint 2");
      TractionId id = parseid(context, postid, true);
      Entry e = journal.getEntry(id, context.getDefaultJournalRequest());
      if (e.hasUpdates() && !id.equals(e.getOriginalId())) {
        e = e.getCurrentVersion(context.getDefaultJournalRequest());
      }
      // Category ids are parsed relative to the project of the requested id.
      Project proj = id.getProject();

      Debug.xmlrpc.println("mt.setPostCategories: checkpoint 3");
      // The reclassification targets e's id, which after the version check above may differ from
      // the requested id.
      NewSingleReclassify reclassification = factory.createNewSingleReclassify(e.getTractionId());

      Debug.xmlrpc.println("mt.setPostCategories: checkpoint 4");
      for (int i = 0; i < categories.size(); i++) {
        // An element that is not a Hashtable throws ClassCastException, which is reported as code
        // 4.
        Hashtable h = (Hashtable) categories.elementAt(i);
        Debug.xmlrpc.println("mt.setPostCategories: checkpoint 4a");
        if (h != null) {
          Debug.xmlrpc.println("mt.setPostCategories: checkpoint 4b");
          String labelId = (String) h.get("categoryId");
          Debug.xmlrpc.println("mt.setPostCategories: checkpoint 4c");
          Debug.xmlrpc.println("mt.setPostCategories: Adding category ", labelId, " in project ", proj);
          LabelName labelName = context.getRapidSelector().parseLabelName(labelId, proj);
          Debug.xmlrpc.println("mt.setPostCategories: checkpoint 4d");
          Debug.xmlrpc.println("mt.setPostCategories: Created LabelName ", labelName);
          // 0 is the item id (the title item), not a position, so labels are added in the client's order.
          reclassification.add(0, labelName);
          Debug.xmlrpc.println("mt.setPostCategories: checkpoint 4e");
        }
      }

      Debug.xmlrpc.println("mt.setPostCategories: checkpoint 5");
      // An empty categories vector still submits a reclassification, just with no labels added.
      TractionId newId = reclassification.submit();
      Debug.log.println("Successfully posted reclassification " +
          newId + " received via MovableType interface as " + context.getUser().getName() + ".");

      Debug.xmlrpc.println("mt.setPostCategories: checkpoint 6");
      return true;
    } catch (Exception e) {
      if (Debug.xmlrpc.enabled())
        e.printStackTrace(Debug.xmlrpc);
      throw new XmlRpcException(4, e.getMessage());
    }
  }
}
