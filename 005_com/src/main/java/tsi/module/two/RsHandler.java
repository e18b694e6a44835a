/*
 * Resolves rapid selector (RS) text into a redirect, a serialized result or a list of ambiguous
 * tokens. Each entry point copies the current URL with getUrlCopyForRS and runs RsProcessor.lookup
 * with a mode taken from the form's rapid selector setting. Unrecognized and syntax errors put a
 * prefixed message into the copy's rsin. Unambiguous results go through getRedirection, and
 * ambiguous ones become an AmbiguousExpression_. handleRapidSelectorExpr acts on the result, while
 * getUrlFromRapidSelectorExpr only returns the URL, with forNavigation false. getRedirection may
 * change the response's result and save skin or locale choices in cookie properties.
 */
package tsi.module.two;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.AttachmentStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.rs.RsException;
import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.rs.RsSyntaxException;
import tsi.rs.RsToken;
import tsi.rs.RsUnrecognizedException;
import tsi.sdk.Context_;
import tsi.sdk.rs.AmbiguousExpression_;
import tsi.sdk.rs.RapidSelectorToken_;
import tsi.view.URLspec;

public class RsHandler {

    /**
     * Prefix placed before the bracketed RS text in rsin on failure; e.g. rs "foo" gives "not
     * recognized: [[foo]]".
     */
    public static final String UNRECOGNIZED_EXCEPTION = "not recognized";
    /**
     * Holds the same text as UNRECOGNIZED_EXCEPTION, so syntax and unrecognized errors produce
     * identical rsin messages.
     */
    public static final String SYNTAX_EXCEPTION = "not recognized";

    // copy of the current URL prepared for an RS lookup
    public static final URLspec getUrlCopyForRS(final Context_ ctx, String rs) {
        // A null RS becomes "" so rsin and the lookup never receive null.
        if (rs == null) {
            rs = "";
        }

        // Works on a copy, so the context's own URL spec keeps its RS on every path that uses this
        // result.
        URLspec urlcopy = ctx.urlspec.copy();
        urlcopy.removeRs();
        //set rsin after so it takes precedence
        urlcopy.setRsin(rs);
        //for RS lookup of following: :head:guid:{username or guid}:reports
        if (urlcopy.getProj() == null) {
            // A URL without a project gets the default journal request's project name, so lookups
            // resolve within that project.
            urlcopy.setProj(ctx.getDefaultJournalRequest().getProject().getName());
        }
        return urlcopy;
    }

    public static final RsResponse lookup(final Context_ ctx, final URLspec urlcopy, String rs) throws RsException {
        if (rs == null) {
            rs = "";
        }

        final int mode;

        // Maps the form's mode to the processor mode: 1 gives 4, 2 gives 5, and any other value,
        // such as 0, gives 2.
        switch (ctx.getFormParser().getRapidSelectorMode()) {
            case 1:
                mode = 4;
                break;
            case 2:
                mode = 5;
                break;
            default:
                mode = 2;
                break;
        }

        return RsProcessor.lookup(rs, urlcopy, mode);
    }

    public static final AmbiguousExpression handleRapidSelectorExpr(final Context_ ctx, final String rs) throws IOException {
        return handleRapidSelectorExpr(ctx, rs, false);
    }

