/*
 * Looks up principals by name from url parameters and renders the matches, either inside the
 * normal dialog or, with the "js" url flag, by rendering the template body directly. displayBody
 * reads the parameters and calls the static search, which queries PrincipalUtil.lookup and
 * flattens the per-type results into one list of display arrays with separator rows between
 * principal types. displayBody then publishes the list with counts and flags to the template. An
 * authentication failure during lookup sends a login prompt and ends the view.
 */
package tsi.sdk.view.acl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.view.AdminDialog;
import tsi.sdk.view.AdminView;

public class ActiveDirectoryCheckNames extends AdminDialog
{
    /**
     * Url parameter names read by displayBody; the name defaults to an empty string, the user id
     * to -1 and the inactive flag to false.
     */
    public static final String KEY_NAME                 = "name";
    public static final String KEY_CLASS                = "class";
    public static final String KEY_PTYPE                = "ptype";
    public static final String KEY_DIR                  = "dir";
    public static final String KEY_PROJECT              = "project";
    public static final String KEY_USERID               = "userid";
    public static final String KEY_INACTIVE             = "inactive";
    
    /** Search either a particular directory, or all directories (on the server or for a project) */
    public static final boolean search(Context context, String name, PrincipalType.LookupType lookupType, String principalTypeSpec,
                                       String ddrec, String projectidorname, int userid, boolean inactive, boolean serverGroups,
                                       int maxNumResults, ArrayList<String[]> results) throws AuthenticationException 
    {
        // The third option records whether the current user may query the address book;
        // maxNumResults caps the lookup itself.
        LookupOptions lookupOptions = new LookupOptions(inactive, 
                                                        serverGroups, 
                                                        context.getSecurityManager().checkAccessAddressBookQ(),
                                                        false,
                                                        maxNumResults);

        // The principal type spec is split into names; the LinkedHashSet keeps their order and
        // drops duplicates.
        Set<String> typeNames = new LinkedHashSet<String>();
        NativeTypeConversion.stringToList(principalTypeSpec, typeNames);

        // Fast mode is a Resource closed by try-with-resources, so it ends when the lookup and
        // result building finish or throw.
        try (Resource fastMode = ThreadLocalData.startFastMode()) {
            // A project id or name that does not resolve to a valid project is passed as null; a
            // null name produces an empty set of names rather than a set holding null.
            Map<PrincipalType,Set<Principal>> type2results = PrincipalUtil.lookup(context, 
                                                                                  HasBasicProperties.invalidToNull(context.getSdkFactory().createProjectFromIdOrName(projectidorname)),
                                                                                  ddrec,
                                                                                  typeNames,
                                                                                  lookupType,
                                                                                  name == null? ImmutableSet.of() : ImmutableSet.of(name),
                                                                                  lookupOptions);
            // A separator is added only before the second and later non-empty types. Example:
            // types A (empty), B (3 matches), C (2 matches) give B's 3 rows, one separator
            // labelled with C, then C's 2 rows: 6 entries, and true is returned.
            boolean hasSeparator = false;
            boolean addedResults = false;
            for (Map.Entry<PrincipalType,Set<Principal>> e : type2results.entrySet()) {
                Set<Principal> forType = e.getValue();
                if (forType.isEmpty()) {
                    continue;
                }
                PrincipalType type = e.getKey();
                if (addedResults) {
                    results.add(getSeparatorResult(type, lookupType.isGroup()));
                    hasSeparator = true;
                } else {
                    addedResults = true;
                }
                // Rows are appended to the caller's list, which acts as the output of this method.
                forType.stream().map(p -> p.toArray(context)).forEach(results::add);
            }
            return hasSeparator;
        }
    }

