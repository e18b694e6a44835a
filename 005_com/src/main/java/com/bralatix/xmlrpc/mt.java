package com.bralatix.xmlrpc;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.xmlrpc.XmlRpcConnector;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Interface for retrieving/modifying category information using the MT XMLRPC API calls.
 * Note: This currently extends the metaWebLog interface as well.
 */
public class mt extends metaWeblog {

  /**
   * Retrieve a list of categories.
   *
   * @param  environment The environment in which this is created.
   * @param  blogid      The name of the Traction project.
   * @param  username    The user name for this account.
   * @param  password    The password for this account.
   * @return             A Vector of Hashtables all of which contain two keys: categoryId and categoryName.
   */
  public Vector getCategoryList(HashMap environment,
                                String blogid, String username, String password)
    throws XmlRpcException
  {
    Debug.xmlrpc.println("mt.getCategoryList:");
    Context context = null;
    try {
      // Credentials reach the connector as one "username:password" string; a colon inside the user
      // name makes the split ambiguous.
      context = XmlRpcConnector.createContext(environment, username + ":" + password);
      // Retrieve project.
      SdkFactory sdk = context.getSdkFactory();
      Project project = sdk.createProject(context, blogid);
      // An unknown blogid yields an invalid project rather than null, so it is checked here and
      // reported as fault code 4.
      if (!project.isValid()) {
        throw new XmlRpcException(4, blogid + " is not a valid project name.");
      }
      Vector<Hashtable<String, String>> response = new Vector<Hashtable<String, String>>();
      LabelGroup[] groups = project.getLabelGroups(context);
      for (int i = 0; i < groups.length; i++) {
        // Labels in a group named "response" are never offered as categories; every other group
        // contributes all of its active labels.
        if (!"response".equals( groups[i].getName() )) {
          LabelNameIterator iter = groups[i].getLabels().getActive();
          while (iter.hasNext()) {
            LabelName cur = iter.nextLabelName();
            Hashtable<String, String> hash = new Hashtable<String, String>();
            // Note: Rapid Selector format is in fact category Id.
            hash.put("categoryId", cur.getRapidSelectorFormat());
            hash.put("categoryName", cur.getLocalName());
            response.add(hash);
          }
        }
      }
      return response;
    } catch (Exception e) {
      if (Debug.xmlrpc.enabled()) {
        e.printStackTrace(Debug.xmlrpc);
      }
      throw new XmlRpcException(4, e.getMessage());
    } finally {
      // Runs on success and failure alike; context may still be null here if createContext threw.
      shutDownContext(context);
    }
  }

  /**
   * Returns an array of structs, with each struct representing a category that a particular post is in.
   * Each struct will contain the following elements:
   * <ul>
   * <li>categoryName: A string describing the category</li>
   * <li>categoryId: A string uniquely identifying the category.  This ID can be set in setPostCategories.</li>
   * <li>isPrimary: Indicates whether the category being described is the primary category
   * for this post, which is the first category of the post.</li>
   * </ul>
   *
   * @param  environment The environment in which this is created.
   * @param  postid      The id of the post.
   * @param  username    The user name for this account.
   * @param  password    The password for this account.
   * @return             See description above.
   */
  public Vector getPostCategories(HashMap environment,
                                  String postid, String username, String password)
    throws XmlRpcException
  {
    Debug.xmlrpc.println("mt.getPostCategories :");
    Context context = null;
    try {
      context = XmlRpcConnector.createContext(environment, username + ":" + password);
      Journal journal = context.getJournal();
      // The post id is parsed against the caller's context, so a malformed or inaccessible id
      // fails here and surfaces as fault code 4.
      TractionId id = parseid(context, postid, true);
      Entry e = journal.getEntry(id, context.getDefaultJournalRequest());
      // A post that has been edited is read from its latest update, so the categories returned are
      // the current ones and not those of the id the client sent.
      if (e.hasUpdates() && !id.equals(e.getEntryUpdated()))
        e = journal.getEntry(e.getEntryUpdated(), context.getDefaultJournalRequest());
      Vector<Hashtable<String, String>> response = new Vector<Hashtable<String, String>>();
      LabelIterator iter = e.getTitleItem().getLabels();
      // Only the first label of the title item is reported with isPrimary "true"; a post with no
      // labels yields an empty Vector.
      boolean isPrimarySet = false;
      while (iter.hasNext()) {
        Hashtable<String, String> hash = new Hashtable<String, String>();
        LabelName cur = iter.nextLabel().getLabelName();
        hash.put("categoryId", cur.getRapidSelectorFormat());
        hash.put("categoryName", cur.getLocalName());
        // The first category is the primary category.
        hash.put("isPrimary", (isPrimarySet ? "false" : "true"));
        Debug.xmlrpc.println("mt.getPostCategories (categoryId):   ", cur.getRapidSelectorFormat());
        Debug.xmlrpc.println("mt.getPostCategories (categoryName): ", cur.getLocalName());
        Debug.xmlrpc.println("mt.getPostCategories (isPrimary):    ", (isPrimarySet ? "false" : "true"));
        isPrimarySet = true;
        response.add(hash);
      }
      return response;
    } catch (Exception e) {
      if (Debug.xmlrpc.enabled()) {
        e.printStackTrace(Debug.xmlrpc);
      }
      throw new XmlRpcException(4, e.getMessage());
    } finally {
      shutDownContext(context);
    }
  }

