/*
 * Renders the dialog that picks a user and one of that user's collections for a collection
 * portlet. init settles the target user, the preselected collection and whether the user list is
 * limited to one name. display then writes the template's HTML fragments in a fixed order, with
 * option lists between them. Each fragment continues the markup left open by the previous one, so
 * moving a write call breaks the page. generate calls process only when a form trigger exists, but
 * process does nothing, so every request just renders the dialog.
 */
package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewGenUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.view.html.modifyCollectionPortlet;

public class ModifyCollectionPortlet extends TractionView
{
    public static final String FORM_PRESELECTED = "preselected";
    public static final String KEY_TITLE = "title";
    public static final String KEY_INDEX = "index";
    public static final String KEY_COLUMN = "column";

    //url parameter keys
    public static final String KEY_USERNAME = "username";
    public static final String KEY_COLLECTION = "collection";
    public static final String KEY_PORTLET_SIZE = "portletsize";
    public static final String KEY_ONE_USER = "oneuser";

    private CTractionUrl url;
    private User curuser = null;
    private String curcollection = null;
    private String title = null;
    private boolean oneUser = false;

    @Override
	protected void init(Context context)
    {   
        super.init(context);
        this.url = context.getUrl();
        
        // A blank or missing username leaves curuser null, which the next check turns into the
        // current user.
        String username = url.getParameter(KEY_USERNAME);
        if(StringUtils.isNotBlank(username))
            curuser = context.getSdkFactory().createUser(username);

        // A name that resolves to a user that is not valid falls back to the current user as well,
        // so curuser is never null after this point.
        if(curuser == null || !curuser.isValid())
            curuser = context.getUser();

        curcollection = url.getParameter(KEY_COLLECTION);

        oneUser = SimpleProperties.loadBoolean(url,KEY_ONE_USER);

        // Non-server-admins are always pinned to themselves with a single-entry user list,
        // whatever the URL asked for.
        if(!context.getSecurityManager().checkServerAdminQ())
        {
            curuser = context.getUser();
            oneUser = true;
        }
    }

	public void process(String trigger) throws IOException
    {
    }

	public void display(PrintWriter out) throws IOException
    {
        modifyCollectionPortlet mcp = new modifyCollectionPortlet();
        // Only the exact title "Choose Template Collection" selects the template heading; any
        // other value, including a custom title, shows the default heading.
        title = SimpleProperties.loadString(url, KEY_TITLE, "Modify Collection Portlet");
        String displaytitle = null;
        if (title.equals("Choose Template Collection"))
        {
            displaytitle = i18n.core("modcollection_choose_template_collection_title","Choose Template Collection");
        }
        else
        {
            displaytitle = i18n.core("modcollection_default_title","Modify Collection Portlet");
        }
        // The fragments must be written in this order: open, stylesheets, after-stylesheets, user
        // options, after-users, collection options, after-collections, size chooser.
        mcp.writeOpen(out,displaytitle);
        ViewGenUtil util = context.getViewGenUtil();
        util.writeStylesheets(out);
        out.print(context.getUserAgent().getProperty("modern_dialog_styles"));
        util.writeOldStylesheetLinks(out);
        mcp.writeAfterStylesheets(out,url.getParameter(KEY_INDEX),url.getParameter(KEY_COLUMN),displaytitle,"1");

        //print the user dropdown
        if(oneUser)
        {
            // With oneUser set the list holds just curuser, already selected.
            HtmlUtil.printOption(out, this.curuser.getName(), true);
        }else
        { 
            // Each user becomes an option, selected when its name equals curuser's name.
            for (User_ user : Engine.atoms.getUsers())
            {
                HtmlUtil.printOption(out, user.getName(), user.getName().equals(this.curuser.getName()));
            }
        }
	    
        mcp.writeAfterUsers(out);
        
        //print the collection dropdown
        IdCollectionSet set = this.curuser.getIdCollections(context);
		// Collections come from curuser, so they belong to whichever user init settled on.
		CIdCollectionIterator coliter = set.getIdCollections();
		while (coliter.hasNext())
		{
            String curtitle = coliter.nextIdCollection().getTitle();
			// A null curcollection matches no title, so no collection is preselected.
			HtmlUtil.printOption(out, curtitle, curtitle.equals(this.curcollection));
        }
	    
        mcp.writeAfterCollections(out);

        //no size chooser for this portlet
		mcp.writeNoSizeChooser(out);
	    // This closes the markup started by writeOpen.
	    mcp.writeAfterSizeChooser(out);

    }

    @Override
	public void generate() throws IOException
    {
        // findTrigger returns null for a plain page load, which skips process.
        String trigger = context.getFormParser().findTrigger();

        if (trigger != null)
        {
            process(trigger);
        }
        display(context.getWriter());
    }

    @Override
    public int getVolumeIndex()
    {
        return 0;
    }
}
