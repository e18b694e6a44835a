/*
 * Applies parsed journal content to the JPA repository. The Parser callbacks receive tokens for an
 * entry and its items. Intermediate tokens have their names (projects, labels, entry references)
 * resolved into ids through the repository managers and the current journal's atoms, and are then
 * rebuilt as concrete tokens and handed to the matching process method. Relationship, status
 * change, reclassification and page name tokens change stored entries, items, labels and names,
 * write JpaReference bookkeeping rows, and are recorded on the raw entry with addOperationToken.
 * All work goes through the single RepositoryManager obtained in init, so init must run before any
 * callback.
 */
package core.traction.db.parser;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.atom.DbPageName;
import core.traction.db.atom.DbProject;
import core.traction.db.atom.DbTractionId;
import core.traction.db.jpa.JpaBaseProperty;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaItem;
import core.traction.db.jpa.JpaLabel;
import core.traction.db.jpa.JpaLabelHistory;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaNameLink;
import core.traction.db.jpa.JpaObjectLabel;
import core.traction.db.jpa.JpaProject;
import core.traction.db.jpa.JpaReference;
import core.traction.db.listener.UpdateRapidSelector;
import core.traction.db.manager.EntryManager;
import core.traction.db.manager.LabelManager;
import core.traction.db.manager.NameManager;
import core.traction.db.manager.ReferenceManager;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.manager.VersionManager;
import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.token.CreateLabel;
import core.traction.journal.content.token.Id;
import core.traction.journal.content.token.ImageToken;
import core.traction.journal.content.token.IntermediateLabel;
import core.traction.journal.content.token.IntermediatePageNameOperation;
import core.traction.journal.content.token.IntermediateReclassification;
import core.traction.journal.content.token.IntermediateRelationship;
import core.traction.journal.content.token.IntermediateStatusChange;
import core.traction.journal.content.token.IntermediateTractionId;
import core.traction.journal.content.token.IntermediateWikiLink;
import core.traction.journal.content.token.LabelToken;
import core.traction.journal.content.token.LinkableToken;
import core.traction.journal.content.token.Marker;
import core.traction.journal.content.token.MediaToken;
import core.traction.journal.content.token.PageNameOperationToken;
import core.traction.journal.content.token.ReclassificationToken;
import core.traction.journal.content.token.ReferenceToken;
import core.traction.journal.content.token.ReferenceViewToken;
import core.traction.journal.content.token.ReferencesViewToken;
import core.traction.journal.content.token.RelationshipToken;
import core.traction.journal.content.token.StatusChangeToken;
import core.traction.journal.content.token.Token;
import core.traction.journal.content.token.UserReferenceToken;
import core.traction.journal.content.token.WikiLinkToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tsi.rs.RsProjectEntryID;

/**
 * Handlers return either the token itself or null. The label, relationship, status change,
 * reclassification and page name handlers return null once they have applied their effect to the
 * repository.
 */
public final class DbParser extends Parser<DbRawEntry, DbRawItem> {

    /**
     * Shared repository manager for every lookup, store, update and refresh in this class. It is
     * null until init runs.
     */
    private RepositoryManager rm;

    /**
     * Every other method dereferences rm, so init has to be called before any item or token is
     * processed.
     */
    protected void init() {
        rm = DbEngine.getRepositoryTransactionManager();
    }

    @Override
    protected DbRawItem newRawItem(DbRawEntry rawEntry, int itemId) {
        // The raw item wraps a JpaItem created through rm for the raw entry's JpaEntry and the
        // given item id.
        return new DbRawItem(JpaItem.newItem(rawEntry.getJpaEntry(), itemId, rm));
    }

    @Override
    protected void addItem(DbRawEntry rawEntry,
                               DbRawItem rawItem, int itemNumber) {


        // Decides which JpaItem the entry holds at itemNumber. With no previous entry version, the
        // new item is added as is. If a previous version exists but has no item with this number,
        // the new item is also added. If the previous item isSameAs the new one, the previous item
        // is added in its place. Otherwise the two are linked as versions and the new item is
        // added.
        JpaEntry current = rawEntry.getJpaEntry();
        JpaEntry previous = current.getPreviousVersion();

        // If this is not new entry, make links between items
        if(previous == null) {
            current.addItem(rawItem.getJpaItem(), itemNumber, rm.getEntityManager());
        } else {
            JpaItem currItem = rawItem.getJpaItem();
            JpaItem prevItem = previous.getItemById(itemNumber, false);

            if(prevItem == null) {
                current.addItem(currItem, itemNumber, rm.getEntityManager());
            } else {

                // An unchanged item reuses the previous version's item
                if(currItem.isSameAs(prevItem)) {
                    current.addItem(prevItem, itemNumber, rm.getEntityManager());
                } else {
                    VersionManager.linkVersions(prevItem, currItem, rm.getEntityManager());
                    current.addItem(currItem, itemNumber, rm.getEntityManager());
                }
            }
        }
    }

    private void storeOperationTokens(DbRawEntry rawEntry) {
        rawEntry.getJpaEntry().storeOperationTokens();
    }


    // interface Parser functions

    @Override
    public Token processImageToken(ImageToken t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // The image source is finalized against the owning entry's traction id before any link is
        // handled.
        t.finalizeSource(rawEntry.getJpaEntry().getTractionId().toTractionId());
        // Process all possible links to this image
        LinkableToken link = t.getLink();
        if(link != null) {
            // The link is run through processToken, which returns it unchanged in this class. The
            // cast keeps the LinkableToken type the image expects.
            t.setLink((LinkableToken) processToken(t.getLink(), rawEntry, rawItem));
        }

        return t;
    }

