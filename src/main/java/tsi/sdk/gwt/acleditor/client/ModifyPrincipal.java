/*
 * Runs principal searches started from page script. onModuleLoad binds the admin RPC service, sets
 * the result list options, stores itself as the static instance and publishes mp_lookup_ on the
 * window, which forwards to lookup. lookup confirms blank searches, builds an option map and calls
 * findPrincipals, and LookupCallback then either accepts a lone match directly or shows the list.
 * Result lists and throbbers are created lazily per namespace and cached, and the namespace
 * prefixes the ids of the page elements they sit in. onModuleLoad must run before any mp_lookup_
 * call, since instance and admin are unset until then.
 */
package tsi.sdk.gwt.acleditor.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.Throbber;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.HashMap;

import tsi.sdk.gwt.acleditor.client.ui.AddPrincipal;
import tsi.sdk.gwt.acleditor.client.ui.PrincipalAcceptor;
import tsi.sdk.gwt.acleditor.client.ui.PrincipalResultList;
import tsi.sdk.gwt.traction.client.AdminService;
import tsi.sdk.gwt.traction.client.AdminServiceAsync;

/**
 * Here's the logic for doing a search on a proposed member for a
 * traction group.  A search may be for a given group, or by a user
 * directory.
 * 
 */
public class ModifyPrincipal implements EntryPoint, PrincipalAcceptor {
   /**
    * Set by onModuleLoad; the static mp_lookup_ reaches the object only through this.
    */
   private static ModifyPrincipal instance;

   /**
    * JSNI bridge that assigns a $entry-wrapped reference to the static five-string mp_lookup_ as
    * window.mp_lookup_, so page script can start lookups.
    */
   private final static native void exportStaticMethods() /*-{
    $wnd.mp_lookup_ = $entry(@tsi.sdk.gwt.acleditor.client.ModifyPrincipal::mp_lookup_(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;));
    }-*/;

   /**
    * Keyed by namespace; each entry is created on first use by getResultList and reused
    * afterwards.
    */
   private final HashMap<String, PrincipalResultList> results;
   private final HashMap<String, Throbber> throbbers;
   private AdminServiceAsync admin;

   public ModifyPrincipal() {
      results = new HashMap<String, PrincipalResultList>();
      throbbers = new HashMap<String, Throbber>();
   }

   public static final void mp_lookup_(String search, String namespace, String userdirectory, String lookupType, String params) {
      instance.lookup(search, namespace, userdirectory, lookupType, params);
   }

   /**
    * Only the first character of lookupTypeStr counts, and null or empty means 'p'. 'g' gets the
    * group confirmation and any other character gets the user one, but the character itself goes
    * to findPrincipals unchanged.
    */
   public final void lookup(String search, String settingNamespace, String userdirectory, String lookupTypeStr, String params) {
      char lookupType;
      if (lookupTypeStr == null || lookupTypeStr.isEmpty()) {
         lookupType = 'p';
      }
      else {
         lookupType = lookupTypeStr.charAt(0);
      }
      switch (lookupType) {
         case 'g':
            if (!confirm(search, i18n.core.acladmin_checknames_lookup_group_all_confirmation_message())) {
               return;
            }
            break;

         default:
            if (!confirm(search, i18n.core.acladmin_checknames_lookup_user_all_confirmation_message())) {
               return;
            }
            break;
      }

      HashMap<String, String> options = new HashMap<String, String>();
      options.put("inactive", "false");
      options.put("dir", userdirectory);
      // don't need to get "all users" if looking up all groups, but
      // we can optimize this later.
      options.put("ptype", "all");
      options.put("memberCount", "false");

      // A userid option is added only when params carries one; otherwise getUserId returns -1 and
      // the option is left out.
      int userid = getUserId(params);
      if (userid != -1) {
         options.put("userid", String.valueOf(userid));
      }

      // The throbber stays on until LookupCallback turns it off on success or failure.
      Throbber throbber = getThrobber(settingNamespace);
      throbber.on();
      admin.findPrincipals(search, lookupType, null, options, new LookupCallback(search, settingNamespace, throbber));
   }