    /**
     * A separator row has three elements: "-" first, the localized label naming the following type
     * second, and null third, so the template can tell it from a principal row.
     */
    private static final String[] getSeparatorResult(PrincipalType type, boolean resultsAreGroups) {
        return
            new String[] {
                "-", // "-" marks a separator
                i18n.core(resultsAreGroups
                          ? "acladmin_groups_result_separator"
                          : "acladmin_users_result_separator",
                          new String[] {type.getDisplayName()}),
                null };
    }

    public ActiveDirectoryCheckNames(ViewAssembly view)
    {
        super(view);
    }

    @Override
    protected AdminView.AdminType getAdminType() 
    {
        return AdminView.AdminType.SERVER_OR_ANY_PROJECT;
    }

    @Override
    protected void display(PrintWriter out) throws IOException 
    {
        // Check first for javascript flag
        if (SimpleProperties.loadBoolean(context.getUrl(), "js", false)) {
            displayForJavascript(out);
        } else {
            super.display(out);
        }
    }

    @Override
    protected void displayBody(Scope scope, PrintWriter out) throws IOException 
    {
        out.flush();

        CTractionUrl url = context.getUrl();

        String name = SimpleProperties.loadString(url, KEY_NAME, "");
        // An unrecognised or missing class falls back to a user lookup.
        PrincipalType.LookupType lookupType = PrincipalType.LookupType.fromString(SimpleProperties.loadString(url, KEY_CLASS), PrincipalType.LookupType.USER);
        String principalTypeSpec = SimpleProperties.loadString(url, KEY_PTYPE);
        String directoryName = SimpleProperties.loadString(url, KEY_DIR);
        String searchProj = SimpleProperties.loadString(url, KEY_PROJECT);
        int forUserId = SimpleProperties.loadInt(url, KEY_USERID, -1);
        boolean includeInactive = SimpleProperties.loadBoolean(url, KEY_INACTIVE, false);
        // Server groups are only searched for server administrators, not controlled by the url.
        boolean includeServerGroups = scope.getContext().getSecurityManager().checkServerAdminQ();
        // At most 50 results are requested unless the url supplies "max".
        int maxResults = SimpleProperties.loadInt(url, "max", 50);

        ArrayList<String[]> results=new ArrayList<String[]>();

        boolean hasSeparator;
        try {
            hasSeparator = search(scope.getContext(), name, lookupType, principalTypeSpec, directoryName,
                                  searchProj, forUserId, includeInactive, includeServerGroups, maxResults,
                                  results);
        } catch (AuthenticationException e) {
            // The login prompt is sent first; ViewCompleteException then stops rendering of this
            // view.
            TractionSecurityException.sendLoginPrompt(e, scope.getContext());
            throw new ViewCompleteException();
        }

        String namelabel = lookupType.isGroup()
            ? i18n.core("acladmin_group_lookup_textbox_label")
            : i18n.core("acladmin_user_lookup_textbox_label");

        // The size counts separator rows too, so "numresults" includes them; "isUnique" can only
        // be true with one match and no separator, since any separator brings at least three rows.
        int size=results.size();

        SimpleProperties.saveBoolean(scope,"hasSeparator",hasSeparator);
        SimpleProperties.saveBoolean(scope,"isUnique",size==1);
        SimpleProperties.saveBoolean(scope,"isEmpty",size==0);
        SimpleProperties.saveInt(scope,"numresults",size);
        SimpleProperties.saveString(scope,"namelabel",namelabel);

        scope.setVariable("results",results);

        super.displayBody(scope, out);
    }

    /**
     * Builds a fresh global scope from the compiled template and runs modifyScopeOther and
     * displayBody on it directly, instead of going through super.display.
     */
    protected void displayForJavascript(PrintWriter out) throws IOException
    {
        SdlFactory sdl=context.getSdlFactory();
        CompiledTemplate template=sdl.getCompiledTemplate(getSdlTemplate());
        Tag root=template.getRootBlock();
        Scope scope=sdl.createGlobalScope(template,context,root);
        modifyScopeOther(scope);
        displayBody(scope,out);
    }
}
