package core.traction.journal.record.processor;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.admin.LabelNameCreationException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.sdk.UserContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsColonLabel;
import tsi.rs.RsException;
import tsi.rs.RsProcessor;
import tsi.rs.RsProjectTypeValue;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.view.URLspec;

/**
 * Manages a batch of one or more new label names to be created when processing a
 * number of records.  As a simple {@link Collection collection} of new label
 * names, the batch is agnostic to whether it is for a new project, a new topic,
 * and anything else.
 */
public class NewLabelNameBatchManager
{
    /** The character to replace any illegal character with. */
    public static final char ILLEGAL_LABEL_NAME_CHAR_REPLACEMENT = '_';

    private final Processor processor;
    private final Project_ proj;
    private final URLspec urlspec;

    private final List<NewLabelName> batch = new ArrayList<>();

    private static final String ILLEGAL_LABEL_CHARS_SPECIAL = "\t\n\u000b\f\r";

    /**
     * Construct a new batch manager that manages new label names for the given
     * target project.  If the target project is {@code null}, no lookups for
     * existing colliding label names are done.
     *
     * @param processor the processor hosting this manager; must not be {@code null}
     * @param proj the target project; may be {@code null}
     * @throws IllegalArgumentException if {@code processor} is {@code null}
     */
    public NewLabelNameBatchManager(Processor processor, Project_ proj)
    {
        super();
        if (processor == null)
            throw new IllegalArgumentException();
        this.processor = processor;
        this.proj = proj;
        if (proj != null)
            this.urlspec = urlspec(proj, processor.getUserContext());
        else
            this.urlspec = null;
    }

    /**
     * Implemented by objects that host {@link NewLabelNameBatchManager batch managers}.
     */
    public interface Processor
    {
        /**
         * Returns whether this processor requires the fully qualified, non-topic
         * label name.
         *
         * @return {@code true} if this processor requires the fully qualified,
         *         non-topic label name, or {@code false} otherwise
         */
        boolean requiresFullyQualifiedNonTopicLabelName();

        // >>>>>>>>>>>>>>>>>>>>>>>>
        // COLLISION MANAGEMENT -- BEGIN

        /**
         * Fix a collision that occurs when a label name to be created already
         * exists in the target project.
         *
         * @param newLn the new label name record that a collision occurred with
         * @param collidingName the new label name that collides
         * @param existingName the existing label found in the project
         * @return the fixed new label name
         * @throws LabelNameCreationException if it is not possible to fix
         *         the label
         */
        NewLabelName fixLabelNameCollision(NewLabelNameRecord newLn,
                                           NewLabelName collidingName,
                                           RsProjectTypeValue existingName)
            throws LabelNameCreationException;

        /**
         * Fix a collision that occurs when attempting to create a new
         * label name that is already in the process of being created in
         * the same batch.
         *
         * @param nln the new label name that a collision occurred with
         * @param collision the label name already in the batch that collides
         * @param batch a copy of the new label names being created in this batch
         * @return the fixed new label name, or {@code null} if the creation
         *         request should be skipped
         * @throws LabelNameCreationException if it is not possible to fix
         *         the label
         */
        NewLabelName fixLabelNameCollision(NewLabelName nln,
                                           NewLabelName collision,
                                           Collection<NewLabelName> batch)
            throws LabelNameCreationException;

        // COLLISION MANAGEMENT -- END
        // <<<<<<<<<<<<<<<<<<<<<<<<

        UserContext getUserContext();
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>
    // BEAN CLASS -- BEGIN

    public static final class NewLabelName
    {
        private final String fqcatname;
        private final String rsformat;
        private final NewLabelNameRecord newLn;

        public NewLabelName(String fqcatname, String rsformat, NewLabelNameRecord newLn)
        {
            this.fqcatname = fqcatname;
            this.rsformat = rsformat;
            this.newLn = newLn;
        }

        public final String getKey() { return newLn.labelName.getEffectiveTypeName() + ":" + fqcatname; }

        /**
         * The name of this new label, prefixed with its type name when the
         * processor requires fully qualified non-topic label names.
         */
        public final String getFqCatName() { return fqcatname; }

        /**
         * The {@code :type:name} lookup format of this new label name.
         */
        public final String getRsFormat() { return rsformat; }

        /** {@code true} if this new label name should be marked active. */
        public final boolean isActive() { return newLn.active; }

        public final LabelNameField getLabelNameField() { return newLn.labelName; }

        public final NewLabelNameRecord getNewLabelNameRecord() { return newLn; }

        @Override public final boolean equals(Object other)
        {
            if ( ! (other instanceof NewLabelName))
                return false;
            NewLabelName otherNln = (NewLabelName)other;
            // Equal when lookup format and type name match, ignoring case.
            return (StringUtils.equalsIgnoreCase(   this.rsformat,   otherNln.rsformat) &&
                    StringUtils.equalsIgnoreCase(this.newLn.labelName.typeName,
                                                 otherNln.newLn.labelName.typeName));
        }

