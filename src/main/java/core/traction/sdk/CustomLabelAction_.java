/*
 * Defines a user-configured action that reclassifies an item by removing one label list and adding
 * another. The lists may contain placeholders for the matching project, the entry's project and
 * the user. Settings travel through getProperty, loadInstance and saveInstance. validate checks
 * both lists by filling the placeholders with a real project name and running them through the
 * query parser. At run time, execute asks getReclassification for a fresh edit, which
 * applyToReclassification fills in: it finds the projects where the item's labels match a removal
 * pattern, then applies all tokens for the first project and only placeholder-bearing tokens for
 * the rest.
 */
package core.traction.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.util.LabelIconFile;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.rs.RsException;
import tsi.rs.RsLookup;
import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.sdk.Context_;
import tsi.view.URLspec;

public final class CustomLabelAction_ implements CustomLabelAction, ComplexProperty, GetProperty {
    /**
     * One label spec from an add or remove list. The entry-project and user placeholders are
     * filled once at construction, but the matching-project placeholder stays in original so
     * setMatchingProj can resolve it again for each project.
     */
    private static final class Token {
        private String original;
        private boolean hasMatchingProj = false;
        private String token;
        private LabelName labelName_ = null;

        public Token(String token, String entryproj, String user) {
            this.original = token;
            this.token = token;
            fixVariables(entryproj, user);
            // Detects the matching-project placeholder by substituting a dummy value and checking
            // whether the text changed: ::[mp]:done changes, ::Alpha:done does not.
            hasMatchingProj = !original.equals(substitute(original, VAR_MATCHINGPROJ, "XXX"));
        }

        private boolean hasMatchingProj() {
            return hasMatchingProj;
        }

        private void fixVariables(String entryproj, String user) {
            original = substitute(original, VAR_ENTRYPROJ, entryproj);
            original = substitute(original, VAR_USER, user);
            token = original;
        }

        public String getToken() {
            return token;
        }

        /**
         * Resolves the spec against the given project, caches the label name and updates token. It
         * re-parses only when nothing is cached yet, or when a project is given and the spec holds
         * the placeholder, so a fixed spec is parsed once. A spec the parser rejects yields null.
         */
        public LabelName setMatchingProj(Project matchingproj, RapidSelector rs) {
            if (labelName_ == null || (matchingproj != null && hasMatchingProj())) {
                token = substitute(original, VAR_MATCHINGPROJ, matchingproj.getName());
                try {
                    labelName_ = rs.parseLabelName(token, null);
                } catch (Exception e) {
                    labelName_ = null;
                }
            }
            return labelName_;
        }
    }
    /**
     * A bracketed word matches when its lowercased text is a prefix of an alias, so
     * [MatchingProj], [match] and [mp] all select the matching project.
     */
    private static final String[] VAR_MATCHINGPROJ = {"matchingproject", "mp"};
    private static final String[] VAR_ENTRYPROJ = {"entryproject", "ep"};
    private static final String[] VAR_USER = {"user"};
    /**
     * Property keys shared by getProperty, loadInstance and saveInstance; renaming one changes the
     * stored format.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String ADDS = "adds";
    public static final String REMS = "rems";
    public static final String ICON = "icon";
    public static final String MATCH_ENTRY = "matchentry";
    public static final String CONFIRM = "confirm";

    private static final IconFile getTransparentPlaceholderIconFile() {
        return ConfigurationManager.getIconFactory().getStaticImageIconFile(LabelIconFile.EMPTY_LABEL_ICON_PLACEHOLDER_URL_PATH, Icon.ImageResourceType.LABEL_ICON);
    }

    /**
     * Falls back to the transparent placeholder when the name is blank or LabelIconFile reports
     * the file invalid.
     */
    private static final IconFile getIconFile(String labelIconFileName) {
        if(StringUtils.isNotBlank(labelIconFileName)) {
            LabelIconFile iconFile = LabelIconFile.createInstance(labelIconFileName);
            if(iconFile.isValid()) {
                return iconFile;
            }
        }
        return getTransparentPlaceholderIconFile();
    }