   private final class LookupCallback implements AsyncCallback<ArrayList<Principal>> {
      private final String search;
      private final String namespace;
      private final Throbber throbber;

      private LookupCallback(String search, String namespace, Throbber throbber) {
         this.search = search;
         this.namespace = namespace;
         this.throbber = throbber;
      }

      @Override
      public final void onSuccess(ArrayList<Principal> principals) {
         throbber.off();

         PrincipalResultList results = getResultList(namespace);

         // A single hit from a non-empty search is accepted without showing a list; a blank search
         // always lists, even for one result.
         if (search != null && !search.isEmpty() && principals != null && principals.size() == 1) {
            accept(principals.get(0), namespace);
            results.reset();
         }
         else {
            // Results are always shown with type 'p', whatever type the lookup used.
            results.displayResults('p', false, principals);
         }
      }

      @Override
      public final void onFailure(Throwable t) {
         throbber.off();
         PrincipalResultList results = getResultList(namespace);
         results.displayError(t);
      }

   }

   // asks for confirmation only when the search is blank, i.e. would list everything
   private final boolean confirm(String search, String question) {
      // A null search also passes without asking; only a non-null blank search prompts, and
      // cancelling stops the lookup.
      return (search == null || GwtUtil.isNotBlank(search) || Window.confirm(question));
   }

   private final int getUserId(String params) {
      // With params "a=1&userid=42&b=2" the match starts at "&userid=", adding 8 skips those
      // characters, end stops at the next '&', and 42 is parsed. A userid with no leading '&' is
      // not found, and a non-numeric value throws NumberFormatException.
      int start = params.indexOf("&userid=");
      if (start >= 0) {
         start += 8;
         int end = params.indexOf('&', start);
         if (end < 0) {
            end = params.length();
         }
         return Integer.parseInt(params.substring(start, end));
      }
      return -1;
   }

   private final PrincipalResultList getResultList(String namespace) {
      PrincipalResultList ret = results.get(namespace);
      if (ret == null) {
         // Expects a page element with id namespace + "_results"; it is made visible and styled
         // once, when its list is first created.
         Panel div = RootPanel.get(namespace + "_results");
         div.setVisible(true);
         div.addStyleName("searchresults");
         div.addStyleName("gwt-Proteus");
         ret = new PrincipalResultList(namespace, this, div);
         div.add(ret);
         results.put(namespace, ret);
      }
      return ret;
   }

   private final Throbber getThrobber(String namespace) {
      Throbber ret = throbbers.get(namespace);
      if (ret == null) {
         // Expects a page element with id namespace + "_lookup", which receives the throbber with
         // its right padding cleared.
         Panel div = RootPanel.get(namespace + "_lookup");
         div.addStyleName("gwt-Proteus");
         ret = new Throbber();
         div.getElement().getStyle().setPropertyPx("paddingRight", 0);
         div.add(ret);
         throbbers.put(namespace, ret);
      }
      return ret;
   }

   @Override
   public void accept(Principal p, String namespace) {
      // Hands the chosen principal to AddPrincipal under the "adchecknames" key; this runs both
      // from LookupCallback's single-hit path and from the result list.
      AddPrincipal.add("adchecknames", p, namespace);
      // free up the list.
      PrincipalResultList list = results.get(namespace);
      if (list != null) {
         list.reset();
      }
   }

   public void onModuleLoad() {
      // Binds the RPC proxy to the fixed /traction/gwt/admin endpoint.
      admin = (AdminServiceAsync) GWT.create(AdminService.class);
      ServiceDefTarget target = (ServiceDefTarget) admin;
      target.setServiceEntryPoint("/traction/gwt/admin");

      // we don't show the dialog if it only shows only or all users.
      Options resultOptions = Options.get(PrincipalResultList.class);
      resultOptions.setBoolean("showInactiveUsersCheckbox", false);
      resultOptions.setBoolean("showCloseIcon", true);

      // Assigned before the export, so the window function finds the instance as soon as it
      // exists.
      instance = this;
      exportStaticMethods();
   }
}
