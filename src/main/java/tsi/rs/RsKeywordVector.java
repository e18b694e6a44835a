/*
 * Maps every rapid selector keyword spelling, including aliases and short forms, to a keyword data
 * object, and defines the state classes that turn a keyword and the tokens after it into changes
 * on a shared RsLookup: its url, its mods, its entry and its token list. Some data objects carry a
 * fixed parameter and value; others override createState so each use gets a fresh state. A state's
 * parse method reads ahead in lookup.tokens and returns a count, and its process method applies
 * the outcome. States that keep a parsed value in a field read that field back in process, so
 * parse must run first on the same instance. init fills the table with the built-in keywords, and
 * insertSimpleKeyword adds configured keywords without replacing entries that already exist.
 */
package tsi.rs;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;

import tsi.ui.usersetup.UserSetup;
import tsi.util.TsiSortedVector;
import tsi.view.URLspec;

/**
 * Ordered vector of all rapid selector keywords
 *
 * @see RsKeywordData
 * @see RsKeywordEntry
 */
public class RsKeywordVector extends TsiSortedVector<RsKeywordEntry>
{

	/**
	 * Keyword spellings used as lookup keys in init; TYPE_KEYWORD also serves as the parameter
	 * name for type keywords, and DISCUSSIONS_KEYWORD and ACTIVETHREADS_KEYWORD double as URL type
	 * values in RsDiscussionsState.
	 */
	public static final String TYPE_KEYWORD =                      "type";
	public static final String LINK_KEYWORD =                      "link";
	public static final String IMAGE_KEYWORD =                     "image";
	public static final String TOKEN_KEYWORD =                     "token";
	public static final String MEDIA_KEYWORD =                     "media";
	public static final String URL_KEYWORD =                       "url";
	public static final String CHRON_KEYWORD =                     "chron";
	public static final String CAT_ADDED_KEYWORD =                 "added";
	public static final String CAT_ADDED_PRESENT_KEYWORD =         "addedpresent";
	public static final String CAT_REMOVED_KEYWORD =               "removed";
	public static final String CAT_REMOVED_GONE_KEYWORD =          "removedgone";
	public static final String ACTIVETHREADS_KEYWORD =             "activethreads";
	public static final String DISCUSSIONS_KEYWORD =               "discussions";
	public static final String UPDATED_KEYWORD =                   "updated";
	public static final String EDITED_KEYWORD =                    "edited";
	public static final String ADDPAGENAME_KEYWORD =               "addpagename";
	public static final String CHANGEPAGENAME_KEYWORD =            "changepagename";
	public static final String REMAPPAGENAME_KEYWORD =             "remappagename";
	public static final String SETPAGENAME_KEYWORD =               "setpagename";
	public static final String REMOVEPAGENAME_KEYWORD =            "removepagename";
	public static final String DROPPAGENAME_KEYWORD =               "droppagename";
	public static final String HOME_KEYWORD =                      "home";
	public static final String FRONTPAGE_KEYWORD =                 "frontpage";
	public static final String NEWSPAGE_KEYWORD =                  "newspage";
	public static final String DASHBOARD_KEYWORD =                 "dashboard";
	public static final String PROJECTS_KEYWORD =                  "projects";
	public static final String MILESTONES_KEYWORD =                "milestones";
	public static final String TASKS_KEYWORD =                     "tasks";
	public static final String ALPHABETICAL_SORT_KEYWORD =         "alpha";
	public static final String REVERSE_ALPHABETICAL_SORT_KEYWORD = "reversealpha";
	public static final String PUBLISH_KEYWORD =                   "publish";
	public static final String UNPUBLISH_KEYWORD =                 "unpublish";
	public static final String LOCK_KEYWORD =                      "lock";
	public static final String UNLOCK_KEYWORD =                    "unlock";
	public static final String SET_STATUS_KEYWORD =                "set";
    public static final String USER_PROFILE_KEYWORD =              "userprofile";
    public static final String PROFILE_KEYWORD =                   "profile";
    public static final String WORKLIST_KEYWORD =                  "worklist";
    public static final String USER_ID_KEYWORD =                   "userid";
    public static final String ADMIN_KEYWORD = 					"admin";
    public static final String EXCISE_KEYWORD = 					"excise";
    public static final String PROFILE_EDIT_KEYWORD =              "profileedit";
    public static final String USER_PROFILE_EDIT_KEYWORD =         "userprofileedit";
    public static final String FQID_KEYWORD =                      "fqid";

    public static final String LOGIN_KEYWORD =                     "login";
    public static final String LOGOUT_KEYWORD =                    "logout";
    public static final String SIGNOUT_KEYWORD = 					"signout";
    public static final String SIGNIN_KEYWORD = 					"signin";

    /**
     * Only the first character of IDS and NUMBERS is ever emitted by matchShowHideParam; the full
     * strings let a prefix such as "NUM" or "ID" match, and ALL lets "A" or "AL" stand for both
     * letters.
     */
    static public final String IDS = "IDS";
    static public final String NUMBERS = "NUMBERS";
    static public final String ALL = "ALL";

	/**
	 * Keyword data whose createState hands back a new help state, so each use of "help" gets its
	 * own state instance rather than a shared one.
	 */
	private static final class HelpKeywordData extends RsKeywordData
	{
		public HelpKeywordData()
		{
			super("help");
		}

		public final RsKeywordState createState()
		{
			return new RsHelpKeywordState();
		}
	};

	/**
	 * The four add/remove category data classes differ only in their name and in the RsAddRemState
	 * type constant they pass, which decides the change-list type that state writes into the
	 * modifiers.
	 */
	private static final class AddCatKeywordData extends RsKeywordData
	{
		public AddCatKeywordData()
		{
			super(CAT_ADDED_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsAddRemState(RsAddRemState.ADDED);
		}
	};

	private static final class AddCatPresentKeywordData extends RsKeywordData
	{
		public AddCatPresentKeywordData()
		{
			super(CAT_ADDED_PRESENT_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsAddRemState(RsAddRemState.ADDEDPRESENT);
		}
	};

	private static final class RemCatKeywordData extends RsKeywordData
	{
		public RemCatKeywordData()
		{
			super(CAT_REMOVED_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsAddRemState(RsAddRemState.REMOVED);
		}
	};

	private static class RemCatGoneKeywordData extends RsKeywordData
	{
		public RemCatGoneKeywordData()
		{
			super(CAT_REMOVED_GONE_KEYWORD);
		}

		public RsKeywordState createState()
		{
			return new RsAddRemState(RsAddRemState.REMOVEDGONE);
		}
	}

	private static final class CatKeywordData extends RsKeywordData
	{
		public CatKeywordData()
		{
			// Named "===", the same spelling init registers, so the category keyword resolves to a
			// state that can turn a pending addcat or remcat back into a plain cat view.
			super("===");
		}

		public final RsKeywordState createState()
		{
			return new RsNormalCatState();
		}
	};

	private static final class TypeKeywordData extends RsKeywordData
	{
		public TypeKeywordData()
		{
			super(TYPE_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsTypeKeywordState();
		}
	};

	private static final class ShowKeywordData extends RsKeywordData
	{
		public ShowKeywordData()
		{
			super("show");
		}

		public final RsKeywordState createState()
		{
			return new RsShowKeywordState();
		}
	};

	private static class HideKeywordData extends RsKeywordData
	{
		public HideKeywordData()
		{
			super("hide");
		}

		public RsKeywordState createState()
		{
			return new RsHideKeywordState();
		}
	};

	private static final class ViewKeywordData extends RsKeywordData
	{
		public ViewKeywordData()
		{
			super("view");
		}

		public final RsKeywordState createState()
		{
			// "client" is the URL parameter this state writes, so "view foo" ends up as
			// client=foo; init registers both "view" and "client" against this one data object.
			return new RsViewKeywordState("client");
		}
	};

	private static final class SkinKeywordData extends RsKeywordData
	{
		public SkinKeywordData()
		{
			super("skin");
		}

		public final RsKeywordState createState()
		{
			// Skin and locale share one state class; the type constant picks whether process
			// writes new_skin or new_locale into the modifiers.
			return new RsSkinKeywordState(RsSkinKeywordState.TYPE_SKIN);
		}
	};

	private static final class LocaleKeywordData extends RsKeywordData
	{
		public LocaleKeywordData()
		{
			super("locale");
		}

		public final RsKeywordState createState()
		{
			return new RsSkinKeywordState(RsSkinKeywordState.TYPE_LOCALE);
		}
	};

	private static final class LogoutKeywordData extends RsKeywordData
	{
		public LogoutKeywordData()
		{
			super(LOGOUT_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsLogoutKeywordState();
		}
	};

	private static final class LoginKeywordData extends RsKeywordData
	{
		public LoginKeywordData()
		{
			super(LOGIN_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsLoginKeywordState();
		}
	};