        @Override public final int hashCode()
        {
            // Ignores case, as equals does.
            return Objects.hash(ciHash(newLn.labelName.typeName), ciHash(rsformat));
        }

        private static int ciHash(String s)
        {
            if (s == null)
                return 0;
            int h = 0;
            for (int i = 0; i < s.length(); i++)
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
            return h;
        }

        /**
         * Whether the name contains an illegal character.  Not implemented;
         * always returns {@code false}.
         *
         * @return {@code false}
         */
        public final boolean containsIllegalCharacters()
        {
            return false;
        }
    }

    // BEAN CLASS -- END
    // <<<<<<<<<<<<<<<<<<<<<<<<

    // CALLER API METHODS -- BEGIN

    public void addNewLabels(Collection<NewLabelNameRecord> additions) throws LabelNameCreationException
    {
        for (NewLabelNameRecord lnf : additions)
            addNewLabel(lnf);
    }

    public void addNewLabel(final NewLabelNameRecord newLn) throws LabelNameCreationException
    {
        NewLabelName nln = getNewLabelName(newLn);
        if (nln != null)
        {
            Debug.records.println("[NewLabelNameBatchManager] Creating new label ", nln.getFqCatName());
            batch.add(nln);
        }
    }

    public boolean hasNewLabelNames() { return !batch.isEmpty(); }

    public List<NewLabelName> getNewLabelNames() { return new ArrayList<NewLabelName>(batch); }

    // CALLER API METHODS -- END
    // <<<<<<<<<<<<<<<<<<<<<<<<
    // >>>>>>>>>>>>>>>>>>>>>>>>
    // INTERNAL HELPER METHODS -- BEGIN

    private final NewLabelName getNewLabelName(final NewLabelNameRecord newLn) throws LabelNameCreationException
    {
        String legalName = getLegalLabelName(newLn.labelName);
        LabelType type = LabelType.fromString(newLn.labelName.typeName);

        String fqcatname;
        if (processor.requiresFullyQualifiedNonTopicLabelName() &&
            type != LabelType.TOPIC)
            fqcatname = type.getName() + ":" + legalName;
        else
            fqcatname = legalName;

        // Strip unescaped double quotes.
        fqcatname = RsColonLabel.removeCharsIgnoringEscaped(fqcatname, '"');

        String rsformat = getRsColonLabelLookupFormat(type, legalName);
        RsProjectTypeValue collision = findCollision(type, legalName, rsformat, newLn.labelName);

        NewLabelName nln = new NewLabelName(fqcatname, rsformat, newLn);
        if (collision != null)
            nln = processor.fixLabelNameCollision(newLn, nln, collision);

        NewLabelName collisionInBatch = findCollisionInBatch(nln);
        if (collisionInBatch != null)
        {
            if (nln.getLabelNameField().id == -1L)  // no label ID assigned
            {
                // A duplicate request without an ID is simply skipped.
                Debug.records.println("[NewLabelNameBatchManager] Skipping duplicate request to create label name ", nln.getFqCatName());
                return null;
            }
            else
            {
                Debug.records.println("[NewLabelNameBatchManager] Trying to fix request to create label name ", nln.getFqCatName(), " twice in the same operation, since it already has the numeric label ID ", nln.newLn.labelName.id);
                nln = processor.fixLabelNameCollision(nln, collisionInBatch, new ArrayList<NewLabelName>(batch));
            }
        }

        return nln;
    }

    private final NewLabelName findCollisionInBatch(NewLabelName nln)
    {
        int idxOfNln = batch.indexOf(nln);
        if (idxOfNln == -1)
            return null;
        else
        {
            NewLabelName collision = batch.get(idxOfNln);
            Debug.records.println("[NewLabelNameBatchManager] Attempting to create the label name ", nln.fqcatname, " when the label name ", collision.fqcatname, " has already been set up to be created in this batch.");

            return collision;
        }
    }

