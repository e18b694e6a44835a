/*
 * Loop tag that walks the journals known to the server, binding each JournalInfo to the scope
 * variable current.JournalInfo and evaluating the tag body once per entry. An optional types
 * attribute narrows the list. If that attribute cannot be turned into a list, all known journals
 * are used. Skip is applied to the iterator before looping, and evalNones runs afterwards with the
 * final count.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tsi.admin.ServerAdmin;

public final class ServerKnownJournals
    extends LoopTag
{

    /** The current journal info bean.
     */
    public static final String VAR_NAME_JOURNAL_INFO = "current." +
        "JournalInfo";

    /** Attribute for specifying the optional list of journal types.
     */
    public static final String ATTR_TYPES = "types";

    public ServerKnownJournals(Configuration config)
    {
        super(config);
    }

    public final void eval(Scope scopeIn,
                           PrintWriter out)
      throws IOException
    {
        int loopcounter = 0;
        Scope scope = scopeIn.create(this);
        List<JournalInfo<?>> list = null;
        String typesStr =
            getAttributeValue(ATTR_TYPES, scopeIn, null);

        // With no types attribute, list stays null and the full journal list is fetched below.
        if (typesStr != null)
        {
            Set<String> typeAliases = new LinkedHashSet<String>();

            if (NativeTypeConversion.stringToList(typesStr, typeAliases))
            {
                list = ServerAdmin.getDbList().getKnownDbs
                           (typeAliases);
            }
            else
            {
                // On parse failure list is left null, so the fallback below supplies every known
                // journal.
                Debug.sdltag.println("Unable to turn '", typesStr,
                                 "' into JournalConfig Types. " +
                                 "Defaulting to all types.");
            }
        }

        if (list == null)
        {
            list = ServerAdmin.getDbList().getKnownDbs();
        }

        Iterator<JournalInfo<?>> iter = list.iterator();
        applySkipAttribute(scopeIn, iter);
        int max = getMaxAttribute(scopeIn);

        while (iter.hasNext())
        {
            scope.setVariable(VAR_NAME_JOURNAL_INFO,
                              iter.next()
                              );

            // The counter is post-incremented, so shouldContinueLoop sees the count of entries
            // already passed before this one.
            if (!shouldContinueLoop(loopcounter++, iter, scope,
                    max))
            {
                break;
            }
            else
            {
                evalChildren(scope, out);
            }
        }

        evalNones(loopcounter, scope, out);

    } /* end eval() */

} /* end class ServerKnownJournals */