	private static final class ChunkKeywordData extends RsKeywordData
	{
		public ChunkKeywordData()
		{
			super("chunk");
		}

		public final RsKeywordState createState()
		{
			return new RsChunkKeywordState();
		}
	};

	private static final class NewEntryKeywordData extends RsKeywordData
	{
		public NewEntryKeywordData()
		{
			super("new");
		}

		public RsKeywordState createState()
		{
			return new RsNewEntryKeywordState();
		}
	};

	private static final class EditEntryKeywordData extends RsKeywordData
	{
		public EditEntryKeywordData()
		{
			super("update");
		}

		public final RsKeywordState createState()
		{
			return new RsEditEntryKeywordState();
		}
	};

	/**
	 * Keyword data for the personal setup pages; page is the optional setup page handed to
	 * RsUserSetupState, and null means no page parameter is added.
	 */
	private static final class UserSetupKeywordData extends RsKeywordData
	{
		private final String page;

		/**
		 * With no arguments the keyword is "usersetup" and page stays null, so the URL opens the
		 * setup handler without a page parameter.
		 */
		UserSetupKeywordData()
		{
			super("usersetup");
			this.page = null;
		}

		/**
		 * The keyword and the page share one string, e.g. the subscriptions and password keywords
		 * in init, where the page constant is also the spelling users type.
		 */
		UserSetupKeywordData(String name)
		{
			this(name, name);
		}

		/**
		 * Used where the typed spelling differs from the page, e.g. "preferences" opening
		 * UserSetup.PREFS_PAGE.
		 */
		UserSetupKeywordData(String name, String page)
		{
			super(name);
			this.page = page;
		}

		public final RsKeywordState createState()
		{
			return new RsUserSetupState(this.page);
		}
	};

	private static final class UserProfileKeywordData extends RsKeywordData
	{
		public UserProfileKeywordData()
		{
			super(USER_PROFILE_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsUserProfileState();
		}
	};

	private static final class WorklistKeywordData extends RsKeywordData
	{
		public WorklistKeywordData()
		{
			super(WORKLIST_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			// Worklist reuses the profile state with a different URL type, so a bare "worklist"
			// opens the current user's worklist and "worklist bob" searches for bob with nexttype
			// set to this value.
			return new RsUserProfileState("userprofile_tasks_worklist");
		}
	};

	private static final class UserIdKeywordData extends RsKeywordData
	{
		public UserIdKeywordData()
		{
			super(USER_ID_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsUserIdState();
		}
	};

	private static final class UserProfileEditKeywordData extends RsKeywordData
	{
		public UserProfileEditKeywordData()
		{
			super(USER_PROFILE_EDIT_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsUserProfileEditState();
		}
	};

	private static final class AuthoredByKeywordData extends RsKeywordData
	{
		public AuthoredByKeywordData()
		{
			super("authoredby");
		}

		public final RsKeywordState createState()
		{
			return new RsAuthoredByState();
		}
	};

	private static final class LinkKeywordData extends RsKeywordData
	{
		public LinkKeywordData()
		{
			super(LINK_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsLinkKeywordState();
		}
	};

	private static final class AddPageNameKeywordData extends RsKeywordData
	{
		public AddPageNameKeywordData()
		{
			super(ADDPAGENAME_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			// Each page-name, publish and lock keyword differs only in the entry type code it
			// passes; RsResponseTypeKeywordState writes that code straight into lookup.entry.type.
			return new RsResponseTypeKeywordState(22);
		}
	};

	private static final class ChangePageNameKeywordData extends RsKeywordData
	{
		public ChangePageNameKeywordData()
		{
			super(CHANGEPAGENAME_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsResponseTypeKeywordState(23);
		}
	};

	private static final class RemapPageNameKeywordData extends RsKeywordData
	{
		public RemapPageNameKeywordData()
		{
			super(REMAPPAGENAME_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsResponseTypeKeywordState(31);
		}
	};


	private static final class RemovePageNameKeywordData extends RsKeywordData
	{
		public RemovePageNameKeywordData()
		{
			super(REMOVEPAGENAME_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsResponseTypeKeywordState(24);
		}
	};

	private static final class PublishKeywordData extends RsKeywordData
	{
		public PublishKeywordData()
		{
			super(PUBLISH_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsResponseTypeKeywordState(25);
		}
	};

	private static final class UnpublishKeywordData extends RsKeywordData
	{
		public UnpublishKeywordData()
		{
			super(UNPUBLISH_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsResponseTypeKeywordState(26);
		}
	};

	private static final class LockKeywordData extends RsKeywordData
	{
		public LockKeywordData()
		{
			super(LOCK_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsResponseTypeKeywordState(27);
		}
	};

	private static final class UnlockKeywordData extends RsKeywordData
	{
		public UnlockKeywordData()
		{
			super(UNLOCK_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsResponseTypeKeywordState(28);
		}
	};

	private static final class ImageKeywordData extends RsKeywordData
	{
		public ImageKeywordData()
		{
			super(IMAGE_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsImageKeywordState();
		}
	};

	/* operator
	 */
	private static final class EvalOperatorKeywordData extends RsKeywordData
	{
		/**
		 * The operator string (AND, OR or NOT in init) becomes the data name, while every operator
		 * spelling shares RsEvalTokenState.
		 */
		public EvalOperatorKeywordData(String operator)
		{
			super(operator);
		}

		public final RsKeywordState createState()
		{
			return new RsEvalTokenState();
		}
	}

	/* fqid
	 */
	private static final class FqidKeywordData extends RsKeywordData
	{
		public FqidKeywordData()
		{
			super(FQID_KEYWORD);
		}

		public final RsKeywordState createState()
		{
			return new RsFqidState();
		}
	}

    private static final class DiscussionsKeywordData extends RsKeywordData
    {
        private DiscussionsKeywordData()
        {
            super(DISCUSSIONS_KEYWORD);
        }

        /**
         * Narrows the return type to RsDiscussionsState, which the override allows because it is a
         * subtype of RsKeywordState.
         */
        public final RsDiscussionsState createState()
        {
            return new RsDiscussionsState();
        }
    }


	/**
	 * Rs state for keywords which allow a user to set up user preferences
	 */
	private static final class RsUserSetupState extends RsKeywordState
	{
		/**
		 * Optional setup page; when null, process omits the page parameter.
		 */
		private final String page;

		public RsUserSetupState()
		{
			this(null);
		}

		public RsUserSetupState(String page)
		{
			this.page = page;
		}

		/**
		 * Works only in process and reads no extra tokens, returning 1; the user parameter always
		 * comes from the incoming request's user, so the setup link targets whoever made the
		 * request.
		 */
		public int process(RsLookup lookup, int tokenNum)
		{
			lookup.entry.type = 4;

			lookup.url.setParam("handler", "personalsetup");
            if (page != null)
            {
                lookup.url.setParam("page", page);
            }
			lookup.url.setParam("user", lookup.incoming.getUser().getName());

			return 1;
		}

	} // class RsUserSetupState

	/**
	 * Rs state for keywords for UserProfiles
	 */
	private static final class RsUserProfileState extends RsKeywordState
	{
	    private String type = "userprofile";
	    
        public RsUserProfileState()
        {
        }
        
        public RsUserProfileState(String type)
        {
            this.type = type;
        }
        
		/**
		 * Handles three cases. With a following token, that token goes through
		 * StringUtil.extractDoubleQuoted, becomes the user to search for, and 2 is returned.
		 * Without one, the current lookup.user's profile is opened, or a bare profile search is
		 * used when there is no user. Example: "profile bob" gives type userprofilesearch,
		 * user=bob, nexttype=userprofile and returns 2, while "worklist" with a lookup user of id
		 * 7 gives type userprofile_tasks_worklist and rec 7.
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
			lookup.entry.type = 4;

			if (tokenNum + 1 < lookup.numTokens)
			{
				// with a user name
				String handle = StringUtil.extractDoubleQuoted(lookup.tokens[tokenNum + 1]);
				lookup.url.setType("userprofilesearch");
				lookup.url.setParam("user", handle);
	            // nexttype carries this state's type through the search, so a worklist search
	            // keeps the worklist as its target.
	            lookup.url.setParam("nexttype", type);
				return 2;
			}
			else if (lookup.user != null)
			{
				lookup.url.setType(type);
				lookup.url.setRec(String.valueOf(lookup.user.getId()));
			}   
            else
			{
			    lookup.url.setType("userprofilesearch");
            }
			return 1;
		}

	} // class RsUserProfileState

    /**
	 * Rs state for keyword for UserProfileEdit
	 */
	private static final class RsUserProfileEditState extends RsKeywordState
	{
		public RsUserProfileEditState()
		{
		}