    public static final AmbiguousExpression handleRapidSelectorExpr(final Context_ ctx, String rs, final boolean internal) throws IOException {

        if (rs == null) {
            rs = "";
        }

        // Stays null unless the response is ambiguous, so callers also get null after a redirect
        // or a serialized write.
        AmbiguousExpression ret = null;
        String errorType = null;
        RsResponse response = null;

        final URLspec urlcopy = getUrlCopyForRS(ctx, rs);

        // The two caught failures are logged and recorded in errorType instead of being thrown,
        // turning them into the error redirect below.
        try {
            response = lookup(ctx, urlcopy, rs);
        } catch (RsUnrecognizedException e) {
            errorType = UNRECOGNIZED_EXCEPTION;
            Debug.log.println(e);
        } catch (RsSyntaxException e) {
            errorType = SYNTAX_EXCEPTION;
            Debug.log.println(e);
        }

        if (errorType != null) {
            // e.g. rs "foo" failing sets rsin "not recognized: [[foo]]" on the copy and redirects
            // there; internal is passed through to sendRedirect.
            urlcopy.setRsin(errorType + ": [[" + rs + "]]");
            ctx.res.sendRedirect(urlcopy.toStringKeepRSIN(), internal);
        } else if (response != null) {
            if (!response.areAmbiguities()) {
                // result type 13: write the serialized result and the incoming URL to the output
                if (response.getResult().type == 13) {
                    // Exactly two objects are written, the serialized result first and then the
                    // incoming URL stripped of RS and rsin, so a reader must read them in that
                    // order; no redirect is sent on this path.
                    final ObjectOutputStream objOut = new ObjectOutputStream(ctx.getOutputStream());
                    objOut.writeObject(response.getResult().serialized);
                    final URLspec url = response.getIncomingURL();
                    url.removeRs();
                    url.removeRsin();

                    objOut.writeObject(url);
                    objOut.flush();
                } else {
                    String url = getRedirection(ctx, rs, response, urlcopy, true);

                    // Logs to the rs channel if enabled, otherwise to the view channel, never
                    // both.
                    if (Debug.rs.enabled()) {
                        Debug.rs.println("RsHandler.redirect > ", url);
                    } else if (Debug.view.enabled()) {
                        Debug.view.println("RsHandler.redirect > ", url);
                    }

                    ctx.res.sendRedirect(url, internal);
                }
            } else {
                // Unlike the other paths, this removes the RS from ctx.urlspec itself, not from
                // the copy.
                ret = getAmbiguousExpression(ctx, response);
                ctx.urlspec.removeRs();
                Debug.view.println("RsHandler found ambiguous expression");
            }
        }
        return ret;
    }

    /**
     * Wraps each RsToken in a RapidSelectorToken_ in enumeration order. A Vector collects them
     * because the count is unknown until the enumeration ends, and they are then copied into an
     * exactly sized array.
     */
    public static final AmbiguousExpression_ getAmbiguousExpression(final Context_ ctx, final RsResponse response) {
        final Enumeration<RsToken<?>> rstokens = response.getTokens();
        final Vector<RapidSelectorToken_<?>> tokenvec = new Vector<>();
        while (rstokens.hasMoreElements()) {
            tokenvec.addElement(new RapidSelectorToken_<>(rstokens.nextElement()));
        }

        final RapidSelectorToken<?>[] tokens = new RapidSelectorToken[tokenvec.size()];
        tokenvec.copyInto(tokens);
        return new AmbiguousExpression_(tokens, response.wasEscaped(), response.getRsText());
    }