    private final RsProjectTypeValue findCollision(LabelType type,
                                                   String legalName,
                                                   String rsformat,
                                                   final LabelNameField lnf)
        throws LabelNameCreationException
    {
        if (urlspec == null)
            return null;

        try
        {
            // The lookup expects a leading "+".
            if (! rsformat.startsWith("+"))
                rsformat = "+" + rsformat;

            RsResponse res = RsProcessor.lookup(rsformat,
                                                urlspec,
                                                -2147483392);

            if (res.isAmbiguous())
                return null;

            RsResponseEntry e = res.getResult();
            switch (e.getType())
            {
                case 2:
                    Debug.records.println("[NewLabelNameBatchManager] Attempting to create the label name ", legalName,
                                          " already exists in the project, ", proj.getName(), " (", proj.getId(),
                                          ") as ", e.value, ".");

                    if (lnf.id == -1L)
                        throw new LabelNameCreationException("The " + LabelType.fromString(lnf.typeName).name
                                + " label name '" + lnf.name + "' already exists in the " + proj.getName() + " project.",
                                3);
                    else
                        return e.value;

                case 5:
                    return null;

                default:
                    Debug.records.println("[NewLabelNameBatchManager] (warning) Attempt to do rs lookup on label name ", rsformat, " resulted in RS response type ", e.getType());
                    return null;
            }
        }
        catch (RsException x)
        {
            Debug.logWarning(Debug.records, x, "Unable to find label name collisions for " + rsformat);
            return null;
        }
    }

    /**
     * Returns the label name with illegal characters replaced.  A label name
     * without an ID is rejected instead of repaired.
     */
    private final String getLegalLabelName(LabelNameField lnf) throws LabelNameCreationException
    {
        String name = lnf.name;
        int nameLength = name.length();

        // If it starts with a colon...
        if (':' == name.charAt(0))
        {
            // Reject if there is no ID; otherwise repair.
            if (lnf.id == -1L)
                throw new LabelNameCreationException("The " + LabelType.fromString(lnf.typeName).name + " label name '"
                        + lnf.name + "' is invalid.  Label names may not begin with a colon (:).", 3);
            Debug.log.println("REPAIRING illegal label name: Replacing leading colon with _ in the requested label name " + lnf.name);
            if ( nameLength > 1 )
                name = ILLEGAL_LABEL_NAME_CHAR_REPLACEMENT + name.substring(1,nameLength); // don't copy leading :
            else
                name = String.valueOf(ILLEGAL_LABEL_NAME_CHAR_REPLACEMENT);
        }

        // If it ends with a colon...
        if ((nameLength > 1) && (name.charAt(nameLength - 1) == ':'))
        {
            if (lnf.id == -1L)
                throw new LabelNameCreationException("The " + LabelType.fromString(lnf.typeName).name + " label name '"
                        + lnf.name + "' is invalid.  Label names may not end with a colon (:).", 3);
            Debug.log.println("REPAIRING illegal label name: Replacing trailing colon with _ in the requested label name " + lnf.name);
            name = name.substring(0, nameLength - 1) + ILLEGAL_LABEL_NAME_CHAR_REPLACEMENT;
        }

        // Replace illegal characters.
        StringBuilder legalName = new StringBuilder();
        for (char c : name.toCharArray())
        {
            // If it is an illegal character...
            if ("?!#;@$%^&*=~/\\|()[]{}'`<>+".indexOf(c) != -1)
            {
                if (lnf.id == -1L)
                    throw new LabelNameCreationException("The " + LabelType.fromString(lnf.typeName).name
                            + " label name '" + lnf.name
                            + "' is invalid.  Label names may not contain any of these characters: ?!#;@$%^&*=~/\\|()[]{}'`<>+",
                            3);
                Debug.log.println("REPAIRING illegal label name: Replacing illegal character " + c + " with " + ILLEGAL_LABEL_NAME_CHAR_REPLACEMENT + " in the requested label name " + lnf.name);
                c = ILLEGAL_LABEL_NAME_CHAR_REPLACEMENT;
            }
            // If it is a special whitespace character...
            if (ILLEGAL_LABEL_CHARS_SPECIAL.indexOf(c) != -1)
            {
                String cstr = Integer.toHexString(c);
                if (lnf.id == -1L)
                    throw new LabelNameCreationException("The " + LabelType.fromString(lnf.typeName).name
                            + " label name '" + lnf.name
                            + "' is invalid.  Label names may not contain the special character " + cstr + ".", 3);
                Debug.log.println("REPAIRING illegal label name: Replacing illegal character " + cstr + " with " + ILLEGAL_LABEL_NAME_CHAR_REPLACEMENT + " in the requested label name " + lnf.name);
                c = ILLEGAL_LABEL_NAME_CHAR_REPLACEMENT;
            }
            legalName.append(c);
        }

        return legalName.toString();
    }

    // Builds ":type:name" with spaces removed from the name.
    private static final String getRsColonLabelLookupFormat(LabelType type, String name)
    {
        return (":" + type.name + ":" + name.replaceAll(" ", ""));
    }

    private static final URLspec urlspec(Project_ proj, UserContext userContext)
    {
        try
        {
            URLspec ret = new URLspec("/traction?type=np&proj=" + proj.getName());
            ret.setUserContext(userContext);
            return ret;
        }
        catch (Exception e)
        {
            Debug.logWarning(e, "");
            return null;
        }
    }

    // INTERNAL HELPER METHODS -- END
    // <<<<<<<<<<<<<<<<<<<<<<<<
}