		/**
		 * Reads an optional numeric user id after the keyword. The target record is that user only
		 * if the id resolves to a valid user; otherwise it falls back to the user the URL already
		 * carries. The result is 2 only when the id token was accepted, so an invalid token stays
		 * available to whatever comes next.
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
			lookup.entry.type = 4;

			// The URL type is built with SimplePropertyNameMapper.ns from the userprofile
			// namespace and the settings_profile page.
			lookup.url.setType(SimplePropertyNameMapper.ns("userprofile", "settings_profile"));

			boolean valid = false;
			if (tokenNum + 1 < lookup.numTokens)
			{
				// with a "userid"
				int userId = NativeTypeConversion.stringToInt(StringUtil.extractDoubleQuoted(lookup.tokens[tokenNum + 1]), Integer.MIN_VALUE);
				// A non-numeric token becomes Integer.MIN_VALUE through stringToInt's default, and
				// isValid below decides whether that lookup found a real user.
				User_ user = Engine.atoms.getUser(userId);
                valid = user.isValid();
				if (valid)
				{
					lookup.url.setRec(String.valueOf(userId));
				}
			}

			// Reached both when no token follows and when the id did not resolve, so the edit
			// target is never left unset.
			if (!valid)
			{
				// only the user's profile will be editable!
				lookup.url.setRec(String.valueOf(lookup.url.getUser().getId()));
			}

            return (valid ? 2 : 1);
		}

	} // class RsUserProfileEditState

	/**
	 * Rs state for keyword for User id
	 */
	private static final class RsUserIdState extends RsKeywordState
	{
		public RsUserIdState()
		{
		}

		/**
		 * Needs a following token. It is used as the record id exactly as typed, with no quote
		 * stripping, and the resolved user is also kept in entry.misc; 2 is returned. Without a
		 * following token the method returns 0 and changes nothing but the entry type.
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
			lookup.entry.type = 4;

			if (tokenNum + 1 < lookup.numTokens)
			{
                String rec = lookup.tokens[tokenNum + 1];

                lookup.url.setType("userprofile");
                lookup.url.setRec(rec);

                // use a vector since we might have more than one
                if (lookup.entry.misc == null)
                {
                    // misc is created on first use and then appended to, so several userid
                    // keywords in one lookup collect all their users in order.
                    lookup.entry.misc = new Vector<>();
                }
                // A non-numeric token looks up Integer.MIN_VALUE, the stringToInt default, while
                // the raw token still becomes the URL record.
                lookup.entry.misc.add(Engine.atoms.getUser(NativeTypeConversion.stringToInt(rec, Integer.MIN_VALUE)));

                return 2;
            }

            return 0;
        }

	} // class RsUserIdState

	/**
	 * Rs state for keyword for dealing with doing edits as a particular user
	 */
	private static final class RsAuthoredByState extends RsKeywordState
	{
		public RsAuthoredByState()
		{
		}

		/**
		 * Sets the authoredby type, then picks the author. A following token is taken as a user
		 * handle and always consumed, returning 2. A handle that does not resolve to a valid user
		 * yields rec "-1" instead of failing. With no token, the current lookup user's id is used
		 * when there is one, and 1 is returned.
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
			lookup.entry.type = 4;
            lookup.url.setType("authoredby");

			if (tokenNum + 1 < lookup.numTokens)
			{
				// with a user name
				String handle = StringUtil.extractDoubleQuoted(lookup.tokens[tokenNum + 1]);

                // Unlike the userid state, this looks the user up by handle (the de-quoted token),
                // not by numeric id.
                User_ user = Engine.atoms.getUser(handle);
                if (user.isValid())
                {
                    lookup.url.setRec(String.valueOf(user.getId()));
                }
                else
                {
                    lookup.url.setRec("-1");
                }
				return 2;
			}
            else if (lookup.user != null)
            {
                // With no lookup user the record stays whatever the URL already had.
                lookup.url.setRec(String.valueOf(lookup.user.getId()));
            }
            return 1;
		}

	} // class RsAuthoredByState

	/**
	 * Rs state for the help keyword
	 */
	private static final class RsHelpKeywordState extends RsKeywordState
	{
		public RsHelpKeywordState()
		{
		}

		/**
		 * Works only in process and reads no extra tokens, returning 1; the whole URL is replaced
		 * by the localized default help link, so parameters set by earlier keywords on lookup.url
		 * are dropped.
		 */
		public int process(RsLookup lookup, int tokenNum)
		{
            lookup.entry.type = 4;

            // Any exception from building the URL is swallowed, which leaves the previous
            // lookup.url in place while the entry type is still set.
            try
            {
				lookup.url = new URLspec(i18n.core("help_link_default"));
            }
			catch (Exception e)
			{
			}

            return 1;
		}

	} // class RsHelpKeywordState

	/**
	 * Rs state for the "show" keyword
	 */
	private static final class RsShowKeywordState extends RsKeywordState
	{
		/**
		 * Constructor
		 */
		public RsShowKeywordState()
		{
		}

		/**
		 * Process a show keyword
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
			// Requires an argument and throws RsSyntaxException without one. The argument is
			// upper-cased, so matching is case-insensitive. "DRAFTS" turns draft display on
			// through the new_drafts property on the URL. Any other argument only has to be
			// accepted by matchShowHideParam, e.g. "ids", "n" or "all". When it is not accepted, 0
			// is returned, which per the code's own comment treats the argument as the start of
			// another keyword.
			if (tokenNum + 1 < lookup.numTokens)
			{
                String next = lookup.tokens[tokenNum + 1].toUpperCase();
                String val = null;

                // DRAFTS is tested before the show/hide letters, so "drafts" never reaches
                // matchShowHideParam, where its "D" would fail anyway.
                if ("DRAFTS".equals(next))
                {
                    SimpleProperties.saveBoolean(lookup.url, "new_drafts", true);
                }
                else
                {
                    val = matchShowHideParam(next);

                    if (val == null)
                    {
                        // it's not valid so it must be the start of another keyword
                        return 0;
                    }
                }

                // Both the keyword and its argument are consumed, whether it was DRAFTS or a
                // matched parameter.
                return 2;
			}
			else
			{
				throw new RsSyntaxException(lookup.formatXcp("The show keyword must be followed by an argument"));
			}
		}

	} // class RsShowKeywordState

	/**
	 * Rs state for the "hide" keyword
	 */
	private static final class RsHideKeywordState extends RsKeywordState
	{
		/**
		 * Constructor
		 */
		public RsHideKeywordState()
		{
		}

		/**
		 * Process a hide keyword
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
			// Mirrors the show state exactly except that DRAFTS saves false; the same
			// upper-casing, matching and 0-on-unknown rules apply.
			if (tokenNum + 1 < lookup.numTokens)
			{
                String val;
                String next = lookup.tokens[tokenNum + 1].toUpperCase();

                if ("DRAFTS".equals(next))
                {
                    SimpleProperties.saveBoolean(lookup.url, "new_drafts", false);
                }
                else
                {
                    val = matchShowHideParam(next);

                    if (val == null)
                    {
                        // it's not valid so it must be the start of another keyword
                        return 0;
                    }
                }

                return 2;
			}
			else
			{
				throw new RsSyntaxException(lookup.formatXcp("The hide keyword must be followed by an argument"));
			}
		}

	} // class RsHideKeywordState

	/**
	 * Rs state for the view keyword
	 */
	private static final class RsViewKeywordState extends RsKeywordState
	{
        /**
         * param is the URL parameter to set ("client" for the view keyword); value is the parsed
         * argument, where null means default.
         */
        private String param = null;

        private String value = null;

        private final String DEF = "default";

        public RsViewKeywordState(String param)
        {
            this.param = param;
        }

        /**
         * Lower-cases the argument and maps the literal "default" to null, so process clears the
         * parameter instead of storing the word. Example: "view Mobile" stores "mobile", and "view
         * default" stores null; 2 is returned either way.
         */
        public int parse(RsLookup lookup, int tokenNum)
        {
            if (tokenNum + 1 < lookup.numTokens)
            {
                String curToken = lookup.tokens[tokenNum + 1].toLowerCase();

                if (DEF.equals(curToken))
                {
                    value = null;
                }
                else
                {
                    value = curToken;
                }
                return 2;
            }

            throw new RsSyntaxException(lookup.formatXcp("The view keyword must be followed by an argument"));
        }

        /**
         * Applies the value parsed above and marks the lookup as a link; the parameter is set even
         * when value is null.
         */
        public int process(RsLookup lookup, int tokenNum)
        {
            lookup.entry.type = 4;
            lookup.parseLink = true;

            lookup.url.setParam(param, value);

            return 1;
        }

    }

	/**
	 * Rs state for the chunk keyword (parse)
	 */
	private static final class RsChunkKeywordState extends RsKeywordState
	{
		/**
		 * Starts at -1, which is also the failure value of stringToInt, so "chunk -1" is rejected
		 * the same way as "chunk abc".
		 */
		private int size = -1;

        /**
         * Constructor
         */
        public RsChunkKeywordState()
        {
        }

