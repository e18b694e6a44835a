/*
 * Renders the dialog for choosing the user and collection of a collection portlet. The constructor
 * settles which user to show: the username parameter if it names a valid user, otherwise the
 * logged-in user. Non-server-admins are always forced to themselves in one-user mode. generate
 * runs process, which does nothing, and then display. display writes the template sections in a
 * fixed order and fills the user options and that user's collection options between them.
 */
package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.view.html.modifyCollectionPortlet;

/**
 * This view encapsulates the functionality of editing the properties of an existing portlet. It reads the
 * portlet properties from the user and collection parameters in the URL and provides a list of current
 * collections.
 * 
 */
public class ModifyCollectionPortlet extends TractionView {
	public static final String FORM_PRESELECTED = "preselected";

	/**
	 * URL parameter names read by the constructor and display. KEY_ONE_USER limits the user list
	 * to curuser.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_INDEX = "index";
	public static final String KEY_COLUMN = "column";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_COLLECTION = "collection";
	public static final String KEY_PORTLET_SIZE = "portletsize";
	public static final String KEY_ONE_USER = "oneuser";

	private final CTractionUrl url;
	private User curuser = null;
	private final String curcollection;
	private String title = null;
	private boolean oneUser;

	public ModifyCollectionPortlet(ViewAssembly assembly) {
		super(assembly);
		this.url = context.getUrl();
		String username = url.getParameter(KEY_USERNAME);
		// A blank username skips the lookup, leaving curuser null, so the check below falls back
		// to the logged-in user.
		if (StringUtils.isNotBlank(username))
			this.curuser = context.getSdkFactory().createUser(username);

		if (curuser == null || !curuser.isValid()) {
			curuser = context.getUser();
		}
		curcollection = url.getParameter(KEY_COLLECTION);
		
		oneUser = SimpleProperties.loadBoolean(url, KEY_ONE_USER);
		// Without server-admin rights the URL's user and oneuser values are overridden, so such a
		// user can neither list nor pick anyone else.
		if (!context.getSecurityManager().checkServerAdminQ()) {
			curuser = context.getUser();
			oneUser = true;
		}
	}

	public void process(String trigger) throws IOException {
		// just display of results
	}

	public void display(PrintWriter out) throws IOException {
		modifyCollectionPortlet mcp = new modifyCollectionPortlet();
		// Only the exact text "Choose Template Collection" selects the template title. Any other
		// value, including the default, gets the localized default title.
		title = SimpleProperties.loadString(url, KEY_TITLE, "Modify Collection Portlet");
		final String displaytitle;
		if (title.equals("Choose Template Collection")) {
			displaytitle = i18n.core("modcollection_choose_template_collection_title", "Choose Template Collection");
		} else {
			displaytitle = i18n.core("modcollection_default_title", "Modify Collection Portlet");
		}
		mcp.writeOpen(out, displaytitle);

		ViewGenUtil util = context.getViewGenUtil();
		util.writeStylesheets(out);
		out.print(context.getUserAgent().getProperty("modern_dialog_styles"));
		util.writeOldStylesheetLinks(out);

		mcp.writeAfterStylesheets(out, url.getParameter(KEY_INDEX), url.getParameter(KEY_COLUMN), displaytitle, "1");

		/**
		 * Collect the users.
		 */
		if (oneUser) {
			// In one-user mode curuser is the only option and is preselected.
			HtmlUtil.printOption(out, curuser.getName(), true);
		} else {
			// Lists every user and preselects the one whose name equals curuser's.
			for (User_ user : Engine.atoms.getUsers()) {
				HtmlUtil.printOption(out, user.getName(), user.getName().equals(curuser.getName()));
			}
		}
		mcp.writeAfterUsers(out);

		/**
		 * Collect the collections this user publishes
		 */
		IdCollectionSet set = curuser.getIdCollections(context);
		// The collections are curuser's. An option is preselected when its title equals the
		// collection parameter, and a missing parameter preselects none.
		CIdCollectionIterator coliter = set.getIdCollections();

		while (coliter.hasNext()) {
			String curtitle = coliter.next().getTitle();
			HtmlUtil.printOption(out, curtitle, curtitle.equals(curcollection));
		}

		mcp.writeAfterCollections(out);

		/**
		 * Finish up the portlet without a size chooser
		 */
		mcp.writeNoSizeChooser(out);
		mcp.writeAfterSizeChooser(out);
	}

	/**
	 * @see com.bralatix.sdk.view.TractionView#generate()
	 */
	@Override
	public void generate() throws IOException {
		// process runs only when the form carries a trigger, but display runs on every request.
		String trigger = context.getFormParser().findTrigger();
		if (trigger != null)
			process(trigger);
		display(context.getWriter());
	}

	/**
	 * @see com.bralatix.sdk.view.TractionView#getVolumeIndex()
	 */
	@Override
	public int getVolumeIndex() {
		return 0;
	}
}
