/*
 * Implements the parts of AtomFactory that can be built from the factory's other methods, and
 * leaves lookups by number, name or UUID to subclasses. Fixed negative ids become the global and
 * invalid projects and the built-in users. Id strings are parsed before any name lookup is tried,
 * and entry ids are resolved from a fully qualified id. Each overload that takes
 * RequestModerationParameters first settles a ModerationMode through getModerationMode, which
 * looks the project up, and then calls a mode-taking overload. The class holds no state of its
 * own.
 */
package core.traction.journal.atom;

import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.journal.RequestModerationParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tsi.sdk.ReferenceType_;

public abstract
class
AbstractAtomFactory<
        P extends Project_,
        U extends User_,
        T extends TractionId_,
        L extends LabelName_,
        Y extends ReferenceType_,
        N extends PageName_>
        implements AtomFactory<P, U, T, L, Y, N>
{

    protected AbstractAtomFactory() {
    }


    @Override
    public String toString() {
        return getClass().getName();
    }

    @Override
    public final P getGlobalProject() {
        // -126 is also the id that AbstractUniqueProjectIdentifier.isGlobal and isBuiltInProject
        // test for.
        return getProject(-126);
    }

    @Override
    public final P getInvalidProject() {
        return getProject(-1);
    }

    @Override
    public final P getProjectFromId(final String idString) {
        // Integer.MIN_VALUE is the default given to stringToInt, and whatever number comes back
        // goes straight to getProject(int), with no name fallback as in getProjectFromIdOrName.
        return getProject(NativeTypeConversion.stringToInt(idString, Integer.MIN_VALUE));
    }

    @Override
    public final P getProjectFromIdOrName(final String idOrNameString) {
        int id = NativeTypeConversion.stringToInt(idOrNameString, Integer.MIN_VALUE);
        // Getting the Integer.MIN_VALUE default back is taken to mean the string is not an id, so
        // it is looked up as a project name; any other result, such as 42 from "42", is used as
        // the id.
        if (id == Integer.MIN_VALUE)
            return getProject(idOrNameString);
        else
            return getProject(id);
    }

    @Override
    public final U getInvalidUser() {
        // -102 is outside the ids AbstractUniqueUserIdentifier accepts, which are non-negative ids
        // and the three used by getVisitorUser, getOwnerUser and getSuperUser.
        return getUser(-102);
    }

    @Override
    public final U getVisitorUser() {
        return getUser(-1);
    }

    @Override
    public final U getOwnerUser() {
        return getUser(-69);
    }

    @Override
    public final U getSuperUser() {
        return getUser(-126);
    }

    @Override
    public final U getUserFromId(final String userIdSpec) {
        return getUser(NativeTypeConversion.stringToInt(userIdSpec, Integer.MIN_VALUE));
    }

    @Override
    public final U getUserFromIdOrName(final String idOrNameString) {
        U ret;

        // The id route is tried first and is kept only if the user it returns reports itself
        // valid; otherwise the same string is looked up as a user name, so an all-digit name that
        // is also a valid user id resolves to that id's user.
        ret = getUserFromId(idOrNameString);
        if (ret.isValid())
            return ret;
        else
            return getUser(idOrNameString);
    }

    @Override
    public final T getTractionIdForDraftName(final int projectId, final String name) {
        // Resolves the current page name in draft mode, then turns it into an id with the
        // subclass's getTractionId; the published variant below does the same with PUBLISH.
        return getTractionId(getCurrentName(projectId, name, ModerationMode.DRAFT));
    }

    @Override
    public final T getTractionIdForPublishedName(final int projectId, final String name) {
        return getTractionId(getCurrentName(projectId, name, ModerationMode.PUBLISH));
    }

    /**
     * Resolves an entry id, using the given project when it matches the project of the fqid.
     * @param project .
     * @param fqid of object
     * @return the TractionId for the provided Project object and fqid
     */
    public final T getEntryId(final P project, final long fqid) {
        // When the caller's project already matches the project part of the fqid, it is reused
        // with only the entry part, which skips the project lookup in the interface's default
        // getEntryId(long); a null or different project falls through to that path.
        if (project != null  &&  project.getId() == projectId(fqid))
            return getEntryId(project, entryId(fqid));

        return getEntryId(fqid);
    }

    @Override
    public final boolean loadIdList(final String name, final GetProperty store, final Collection<? super T> list,
                                    char spaceSeparator)
    {
        boolean ret;
        // Ids are collected into a fresh list of exactly T, typed by getTractionIdClass, because
        // the caller's collection may be declared for a supertype of T; everything loaded is then
        // appended, whatever flag loadList returns.
        List<T> loadList = new ArrayList<>();

        ret = ComplexPropertyList.loadList(name, store, getTractionIdClass(), loadList, spaceSeparator);
        list.addAll(loadList);

        return ret;
    }

    @Override
    public boolean isSystemLabelName(final long labelNameId) {

        L ln = getLabelName(labelNameId);

        // An unknown label name id gives null from getLabelName, and that is reported as not
        // system rather than failing.
        if (ln == null)
            return false;
        else
            return ln.isSystem();
    }

    @Override
    public final N getCurrentName(final int projectId, final String name,
                                  final RequestModerationParameters rctx)
    {
        return getCurrentName(projectId, name, getModerationMode(projectId, rctx));
    }

    @Override
    public final N getCurrentName(final long fqNameId, final RequestModerationParameters rctx)
    {
        // The fqNameId carries the project id, which projectIdFromNameId extracts so that
        // getModerationMode can look the project up.
        return getCurrentName(fqNameId, getModerationMode(projectIdFromNameId(fqNameId), rctx));
    }

    @Override
    public final N getCurrentName(final long fqNameId, final ModerationMode mode) {
        // No display name is known here, so null is passed as the name to the subclass overload.
        return getCurrentName(null, fqNameId, mode);
    }

    @Override
    public final N getCurrentName(final String name, final long fqNameId,
                                  final RequestModerationParameters rctx)
    {
        return getCurrentName(name, fqNameId, getModerationMode(projectIdFromNameId(fqNameId), rctx));
    }

     @Override
    public final N getHistoricName(final String name, final long fqNameId,
                                   final RequestModerationParameters rctx)
    {
        return getHistoricName(name, fqNameId, getModerationMode(projectIdFromNameId(fqNameId), rctx));
    }

    @Override
    public final N getHistoricName(final int projectId, final String name, final long fqid,
                                   final RequestModerationParameters rctx)
    {
        return getHistoricName(projectId, name, fqid, getModerationMode(projectId, rctx));
    }


    /**
     * The getCurrentName overloads above end in these mode-taking lookups, which subclasses must
     * supply.
     */
    protected abstract N getCurrentName(final int projectId, final String name,
                                        final ModerationMode mode);
    protected abstract N getCurrentName(final String name, final long fqNameId,
                                        final ModerationMode mode);
    protected abstract Class<T> getTractionIdClass();
    protected abstract T getTractionId(final N pageName);


    private
    final ModerationMode
    getModerationMode(final int pid, final RequestModerationParameters rctx)
    {
        P sdkpj;

        // The project is looked up even when rctx is null; an invalid project is replaced by null,
        // so isDraftPreviewMode receives either a valid project or null.
        sdkpj = getProject(pid);
        if (!sdkpj.isValid())
            sdkpj = null;

        // With no request parameters the mode defaults to DRAFT; otherwise the request decides,
        // and anything other than draft preview gives PUBLISH, so a null rctx for project 7 yields
        // DRAFT.
        if (rctx == null)
            return ModerationMode.DRAFT;
        else
        if (rctx.isDraftPreviewMode(sdkpj, null))
            return ModerationMode.DRAFT;
        else
            return ModerationMode.PUBLISH;
    }

}