		/**
		 * Process a "chunk" keyword
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
			// Requires an integer argument; a missing or non-numeric argument throws
			// RsSyntaxException with the same message. Example: "chunk 20" stores 20 and returns
			// 2.
			if (tokenNum + 1 < lookup.numTokens)
			{
				String token = lookup.tokens[tokenNum + 1].toLowerCase();

                size = NativeTypeConversion.stringToInt(token, -1);

                if (size == -1)
					{
					throw new RsSyntaxException(lookup.formatXcp("The chunk keyword must be followed by an integer valued chunksize."));
					}

				return 2;
				}
			else
				{
				throw new RsSyntaxException(lookup.formatXcp("The chunk keyword must be followed by an integer valued chunksize."));
			}
		}

		/**
		 * Process a chunk keyword
		 */
        public int process(RsLookup lookup, int tokenNum)
		{
			lookup.entry.type = 4;
            lookup.parseLink = true;

            // Example: a parsed size of 20 sets chunksize=20.
            lookup.url.setParam("chunksize", String.valueOf(size));

            // make sure these are null
            lookup.url.setParam("offset", null);
            // Offset and page count are cleared so a new chunk size does not combine with paging
            // left over from an earlier URL.
            lookup.url.setParam("numpages", null);

			return 1;
		}

	} // class RsChunkKeywordState

	/**
	 * Rs state for the link keyword
	 */
    public static final class RsLinkKeywordState extends RsKeywordState
	{
		/**
		 * Marks the result as a link and consumes only the keyword itself.
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
            lookup.parseLink = true;

            // Sets type 4 only while the entry type is still 0, so a type chosen by an earlier
            // keyword, such as the image type, survives the link keyword.
            if (lookup.entry.type == 0)
            {
                lookup.entry.type = 4;
            }

            return 1;
		}

	} // class RsLinkKeywordState

	/**
	 * Rs State for Url Keyword
	 */
	private static final class RsUrlKeywordState extends RsKeywordState
	{
		/**
		 * The URL text taken from the tokens; process copies it onto the entry.
		 */
		private String url = null;

		/**
		 * Constructor
		 */
		public RsUrlKeywordState()
		{
		}

		/**
		 * Process a url keyword
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
            // Takes the URL and an optional label from the tokens after the keyword; the label may
            // come either before or after the URL. With no token after the keyword it throws
            // RsSyntaxException. It returns lookup.numTokens, so everything after the keyword is
            // treated as consumed.
            lookup.parseLink = true;
            lookup.entry.type = 14;

            // possibility exists that we can have a label or not
            if (tokenNum + 2 < lookup.numTokens)
            {
                // test next token for label. If none then assume token is url, and
                // if the following token is a label, then have that as a label for the
                // url
                int r = RsUrlLabel.parse(tokenNum + 1,
                                         lookup.tokens[tokenNum + 1],
                                         lookup.tokens[tokenNum + 1].toCharArray(),
                                         lookup);

                // A zero result means the first token is not a label, so it is the URL and the
                // token after it gets a chance to be the label; otherwise the first token was the
                // label and the second is the URL.
                if (r== 0)
                {
                    url = lookup.tokens[tokenNum + 1];
                    r = RsUrlLabel.parse(tokenNum + 2,
                                         lookup.tokens[tokenNum + 2],
                                         lookup.tokens[tokenNum + 2].toCharArray(),
                                         lookup);
                }
                else
                {
                    url = lookup.tokens[tokenNum + 2];
                }
            }
            else if (tokenNum + 1 < lookup.numTokens)
            {
                // only the url is available
                url = lookup.tokens[tokenNum + 1];
            }
            else
            {
			    throw new RsSyntaxException(lookup.formatXcp("The url keyword must be followed by a url"));
			}

			return lookup.numTokens;
		}

		/**
		 * Process a url keyword
		 */
		public int process(RsLookup lookup, int tokenNum)
		{
			// point the Entry data at the url
            lookup.entry.url = url;
            // The entry type is set again here, matching parse, so the entry ends up typed as a
            // URL entry pointing at the parsed text.
            lookup.entry.type = 14;

            return 1;
		}

	} // class RsUrlKeywordState

	/**
	 * Rs state for the skin and locale keywords (process)
	 */
	private static final class RsSkinKeywordState extends RsKeywordState
	{
        /**
         * Chooses which modifier process writes; any other value falls through to the skin case.
         */
        public static final int TYPE_SKIN = 1;
        public static final int TYPE_LOCALE = 2;

		private int type;
		/**
		 * Lower-cased skin or locale name; unlike the view state, "default" is kept as the literal
		 * word, not turned into null.
		 */
		private String skin = null;

		private final String DEF = "default";

		public RsSkinKeywordState( int type)
		{
            this.type = type;
        }


		/**
		 * Requires a name after the keyword, used for both skin and locale, and throws
		 * RsSyntaxException whose message mentions a skin even for the locale keyword. Example:
		 * "theme Dark" stores "dark" and returns 2.
		 */
		public int parse( RsLookup lookup, int tokenNum )
		{
			if ( tokenNum+1 < lookup.numTokens )
			{
                    String curToken = lookup.tokens[tokenNum+1].toLowerCase();

					if (DEF.equals(curToken))
					{
						skin = DEF;
					}
				else
				{
					skin = curToken;
				}
				return 2;
			}
			else
				{
				throw new RsSyntaxException(lookup.formatXcp("The skin keyword must be followed by the name of a skin"));
			}
		}

		/**
		 * Writes into lookup.mods rather than lookup.url; only the locale type uses new_locale,
		 * and everything else writes new_skin.
		 */
		public int process( RsLookup lookup, int tokenNum )
		{
            switch (this.type)
            {
                case TYPE_LOCALE :
                    lookup.mods.setParam("new_locale",skin);
                    break;
                case TYPE_SKIN :
                default :
                    lookup.mods.setParam("new_skin",skin);
                    break;
            }
			return 1;
	}

    } // class RsSkinKeywordState


	/**
	 * Rs state for the image keyword
	 */
	private static final class RsImageKeywordState extends RsKeywordState
	{
		/**
		 * Image name
		 */
		public String image = null;

		/**
		 * pei if attached
		 */
		public RsProjectEntryID attach = null;

		/**
		 * Constructor
		 */
		public RsImageKeywordState()
		{
		}

		/**
		 * Used by parseImageAt when the "image@..." form already resolved to an entry, so attach
		 * is set before parse ever runs.
		 */
		public RsImageKeywordState(RsProjectEntryID pei)
		{
			attach = pei;
		}

		/**
		 * Process an image keyword
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
            // Tries the next token as an entry spec first. If RsEntrySpec.parse reports a match,
            // the spec it pushed onto lookup.tokenVec is read and then popped. An entry-typed spec
            // (type 2) becomes the attachment; any other spec, or no match at all, makes the raw
            // token the image path. The return value adds 1 for the keyword to the spec's count,
            // or is 2 when no spec matched.
            if (tokenNum + 1 < lookup.numTokens)
			{
                int r = RsEntrySpec.parse(tokenNum + 1,
                                          lookup.tokens[tokenNum + 1],
                                          lookup.tokens[tokenNum + 1].toCharArray(),
                                          lookup);

                if (r != 0)
                {
                    RsProjectEntryID pei = ((RsEntrySpec) lookup.tokenVec.elementAt(lookup.tokenVec.size() - 1)).get();

                    if (pei.type == 2)
                    {
                        // found and it's an entry so pass it to the converter
                        attach = pei;
                    }
                    else
                    {
                        // not an entry, so assume the token is the path to the image
                        image = lookup.tokens[tokenNum + 1];
                    }

                    // Pops the spec pushed above so it does not stay in tokenVec as a token of its
                    // own.
                    lookup.tokenVec.removeLastElement();
                }
                else
                {
                    image = lookup.tokens[tokenNum + 1];
                }

                if (Debug.rs.enabled())
                {
                    Debug.rs.println("Parsed 2 tokens!!");
                }

                // already move the tokens forward
                return r != 0 ? r + 1 : 2;
			}
            else
			{
				throw new RsSyntaxException(lookup.formatXcp("The image keyword must be followed by a string designating the location of the image"));
			}
		}

		/**
		 * Process an image keyword
		 */
		public int process(RsLookup lookup, int tokenNum)
		{
			// Sets the image entry type only when no earlier keyword chose a type, the same rule
			// the link state uses.
			if ( lookup.entry.type == 0 )
				{
				lookup.entry.type = 9;
			}

			// The image data is created lazily and reused, so a second image keyword overwrites
			// fields on the same object.
			if (lookup.entry.image == null)
			{
				lookup.entry.image = new RsImageData();
			}

            // Exactly one of image and attach is set by parse or by the pei constructor; an image
            // path takes priority, and only without one is the attachment used.
            if (image != null)
            {
				// Double quotes are stripped from the path through
				// RsColonLabel.removeCharsIgnoringEscaped.
				lookup.entry.image.src = RsColonLabel.removeCharsIgnoringEscaped(image, '"');
                }
                else
                {
				lookup.entry.image.attach = attach;

				// An entry spec without a space name falls back to the lookup's default space, so
				// the attachment always names a space.
				if (attach.projectName == null)
				{
					attach.projectName = lookup.getDefaultProjectName();
				}
			}

			// The alt text is whatever label the entry holds when this runs.
			lookup.entry.image.alt = lookup.entry.label;

			return 1;
		}


	} // class RsImageKeywordState

