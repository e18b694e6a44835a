/*
 * Resolves and stores a user's collection preference. A collection title from a form is matched
 * against the titles of that user's collections. A stored string made of a user name, a pipe and a
 * collection title is parsed back into a user, and then into that user's collection with the same
 * title. getValueForStore writes that string, and getUserFromStoreValue and
 * getCollectionFromStoreValue read it. The nested SettingProcessor runs a form save through
 * subclass hooks and stores either that string, a null, or a whole CollectionPortletConfig blob.
 */
package tsi.sdk.props;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CollectionPortletConfig;

/**
 * Collection-Portlet-based PreferenceList.
 *
 */
public final class CollectionPropertyUtil {

    /**
     * Form keys read only when building a portlet config: the size is read as a string, and the
     * column as an int that defaults to -1 when absent.
     */
    public static final String KEY_PORTLET_SIZE = "portletsize";
    public static final String KEY_COLUMN = "column";

    /**
     * Form key for the chosen collection title; a missing key loads as "", which
     * getCollectionFromForm treats as no selection.
     */
    public static final String KEY_COLLECTION_TITLE = "collection_title";

    // Stored value format: "<user name> | <collection title>"
    public static final Pattern USER_COLLECTION_SPEC = Pattern.compile("^([^|]+)\\|([^|]+)$");


    public static final CIdCollection getCollectionFromForm(final Context ctx,
            final GetProperty form, final User user) {
        return getCollectionFromForm(ctx, user, SimpleProperties.loadString(form, KEY_COLLECTION_TITLE, ""));
    }

    public static final CIdCollection getCollectionFromForm(final Context ctx, final User user,
            final String getCollectionTitle) {
        // Null, invalid or visitor users never get a collection; null means "no collection"
        // throughout this class and in SettingProcessor.
        if (user == null || !user.isValid() || user.isVisitor()) {
            return null;
        }
        if (StringUtils.isEmpty(getCollectionTitle)) {
            return null;
        }
        return getMatchingCollection(ctx, user, getCollectionTitle);
    }

    public static final CIdCollection getMatchingCollection(final Context ctx, final User user,
            final String getCollectionTitle) {
        // Linear scan over all of the user's collections with an exact, case-sensitive title
        // comparison. The first match in iterator order wins when titles repeat, and the result is
        // null when none match.
        final CIdCollectionIterator collections = user.getIdCollections(ctx).getIdCollections();
        while (collections.hasNext()) {
            final CIdCollection coll = collections.next();
            if (coll.getTitle().equals(getCollectionTitle)) {
                return coll;
            }
        }
        return null;
    }

    @Deprecated
    public static final CollectionPortletConfig getCollectionPortletConfig(
            final String name,
            final GetProperty form, final User user, final CIdCollection collection) {
        // The config records the user name and collection title, plus the form's portlet size and
        // column; the node name is the caller's property name.
        final CollectionPortletConfig ret = new CollectionPortletConfig(
                user.getName(), collection.getTitle(),
                SimpleProperties.loadString(form, KEY_PORTLET_SIZE, ""),
                SimpleProperties.loadInt(form, KEY_COLUMN, -1));
        ret.setNodeName(name);
        return ret;
    }

    @Deprecated
    public static final CollectionPortletConfig getCollectionPortletConfig(
            final String curValue) {
        final CollectionPortletConfig portletCollection = new CollectionPortletConfig();
        portletCollection.loadInstance(curValue);
        return portletCollection;
    }

    @Deprecated
    public static final User getUserFromCollectionPortletConfig(final String curValue) {
        return getCollectionPortletConfig(curValue).getUser();
    }

    /**
     * Returns the invalid-user atom rather than null on blank or malformed input, so callers only
     * need isValid. For example, "u1 | Reading" matches, and group 1, "u1 ", is trimmed to "u1"
     * before lookup.
     */
    public static final User getUserFromStoreValue(final String curValue) {
        if (StringUtils.isBlank(curValue)) {
            return Engine.atoms.getInvalidUser();
        }

        // The pattern needs exactly one pipe with at least one non-pipe character on each side, so
        // "a|b|c", "|b" and "a|" are all rejected.
        final Matcher forUser = USER_COLLECTION_SPEC.matcher(curValue);
        if (!forUser.matches()) {
            return Engine.atoms.getInvalidUser();
        }

        return Engine.atoms.getUser(forUser.group(1).trim());
    }