    @Override
    public Token processIntermediateLabel(IntermediateLabel t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // getLabel may create the label when the intermediate is flagged as new. A null result
        // means the label was neither found nor created.
        JpaLabel label = getLabel(t, rawEntry);
        if(label != null) {
            // The private processLabelToken always returns null, so this handler returns null
            // whether or not the label was applied.
            LabelToken ret = new LabelToken(label.getLabelId());
            // The label is already found here, so apply it directly
            return processLabelToken(ret, rawEntry.getJpaEntry(), rawItem.getJpaItem(), label);
        }

        return null;
    }

    @Override
    public Token processIntermediatePageNameOperation(IntermediatePageNameOperation t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // A project of "*" resolves to the global project, and a null project name resolves to the
        // entry's own project.
        JpaProject jpaProject = getProject(t.getProject(), true, rawEntry.getJpaEntry().getProject());
        PageNameOperationToken ret = new PageNameOperationToken(jpaProject.getProjectId(), t.getCurName(), t.getNewName(), t.getAction().getOpCode());
        // The project is looked up again by the id just taken from it, and the action is decoded
        // from the op code the token was built with. The helper's result is ignored and null is
        // returned.
        processPageNameOperationToken(ret, rawEntry, rawItem, getProject(ret.getProjectId()), PageNameOperation.PageNameAction.fromOpCode(ret.getOpCode()));
        return null;
    }

    @Override
    public Token processIntermediateReclassification(IntermediateReclassification t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // Resolve the target entry reference and the label objects, then create the token from them
        TractionId tractionId = getTractionId(t.getTarget().getRsProjectEntryID(), rawEntry.getJpaEntry());
        Id id = Id.fromTractionId(tractionId);
        // Look up the labels here
        ArrayList<JpaLabel> addLabels = new ArrayList<JpaLabel>();
        ArrayList<JpaLabel> remLabels = new ArrayList<JpaLabel>();
        // findLabels fills addLabels and remLabels alongside the id lists. The private overload
        // therefore gets the JpaLabel objects directly instead of looking them up again by id.
        List<Long> addCatIds = findLabels(t.getAdds(), rawEntry, addLabels);
        List<Long> remCatIds = findLabels(t.getRemoves(), rawEntry, remLabels);
        ReclassificationToken recatToken = new ReclassificationToken(
                id,
                addCatIds,
                remCatIds,
                t.appliesToAllItems()
        );
        processReclassificationToken(recatToken, rawEntry, rawItem, addLabels, remLabels);
        return null;
    }

    @Override
    public Token processIntermediateRelationship(IntermediateRelationship t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // Resolve the reference type and the target entry reference, then create the token from them
        StringBuilder referenceTypeName = new StringBuilder();
        // getReferenceType appends the type's display name to referenceTypeName. It returns either
        // a built-in ReferenceTypeCode code or, for a custom type, a label id.
        long referenceType = getReferenceType(t.getType(), rawEntry, referenceTypeName);
        TractionId tractionId = getTractionId(t.getTarget().getRsProjectEntryID(), rawEntry.getJpaEntry());
        Id id = Id.fromTractionId(tractionId);
        RelationshipToken relToken = new RelationshipToken(
                referenceType,
                referenceTypeName.toString(),
                id
        );
        processRelationshipToken(relToken, rawEntry, rawItem);
        return null;
    }

    @Override
    public Token processIntermediateStatusChange(IntermediateStatusChange t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // Resolve the target entry reference, if any, then create the token from it
        Id id = null;
        IntermediateTractionId target = t.getTarget();
        // Without a target, id stays null, and processStatusChangeToken then treats the change as
        // applying to the entry itself.
        if(target != null) {
            TractionId tractionId = getTractionId(target.getRsProjectEntryID(), rawEntry.getJpaEntry());
            id = Id.fromTractionId(tractionId);
        }
        StatusChangeToken statToken = new StatusChangeToken(
                t.getTypeCode().code,
                id
        );
        processStatusChangeToken(statToken, rawEntry, rawItem);
        return null;
    }

    @Override
    public Token processIntermediateWikiLink(IntermediateWikiLink t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // A null or empty name is logged and null is returned; no name link is looked up or
        // created.
        if(t.getName() == null || "".equals(t.getName())) {
            Debug.log.println("IntermediateWikiLink with no name (" + t.getName() + ") in the entry " + rawEntry.getJpaEntry().getTractionId().toTractionId());
            return null;
        }
        // "*" selects the global project, and a missing project name selects the entry's own
        // project.
        JpaProject jpaProject = getProject(t.getProject(), true, rawEntry.getJpaEntry().getProject());
        NameManager nm = rm.getNameManager();
        // An existing link for the name is reused. Otherwise a new name link is created with this
        // entry.
        JpaNameLink jpaNameLink = nm.getLinkWithoutRenames(t.getName(), jpaProject);
        boolean isNewLink;
        if(jpaNameLink == null) {
            Debug.rdb.println("-> Creating namelink for ", t.getName());
            isNewLink = true;
            jpaNameLink = nm.createNameLink(t.getName(), jpaProject, rawEntry.getJpaEntry());
        } else {
            Debug.rdb.println("-> Found namelink for ", t.getName());
            isNewLink = false;
        }
        // The entry is joined to the link in both cases, and isNewLink tells the name manager
        // whether the link was just created.
        nm.joinNameLink(rawEntry.getJpaEntry(), jpaNameLink, isNewLink);
        // Now make the WikiLinkToken and process it
        WikiLinkToken wikiLinkToken = new WikiLinkToken();
        // The token refers to the link by the base id of its JpaNameLink.
        wikiLinkToken.setNameLinkId(jpaNameLink.getBase().getBaseId());
        wikiLinkToken.setLabel(t.getName());
        wikiLinkToken.setProjectId(jpaProject.getProjectId());
        wikiLinkToken.setAttributes(t.getAttributes());
        // projectImplied is true when the link text named no project, so the entry's project was
        // used.
        wikiLinkToken.setProjectImplied(t.getProject() == null);
        wikiLinkToken.setRawFormat(t.getRawFormat());
        return processWikiLinkToken(wikiLinkToken, rawEntry, rawItem);
    }

