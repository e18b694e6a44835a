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

public class ActiveDirectoryCheckNames extends AdminDialog {
	public static final String KEY_NAME = "name";
	public static final String KEY_CLASS = "class";
	public static final String KEY_PTYPE = "ptype";
	public static final String KEY_DIR = "dir";
	public static final String KEY_PROJECT = "project";
	public static final String KEY_USERID = "userid";
	public static final String KEY_INACTIVE = "inactive";

	/**
	 * Performs a lookup of the given lookup string, and creates a list of strings that can be used to display
	 * the results.
	 * @param context
	 * @param searchName
	 * @param lookupType
	 * @param principalTypeSpec
	 *            a list of principal type names to search.
	 * @param dir
	 * @param proj
	 * @param forUserId
	 * @param includeInactive
	 * @param includeServerGroups
	 * @param maxResults
	 * @param results
	 *            the list where we write our lookup results. When results of more than one type are found, a
	 *            separator entry describing the following set of results is placed in the *results* list before
	 *            each set after the first.
	 * @return true iff any separator lines were added by this method
	 * @throws AuthenticationException
	 */
	public static final boolean search(final Context context, final String searchName, final PrincipalType.LookupType lookupType,
			final String principalTypeSpec, final String dir, final String proj, final int forUserId, final boolean includeInactive,
			final boolean includeServerGroups, final int maxResults, final ArrayList<String[]> results)
			throws AuthenticationException {
		final LookupOptions options = new LookupOptions(includeInactive, includeServerGroups,
				context.getSecurityManager().checkAccessAddressBookQ(), false, maxResults);

		/*
		 * Parse the allowed principal type names from the passed filter string, keeping their order.
		 */
		final Set<String> typeNames = new LinkedHashSet<>();
		// A LinkedHashSet drops repeated type names but keeps first-seen order.
		NativeTypeConversion.stringToList(principalTypeSpec, typeNames);

		try (Resource fastMode = ThreadLocalData.startFastMode()) {
			// A project id or name that resolves to no valid project becomes null here rather than
			// an invalid project.
			final Map<PrincipalType, Set<Principal>> type2results = PrincipalUtil.lookup(context, HasBasicProperties.invalidToNull(context.getSdkFactory().createProjectFromIdOrName(context, proj)),
			/* directoryName */dir,
			/* allowedPrincipalTypes */typeNames,
			/* lookupType */lookupType,
			/* searchStrings */searchName == null ? ImmutableSet.of() : ImmutableSet.of(searchName), options);

			boolean hasSeparator = false;
			boolean addedResults = false;

			for (final Map.Entry<PrincipalType, Set<Principal>> e : type2results.entrySet()) {
				final Set<Principal> forType = e.getValue();
				// Empty types are skipped, so no separator appears for a type with no results.
				if (forType.isEmpty())
					continue;
				final PrincipalType type = e.getKey();

				// The first non-empty type gets no separator; every later one is preceded by one.
				// With three non-empty types, results hold two separators.
				if (addedResults) {
					results.add(getSeparatorResult(type, lookupType.isGroup()));
					hasSeparator = true;
				} else {
					addedResults = true;
				}
				forType.stream().map(p -> p.toArray(context)).forEach(results::add);
			}

			return hasSeparator;
		}
	}

	/**
	 * Create a separator using the known format of separator listing
	 * @param type the principal type whose name is displayed
	 * @param resultsAreGroups true iff the result-set is group-focused
	 */
	private static final String[] getSeparatorResult(final PrincipalType type, final boolean resultsAreGroups) {
		// The "-" first element marks this row as a separator; the middle element is the localised
		// heading and the last is null.
		return new String[] { "-",
				i18n.core(resultsAreGroups ? "acladmin_groups_result_separator" : "acladmin_users_result_separator", new String[] { type.getDisplayName() }),
				null };
	}

	protected AdminView.AdminType getAdminType() {
		return AdminView.AdminType.SERVER_OR_ANY_PROJECT;
	}

	/**
	 * We override display() so that the 'js' URL parameter can be used.
	 * @param out The PrintWriter used to display this view's output.
	 * @throws IOException
	 */
	protected void display(final PrintWriter out) throws IOException {
		if (SimpleProperties.loadBoolean(context.getUrl(), "js", false))
			displayForJavascript(out);
		else
			super.display(out);
	}

	protected void displayBody(final Scope scope, final PrintWriter out) throws IOException {
		// Flushes output written so far before the lookup, which may take time or end the view
		// with a login prompt.
		out.flush();

		// Now perform 'lookupname' logic, and pass back results
		final CTractionUrl url = context.getUrl();
		// A missing name defaults to an empty search string, unlike the null handled in search.
		final String searchName = SimpleProperties.loadString(url, KEY_NAME, "");
		final PrincipalType.LookupType lookupType = PrincipalType.LookupType.fromString(SimpleProperties.loadString(url, KEY_CLASS),
				PrincipalType.LookupType.USER);
		final String principalTypeSpec = SimpleProperties.loadString(url, KEY_PTYPE);
		final String directoryName = SimpleProperties.loadString(url, KEY_DIR);
		final String searchProj = SimpleProperties.loadString(url, KEY_PROJECT);
		final int forUserId = SimpleProperties.loadInt(url, KEY_USERID, -1);
		final boolean includeInactive = SimpleProperties.loadBoolean(url, KEY_INACTIVE, false);
		// Server groups are included only for callers who are server administrators.
		final boolean includeServerGroups = scope.getContext().getSecurityManager().checkServerAdminQ();
		final int maxResults = SimpleProperties.loadInt(url, "max", 50);

		final ArrayList<String[]> results = new ArrayList<>();
		final boolean hasSeparator;

		try {
			hasSeparator = search(/* context */scope.getContext(), /* searchName */searchName,
					/* lookupType */lookupType, /* principalTypeSpec */principalTypeSpec,
					/* directoryName */directoryName, /* searchProj */searchProj,
					/* forUserId */forUserId, /* includeInactive */includeInactive,
					/* includeServerGroups */includeServerGroups, /* maxResults */maxResults, /* results */results);

		} catch (final AuthenticationException e) {
			// ViewCompleteException stops further rendering once the login prompt has been sent.
			TractionSecurityException.sendLoginPrompt(e, scope.getContext());
			throw new ViewCompleteException();
		}

		final String namelabel = lookupType.isGroup() ? i18n.core("acladmin_group_lookup_textbox_label")
				: i18n.core("acladmin_user_lookup_textbox_label");
		final int size = results.size();

		SimpleProperties.saveBoolean(scope, "hasSeparator", hasSeparator);
		// The counts include separator rows; one result row and no separator gives isUnique.
		SimpleProperties.saveBoolean(scope, "isUnique", size == 1);
		SimpleProperties.saveBoolean(scope, "isEmpty", size == 0);
		SimpleProperties.saveInt(scope, "numresults", size);
		SimpleProperties.saveString(scope, "namelabel", namelabel);
		scope.setVariable("results", results);
		super.displayBody(scope, out);
	}

	/**
	 * Builds the scope directly and skips the normal page wrapper, so only the body is written for
	 * script callers.
	 */
	protected void displayForJavascript(PrintWriter out) throws IOException {
		SdlFactory sdl = context.getSdlFactory();
		CompiledTemplate template = sdl.createTemplate(getSdlTemplate());
		Tag root = template.getRootBlock(sdl);
		Scope scope = sdl.createScope(template, context, root);
		modifyScopeOther(scope);
		displayBody(scope, out);
	}
}
