/*
 * Gathers requests to create new label names in one project, or to change the active state or
 * properties of existing ones, and submits them together as a single journal record. Each public
 * add method checks the label name against the project and passes it to InternalData, which merges
 * repeated requests for the same name into one ChangeRequest_ or CreationRequest_. setupRecord
 * fills a LabelNameManagementRecord with the user, the project and every gathered request, and
 * processRecord hands that record to the engine's processor. A record with neither additions nor
 * changes is rejected with a LabelNameManagementException.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.LabelNameManagement;
import com.bralatix.sdk.admin.LabelNameManagementException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.LabelNameSettingsChangeRecord;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.UserField;
import core.traction.journal.record.processor.LabelNameManagementRecordProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tsi.rs.RsProjectTypeValue;
import tsi.sdk.Context_;

public class LabelNameManagement_ extends AbstractSingleRecordAdminOperation<LabelNameManagement.Result, LabelNameManagementRecord, LabelNameManagementRecordProcessor.Result, LabelNameManagementException> implements LabelNameManagement {
    
    /**
     * Change to a label name that already exists; a null newActiveState means the request carries
     * no active-state change, and propertyChanges holds the properties to set.
     */
    public static final class ChangeRequest_ implements ChangeRequest {
        private final LabelName ln;
        private final Boolean newActiveState;
        private final Map<String, String> propertyChanges;
        
        public ChangeRequest_(LabelName ln, Boolean newActiveState, Map<String, String> propertyChanges) {
            // Only valid names that are not new are accepted, since a change needs an existing
            // name to apply to.
            if(!ln.isValid()) {
                throw new IllegalArgumentException("invalid label name " + ln);
            }
            if(ln.isNew()) {
                throw new IllegalArgumentException("new label name " + ln);
            }
            
            this.ln = ln;
            this.newActiveState = newActiveState;
           
            // The request keeps its own HashMap instead of the caller's map object, so later edits
            // to the caller's map don't reach it.
            this.propertyChanges = new HashMap<String, String>();
            CollectionsUtil.copy(propertyChanges, this.propertyChanges);
        }
        
        @Override public final LabelName getLabelName() { return ln; }
        @Override public final Boolean getNewActiveState() {
            if(newActiveState == null) {
                return null;
            } else {
                return newActiveState.booleanValue();
            }
        }
        /**
         * A new map is returned on each call, so callers cannot alter the stored changes.
         */
        @Override public final Map<String, String> getPropertyChanges() { return new HashMap<String, String>(propertyChanges); }
        
        /**
         * Merges a later request into this one and returns a new request, leaving this one
         * unchanged: a null state keeps the earlier state, so earlier true then later null gives
         * true, and earlier true then later false gives false; the later properties are copied
         * into a copy of this request's map.
         */
        public final ChangeRequest_ getCombined(Boolean newActiveState, Map<String, String> propertyChanges) {
            if(newActiveState == null) { newActiveState = this.newActiveState; }
            
            Map<String, String> combinedPropertyChanges = new HashMap<String, String>(this.propertyChanges);
            CollectionsUtil.copy(propertyChanges, combinedPropertyChanges);
            
            return new ChangeRequest_(ln, newActiveState, combinedPropertyChanges);
        }
    }
    
    /**
     * Request to add a label name that does not exist yet, with an optional explicit active state
     * and initial properties.
     */
    public static final class CreationRequest_ implements CreationRequest {
        private final LabelName newLn;
        private final Boolean activeState;
        private final Map<String, String> properties;
        
        public CreationRequest_(LabelName newLn, Boolean activeState, Map<String, String> properties) {
            if(!newLn.isValid()) {
                throw new IllegalArgumentException("invalid label name " + newLn);
            }
            if(!newLn.isNew()) {
                throw new IllegalArgumentException("existing label name " + newLn);
            }
            
            this.newLn = newLn;
            this.activeState = activeState;
            
            this.properties = new HashMap<String, String>();
            CollectionsUtil.copy(properties, this.properties);
        }
        @Override public final LabelName getLabelName() { return newLn; }
        /**
         * With no explicit state, the label name's own isActive() value is the default.
         */
        @Override public final boolean getInitialActiveState() {
            if(activeState == null) {
                return newLn.isActive();
            } else {
                return activeState.booleanValue();
            }
        }
        @Override public final Map<String, String> getInitialProperties() { return new HashMap<String, String>(properties); }
        
        /**
         * Uses the same merge rule as ChangeRequest_.getCombined; because a new request is built,
         * the constructor's checks run again on the same name.
         */
        public final CreationRequest_ getCombined(Boolean activeState, Map<String, String> properties) {
            if(activeState == null) { activeState = this.activeState; }
            
            Map<String, String> combinedProperties = new HashMap<String, String>(this.properties);
            CollectionsUtil.copy(properties, combinedProperties);
            
            return new CreationRequest_(newLn, activeState, combinedProperties);
        }
    }
    
    /**
     * Pending requests keyed by label name; LinkedHashMap keeps the order in which each name was
     * first requested, and that order is how the requests are written to the record.
     */
    private static final class InternalData {
        private final Map<LabelName, ChangeRequest_> changes;
        private final Map<LabelName, CreationRequest_> additions;
        
        public InternalData() {
            changes = new LinkedHashMap<LabelName, ChangeRequest_>();
            additions = new LinkedHashMap<LabelName, CreationRequest_>();
        }
        
        /**
         * A second request for the same name replaces the entry with the combined request; put on
         * an existing key keeps the key's first position.
         */
        public final void requestChange(LabelName labelName, Boolean newActiveState, Map<String, String> propertyChanges) {
            ChangeRequest_ change = changes.get(labelName);
            if(change == null) {
                change = new ChangeRequest_(labelName, newActiveState, propertyChanges);
            } else {
                change = change.getCombined(newActiveState, propertyChanges);
            }
            changes.put(labelName, change);
        }
        public final void requestCreation(LabelName labelName, Boolean activeState, Map<String, String> properties) {
            // The local name's legality is checked before any request is stored or merged.
            LabelNameUtil.checkLegalNameX(labelName.getLocalName());
            
            CreationRequest_ addition = additions.get(labelName);
            if(addition == null) {
                addition = new CreationRequest_(labelName, activeState, properties);
            } else {
                addition = addition.getCombined(activeState, properties);
            }
            additions.put(labelName, addition);
        }
        /**
         * Snapshots are new lists, so requests added later don't change a list already returned.
         */
        public final List<ChangeRequest_> getChangesSnapshot() {
            return new ArrayList<ChangeRequest_>(changes.values());
        }
        public final List<CreationRequest_> getCreationsSnapshot() {
            return new ArrayList<CreationRequest_>(additions.values());
        }

        /**
         * Leaves record.changes or record.additions null when there is nothing of that kind;
         * setupRecord treats null and empty the same.
         */
        public void addDataToRecord(LabelNameManagementRecord record) {
            if (!changes.isEmpty()) {
                record.changes = new ArrayList<LabelNameSettingsChangeRecord>();
                for (ChangeRequest change : changes.values()) {
                    record.changes.add(LabelNameSettingsChangeRecord.fromChangeRequest(change));
                }
            }
            if(!additions.isEmpty()) {
                record.additions = new ArrayList<NewLabelNameRecord>();
                for (CreationRequest addition : additions.values()) {
                    record.additions.add(NewLabelNameRecord.fromCreationRequest(addition));
                }
            }
        }
    }

    /**
     * Public factory that rejects a null or invalid project; the private constructor makes no such
     * check.
     */
    public static final LabelNameManagement_ createInstance(Context_ ctx, Project_ project) {
        if (project == null || !project.isValid()) {
            throw new IllegalArgumentException();
        }
        
        return new LabelNameManagement_(ctx, project);
    }
    
    /**
     * Builds an operation from project type values: a value with action 101 becomes a creation
     * request with no explicit state, and any other value becomes a change request.
     */
    public static final LabelNameManagement_ fromRsProjectTypeValues(Context_ ctx, Project_ project, List<RsProjectTypeValue> rsPtvs) {
        LabelNameManagement_ ret = new LabelNameManagement_(ctx, project);
        
        for(RsProjectTypeValue rsPtv : rsPtvs) {
            LabelName_ ln = project.getLabelName(rsPtv);
            // action 101 marks a label name to be added
            if(rsPtv.action == 101) {
                ret.addCreationRequest(ln, null);
            }   else {
                // The requested state is the label's current isActive() value.
                ret.addChangeRequest(ln, ln.isActive());
            }
        }
        
        return ret;
    }

    private final Project_ project;
    private final InternalData data;

    private LabelNameManagement_(Context_ ctx, Project_ project) {
        super(ctx);
        this.project = project;
        this.data = new InternalData();
    }
    
    @Override public final Project getProject() { return project; }
    
    @Override
    public final void addChangeRequest(LabelName labelName, boolean newActiveState, Map<String, String> propertyChanges) {
        // The boolean is boxed so the private overload can tell an explicit state apart from null,
        // which means no state change.
        addChangeRequest(labelName, (Boolean)newActiveState, propertyChanges);
    }
    @Override
    public final void addChangeRequest(LabelName labelName, boolean newActiveState) {
        addChangeRequest(labelName, (Boolean)newActiveState, null);
    }
    @Override
    public final void addChangeRequest(LabelName labelName, Map<String, String> propertyChanges) {
        addChangeRequest(labelName, null, propertyChanges);
    }
    @Override
    public final void addCreationRequest(LabelName labelName, Map<String, String> properties) {
        addCreationRequest(labelName, null, properties);
    }
    @Override
    public final void addCreationRequest(LabelType type, String name, boolean activeState, Map<String, String> properties) {
        // Turns the type and name into the project's LabelName_ before the shared creation checks
        // run.
        LabelName_ labelName = project.getLabelName(RsProjectTypeValue.createInstance(project, type, name, true));
        addCreationRequest(labelName, (Boolean)activeState, properties);
    }
    @Override
    public final void addCreationRequest(LabelType type, String name) {
        // New label names made through this overload start active.
        addCreationRequest(type, name, true);
    }
    @Override
    public final void addCreationRequest(LabelType type, String name, boolean activeState) {
        addCreationRequest(type, name, activeState, null);
    }
    
    /**
     * A change needs a non-null, valid name that already exists and belongs to this operation's
     * project.
     */
    private final void addChangeRequest(LabelName labelName, Boolean newActiveState, Map<String, String> propertyChanges) {
        if(labelName == null) { throw new NullPointerException("No label name"); }
        if(!labelName.isValid()) {
            throw new IllegalArgumentException("Invalid label name");
        }
        if(labelName.isNew()) {
            throw new IllegalArgumentException(labelName + " does not yet exist.");
        }
        if(!labelName.getProject().equals(project)) {
            throw new IllegalArgumentException("Wrong space scoping");
        }
        
        data.requestChange(labelName, newActiveState, propertyChanges);
    }
    
    private final void addCreationRequest(LabelName labelName, Boolean activeState, Map<String, String> properties) {
        if(labelName == null) { throw new NullPointerException("No label name."); }
        if(!labelName.isValid()) {
            throw new IllegalArgumentException("Invalid label name.");
        }
        if(!labelName.getProject().equals(project)) {
            throw new IllegalArgumentException("Wrong space scoping.");
        }
        // Creation rejects names that exist(); the CreationRequest_ constructor also requires
        // isNew() to be true.
        if(labelName.exists()) {
            throw new IllegalArgumentException(labelName + " already exists.");
        }
        
        data.requestCreation(labelName, activeState, properties);
    }

    @Override
    public final List<? extends ChangeRequest> getChangeRequests() {
        return data.getChangesSnapshot();
    }
    @Override
    public final List<? extends CreationRequest> getCreationRequests() {
        return data.getCreationsSnapshot();
    }

    @Override
    public final Result submit() throws AuthenticationException, LabelNameManagementException {
        // After submit_ runs, the inherited result is wrapped and stored as the submit result,
        // marked successful only when it had no fatal exception.
        submit_();
        LabelNameManagement.Result submitResult = new SimpleLabelNameManagementResult(result);
        setSubmitResult(submitResult, !result.hadFatalException());
        // A stored LabelNameManagementException is thrown only after the submit result has been
        // set, so the result is recorded on failure too.
        if(result.labelNameManagementException() != null) {
            throw result.labelNameManagementException();
        } else {
            return submitResult;
        }
    }

    @Override
    protected final LabelNameManagementException newException(String msg, int flags) {
        return new LabelNameManagementException(msg, flags);
    }

    @Override
    protected void check(boolean requireSecurity) throws AuthenticationException {
        // With no context, or when security is not required, the admin check on the project is
        // skipped.
        if ((ctx != null) && requireSecurity) {
            ctx.getSecurityManager().checkAdminX(project);
        }
    }

    @Override
    protected final void cleanup() { }

    @Override
    protected final void fireEvents() { }

    @Override
    protected final void preProcess() {}

    @Override
    protected void postProcess() {
        // After the record is processed, the engine's rapid selector is refreshed.
        Engine.meta.updateRapidSelector();
    }

    @Override
    protected Stats.Counter getStatsCounter() {
        return Stats.labelNamesManage;
    }

    @Override
    protected final Meter getMeter() {
        return Meter.sdkAdminRecordLabelNames;
    }

    @Override
    protected LabelNameManagementRecord getInitAdminRecord() {
        return new LabelNameManagementRecord();
    }

    @Override
    protected void setupRecord(LabelNameManagementRecord record) throws LabelNameManagementException {
        // The user comes from ctx, so this step needs a non-null context.
        record.user = UserField.fromUser(ctx.getUser());
        record.project = ProjectField.fromProject(project);
        data.addDataToRecord(record);
        
        // Fails when the gathered data produced no additions and no changes, for example when
        // submitted with no add calls made.
        if(    (  (record.additions == null) || record.additions.isEmpty())
            && ((record.changes   == null) || record.changes.isEmpty())) {
            throw new LabelNameManagementException(i18n.core("psetup_categories_error_message_manage_no_operations"), 3);
        }
    }

    @Override
    protected LabelNameManagementRecordProcessor.Result processRecord(LabelNameManagementRecord record) {
        return Engine.processors.processLabelNameManagementRecord(record);
    }

    @Override
    protected LabelNameManagementException fatalException(Exception e) {
        // Unexpected exceptions are turned into a LabelNameManagementException.
        return LabelNameManagementException.fromException(e);
    }
}