    @Override
    public Token processLabelToken(LabelToken t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // The token carries only a label id. A label missing from the repository is logged and
        // null is returned.
        JpaLabel label = getLabel(t.getCatId());
        if(label != null) {
            return processLabelToken(t, rawEntry.getJpaEntry(), rawItem.getJpaItem(), label);
        }
        Debug.rdb.println("Could not process LabelToken because no label could be found with ID ", t.getCatId());
        return null;
    }

    @Override
    public Token processMarker(Marker t, DbRawEntry rawEntry, DbRawItem rawItem) {
        Debug.jpa.println("Marker::apply setting ID of JpaItem from ", rawItem.getJpaItem().getItemId(), " to ", t.getId());
        // Overwrites the raw item's id with the marker's id, and the marker itself is returned.
        rawItem.getJpaItem().setItemId(t.getId());
        return t;
    }

    @Override
    public Token processMediaToken(MediaToken t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // As with images, the media source is finalized against the owning entry's traction id.
        t.finalizeSource(rawEntry.getJpaEntry().getTractionId().toTractionId());
        return t;
    }

    @Override
    public Token processPageNameOperationToken(PageNameOperationToken t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // The project is resolved from the token's id and the action from its op code. This
        // handler returns null even though the helper returns the token.
        processPageNameOperationToken(t, rawEntry, rawItem, getProject(t.getProjectId()), PageNameOperation.PageNameAction.fromOpCode(t.getOpCode()));
        return null;
    }

    @Override
    public Token processReclassificationToken(ReclassificationToken t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // An operation aimed at a missing or erased entry is skipped entirely: no labels change
        // and no operation token is recorded.
        JpaEntry entry = rm.getEntryManager().getEntry(t.getTarget());
        if(entry == null || entry.isErased()) {
            return null;
        }
        // Labels are looked up from the token's label ids
        processReclassificationToken(t, rawEntry, rawItem, null, null);
        return null;
    }

    @Override
    public Token processReferenceToken(ReferenceToken t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // The boolean from createReference is ignored, so the token is returned even when its
        // target was not found.
        createReference(t.getTarget(), rawEntry);
        return t;
    }

    @Override
    public Token processReferenceViewToken(ReferenceViewToken t, DbRawEntry rawEntry, DbRawItem rawItem) {
        createReference(t.getTarget().getTractionId(), rawEntry);
        // A REFERENCES row is written first, and the view token then passes through processToken,
        // which returns it unchanged.
        return processToken(t, rawEntry, rawItem);
    }

    @Override
    public Token processReferencesViewToken(ReferencesViewToken t, DbRawEntry rawEntry, DbRawItem rawItem) {
        for(Id targetId : t.getTargets()) {
            // Each target gets its own reference row. Targets that createReference cannot find are
            // skipped without stopping the loop.
            createReference(targetId.getTractionId(), rawEntry);
        }
        return processToken(t, rawEntry, rawItem);
    }


    /**
     * Creates a REFERENCES reference from the entry to the target entry
     * @param targetId
     * @param rawEntry
     * @return false if the target entry wasn't found
     */
    private boolean createReference(TractionId targetId, DbRawEntry rawEntry) {

        // Only ids of type 0 or 3 get a JpaReference here. Other types are reported as handled
        // (true) so the caller does not treat them as missing targets.
        if(targetId.getType() != 0 && targetId.getType() != 3) {
            // Impossible to create action on such entry
            Debug.rdb.println("Not creating JpaReference for target type ", targetId.getType(), " (", targetId, ")");
            return true;
        }

        // An fqid of -1 marks a self-reference. No row is written and true is returned.
        if(targetId.getFqid() == -1) {
            Debug.rdb.println("Self-reference.");
            return true;
        }

        JpaEntry targetEntry = rm.getEntryManager().getEntry(targetId);

        if(targetEntry == null) {
            Debug.parser.println("No target entry found with TractionId: ", targetId);
            return false;
        }

        ReferenceManager refman = rm.getReferenceManager();
        // A type 3 id passes its own id to the new reference, and a type 0 id passes -1.
        JpaReference ref = refman.createReference(rawEntry.getJpaEntry(), ReferenceTypeCode.REFERENCES, targetEntry, targetId.getType() == 3 ? targetId.getId() : -1);

        Debug.rdb.println("Reference to ", targetId, " and made JpaReference ", ref);
        return true;
    }

    @Override
    public Token processRelationshipToken(RelationshipToken t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // The token's target is resolved against the current journal's atoms, and its id becomes
        // the reference's id argument.
        DbTractionId targetId = t.getTargetId(DbEngine.getCurrentDbJournalInfo().atoms());

        JpaEntry targetEntry = rm.getEntryManager().getEntry(targetId);

        if(targetEntry != null) {
            // The stored reference carries the token's type code and name. Both entries are then
            // scheduled for refresh on commit.
            JpaReference ref = JpaReference.create(rawEntry.getJpaEntry(), t.getReferenceTypeCode(),
                    t.getReferenceTypeName(), targetEntry, targetId.getId());
            rm.storeObject(ref);

            rm.refreshObjectOnCommit(targetEntry);
            rm.refreshObjectOnCommit(rawEntry.getJpaEntry());
        } else {
            Debug.rdb.println("Couldn't find an entry for tractionId=", targetId);
        }

        // The operation is recorded even when no target entry was found.
        rawEntry.addOperationToken(t);

        return null;
    }