	/**
	 * Rs state for the "+++" and "---" keywords
	 * this state sets the changelist type added/addedpresent/removed/removedgone
	 * in the modifiers, overwriting any type already there.
	 * the category is removed from the url unless its type is "cat" and no type modifier is set yet.
	 * since a state can be used for several types, (ADDED/ADDEDPRESENT/REMOVED/REMOVEDGONE), the type is returned with getType
	 */
	private static final class RsAddRemState extends RsKeywordState
	{
		/**
		 * ADDED and REMOVED are opposite signs, and the "present"/"gone" variants use magnitude 2;
		 * getType maps each to its change-list type string.
		 */
		public static final int ADDED = 1;

		public static final int REMOVED = -1;

		public static final int ADDEDPRESENT = 2;

		public static final int REMOVEDGONE = -2;

		/** one of ADDED, REMOVED, ADDEDPRESENT or REMOVEDGONE */
		private final int type_;

		/**
		 * Constructor
		 * @param type
		 */
		public RsAddRemState(int type)
			{
			type_ = type;
			}

		/**
		 * getType
		 * returns the type this state represents
		 */
		public String getType()
		{
			// Any unexpected constant falls back to "addcat".
			String s;
			switch (type_)
			{
				case RsAddRemState.ADDED:
					s = "addcat";
					break;

				case RsAddRemState.REMOVED:
					s = "remcat";
					break;

				case RsAddRemState.ADDEDPRESENT:
					s = "addcatpresent";
					break;

				case RsAddRemState.REMOVEDGONE:
					s = "remcatgone";
					break;

				default:
					s = "addcat";
			}

			return s;
		}

		public int process(RsLookup lookup, int tokenNum)
		{

			// The category is removed by default; it is kept only when the URL is already a "cat"
			// view and no type modifier has been set yet.
			boolean remcat = !"cat".equals(lookup.url.getType());

			if (!remcat)
			{
                // Example: URL type "cat" with no type modifier keeps the category and sets
                // type=addcat; if an earlier "type" keyword already put a value there, the
                // category is dropped.
                ArrayList<Object> params = lookup.mods.getParams("type"); // ArrayList<String>
                remcat = !CollectionsUtil.isNullOrEmpty(params);
			}

			// Set after the check above, because the check reads whether a type modifier existed
			// before this keyword.
			lookup.mods.setParam("type", getType());

			if ( remcat )
			{

				// remove the cat from the url since this state only describes a category add/rem/addedpresent/removedgone
				lookup.url.removeCat();

			}

			return 1;
		}

	} // class RsAddRemState


	/**
	 * Rs state for the category keyword
	 */
	private static final class RsNormalCatState extends RsKeywordState
	{
		/**
		 * Constructor
		 */
		public RsNormalCatState()
		{
		}

		/**
		 * Process the cat keyword
		 */
		public int process(RsLookup lookup, int tokenNum)
		{
			// Only acts when the URL has a category and its type is addcat or remcat;
			// addcatpresent and remcatgone are left as they are, and process consumes just the
			// keyword.
			if (lookup.url.getCat() != null)
			{
				if ("addcat".equals(lookup.url.getType()) || "remcat".equals(lookup.url.getType()))
				{

					// override to normal 'cat' if we have a '+++' or '---' keyword and a cat keyword
					lookup.mods.setParam("type", "cat");
				}
			}
			return 1;
		}
	}


	/**
	 * Rs state for the type keyword
	 */
	private static final class RsTypeKeywordState extends RsKeywordState
	{
		/**
		 * The lower-cased view type; process writes it into the modifiers.
		 */
		private String type = null;

		public int parse(RsLookup lookup, int tokenNum)
		{
			if ( tokenNum+1 < lookup.numTokens )
				{
					// Any word is accepted here; whether it names a real view type is not checked.
					// Example: "type Updated" stores "updated" and returns 2.
					type = lookup.tokens[tokenNum+1].toLowerCase();
				return 2;
			}
			else
			{
			    throw new RsSyntaxException(lookup.formatXcp("The type keyword must be followed by the name of a view type"));

			}
		}

		public int process(RsLookup lookup, int tokenNum)
		{
			// Overwrites any type modifier set by earlier keywords, such as the addcat type from
			// the +++ keyword.
			lookup.mods.setParam("type", type);
			return 1;
		}


	} // class RsTypeKeywordState


	/**
	 * Rs state for the logout keyword
	 */
	private static final class RsLogoutKeywordState extends RsKeywordState
	{
		/**
		 * Constructor
		 */
		public RsLogoutKeywordState()
		{
		}

		/**
		 * Process a logout keyword
		 */
		public int process(RsLookup lookup, int tokenNum)
		{
			// Points the URL at the read-write form action with the auth handler's logout page,
			// discarding the earlier base, and marks the lookup as a link.
			lookup.entry.type = 4;
			lookup.parseLink = true;

            lookup.url.setBase(TractionUrlGenerator.getReadWriteFormAction());
			lookup.url.setHandler( "auth" );
			lookup.url.setPage( "logout" );
			// The parameter name ends with a dot, exactly as written.
			lookup.url.setParam("logout.", "1");

			return 1;
		}

	} // class RsLogoutKeywordState


	/**
	 * Rs state for the login keyword
	 */
	private static final class RsLoginKeywordState extends RsKeywordState
	{
		/**
		 * Constructor
		 */
		public RsLoginKeywordState()
		{
		}

		/**
		 * Process a login keyword
		 */
		public int process(RsLookup lookup, int tokenNum)
		{
			// Like logout, but targets the auth handler's login page.
			lookup.entry.type = 4;
			lookup.parseLink = true;

            lookup.url.setBase(TractionUrlGenerator.getReadWriteFormAction());
			lookup.url.setHandler("auth");
			lookup.url.setPage("login");

			// The value is the four-letter string "null", not a Java null.
			lookup.url.setParam("h_referer", "null");

            return 1;
		}

	} // class RsLoginKeywordState


	/**
	 * Rs state for evaluable responses
	 */
	private static final class RsResponseTypeKeywordState extends RsKeywordState
	{
		/**
		 * The type to set
		 */
		private final int type;

		/**
		 * Constructor
		 */
		public RsResponseTypeKeywordState(int type)
		{
			// The entry type code the keyword applies; the code is passed through unchanged.
			this.type = type;
		}

		/**
		 * Sets the entry type
		 */
		public int process(RsLookup lookup, int tokenNum)
		{
			// Replaces any entry type set earlier, so the last response keyword in a lookup wins.
			lookup.entry.type = type;

			return 1;
		}

	} // class RsResponseTypeKeywordState


	/**
	 * Rs state for the new page option
	 */
	private static final class RsNewEntryKeywordState extends RsKeywordState
	{
		/**
		 * Constructor
		 */
		public RsNewEntryKeywordState()
		{
		}

		/**
		 * Process a newentry or new keyword
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
            // Starts at 1 for the keyword itself and grows by one when a plain-text flag follows,
            // so "new plain" returns 2 and "new" returns 1.
            int ret = 1;

			lookup.entry.type = 4;
			lookup.url.setType("newentry");

			if (tokenNum + 1 < lookup.numTokens)
			{
				String next = lookup.tokens[tokenNum + 1];

				// The comparison is case-sensitive, so "Plain" is not consumed and is left for
				// other keywords.
				if ("plain".equals(next) ||
					"plaintext".equals(next) ||
					"forceplaintext".equals(next))
				{
					lookup.url.setParam("forceplaintext", "true");
                    ret++;
				}
			}

			return ret;
		}

	} // class RsNewEntryKeywordState


	/**
	 * Rs state for the edit page option
	 */
	private static final class RsEditEntryKeywordState extends RsKeywordState
	{
		/**
		 * Constructor
		 */
		public RsEditEntryKeywordState()
		{
		}