    /**
     * Runs the same lookup but never redirects. It returns null on a lookup error or ambiguity, or
     * when getRedirection finds no attachment; an invalid skin or locale still yields the error
     * URL.
     */
    public static final String getUrlFromRapidSelectorExpr(final Context_ ctx, String rs) {

        if (rs == null) {
            rs = "";
        }

        String errorType = null;
        RsResponse response = null;

        final URLspec urlcopy = getUrlCopyForRS(ctx, rs);

        try {
            response = lookup(ctx, urlcopy, rs);
        } catch (RsUnrecognizedException e) {
            errorType = UNRECOGNIZED_EXCEPTION;
            Debug.log.println(e);
        } catch (RsSyntaxException e) {
            errorType = SYNTAX_EXCEPTION;
            Debug.log.println(e);
        }

        if (errorType != null) {
            return null;
        } else if (response != null) {
            if (!response.areAmbiguities()) {
                // forNavigation false means skin and locale choices are not stored and a missing
                // attachment returns null instead of throwing.
                return getRedirection(ctx, rs, response, urlcopy, true, false);
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Navigation form: skin and locale choices are saved, and a missing attachment throws.
     */
    public static final String getRedirection(final Context_ ctx, final String rs, final RsResponse response, final URLspec urlcopy, final boolean encode) {
        return getRedirection(ctx, rs, response, urlcopy, encode, true);
    }

    public static final String getRedirection(final Context_ ctx, final String rs, final RsResponse response, final URLspec urlcopy, final boolean encode, final boolean forNavigation) {
        String ret = null;

        final RsResponseEntry result = response.getResult();

        // Types 4 and 14 resolve an attachment, a URL spec or a plain URL. Type 17 keeps the
        // copied URL with its rsin, and any other type gets the not-recognized rsin.
        if (result.type == 4 || result.type == 14) {

            if (result.object != null && result.object.type == 2) {
                // without an entry, take it from the first entry of the current URL
                if (result.object.entry == -1) {
                    // e.g. if the current URL lists entries 42 and 7, entry 42 is used; with no
                    // entries the value stays -1.
                    final TractionId[] ids = ctx.getUrl().getEntries();
                    if (ids.length > 0) {
                        result.object.entry = ids[0].getEntry();
                        if (Debug.rs.enabled()) {
                            Debug.rs.println("RsHandler: Changed entry to: " + result.object.entry);
                        }
                    }
                }

                // Without a current journal, ret stays null and the not-found handling below
                // applies.
                if (ServerAdmin.hasCurrentJournal()) {
                    final AttachmentStore store = ServerAdmin.getJournalInfo().getAttachmentStore();
                    ret = store.getDirectURL(Engine.atoms.getId(result.object), ctx.getUrl().getUrlGenerator(), ctx);
                }

                if (ret == null) {
                    // Navigation logs a warning and throws a TractionRuntimeException with code 3,
                    // while the non-navigation caller just gets null.
                    if (forNavigation) {
                        Debug.logWarning("RsHandler: The attachment " + result.object.toString() + " could not be found.");
                        throw new TractionRuntimeException("The attachment " + result.object.toString() + " could not be found.", 3);
                    } else {
                        return null;
                    }
                }
            } else if (result.urlspec != null) {

                // Unless the text was escaped, any parse flag within this mask gives rsin a
                // leading slash, e.g. "foo" becomes "/foo".
                if (!response.wasEscaped() && (response.getParseFlags() & 0xf9bf9c9f) != 0) {
                    result.urlspec.setRsin('/' + result.urlspec.getRsin());
                }

                //check for skins
                final String skin = result.urlspec.getParam("new_skin");
                if (skin != null) {
                    // "default" maps to null, which stores a null skin_selected and skin_override
                    // 0; any other valid name is stored with skin_override 1.
                    final String newskin = skin.equals("default") ? null : skin;

                    // An invalid skin returns the copy with the not-recognized rsin before
                    // anything is saved.
                    if (newskin != null && !ConfigurationManager.getSkinFactory().isValidSkin(newskin)) {
                        urlcopy.setRsin(UNRECOGNIZED_EXCEPTION + ": [[" + rs + "]]");
                        return urlcopy.toStringKeepRSIN(encode);
                    }


                    if (forNavigation) {
                        final PropStore store = ctx.getCookieProperties().getPropStore(ctx);

                        SimpleProperties.saveString(store, "skin_selected", newskin);
                        SimpleProperties.saveInt(store, "skin_override", newskin != null ? 1 : 0);

                        // The saved values are committed together, using an admin record from the
                        // SDK factory.
                        store.commitChanges(ServerConfiguration.getInstance().getSdkFactory().createAdminRecord());
                    }

                    // Clearing both means the redirect URL carries neither a skin change nor a
                    // skin of its own.
                    result.urlspec.setParam("new_skin", null); //the trigger

                    result.urlspec.setSkin(null); //the fallback
                }

                //check for locale
                final String locale = result.urlspec.getParam("new_locale");
                if (locale != null) {
                    // Same pattern as the skin, but only the "locale" key is stored, and "default"
                    // stores null with no override flag.
                    final String newlocale = locale.equals("default") ? null : locale;

                    if (newlocale != null && !ConfigurationManager.getI18nFactory().isValidLocale(newlocale)) {
                        urlcopy.setRsin(UNRECOGNIZED_EXCEPTION + ": [[" + rs + "]]");
                        return urlcopy.toStringKeepRSIN(encode);
                    }


                    if (forNavigation) {
                        final PropStore store = ctx.getCookieProperties().getPropStore(ctx);

                        SimpleProperties.saveString(store, "locale", newlocale);

                        store.commitChanges(ServerConfiguration.getInstance().getSdkFactory().createAdminRecord());
                    }

                    // Cleared so the redirect URL does not carry the locale change again.
                    result.urlspec.setParam("new_locale", null);
                }

                //redirect with the new urlspec only
                ret = result.urlspec.toStringKeepRSIN(encode);
            } else {
                // Neither an attachment object nor a URL spec is present, so the result's plain
                // URL is used as is.
                ret = result.url;
            }
        } else if (result.type == 17) {
            // Type 17 redirects to the copied current URL, keeping the rsin set from the RS text.
            ret = urlcopy.toStringKeepRSIN(encode);
        } else {
            urlcopy.setRsin(UNRECOGNIZED_EXCEPTION + ": [[" + rs + "]]");
            ret = urlcopy.toStringKeepRSIN(encode);
        }
        return ret;
    }
}