    @Override
    public Token processStatusChangeToken(StatusChangeToken t, DbRawEntry rawEntry, DbRawItem rawItem) {
        boolean isSelf = false;

        // The reference type selects the effect: publish, unpublish, lock, unlock, hide (reject)
        // or show. Any other code changes no state but still gets a reference row.
        long referenceType = t.getReferenceType();

        JpaEntry targetEntry;

        if(t.getTarget() != null) {
            TractionId targetId = t.getTarget().getTractionId();

            targetEntry = rm.getEntryManager().getEntry(targetId);

            Debug.rdb.println("DbStatusChangeToken.apply: referenceType=", referenceType, " target=", targetId);

            // A missing target is logged, and the state change and reference row are then skipped.
            // The operation token is still recorded below.
            if(targetEntry == null) {
                Debug.rdb.println("Couldn't find an entry for tractionId=", targetId);
            }

        } else {
            // No target: the status change applies to the entry itself
            targetEntry = rawEntry.getJpaEntry();
            isSelf = true;

            // Any reference type is accepted for a self change; only the log notes that PUBLISHES
            // is the expected case.
            if(referenceType != ReferenceTypeCode.PUBLISHES.code) {
                Debug.rdb.println("Only self-publish is expected, but allowing it anyway.");
            }
        }

        if(targetEntry != null) {
            EntryManager em = rm.getEntryManager();

            if(referenceType == ReferenceTypeCode.PUBLISHES.code) {
                em.publish(targetEntry, rawEntry.getJpaEntry());
            } else if(referenceType == ReferenceTypeCode.UNPUBLISHES.code) {
                em.unPublish(targetEntry, rawEntry.getJpaEntry());
            } else if(referenceType == ReferenceTypeCode.LOCKS.code) {
                targetEntry.getBase().setLocked(true);
            } else if(referenceType == ReferenceTypeCode.UNLOCKS.code) {
                targetEntry.getBase().setLocked(false);
            } else if(referenceType == ReferenceTypeCode.HIDES.code) {
                em.reject(targetEntry, rawEntry.getJpaEntry());
            } else if(referenceType == ReferenceTypeCode.SHOWS.code) {
                em.show(targetEntry, rawEntry.getJpaEntry());
            }

            // The reference uses the type decoded from the code itself, with -1 as its id.
            JpaReference ref = JpaReference.create(rawEntry.getJpaEntry(), ReferenceTypeCode.fromCode(referenceType), targetEntry, -1);
            rm.storeObject(ref);


            // For a self change the target is rawEntry's own JpaEntry, so the extra update and the
            // refreshes are skipped.
            if(!isSelf) {
                rm.updateObject(targetEntry);
                rm.refreshObjectOnCommit(targetEntry);
                rm.refreshObjectOnCommit(rawEntry.getJpaEntry());
            }
        }

        // Recorded whether or not a target entry was found.
        rawEntry.addOperationToken(t);

        return null;
    }

    @Override
    public Token processUserReferenceToken(UserReferenceToken t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // User references have no database effect here and pass through processToken unchanged.
        return processToken(t, rawEntry, rawItem);
    }

    @Override
    public Token processWikiLinkToken(WikiLinkToken t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // processIntermediateWikiLink resolves the name link before building this token, so the
        // concrete token is returned as is.
        return t;
    }

    @Override
    public Token processToken(Token t, DbRawEntry rawEntry, DbRawItem rawItem) {
        // Default for tokens with no database effect: the token is returned unchanged.
        return t;
    }


    // Converters from rs* classes
    private DbTractionId getTractionId(final RsProjectEntryID pei, final JpaEntry defaultEntry) {
        // Converts a parsed entry reference into a DbTractionId. Here "*" has no special meaning:
        // a project name is looked up by name, and a null name falls back to defaultEntry's
        // project. An entry number of -1 means defaultEntry's own entry id. Type 4 is resolved
        // through the section id, and any other type through the id and type. For example, entry
        // -1 with type 0 and no project name yields an id within defaultEntry's own entry.
        JpaProject jpaProject = getProject(pei.projectName, false, defaultEntry.getProject());
        DbProject project = DbProject.forJpaProject(jpaProject);
        int entry;
        if(pei.entry == -1) {
            entry = defaultEntry.getTractionId().getEntryId();
        } else {
            entry = pei.entry;
        }
        DbTractionId ret;
        // Type 4 refers to a section
        if(pei.type == 4) {
            ret = DbEngine.getCurrentDbJournalInfo().atoms().getSectionId(project, entry, pei.sectionid);
        } else {
            ret = DbEngine.getCurrentDbJournalInfo().atoms().getId(project, entry, pei.id, pei.type);
        }
        return ret;
    }