		/**
		 * Process a editentry or edit or update keyword
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
            // Reads up to three optional parts after the keyword, in a fixed order: an entry spec,
            // then "current" or "exact", then a plain-text flag. tokenNum is reused as a local
            // cursor, and ret counts the tokens consumed. Example: "edit 42 exact plain", where
            // the spec parse reports 1, gives ret 2 after the spec, 3 after "exact" and 4 after
            // "plain". Parts given out of order, e.g. "edit plain exact", stop after "plain",
            // leaving "exact" unconsumed.
            int ret = 1;
			lookup.entry.type = 4;
			lookup.url.setType("editentry");

			if (tokenNum + 1 < lookup.numTokens)
			{
                // Remembers the token-vector size so a spec push can be told apart from a match
                // that pushed nothing.
                int sizeBefore = lookup.tokenVec.size();
                int r = RsEntrySpec.parse(tokenNum + 1,
                                          lookup.tokens[tokenNum + 1],
                                          lookup.tokens[tokenNum + 1].toCharArray(),
                                          lookup);
                // With no match the cursor does not move, so the same token is then tested as
                // "current", "exact" or a plain-text flag.
                if (r != 0)
                {
                    // Read and pop the spec pushed by RsEntrySpec.parse, if any ("this" pushes
                    // none); the record and space it names become the edit target.
                    if (lookup.tokenVec.size() > sizeBefore)
                    {
                        RsProjectEntryID pei = ((RsEntrySpec) lookup.tokenVec.elementAt(lookup.tokenVec.size() - 1)).get();

                        lookup.tokenVec.removeLastElement();
                        lookup.url.setRec(String.valueOf(pei.entry));
                        lookup.url.setProj(pei.projectName);
                    }
					ret += r;
                    tokenNum++;
                }
            }

			// Tested against the token after whatever the spec step consumed.
			if (tokenNum + 1 < lookup.numTokens)
			{
				String next = lookup.tokens[tokenNum + 1];

				// "current" and "exact" are mutually exclusive: the first one matches and the
				// other is not tested.
				if ("current".equals(next))
				{
					// removes the key rather than setting to false
					lookup.url.removeAxis("edit_exactentry");
					++tokenNum;
					++ret;
                }
                else if ("exact".equals(next))
				{
					lookup.url.setParam("edit_exactentry", "true");
					++tokenNum;
					++ret;
				}
			}

			// Same plain-text test as the new-entry state, applied last so it can follow the entry
			// and mode parts.
			if (tokenNum + 1 < lookup.numTokens)
			{
				String next = lookup.tokens[tokenNum + 1];

				if ("plain".equals(next) ||
					"plaintext".equals(next) ||
					"forceplaintext".equals(next))
				{
					lookup.url.setParam("forceplaintext", "true");
					++tokenNum;
					++ret;
				}
			}

			return ret;
		}

	} // class RsEditEntryKeywordState

	/**
	 * Rs state for FQID
	 * links to the single view of the entry with the given id, if it is readable
	 */
	private static final class RsFqidState extends RsKeywordState
	{
		public RsFqidState()
		{
		}

		/**
		 * Does all the work in parse. The token after the keyword is read as a numeric entry id,
		 * where non-numeric text becomes -1 through stringToLong's default. Only if the security
		 * manager allows reading that id is the URL pointed at the single view of its space and
		 * record, with 2 returned. Otherwise 0 is returned and the URL is left untouched.
		 */
		public int parse(RsLookup lookup, int tokenNum)
		{
            // no id follows
            if (tokenNum + 1 >= lookup.numTokens) return 0;

			TractionId_ id = Engine.atoms.getEntryId(NativeTypeConversion.stringToLong(lookup.tokens[tokenNum + 1], -1L));
            // The read check comes before any URL change, so an unreadable id leaves nothing
            // behind except the return value.
            if (lookup.userContext.getSecurityManager().checkReadInModeQ(id))
            {
                lookup.entry.type = 4;
                lookup.url.setProj(id.project().getName());
                lookup.url.setRec(String.valueOf(id.getEntry()));
                lookup.url.setType("single");
				return 2;
            }

                return 0;
            }

		// always returns 2 since parse already did the job
		public int process(RsLookup lookup, int tokenNum)
		{
			return 2;
        }

	} // class RsFqidState

	/**
	 * Rs state for discussions.
	 */
	private static final class RsDiscussionsState extends RsKeywordState
	{
	    /**
	     * Chooses between two URL types from the URL's skin: no skin or a GWT skin gets the
	     * discussions view, and any other skin gets active threads. Only the keyword is consumed.
	     */
	    @Override
	    public final int process(RsLookup lookup, int tokenNum)
	    {	        
            Skin skin = lookup.url.getSkin();

            if (skin == null || skin.isGwtSkin() || skin.isGwtRpcSkin())
            {
                lookup.url.setType(DISCUSSIONS_KEYWORD);
            }
            else
            {
                lookup.url.setType(ACTIVETHREADS_KEYWORD);
            }
	        
	        return 1;
	    }
	} // class RsDiscussionsState

	/********** static functions ***************/
	/**
	 * Used for special case of image@ syntax
	 */
	public static RsKeywordState parseImageAt(int tokenNum, String curToken, RsLookup lookup)
	{
		// Recognizes tokens such as "image@foo" that join the image keyword to an entry reference
		// with no space. Returns a ready image state only when the part from the '@' on parses as
		// an entry spec of entry type 2; a path-like spec, an unparsed reference or a token
		// without the prefix returns null. The whole token is lower-cased first, so the reference
		// is matched in lower case.
		String low = curToken.toLowerCase();
        if ( !low.startsWith(IMAGE_KEYWORD + "@")) return null;
        // A bare "image@" has nothing after the '@' and is rejected here.
        if (low.length() == (IMAGE_KEYWORD.length() + 1)) return null;

        // the rest keeps the '@'
        String rest = low.substring(IMAGE_KEYWORD.length());
        RsKeywordState ret = null;

        // now parse this token
        int r = RsEntrySpec.parse(tokenNum, rest, rest.toCharArray(), lookup);
        // A nonzero result means a spec was pushed onto tokenVec; it is read, then popped further
        // down whether or not it is an entry.
        if (r != 0)
        {
            RsProjectEntryID pei = ((RsEntrySpec) lookup.tokenVec.elementAt(lookup.tokenVec.size() - 1)).get();

			if (pei.type == 2)
			{
				// found and it's an entry so pass it to the converter
				ret = new RsImageKeywordState(pei);
			}

            lookup.tokenVec.removeLastElement();
        }
		
		// Null tells the caller that the special form does not apply; a non-null state already
		// holds the attachment for process.
		return ret;
	}

	/**
	 * Used internally
	 */
	static public String matchShowHideParam(String next)
	{
		// test common case first, just check if it starts w/ a char
		char cur;
		// Expects an upper-cased argument, as the show and hide states supply. Whole-token
		// prefixes are tried first, e.g. "NUM" matches NUMBERS and gives "N", and "I" gives "I";
		// an empty string gives "N" because every string starts with "".
		if ((cur = matchSingleParam(next)) != 0)
		{
			return String.valueOf(cur);
		}

		// test for "ALL"
		if (ALL.startsWith(next))
		{
			// Example: "A" or "ALL" gives "IN", both letters, ids first.
			return (String.valueOf(IDS.charAt(0)) + NUMBERS.charAt(0));
		}

		// test for multiple params all on a single token
		int sz = next.length();
		// The fallback reads each character as its own one-letter prefix. Example: "IN" is not a
		// prefix of any constant, but 'I' and 'N' each match, so "IN" is returned; "NX" fails on
		// 'X' and returns null.
		StringBuilder ret = new StringBuilder();
        for (int i = 0; i < sz; ++i)
		{
			cur = matchSingleParam(next.charAt(i));
			if (cur == 0)
			{
				// must match both
                return null;
            }

			ret.append(cur);
        }

		// Letters are kept in input order and repeats are not removed, so "NNI" gives "NNI".
		return ret.toString();
	}

    /**
     * NUMBERS is tested before IDS, so a string that prefixes both resolves to 'N'; the char 0
     * means no match.
     */
    static public char matchSingleParam(String p)
	{
        if (NUMBERS.startsWith(p)) return NUMBERS.charAt(0);
        if (IDS.startsWith(p)) return IDS.charAt(0);
		return 0;
	}

	/**
	 * Lets the per-character loop reuse the string prefix test; a single letter matches only if it
	 * is 'N' or 'I'.
	 */
	static public char matchSingleParam(char first)
	{
		return matchSingleParam(String.valueOf(first));
	}

	/* methods **/

    public RsKeywordVector()
	{
		super(false, 50);
	}