    @Deprecated
    public static final CIdCollection getCollectionFromCollectionPortletConfig(
            final String curValue) {
            return getCollectionPortletConfig(curValue).getCollection();
    }

    public static final CIdCollection getCollectionFromStoreValue(final Context ctx,
            final String curValue) {
        if (curValue == null) {
            return null;
        }

        final User user = getUserFromStoreValue(curValue);
        // An unparseable value or an unknown user name ends here as null, before any collection
        // lookup.
        if (!user.isValid()) {
            return null;
        }

        // The value already matched inside getUserFromStoreValue; it is parsed again to take the
        // title after the pipe, trimmed of the spaces that getValueForStore adds.
        final Matcher forCollectionTitle = USER_COLLECTION_SPEC.matcher(curValue);
        if (!forCollectionTitle.find()) {
            return null;
        }

        return getMatchingCollection(ctx, user, forCollectionTitle.group(2).trim());
    }

    public static final String getValueForStore(final User user, final CIdCollection collection) {
        // The spaces around the pipe are removed again by the readers' trim, so "u1 | Reading"
        // reads back as user "u1" and title "Reading". A name or title containing a pipe produces
        // a value the pattern rejects, so reading it back yields null.
        return user.getName() + " | " + collection.getTitle();
    }

    @Deprecated
    public static final void storeProcessedCollectionPortletConfig(final GetPutProperty store,
            final CollectionPortletConfig collectionXML) {

        // saveInstance writes the whole config into the store, rather than a single value under
        // one key.
        collectionXML.saveInstance(store);
    }


    /**
     * This abstract class implements the workflow of operations typically
     * performed on a form that allows user to change object's collection
     * preference settings. Note that this is not tied to a specific html form.
     *
     */
    public abstract static class SettingProcessor {

        /**
         * In portlet mode this name becomes the config's node name; in non-portlet mode it is not
         * read by the shown code.
         */
        private final String propName;
        private final boolean forPortlet;


        /**
         * The setting can be for a portlet or an arbitrary Atom/tsiobject
         * property.
         * @param propName The setting property name.
         * @param forPortlet
         *      [T]: setting-value is a whole-blob.
         *      [F]: setting is a simple value.
         */
        protected SettingProcessor(final String propName, final boolean forPortlet) {
            this.propName = propName;
            this.forPortlet = forPortlet;
        }

        /**
         * When this returns false, process stores nothing and reports false.
         */
        protected abstract boolean checkCanManageSettingQ();

        protected abstract User getUser(GetProperty form);

        protected abstract CIdCollection getCollection(GetProperty form, User user);

        protected abstract void storeProcessedValue(GetProperty form,
                GetPutProperty store, final String value);

        /**
         * Fixed order: permission check, then the user from the form, then the collection for that
         * user, then storage. It returns true even when a null value was stored.
         */
        public final boolean process(final GetProperty form, final GetPutProperty store) {
            if (!checkCanManageSettingQ()) {
                return false;
            }
            final User user = getUser(form);
            final CIdCollection collection = getCollection(form, user);
            storeProcessedUserAndCollection(form, store, forPortlet, user, collection);
            return true;
        }

        private final void storeProcessedUserAndCollection(final GetProperty form, final GetPutProperty store,
                final boolean forPortlet, final User user, final CIdCollection collection) {
            // A missing user or collection clears the setting through storeProcessedValue with
            // null, in both modes.
            if (user == null || collection == null) {
                storeProcessedValue(form, store, null);
            } else {
                // Portlet mode bypasses storeProcessedValue and writes the config blob straight
                // into the store.
                if (forPortlet) {
                    storeProcessedValueForPortlet(form, store, user, collection);
                } else {
                    storeProcessedValue(form, store, getValueForStore(user, collection));
                }
            }
        }

        private final void storeProcessedValueForPortlet(final GetProperty form,
                final GetPutProperty store, final User user, final CIdCollection collection) {
            storeProcessedCollectionPortletConfig(store,
                    getCollectionPortletConfig(propName, form, user, collection));
        }
    }

}