  /**
   * Sets the categories for a post.  categories is an array of structs, with each struct containing a single
   * category identified by its categoryId element, as returned by getCategoryList.
   *
   * @param  environment The environment in which this is created.
   * @param  postid      The id of the post.
   * @param  username    The user name for this account.
   * @param  password    The password for this account.
   * @param  categories  See description above.
   * @return             true
   */
  public boolean setPostCategories(HashMap environment,
                                   String postid, String username, String password,
                                   Vector categories)
    throws XmlRpcException
  {
    Debug.xmlrpc.println("mt.setPostCategories:");
    Context context = null;
    try {
      Debug.xmlrpc.println("mt.setPostCategories: checkpoint 1");
      context = XmlRpcConnector.createContext(environment, username + ":" + password);
      Journal journal = context.getJournal();
      SdkFactory sdk = context.getSdkFactory();
      Debug.xmlrpc.println("mt.setPostCategories: checkpoint 2");
      // Retrieve post.
      TractionId id = parseid(context, postid, true);
      // As in getPostCategories, the reclassification targets the newest update of the post, while
      // label ids are resolved in the project of the id sent.
      Entry e = journal.getEntry(id, context.getDefaultJournalRequest());
      if (e.hasUpdates() && !id.equals(e.getEntryUpdated()))
        e = journal.getEntry(e.getEntryUpdated(), context.getDefaultJournalRequest());
      Project proj = id.getProject();
      // Setup reclassification.
      Debug.xmlrpc.println("mt.setPostCategories: checkpoint 3");
      NewSingleReclassify reclassification = sdk.createNewSingleReclassify(e.getTractionId(), context);
      Debug.xmlrpc.println("mt.setPostCategories: checkpoint 4");
      for (int i = 0; i < categories.size(); i++) {
        // Each element must be a Hashtable; any other type throws ClassCastException and the call
        // fails with fault code 4. Null elements are skipped.
        Hashtable h = (Hashtable) categories.elementAt(i);
        Debug.xmlrpc.println("mt.setPostCategories: checkpoint 4a");
        if (h != null) {
          Debug.xmlrpc.println("mt.setPostCategories: checkpoint 4b");
          String labelId = (String) h.get("categoryId");
          Debug.xmlrpc.println("mt.setPostCategories: checkpoint 4c");
          Debug.xmlrpc.println("mt.setPostCategories: Adding category ", labelId, " in project ", proj);
          // A struct without categoryId passes null here; what parseLabelName does with it decides
          // whether the call fails.
          LabelName labelName = context.getRapidSelector().parseLabelName(labelId, proj);
          Debug.xmlrpc.println("mt.setPostCategories: checkpoint 4d");
          Debug.xmlrpc.println("mt.setPostCategories: Created LabelName ", labelName);
          // 0 is the item id (the title item), not a position, so labels are added in request order.
          reclassification.add(0, labelName);
          Debug.xmlrpc.println("mt.setPostCategories: checkpoint 4e");
        }
      }
      Debug.xmlrpc.println("mt.setPostCategories: checkpoint 5");
      // An empty categories Vector still submits a reclassification with no labels added.
      TractionId newId = reclassification.submit();
      Debug.log.println("Successfully posted reclassification " + newId +
                        " received via MovableType interface as " + context.getUser().getName() + ".");
      Debug.xmlrpc.println("mt.setPostCategories: checkpoint 6");
      // Always true on return; every failure is thrown as an XmlRpcException instead.
      return true;
    } catch (Exception e) {
      if (Debug.xmlrpc.enabled()) {
        e.printStackTrace(Debug.xmlrpc);
      }
      throw new XmlRpcException(4, e.getMessage());
    } finally {
      shutDownContext(context);
    }
  }

}