    // helper Jpa* functions
    private final JpaProject getProject(int id) {
        // Looks a project up by its numeric id.
        return rm.getProjectManager().getProjectById(id);
    }
    private final JpaProject getProject(String project, boolean starIsGlobal, JpaProject defaultProject) {
        // When starIsGlobal is set, "*" means the global project. Otherwise a non-null name is
        // looked up by name, and null falls back to defaultProject. For example, ("*", false, p)
        // looks up a project named "*" rather than the global one.
        if(starIsGlobal && "*".equals(project)) {
            return rm.getProjectManager().getGlobalProject();
        }
        if(project != null) {
            return rm.getProjectManager().getProjectByName(project);
        }
        return defaultProject;
    }
    private final JpaLabel getLabel(long catid) {
        return rm.getLabelManager().getLabel(catid);
    }
    private JpaLabel applyGetLabel(IntermediateLabel intermediate, JpaProject jpaLabelProject, JpaEntry entry) {

        // Finds or creates the label in three steps. First it looks up by id when the intermediate
        // carries one other than -1. Next it looks up by project, type and value. Only then does
        // it create a new active label in jpaLabelProject, with a freshly allocated id, the
        // entry's record time and the type code parsed from the type string.
        JpaLabel label = null;

        if(intermediate.getId() != -1) {
            // By ID
            label = rm.getLabelManager().getLabel(intermediate.getId());
        }

        if(label == null) {
            // By name
            label = rm.getLabelManager().getLabel(intermediate.getProject(), intermediate.getType(), intermediate.getValue());
        }

        if(label == null) {
            label =  JpaLabel.newLabel(jpaLabelProject, intermediate.getValue());
            label.setActive(true);
            label.setRecordTime(entry.getRecordTime());

            long labelId = rm.getIdManager().newLabelId(jpaLabelProject);

            label.setLabelId(labelId);
            label.setLabelTypeCode(LabelType.fromString(intermediate.getType()).getCode());

            rm.storeObject(label);
        }

        // The listener is added on every call, whether the label was found or created.
        rm.addTransactionListener(UpdateRapidSelector.getInstance());

        // Record the corresponding operation token
        CreateLabel createOp = new CreateLabel(jpaLabelProject.getProjectId(), intermediate.getType(), intermediate.getValue());
        // The CreateLabel operation token is recorded on the entry in both cases, and the
        // intermediate receives the label's object id.
        createOp.setLabelId(label.getLabelId());
        intermediate.setObjectId(label.getObjectId());

        entry.addOperationToken(createOp);

        return label;
    }
    private final boolean itemAlreadyHasLabel(JpaItem item, JpaLabel label) {
        // True when the item's base already links the label through an object label.
        if(item.getBase().getObjectLabel(label) == null) {
            return false;
        }
        return true;
    }
    private Token processLabelToken(LabelToken t, JpaEntry entry, JpaItem item, JpaLabel label) {
        // Bookkeeping points at the original version of the entry, so an edited entry is mapped to
        // its original through the version manager.
        JpaEntry original = entry.isOriginal() ? entry : rm.getVersionManager().getOriginal(entry, JpaEntry.class);

        // A duplicate label is ignored before anything changes, so no reference or history row is
        // written for it.
        if(itemAlreadyHasLabel(item, label)) {
            Debug.rdb.println("Ignoring LabelToken ", t, ": the item ", item, " already has the label ", t.getCatId());
            return null;
        }

        Debug.rdb.println("Adding label for label token ", t, " => ", label, " to item ", item);
        item.addLabel(label);

        // Bookkeeping
        JpaReference ref = JpaReference.create(entry, ReferenceTypeCode.RECLASSIFIES.code, ReferenceTypeCode.RECLASSIFIES.name, original, item.getItemId());

        // The RECLASSIFIES reference runs from this entry version to the original entry, keyed by
        // item id. Its labels_added property holds the label id as a decimal string.
        JpaBaseProperty added = new JpaBaseProperty("labels_added", ref);
        added.addValue(Long.toString(t.getCatId()));
        ref.getBase().addProperty(added);

        rm.storeObject(ref);
        rm.storeObject(entry);
        rm.storeObject(item);
        rm.storeObject(label);

        // The history row is written against the reference's target as ADD, at the entry's record
        // time.
        rm.getLabelManager().createLabelHistory(ref.getTarget(), item, label, entry.getRecordTime(), JpaLabelHistory.ADD);

        // Both the original and this entry are refreshed on commit; the method always returns
        // null.
        rm.refreshObjectOnCommit(original);
        rm.refreshObjectOnCommit(entry);

        return null;
    }
    private JpaLabel getLabel(IntermediateLabel label, DbRawEntry rawEntry) {
        String project = label.getProject();
        String type = label.getType();
        String value = label.getValue();
        boolean isNew = label.isNewLabel();

        // Here "*" is not treated as global, and a null project name falls back to the entry's
        // project.
        JpaProject jpaProject = getProject(project, false, rawEntry.getJpaEntry().getProject());

        // The lookup is by resolved project, type code and value. applyGetLabel runs only when
        // nothing matches and the intermediate is flagged as a new label; otherwise the method
        // returns null.
        JpaLabel jpaLabel = rm.getLabelManager().getLabel(jpaProject, LabelType.fromString(type).getCode(), value);

        if(jpaLabel == null && isNew) {
            jpaLabel = applyGetLabel(label, jpaProject, rawEntry.getJpaEntry());
        }

        return jpaLabel;
    }

    // Page name operation validations
    private final boolean pageNameAddOkay(JpaEntry editEntry, JpaProject nameProject, String name)
    {
        // Checks for ADD: the name must be present and must not currently be assigned in the
        // project. A failing check logs a NO-OP and returns false.
        Debug.rdb.println("ADD: ", name, " to ", nameProject, " in ", editEntry);

        if(name == null)
        {
            Debug.rdb.println("NO-OP instead of ADD for name ", nameProject.getName(), ":", name, ": page name operand missing.");
            return false;
        }

        DbPageName pagename = DbEngine.getCurrentDbJournalInfo().atoms().getCurrentName(nameProject.getProjectId(), name, null);
        if(pagename.isAssigned())
        {
            Debug.rdb.println("NO-OP instead of ADD for name ", nameProject.getName(), ":", name, ": already assigned to ", pagename.getTractionIdForEitherMode(), ".");
            return false;
        }

        return true;
    }