    static CustomLabelAction_ defaultTodo(int id) {
        final CustomLabelAction_ ret = new CustomLabelAction_();
        ret.name_ = "To Do";
        ret.adds_ = "+::[matchingproj]:todo";
        ret.rems_ = "::[matchingproj]:done";
        ret.setId(id);
        ret.setIconFilename("checkbox_off.gif");
        ret.matchEntry_ = false;
        ret.confirm_ = false;
        return ret;
    }
    static CustomLabelAction_ defaultDone(int id) {
        final CustomLabelAction_ ret = new CustomLabelAction_();
        ret.name_ = "Done";
        ret.adds_ = "+::[matchingproj]:done";
        ret.rems_ = "::[matchingproj]:todo";
        ret.setId(id);
        ret.setIconFilename("checkbox_on.gif");
        ret.matchEntry_ = false;
        ret.confirm_ = false;
        return ret;
    }

    private static final String substitute(String text, String[] names, String value) {
        if (text == null || ArrayUtils.isEmpty(names) || value == null) {
            return text;
        }
        final StringBuilder sb = new StringBuilder();
        int start = -1;
        final char chars[] = text.toCharArray();
        for(int i=0, length=chars.length; i<length; ++i) {
            switch(chars[i]) {
                case '[':
                    // A second open bracket abandons the first: the earlier bracket and its text
                    // are copied through literally, and matching restarts here.
                    if (start > 0) {
                        sb.append(chars, start-1, i-start+1);
                    }
                    start = i + 1;
                    break;
                case ']':
                    boolean matched = false;
                    final String match = new String(chars, start, i - start).toLowerCase();
                    for(String s : names) {
                        // This is a prefix test, so an empty [] matches the first alias.
                        if (s.startsWith(match)) {
                            sb.append(value);
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        sb.append('[');
                        sb.append(chars, start, i - start);
                        sb.append(']');
                    }
                    start = -1;
                    break;
                default:
                    if (start == -1) {
                        sb.append(chars[i]);
                    }
                    break;
            }
        }
        // An unclosed bracket at the end is copied through together with its text.
        if (start > 0) {
            sb.append(chars, start-1, chars.length-start+1);
        }
        return sb.toString();
    }

    /**
     * Command-line demo that applies the three substitutions in turn to args[0], using M, E and U,
     * and prints each stage.
     */
    public static final void main(String[] args) {
        String text = args[0];
        System.out.println(text);
        System.out.println(text=substitute(text, VAR_MATCHINGPROJ, "M"));
        System.out.println(text=substitute(text, VAR_ENTRYPROJ, "E"));
        System.out.println(substitute(text, VAR_USER, "U"));
    }

    @Override
    public final String toString() {
        return getName();
    }

    /**
     * Hashing and equality use only the id, so two actions with the same id are equal whatever
     * their names or lists.
     */
    @Override
    public final int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        try {
            // A null or non-CustomLabelAction_ argument throws inside the try and yields false.
            return getUniqueId().equals(((CustomLabelAction_)other).getUniqueId());
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Each field is volatile on its own, and loadInstance writes them one by one, so a concurrent
     * reader may see a mix of old and new values. id_ stays -1 until it is set or loaded.
     */
    private volatile int id_ = -1;
    private volatile String name_ = ("");
    private volatile String adds_ = ("");
    private volatile String rems_ = ("");
    private volatile Icon icon_ = null;
    private volatile String iconfname_ = null;
    private volatile boolean matchEntry_ = false;
    private volatile boolean confirm_ = false;

    @Override
    public final String getProperty(String name) {
        // A null name becomes an empty key and falls to the default, returning null like any
        // unknown key.
        switch(StringUtils.defaultString(name)) {
            case ID:
                return String.valueOf(id_);
            case NAME:
                return name_;
            case ADDS:
                return adds_;
            case REMS:
                return rems_;
            case ICON:
                // An empty or whitespace-only icon name is reported as empty, the same as
                // saveInstance stores it.
                return StringUtils.isWhitespace(iconfname_) ? "" : iconfname_;
            case MATCH_ENTRY:
                return NativeTypeConversion.booleanToString(matchEntry_);
            case CONFIRM:
                return NativeTypeConversion.booleanToString(confirm_);
            default:
                return null;
        }
    }

    @Override
    public final Set<String> getPropertyNames() {
        return ImmutableSet.of(ID, NAME, ADDS, REMS, ICON, MATCH_ENTRY, CONFIRM);
    }

    @Override
    public final boolean loadInstance(GetProperty props) {
        // The id defaults to -1, so the method returns true only when an id was present. Values
        // are assigned directly, which bypasses setId's negative check. A blank or invalid icon
        // name loads the placeholder icon.
        id_ = SimpleProperties.loadInt(props, ID, -1);
        name_ = SimpleProperties.loadTrimmedOrEmpty(props, NAME);
        adds_ = SimpleProperties.loadTrimmedOrEmpty(props, ADDS);
        rems_ = SimpleProperties.loadTrimmedOrEmpty(props, REMS);
        setIconFilename(SimpleProperties.loadString(props, ICON));
        matchEntry_ = SimpleProperties.loadBoolean(props, MATCH_ENTRY);
        confirm_ = SimpleProperties.loadBoolean(props, CONFIRM);
        return id_ != -1;
    }

    @Override
    public final void saveInstance(GetPutProperty store) {
        SimpleProperties.saveInt(store, ID, id_);
        SimpleProperties.saveString(store, NAME, name_);
        SimpleProperties.saveString(store, ADDS, adds_);
        SimpleProperties.saveString(store, REMS, rems_);
        SimpleProperties.saveString(store, ICON, StringUtils.isWhitespace(iconfname_) ? "" : iconfname_);
        SimpleProperties.saveBoolean(store, MATCH_ENTRY, matchEntry_);
        SimpleProperties.saveBoolean(store, CONFIRM, confirm_);
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public String getUniqueId() {
        return String.valueOf(id_);
    }

    @Override
    public Icon getIcon() {
        return icon_;
    }

    @Override
    public boolean requiresConfirmation() {
        return confirm_;
    }

    @Override
    public TractionId execute(Entry entry, Item item) throws CustomLabelActionExecuteException {
        final NewSingleReclassify recat = getReclassification(entry, item);
        TractionId ret = null;
        // The edit is always built, but it is submitted only without confirmation; otherwise
        // nothing changes and null is returned.
        if(!confirm_) {
            Debug.lists.println("Executing CustomLabelAction ", getName(), " on ", item.getTractionId());
            try {
                recat.submit();
            } catch(SubmitException se) {
                // A rejected submit is reported with the localized no-permission text followed by
                // the submit error.
                throw new CustomLabelActionExecuteException(i18n.core("customlabelaction_failure_no_action_permission_message") + ": " + se.getMessage());
            }
            // An unsuccessful submit returns null rather than a record id.
            if(recat.wasSuccessful()) {
                Debug.logInfo("Successfully submitted " + recat + " received via custom label action handler.");
                ret = recat.getNewRecordId();
            }
        }
        return ret;
    }


    @Override
    public NewSingleReclassify getReclassification(Entry entry, Item item) throws CustomLabelActionExecuteException {
        try {
            // Both failures below are reported as the same permission message.
            final NewSingleReclassify recat = entry.getContext().getSdkFactory().createNewSingleReclassify(entry.getTractionId());
            applyToReclassification(entry, item, recat);
            return recat;

        } catch(EntryOutOfRangeException eore) {
            throw new CustomLabelActionExecuteException(i18n.core("customlabelaction_failure_no_action_permission_message", "You do not have permission to execute this action."));
        } catch(AuthenticationException ae) {
            throw new CustomLabelActionExecuteException(i18n.core("customlabelaction_failure_no_action_permission_message", "You do not have permission to execute this action."));
        }
    }

    @Override
    public void applyToReclassification(Entry entry, Item item, NewSingleReclassify recat) throws AuthenticationException {
        final Context context = entry.getContext();
        final int itemId = item.getId();
        final Project entryproj = entry.getTractionId().getProject();
        // The entry-project and user placeholders are fixed here; the matching project is resolved
        // later, once per project.
        final Token[] addTokens = createTokens(adds_, entryproj.getName(), context.getUser().getName());
        final Token[] remTokens = createTokens(rems_, entryproj.getName(), context.getUser().getName());

        final RapidSelector rs = context.getRapidSelector();
        final URLspec work = new URLspec();
        work.setProj(entryproj.getName());
        work.setUserContext(((Context_) context).getUserContext());

        final ArrayList<Project> keep = new ArrayList<Project>();
        // keep collects, in discovery order and without duplicates, each project where the item
        // already carries a label equal to a removal token resolved against that project. For
        // example, the token ::[mp]:done and an item labelled done in Alpha put Alpha in keep.
        // With matchEntry_, the title item's labels count too.
        findMatchingProjects(keep, item.getLabels().getNormal(), remTokens, rs);
        if(matchEntry_) {
            findMatchingProjects(keep, entry.getTitleItem().getLabels().getNormal(), remTokens, rs);
        }
        // When no label matched, the lists are still applied once, in the entry's own project.
        if(keep.isEmpty()) {
            keep.add(entryproj);
        }

            final int sz = keep.size();
            for(int i=0; i<sz; ++i) {
                final Project keepproj = keep.get(i);

                // remove the labels named by the user specified strings
                for(Token cur : remTokens) {
                    // Only the first project runs every token. Later projects run only tokens
                    // containing the matching-project placeholder, so fixed labels are handled
                    // once.
                    if(i == 0 || cur.hasMatchingProj()) {
                        cur.setMatchingProj(keepproj, rs);
                        final String label = cur.getToken();
                        try {
                            // The resolved text is parsed with keepproj as context. A label the
                            // parser does not recognize skips just that token rather than failing
                            // the edit.
                            final LabelName ln = rs.parseLabelName(label, keepproj);
                            recat.remove(itemId, ln);
                            // With matchEntry_, the label is also removed from item id 0, unless
                            // that is already the target item.
                            if(matchEntry_ && itemId != 0) {
                                recat.remove(0, ln);
                            }
                        } catch(UnrecognizedLabelException e) {
                            // skip
                        }
                    }
                }

                // Additions follow the same per-project rule but go only to the target item.
                for(Token cur : addTokens) {
                    if(i == 0 || cur.hasMatchingProj()) {
                        cur.setMatchingProj(keepproj, rs);
                        final String label = cur.getToken();
                        try {
                            final LabelName ln = rs.parseLabelName(label, keepproj);
                            recat.add(itemId, ln);
                        } catch(UnrecognizedLabelException e) {
                            // skip
                        }
                    }
                }

            }
    }

    public final int getId() {
        return id_;
    }

    /**
     * Rejecting negatives keeps -1 free as the unset marker that loadInstance checks for.
     */
    public final void setId(int id) {
        if(id < 0) {
            throw new IllegalArgumentException("Negative IDs not allowed for custom label actions.");
        }
        this.id_ = id;
    }

    public final String getAdds() {
        return adds_;
    }

    public final String getRems() {
        return rems_;
    }

    /**
     * The integer passed with each failure names the field: 1 for the name, 2 for adds, 3 for
     * rems.
     */
    public final void validate(UserContext userContext) throws CustomLabelActionFormatException {
        if(StringUtils.isBlank(name_)) {
            throw new CustomLabelActionFormatException("A name must be supplied.", 1);
        }
        checkLabelListFormat(userContext, adds_, 2);
        checkLabelListFormat(userContext, rems_, 3);
    }

    public final boolean getConfirm() {
        return confirm_;
    }

    /**
     * For each label and each removal token, resolves the token against the label's own project
     * and keeps that project when the result equals the label. A token without the placeholder
     * returns its cached name, so it matches only that fixed label.
     */
    private final void findMatchingProjects(ArrayList<Project> keep, final LabelIterator labels, final Token[] remTokens, final RapidSelector rs) {
        while(labels.hasNext()) {
            final LabelName cur = labels.nextLabel().getLabelName();
            for(Token remToken: remTokens) {
                final Project curproj = cur.getProject();
                final LabelName cmp = remToken.setMatchingProj(curproj, rs);
                if(cur.equals(cmp) && !keep.contains(curproj)) {
                    keep.add(curproj);
                }
            }
        }
    }

    /**
     * Parses the list only to see whether it parses; the caller ignores the response and relies on
     * an exception.
     */
    private final RsResponse verifyRsParse(String list, URLspec work) throws RsException {
        return RsProcessor.lookup("It3y3It " + list, work, 1, -2147483376);
    }

    /**
     * Fills every placeholder, including user, with the name of the project at index 0 so the text
     * is complete. It then requires project-qualified tokens, turns them into additions and parses
     * the result. A runtime failure becomes a format error that quotes the untouched list.
     */
    private final void checkLabelListFormat(UserContext userContext, String list, int field) throws CustomLabelActionFormatException {
        final String original = list;
        try {
            final String proj = Engine.atoms.getProject(0).getName();
            list = substitute(list, VAR_MATCHINGPROJ, proj);
            list = substitute(list, VAR_ENTRYPROJ, proj);
            list = substitute(list, VAR_USER, proj);
            final String tokens[] = RsLookup.tokenize(list);
            checkDoubleColons(tokens, field);
            forcePlusColon(tokens);
            list = reconstruct(tokens);
            final URLspec work = new URLspec();
            work.setProj(proj);
            work.setUserContext(userContext);
            verifyRsParse(list, work);
        } catch(RuntimeException e) {
            throw new CustomLabelActionFormatException("Unable to parse " + getName() + " [ " + original + " ]", field);
        }
    }

    /**
     * Puts a space before each token, so [a, b] becomes " a b".
     */
    private final String reconstruct(String[] tokens) {
        final StringBuilder sb = new StringBuilder();
        for(String token : tokens) {
            sb.append(' ');
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * A non-empty token passes only if it contains :: or a colon, quote, colon sequence:
     * ::Alpha:done passes, done fails.
     */
    private final void checkDoubleColons(String[] tokens, int field) throws CustomLabelActionFormatException {
        for(String cur : tokens) {
            if(StringUtils.isNotEmpty(cur) && !cur.contains("::") && !cur.contains(":\":")) {
                throw new CustomLabelActionFormatException("The label " + cur + " is not project qualified with a ::", field);
            }
        }
    }

    /**
     * Trims each token and prefixes + when it starts with a colon, or with a quote then a colon,
     * so ::Alpha:done becomes +::Alpha:done. Null and one-character tokens are only trimmed.
     */
    private final void forcePlusColon(String[] tokens) {
        for(int i=0; i<tokens.length; ++i) {
            String cur = StringUtils.trim(tokens[i]);
            if(cur != null && cur.length() > 1) {
                switch(cur.charAt(0)) {
                    case ':':
                        cur = "+" + cur;
                        break;
                    case '"':
                        if(cur.charAt(1) == ':') {
                            cur = "+" + cur;
                        }
                        break;
                }
            }
            tokens[i] = cur;
        }
    }

    /**
     * Takes both the image and the name from the resolved file, so a rejected name is replaced by
     * the placeholder's name.
     */
    private final void setIconFilename(String labelIconFileName) {
        final IconFile iconFile = getIconFile(labelIconFileName);
        icon_ = iconFile.getImage();
        iconfname_ = iconFile.getFilename();
    }

    /**
     * Wraps every tokenized element except the last in a Token with the entry project and user
     * already substituted.
     */
    private final Token[] createTokens(String text, String entryproj, String user) {
        final String[] tokens = RsLookup.tokenize(text);
        final Token ret[] = new Token[tokens.length - 1];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = new Token(tokens[i], entryproj, user);
        }
        return ret;
    }
}