    /**
     * Registers every built-in keyword. Each data object is built once and inserted under each of
     * its spellings, so aliases such as "day" and "d" share one instance. Three-argument data
     * objects take a parameter name, a value and a display name, the same order
     * insertSimpleKeyword uses, so "day" sets edate to Day.
     */
    public void init()
	{
		// not sorted ..
		RsKeywordData all = new RsKeywordData("edate", "All", "all");

		insert(new RsKeywordEntry("all", all));
		insert(new RsKeywordEntry("a", all));

		RsKeywordData day = new RsKeywordData("edate", "Day", "day");

		insert(new RsKeywordEntry("day", day));
		insert(new RsKeywordEntry("d", day));

		RsKeywordData month = new RsKeywordData("edate", "Month", "month");

		insert(new RsKeywordEntry("month", month));
		insert(new RsKeywordEntry("m", month));

		RsKeywordData quarter = new RsKeywordData("edate", "Quarter", "quarter");

		insert(new RsKeywordEntry("quarter", quarter));
		insert(new RsKeywordEntry("q", quarter));

		RsKeywordData week = new RsKeywordData("edate", "Week", "week");

		insert(new RsKeywordEntry("week", week));
		insert(new RsKeywordEntry("w", week));

		RsKeywordData year = new RsKeywordData("edate", "Year", "year");

		insert(new RsKeywordEntry("year", year));
		insert(new RsKeywordEntry("y", year));

		// "t" is the only spelling for today, and it sets sdate to an empty value rather than
		// edate.
		RsKeywordData today = new RsKeywordData("sdate", "", "today");

		insert(new RsKeywordEntry("t", today));

		// The brief parameter takes one letter per display style: y, n, f, c, t, d and s for
		// brief, full, feed, comments, titles, details and snippets.
		RsKeywordData brief = new RsKeywordData("brief", "y", "brief");

		insert(new RsKeywordEntry("brief", brief));
		insert(new RsKeywordEntry("b", brief));

		RsKeywordData full = new RsKeywordData("brief", "n", "full");

		insert(new RsKeywordEntry("full", full));
		insert(new RsKeywordEntry("f", full));

		RsKeywordData feed = new RsKeywordData("brief", "f", "feed");

		insert(new RsKeywordEntry("feed", feed));

		RsKeywordData comments = new RsKeywordData("brief", "c", "comments");

		insert(new RsKeywordEntry("comments", comments));

        RsKeywordData titles = new RsKeywordData("brief", "t", "titles");

        insert(new RsKeywordEntry("titles", titles));

        RsKeywordData details = new RsKeywordData("brief", "d", "details");

        insert(new RsKeywordEntry("details", details));

        RsKeywordData snippets = new RsKeywordData("brief", "s", "snippets");

        insert(new RsKeywordEntry("snippets", snippets));

		RsKeywordData expanded = new RsKeywordData("cvol", "e", "expanded");

		insert(new RsKeywordEntry("expanded", expanded));

		RsKeywordData collapsed = new RsKeywordData("cvol", "c", "collapsed");

		insert(new RsKeywordEntry("collapsed", collapsed));

		RsKeywordData hidden = new RsKeywordData("cvol", "h", "hidden");

		insert(new RsKeywordEntry("hidden", hidden));

		// "c" is the short form for chron, not for comments or collapsed, which have only their
		// full spellings.
		RsKeywordData chron = new RsKeywordData(TYPE_KEYWORD, "rchron", "chron");

		insert(new RsKeywordEntry(CHRON_KEYWORD, chron));
		insert(new RsKeywordEntry("c", chron));

        // Both discussion spellings share one data object; its state picks the URL type from the
        // skin at process time.
        DiscussionsKeywordData discussions = new DiscussionsKeywordData();

        insert(new RsKeywordEntry(ACTIVETHREADS_KEYWORD, discussions));

        insert(new RsKeywordEntry(DISCUSSIONS_KEYWORD, discussions));


		// "edited" is an alias that yields the same updated view type.
		RsKeywordData updated = new RsKeywordData(TYPE_KEYWORD,
                                                  "updated",
                                                  UPDATED_KEYWORD);

		insert(new RsKeywordEntry(UPDATED_KEYWORD, updated));
		insert(new RsKeywordEntry(EDITED_KEYWORD, updated));

		RsKeywordData help = new HelpKeywordData();

		insert(new RsKeywordEntry("help", help));

		// Four spellings reach the news page: newspage, np, n and dashboard.
		RsKeywordData newspage = new RsKeywordData(TYPE_KEYWORD, "np", "newspage");

		insert(new RsKeywordEntry(NEWSPAGE_KEYWORD, newspage));
		insert(new RsKeywordEntry("np", newspage));
		insert(new RsKeywordEntry("n", newspage));

		// the dashboard is the newspage
		insert(new RsKeywordEntry(DASHBOARD_KEYWORD, newspage));

		// attachments and resources set the same attach type and differ only in their display
		// names; only resources has the short form "r".
		RsKeywordData attachment = new RsKeywordData(
            TYPE_KEYWORD, "attach", "attachments");

		insert(new RsKeywordEntry("attachments", attachment));

		RsKeywordData attachment2 = new RsKeywordData(
            TYPE_KEYWORD, "attach", "resources");

		insert(new RsKeywordEntry("resources", attachment2));
		insert(new RsKeywordEntry("r", attachment2));

		// category related
		RsKeywordData added = new AddCatKeywordData();

		// Each category change has a word, a short word and a symbol form, with one extra sign for
		// the present/gone variants, e.g. "+++" versus "++++".
		insert(new RsKeywordEntry(CAT_ADDED_KEYWORD, added));
		insert(new RsKeywordEntry("add", added));
		insert(new RsKeywordEntry("+++", added));

		RsKeywordData addedpresent = new AddCatPresentKeywordData();

		insert(new RsKeywordEntry(CAT_ADDED_PRESENT_KEYWORD, addedpresent));
		insert(new RsKeywordEntry("addp", addedpresent));
		insert(new RsKeywordEntry("++++", addedpresent));

		RsKeywordData removed = new RemCatKeywordData();

		insert(new RsKeywordEntry(CAT_REMOVED_KEYWORD, removed));
		insert(new RsKeywordEntry("rem", removed));
		insert(new RsKeywordEntry("---", removed));

		RsKeywordData removedgone = new RemCatGoneKeywordData();

		insert(new RsKeywordEntry(CAT_REMOVED_GONE_KEYWORD, removedgone));
		insert(new RsKeywordEntry("remg", removedgone));
		insert(new RsKeywordEntry("----", removedgone));

		RsKeywordData normalcat = new CatKeywordData();

		insert(new RsKeywordEntry("===", normalcat));

		RsKeywordData type = new TypeKeywordData();

		insert(new RsKeywordEntry(TYPE_KEYWORD, type));

		RsKeywordData show = new ShowKeywordData();

		insert(new RsKeywordEntry("show", show));

		RsKeywordData hide = new HideKeywordData();

		insert(new RsKeywordEntry("hide", hide));

		RsKeywordData view = new ViewKeywordData();
		insert(new RsKeywordEntry("view", view));
		insert(new RsKeywordEntry("client", view));

		RsKeywordData skin = new SkinKeywordData();
		insert(new RsKeywordEntry("skin", skin));
		insert(new RsKeywordEntry("theme", skin));

        RsKeywordData locale = new LocaleKeywordData();

        insert(new RsKeywordEntry("locale", locale));
        insert(new RsKeywordEntry("language", locale));

        RsKeywordData logout = new LogoutKeywordData();

		insert(new RsKeywordEntry(LOGOUT_KEYWORD, logout));
		insert(new RsKeywordEntry("signout", logout));

		RsKeywordData login = new LoginKeywordData();

		insert(new RsKeywordEntry(LOGIN_KEYWORD, login));
		insert(new RsKeywordEntry("signin", login));

		RsKeywordData xref = new RsKeywordData(TYPE_KEYWORD, "xrefs", "xref");

		insert(new RsKeywordEntry("xref", xref));
		insert(new RsKeywordEntry("x", xref));

		// The four sort keywords each come in two spellings; filo passes a null value for the sort
		// parameter.
		RsKeywordData fifo = new RsKeywordData("sort", String.valueOf(1), "fifo");

		insert(new RsKeywordEntry("fifo", fifo));
		insert(new RsKeywordEntry("lilo", fifo));

		RsKeywordData filo = new RsKeywordData("sort", null, "filo");

		insert(new RsKeywordEntry("filo", filo));
		insert(new RsKeywordEntry("lifo", filo));

        RsKeywordData alpha = new RsKeywordData("sort", String.valueOf(3), "alpha");

		insert(new RsKeywordEntry("alpha", alpha));
		insert(new RsKeywordEntry("alphabetical", alpha));

        RsKeywordData revalpha = new RsKeywordData("sort", String.valueOf(5), "reversealpha");

        insert(new RsKeywordEntry(REVERSE_ALPHABETICAL_SORT_KEYWORD, revalpha));
        insert(new RsKeywordEntry("reversealphabetical", revalpha));

		RsKeywordData chunk = new ChunkKeywordData();

		insert(new RsKeywordEntry("chunk", chunk));

		// The only entry here that sets two parameters at once, passed as a names array and a
		// matching values array with no single parameter name.
		RsKeywordData showall = new RsKeywordData(null,
                                                  new String[] { "chunkshowall", "offset" },
                                                  new String[] { "true", "0" },
                                                  "showall");
        insert(new RsKeywordEntry("showall", showall));

		RsKeywordData newEntry = new NewEntryKeywordData();

        insert(new RsKeywordEntry("new", newEntry));
		insert(new RsKeywordEntry("newentry", newEntry));

        RsKeywordData update = new EditEntryKeywordData();

		insert(new RsKeywordEntry("update", update));
		insert(new RsKeywordEntry("edit", update));

        RsKeywordData rs = new RsKeywordData("rapidselector", "rs");

        insert(new RsKeywordEntry("rs", rs));

		RsKeywordData home = new RsKeywordData(TYPE_KEYWORD, "home", "home");

		insert(new RsKeywordEntry(HOME_KEYWORD, home));
		insert(new RsKeywordEntry("h", home));

		RsKeywordData front = new RsKeywordData(TYPE_KEYWORD, "home", "frontpage");

		insert(new RsKeywordEntry(FRONTPAGE_KEYWORD, front));
		insert(new RsKeywordEntry("fp", front));

		// Six spellings reach space setup, including "space" and "spacesetup".
		RsKeywordData projsetup = new RsKeywordData(ADMIN_KEYWORD, "projectsetup");

		insert(new RsKeywordEntry("projectsetup", projsetup));
 		insert(new RsKeywordEntry("projsetup", projsetup));
		insert(new RsKeywordEntry("proj",      projsetup));
		insert(new RsKeywordEntry("psetup",    projsetup));
		insert(new RsKeywordEntry("space",     projsetup));
		insert(new RsKeywordEntry("spacesetup", projsetup));

		RsKeywordData servsetup = new RsKeywordData("serversetup", "serversetup");

		insert(new RsKeywordEntry("serversetup", servsetup));
		insert(new RsKeywordEntry("ssetup",      servsetup));

		RsKeywordData usersetup = new UserSetupKeywordData();

        insert(new RsKeywordEntry("usersetup", usersetup));
        insert(new RsKeywordEntry("usetup", usersetup));

		RsKeywordData userprofile = new UserProfileKeywordData();

		insert(new RsKeywordEntry(USER_PROFILE_KEYWORD, userprofile));
		insert(new RsKeywordEntry(PROFILE_KEYWORD, userprofile));

		RsKeywordData worklist = new WorklistKeywordData();
		insert(new RsKeywordEntry(WORKLIST_KEYWORD, worklist));

		RsKeywordData userId = new UserIdKeywordData();

		insert(new RsKeywordEntry(USER_ID_KEYWORD, userId));

        RsKeywordData profileEdit = new UserProfileEditKeywordData();

        insert(new RsKeywordEntry(PROFILE_EDIT_KEYWORD, profileEdit));
        insert(new RsKeywordEntry(USER_PROFILE_EDIT_KEYWORD, profileEdit));

		RsKeywordData authoredby = new AuthoredByKeywordData();

		insert(new RsKeywordEntry("authoredby", authoredby));
		insert(new RsKeywordEntry("by", authoredby));

		RsKeywordData print = new RsKeywordData("skin", "print", "print");

		insert(new RsKeywordEntry("print", print));

		RsKeywordData projects = new RsKeywordData(TYPE_KEYWORD, "tasks/projects", "projects");

		insert(new RsKeywordEntry(PROJECTS_KEYWORD, projects));

		RsKeywordData milestones = new RsKeywordData(TYPE_KEYWORD, "tasks/milestones", "milestones");

		insert(new RsKeywordEntry(MILESTONES_KEYWORD, milestones));

		RsKeywordData tasks = new RsKeywordData(TYPE_KEYWORD, "tasks/overview", "tasks");

		insert(new RsKeywordEntry(TASKS_KEYWORD, tasks));

		// "preferences" and "prefs" share one data object that opens the preferences setup page.
		RsKeywordData alias = new UserSetupKeywordData("preferences", UserSetup.PREFS_PAGE);

		insert(new RsKeywordEntry("preferences", alias));

        insert(new RsKeywordEntry("prefs", alias));

		// Uses the single-argument constructor, so the page constant is also the keyword's name.
		RsKeywordData subscriptions = new UserSetupKeywordData(UserSetup.SUBSCRIPTIONS_PAGE);

		insert(new RsKeywordEntry("subscriptions", subscriptions));

		RsKeywordData password = new UserSetupKeywordData(UserSetup.PASSWORD_PAGE);

		insert(new RsKeywordEntry("password", password));
        insert(new RsKeywordEntry("pw",       password));

		RsKeywordData link = new LinkKeywordData();

		insert(new RsKeywordEntry(LINK_KEYWORD, link));

		// short hand "l" for link keyword
		insert(new RsKeywordEntry("l", link));

		// setpagename and changepagename share one data object, as do removepagename and
		// droppagename.
		RsKeywordData addpagename = new AddPageNameKeywordData();

		insert(new RsKeywordEntry(ADDPAGENAME_KEYWORD, addpagename));

		RsKeywordData changepagename = new ChangePageNameKeywordData();

        insert(new RsKeywordEntry(CHANGEPAGENAME_KEYWORD, changepagename));
		insert(new RsKeywordEntry(SETPAGENAME_KEYWORD, changepagename));

        RsKeywordData remappagename = new RemapPageNameKeywordData();

        insert(new RsKeywordEntry(REMAPPAGENAME_KEYWORD, remappagename));

		RsKeywordData removepagename = new RemovePageNameKeywordData();

		insert(new RsKeywordEntry(REMOVEPAGENAME_KEYWORD, removepagename));
		insert(new RsKeywordEntry(DROPPAGENAME_KEYWORD, removepagename));

		RsKeywordData publish = new PublishKeywordData();

		insert(new RsKeywordEntry(PUBLISH_KEYWORD, publish));

		RsKeywordData unpublish = new UnpublishKeywordData();

		insert(new RsKeywordEntry(UNPUBLISH_KEYWORD, unpublish));

		RsKeywordData lock = new LockKeywordData();

		insert(new RsKeywordEntry(LOCK_KEYWORD, lock));

		RsKeywordData unlock = new UnlockKeywordData();

		insert(new RsKeywordEntry(UNLOCK_KEYWORD, unlock));

		RsKeywordData image = new ImageKeywordData();

		insert(new RsKeywordEntry(IMAGE_KEYWORD, image));

		/* boolean filter operators **/
        RsKeywordData and = new EvalOperatorKeywordData("AND");

		// Word and symbol spellings share one operator object, so "and", "&&" and "&" are treated
		// the same.
		insert(new RsKeywordEntry("and", and));
        insert(new RsKeywordEntry("&&",  and));
        insert(new RsKeywordEntry("&",   and));

		RsKeywordData or = new EvalOperatorKeywordData("OR");

		insert(new RsKeywordEntry("or", or));
        insert(new RsKeywordEntry("||", or));
        insert(new RsKeywordEntry("|", or));

		RsKeywordData not = new EvalOperatorKeywordData("NOT");

		insert(new RsKeywordEntry("not", not));

		// Full Qualified Entry Ref
		RsKeywordData fqid = new FqidKeywordData();

		// Registered last; fqid consumes its id token only when the entry is readable.
		insert(new RsKeywordEntry(FQID_KEYWORD, fqid));
    }