    private final boolean pageNameRenameOkay(JpaEntry editEntry, JpaProject nameProject, String originalName, String newName)
    {
        // Checks for RENAME, in this order: both names are present; the editing entry is not an
        // original; the current name is assigned to this entry's original; and the new name is
        // unassigned. For example, renaming A to B from an edit of entry X passes only if A
        // belongs to X's original and B belongs to no entry.
        Debug.rdb.println("RENAME: ", originalName, " -> ", newName);

        if(originalName == null || newName == null)
        {
            Debug.rdb.println("NO-OP instead of RENAME for ", nameProject.getName(), ":", originalName, " -> ", newName, ": page name operand missing.");
            return false;
        }

        if(editEntry.isOriginal())
        {
            Debug.rdb.println("NO-OP instead of RENAME for ", nameProject.getName(), ":", originalName, " -> ", newName, ": can't change a name on a new entry.");
            return false;
        }

        // Names are compared against the editing entry's original, not against the edit version
        // itself.
        DbTractionId entryOriginalId = rm.getVersionManager().getOriginal(editEntry, JpaEntry.class).getTractionId().toTractionId();

        DbTractionId originalNameAssignedToId = (DbTractionId) DbEngine.getCurrentDbJournalInfo().atoms().getCurrentName(nameProject.getProjectId(), originalName, null).getTractionIdForEitherMode();

        if(originalNameAssignedToId == null)
        {
            Debug.rdb.println("NO-OP instead of RENAME for ", nameProject.getName(), ":", originalName, " -> ", newName, ": ", originalName, " is not assigned to any entry.");
            return false;
        }
        else if(!entryOriginalId.equals(originalNameAssignedToId))
        {
            Debug.rdb.println("NO-OP instead of RENAME for ", nameProject.getName(), ":", originalName, " -> ", newName, ": ", originalName, " is assigned to ", originalNameAssignedToId, ", not ", entryOriginalId, ".");
            return false;
        }

        DbTractionId newNameAssignedToId = (DbTractionId) DbEngine.getCurrentDbJournalInfo().atoms().getCurrentName(nameProject.getProjectId(), newName, null).getTractionIdForEitherMode();

        if(newNameAssignedToId != null)
        {
            Debug.rdb.println("NO-OP instead of RENAME for ", nameProject.getName(), ":", originalName, " -> ", newName, ": ", newName, " is already assigned to ", newNameAssignedToId, ".");
            return false;
        }
        return true;
    }

    private final boolean pageNameRemoveOkay(JpaEntry editEntry, JpaProject nameProject, String name)
    {
        // Checks for REMOVE: the name must be present and currently assigned to this entry's
        // original.
        Debug.rdb.println("REMOVE: ", name);

        if(name == null)
        {
            Debug.rdb.println("NO-OP instead of REMOVE for ", nameProject.getName(), ": page name operand missing.");
            return false;
        }

        DbTractionId entryOriginalId = rm.getVersionManager().getOriginal(editEntry, JpaEntry.class).getTractionId().toTractionId();

        DbTractionId nameAssignedToId = (DbTractionId) DbEngine.getCurrentDbJournalInfo().atoms().getCurrentName(nameProject.getProjectId(), name, null).getTractionIdForEitherMode();
        if(nameAssignedToId == null)
        {
            Debug.rdb.println("NO-OP instead of REMOVE for ", nameProject.getName(), ":", name, ": ", name, " is not assigned to any entry.");
            return false;
        }
        else if(!entryOriginalId.equals(nameAssignedToId))
        {
            Debug.rdb.println("NO-OP instead of REMOVE for ", nameProject.getName(), ":", name, ": ", name, " is assigned to ", nameAssignedToId, ", not ", entryOriginalId, ".");
            return false;
        }
        return true;
    }

    /**
     * Validates and applies one page name operation. A failed check returns the token at once,
     * with no name change and no recorded operation. A passed check creates, renames or removes
     * the JpaName, stores it, binds forward links for ADD and RENAME, and records the operation
     * token. An unknown action is logged and still recorded.
     */
    public Token processPageNameOperationToken(PageNameOperationToken t, DbRawEntry rawEntry, DbRawItem rawItem, JpaProject jpaProject, PageNameOperation.PageNameAction action) {
        NameManager nm = rm.getNameManager();

        String curName = t.getCurName();
        String newName = t.getNewName();

        switch (action) {
            case ADD: {

                if(!pageNameAddOkay(rawEntry.getJpaEntry(), jpaProject, curName))
                {
                    return t;
                }

                // Create the name
                JpaName jpaName = nm.createName(curName, jpaProject, rawEntry.getJpaEntry());
                rm.storeObject(jpaName);

                // Bind links
                nm.bindForwardLinks(jpaName);

                break;
            }

            case RENAME: {

                if(!pageNameRenameOkay(rawEntry.getJpaEntry(), jpaProject, curName, newName))
                {
                    return t;
                }
                JpaName jpaName = nm.renameName(curName, newName, jpaProject, rawEntry.getJpaEntry());
                rm.storeObject(jpaName);
                if(jpaName != null) {
                    nm.bindForwardLinks(jpaName);
                }


                break;
            }

            case REMOVE: {

                if(!pageNameRemoveOkay(rawEntry.getJpaEntry(), jpaProject, curName))
                {
                    return t;
                }

                // removeName may return null, in which case nothing is stored.
                JpaName jpaName = nm.removeName(t.getCurName(), jpaProject, rawEntry.getJpaEntry());
                if(jpaName != null) {
                    rm.storeObject(jpaName);
                }




                break;
            }

            default: {
                Debug.log.println("Unknown page name action " + action);
                break;
            }

        }

        // Reached after any successful action and after an unknown action.
        rawEntry.addOperationToken(t);

        return t;
    }

    private List<Long> findLabels(List<IntermediateLabel> labels, DbRawEntry rawEntry, /* output */ List<JpaLabel> jpaLabels) {

        // Null or empty input returns an immutable empty list and leaves jpaLabels untouched.
        if(labels == null || labels.isEmpty()) {
            return Collections.emptyList();
        }

        List<Long> catids = new ArrayList<Long>(labels.size());
        JpaLabel jpaLabel;
        // Each label is found or created through getLabel. Labels that yield null are logged and
        // skipped, so the entries added to catids and jpaLabels stay pairwise aligned.
        for(IntermediateLabel label : labels) {
            jpaLabel = getLabel(label, rawEntry);
            if(jpaLabel != null) {
                jpaLabels.add(jpaLabel);
                catids.add(jpaLabel.getLabelId());
            } else {
                Debug.rdb.println("Could not find or create label ", label);
            }
        }

        return catids;
    }

    private Token processReclassificationToken(ReclassificationToken t, DbRawEntry rawEntry, DbRawItem rawItem, List<JpaLabel> addLabels, List<JpaLabel> remLabels) {

        // Null lists mean only label ids are at hand, so the labels are looked up by id and
        // missing ids are dropped.
        if(addLabels == null) {
            addLabels = findLabels(t.getAdds());
        }

        if(remLabels == null) {
            remLabels = findLabels(t.getRemoves());
        }

        DbTractionId targetId = t.getTarget(DbEngine.getCurrentDbJournalInfo().atoms());

        Debug.rdb.println("ReclassificationToken: ", targetId, '+', addLabels, " -", remLabels);

        if(t.isForAllItems()) {
            applyReclassificationToAllItems(rawEntry.getJpaEntry(), targetId, addLabels, remLabels);
        } else {
            // A one-item change needs an item id. A type 3 target is used as is, and any other
            // target is mapped to item 0 of its fqid.
            applyReclassificationToOneItem(rawEntry.getJpaEntry(), targetId.getType() == 3 ? targetId : DbEngine.getCurrentDbJournalInfo().atoms().getItemId(targetId.getFqid(), 0), addLabels, remLabels);
        }


        // Recorded after the changes are applied; an exception thrown above leaves it unrecorded.
        rawEntry.addOperationToken(t);

        return t;
    }

    private final void applyReclassificationToAllItems(JpaEntry currentEntry, DbTractionId targetId/*entry*/, List<JpaLabel> addLabels, List<JpaLabel> remLabels) {

        JpaEntry targetEntry = getReclassificationTargetJpaEntry(targetId);

        // An all-items change may remove or replace labels but not only add: adds without removes
        // throw. With both lists empty nothing is thrown, and every item is passed over unchanged.
        if(!addLabels.isEmpty() && remLabels.isEmpty()) {
            throw new IllegalArgumentException("All items reclassification can be remove or replace only.");
        }

        // Items come from the latest version of the entry. targetEntry is reassigned after each
        // item because applyReclassification returns the updated entry whenever it changes one.
        for(JpaItem itemInLatestVersion : rm.getVersionManager().getLatest(targetEntry, JpaEntry.class).getItems()) {

            // Only items that carry a removed label are changed
            TractionId itemId = DbEngine.getCurrentDbJournalInfo().atoms().getItemId(targetId.getFqid(), itemInLatestVersion.getItemId());
            targetEntry = applyReclassification(currentEntry, itemId, targetEntry, addLabels, remLabels, true);
        }
    }

    private final void applyReclassificationToOneItem(JpaEntry currentEntry, TractionId itemId, List<JpaLabel> addLabels, List<JpaLabel> remLabels) {

        // With addOnRemoveOnly false, adds are applied even when none of the removed labels is on
        // the item.
        applyReclassification(currentEntry, itemId, getReclassificationTargetJpaEntry(itemId), addLabels, remLabels, false);
    }