    /**
     * Delegates to TsiSortedVector.insert and returns its iterator unchanged.
     */
    @Override
    public TsiSortedVector<RsKeywordEntry>.TsiIterator insert(RsKeywordEntry entry)
	{
		return super.insert(entry);
	}

	/**
	 * helper to set the url params
	 */
	public void insertSimpleKeyword( String[] keywords, String param, String value )
	{
		// Does nothing when the keyword array is null or empty, or when the parameter or value is
		// null.
		if (!ArrayUtils.isNotEmpty(keywords) || param == null || value == null) return;

        RsKeywordData data = new RsKeywordData(param, value, keywords[0].trim());

        for (String keyword : keywords)
        {
            // The probe entry carries null data and is used only for the name search; each keyword
            // is trimmed the same way before it is searched and inserted.
            TsiSortedVector<RsKeywordEntry>.TsiIterator iter = search(new RsKeywordEntry(keyword.trim(), null));

            if (iter.isValid())
            {
				RsKeywordEntry entry = iter.current();
				// An existing entry is never replaced; the configured keyword is simply not added
				// under that spelling.
				RsKeywordData curdata = entry.getData();
                // an identical definition is ignored, a conflicting one is logged
                if (!data.equals(curdata))
                {
                    // The logged exception carries the existing entry's data name, which shows
                    // which keyword already holds the spelling.
                    Debug.logError(Debug.rs, 
                                   new IllegalArgumentException( iter.current().getData().name ),
                                   "The rskeywords= value specified in a view configuration appears to conflict with another keyword (either one from another view configuration or  a built-in keyword).");
                }
            }
            else
			{
				// Only spellings not already present are added, so a partly conflicting list still
				// registers its free spellings.
				insert(new RsKeywordEntry(keyword.trim(), data));
			}
        }
    }
}