    private final JpaEntry getReclassificationTargetJpaEntry(TractionId targetId/*entry*/) {

        // Resolves the fqid to the entry's original version; a missing entry throws
        // IllegalArgumentException.
        JpaEntry targetEntry = rm.getVersionManager().getOriginalEntry(targetId.getFqid());
        if(targetEntry == null) {
            throw new IllegalArgumentException("Could not find entry " + targetId);
        }

        return targetEntry;
    }
    private final JpaItem getReclassificationTargetJpaItem(JpaEntry entry, TractionId itemId) {
        // A missing item yields null when the entry has erased history, and the caller then skips
        // it. Otherwise a missing item throws IllegalArgumentException.
        JpaItem targetItem = rm.getEntryManager().getItem(entry, itemId.getId());
        if(targetItem == null) {
            if(!rm.getVersionManager().getErasedHistory(entry).isEmpty()) {
                Debug.parser.println("Cannot change labels on item ", itemId, ". It may have been erased.");
                return null;
            }
            throw new IllegalArgumentException("Could not find item " + itemId);
        }
        return targetItem;
    }
    /**
     * Applies label removals and additions to one item and returns the entry to use next: the
     * updated entry when anything changed, otherwise targetEntry unchanged. With addOnRemoveOnly
     * set, an item carrying none of the removed labels is left alone, adds included. For example,
     * removing A and adding B on an item holding A and B drops A, skips B, writes labels_removed
     * with A's id and an empty labels_added, and returns the updated entry.
     */
    private final JpaEntry applyReclassification(JpaEntry currentEntry, TractionId itemId, JpaEntry targetEntry,
                                               List<JpaLabel> addLabels, List<JpaLabel> remLabels, boolean addOnRemoveOnly) {

        JpaItem targetItem = getReclassificationTargetJpaItem(targetEntry, itemId);
        if(targetItem == null) {
            return targetEntry;
        }

        LabelManager labmgr = rm.getLabelManager();

        boolean madeChanges = false;

        // Only labels actually on the item are collected. For one-item changes, a label missing
        // from the item is logged.
        ArrayList<JpaObjectLabel> existingLabelsToBeRemoved = new ArrayList<JpaObjectLabel>();
        if(!remLabels.isEmpty()) {
            for(JpaLabel label : remLabels) {

                JpaObjectLabel exist = targetItem.getBase().getObjectLabel(label);
                if(exist != null) {
                    existingLabelsToBeRemoved.add(exist);
                } else if(!addOnRemoveOnly) {
                    Debug.rdb.println("***** Couldn't find the label ", label, " on that item! *****");
                }
            }
        }
        // Without addOnRemoveOnly the method continues even when nothing is to be removed, so a
        // single item can take pure additions.
        if(addOnRemoveOnly && existingLabelsToBeRemoved.isEmpty()) {
            return targetEntry;
        }

        // Prepare operation history
        JpaReference ref = JpaReference.create(currentEntry, ReferenceTypeCode.RECLASSIFIES.code, ReferenceTypeCode.RECLASSIFIES.name, targetEntry, itemId.getId());

        // Remove labels

        if(!existingLabelsToBeRemoved.isEmpty()) {
            long labelId;
            JpaBaseProperty removed = new JpaBaseProperty("labels_removed", ref);
            // Each removal detaches the object label from the item, deletes it from the
            // repository, records its id in labels_removed, and writes a DROP history row for the
            // reference's target, item and record time.
            for(JpaObjectLabel exist : existingLabelsToBeRemoved) {
                targetItem.getBase().removeObjectLabel(exist);
                rm.removeObject(exist);
                labelId = exist.getLabel().getLabelId();
                removed.addValue(Long.toString(labelId));
                madeChanges = true;
                // Update label history
                labmgr.createLabelHistory(ref.getTarget(), ref.getItemId(), labelId, ref.getRecordTime(), JpaLabelHistory.DROP);
            }
            ref.getBase().addProperty(removed);
        }

        // Add labels

        if(!addLabels.isEmpty()) {
            long labelId;
            JpaBaseProperty added = new JpaBaseProperty("labels_added", ref);
            for(JpaLabel label : addLabels) {
                JpaObjectLabel exist = targetItem.getBase().getObjectLabel(label);
                labelId = label.getLabelId();
                // A label the item already has adds no "labels_added" value and does not count as
                // a change. No history ADD row is written for it.
                if(exist == null) {
                    targetItem.addLabel(label);
                    added.addValue(Long.toString(label.getLabelId()));
                    madeChanges = true;
                    // Update label history
                    labmgr.createLabelHistory(ref.getTarget(), ref.getItemId(), labelId, ref.getRecordTime(), JpaLabelHistory.ADD);
                }
            }
            // The property is attached even when every label was already present, in which case it
            // has no values.
            ref.getBase().addProperty(added);
        }

        // If the entry is actually modified, store the reference and update the entry
        if(madeChanges) {
            // Store the reference BEFORE the updated entry version
            rm.storeObject(ref);

            // updateObject returns the entry to use from here on, and the all-items loop passes it
            // to the next item.
            JpaEntry updatedTargetEntry = rm.updateObject(targetEntry);
            rm.refreshObjectOnCommit(currentEntry);
            rm.refreshObjectOnCommit(targetEntry);
            return updatedTargetEntry;
        }

        // When nothing changed, the reference is never stored and the entry is not updated.
        return targetEntry;
    }

    private List<JpaLabel> findLabels(List<Long> ids) {
        List<JpaLabel> ret = new ArrayList<JpaLabel>();
        for(Long l : ids) {
            // Ids that match no label are logged and left out, so the result can be shorter than
            // ids.
            long catid = (long) l;
            JpaLabel label = getLabel(catid);
            if(label != null) {
                ret.add(label);
            } else {
                Debug.rdb.println("Could not find label ID ", catid);
            }
        }

        return ret;
    }
    private long getReferenceType(IntermediateLabel typeLabel, DbRawEntry rawEntry, StringBuilder referenceTypeName) {
        // A value that fromName maps to a built-in code uses that code and its name directly. For
        // example, a value mapped to REFERENCES returns REFERENCES.code and appends its name.
        ReferenceTypeCode code = ReferenceTypeCode.fromName(typeLabel.getValue());

        if(code != ReferenceTypeCode.CUSTOM) {
            referenceTypeName.append(code.name);
            return code.code;
        }

        // A CUSTOM type is resolved as a label, found or, if flagged new, created. The label id
        // serves as the reference type and the label's name as the type name.
        JpaLabel label = getLabel(typeLabel, rawEntry);
        if(label != null) {
            referenceTypeName.append(label.getName());

            return label.getLabelId();
        }
        Debug.rdb.println("In ParsedLabel, couldn't find or create ::" + typeLabel.getProject() + ":" + typeLabel.getType() + ":" + typeLabel.getValue() + ", so using REFERENCES");

        // When the label can be neither found nor created, the relationship falls back to
        // REFERENCES.
        referenceTypeName.append(ReferenceTypeCode.REFERENCES.name);
        return ReferenceTypeCode.REFERENCES.code;
    }

}
