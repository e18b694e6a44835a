/*
 * Holds an ordered list of ClassicSectionProperty definitions together with the scope they belong
 * to, and turns them into SectionList views. The scope is the list type, a project id and a user
 * id, plus an entry fqid and preview info that are kept only for ENTRY lists. The static
 * loadInstance methods build a scoped instance and then read a serialized map under PROP_DATA and
 * an upgraded flag from a property store. Each loaded section gets a back-reference to its owning
 * list. Modified versions come from createBaseCopy, which keeps the scope but not the sections, so
 * loadModifiedInstance and getWithNewSections return new instances. saveInstance writes the
 * sections back as a map together with the upgraded flag.
 */
package tsi.sdk.props;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;
import com.bralatix.sdk.view.SimpleStaticSectionList;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.atom.PreviewInfo;
import core.traction.journal.atom.TractionId_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public final class ClassicSectionListProperty {
	// Property for data map that contains serialized SectionProperty object definitions.
	public static final String	PROP_DATA		= "data";						
	
	// Indicates whether the section list has been "upgraded".
	public static final String PROP_UPGRADED 	= "upgraded";					

	/**
	 * Parses the serialized data without building an instance and reports whether a section's id
	 * equals id or its number equals id read as an int. Unparseable data gives false. A
	 * non-numeric id becomes Integer.MIN_VALUE, so its number test matches only a section numbered
	 * that value.
	 */
	public static final boolean hasMatchingSection(String data, String id) {
		List<ClassicSectionProperty> sectionProperties = loadRawSectionProperties(data);
		if (sectionProperties == null) return false;
		int number = NativeTypeConversion.stringToInt(id, Integer.MIN_VALUE);
		return sectionProperties.stream().anyMatch(prop -> 
				Objects.equals(id, prop.getId()) || number==prop.getNumber());
	}

	/**
	 * Wraps the raw string in a one-key store under PROP_DATA; that store has no PROP_UPGRADED
	 * key, so the loaded instance is not marked upgraded.
	 */
	public static final ClassicSectionListProperty loadInstance(SectionList.Type propType, String data, Project project, User user, TractionId containingEntryId) {
		return loadInstance(propType, SimpleProperties.asGetProperty(ImmutableMap.of(PROP_DATA, data)), project, user, containingEntryId);
	}
	
	public static final ClassicSectionListProperty loadInstance(SectionList.Type propType, GetProperty store, Project project, User user, TractionId containingEntryId) {
    	ClassicSectionListProperty ret = new ClassicSectionListProperty(propType, project, user, containingEntryId);
    	ret.loadInstance(store);
		return ret;
	}
	
    /**
     * Only the scope of base is kept; its sections are replaced by whatever the store holds.
     */
    public static final ClassicSectionListProperty loadInstance(ClassicSectionListProperty base, GetProperty store) {
    	ClassicSectionListProperty copy = base.createBaseCopy();
    	copy.loadInstance(store);
    	return copy;
    }

	/**
	 * Two nulls count as the same through the identity check, and a null first argument with a
	 * non-null second gives false. A null second argument is rejected inside hasSameTypeAndScope.
	 */
	public static final boolean haveSameTypeAndScope(ClassicSectionListProperty first, ClassicSectionListProperty second) {
		if (first==second) return true;
		if (first==null) return false;
		return first.hasSameTypeAndScope(second);
	}
	
	/**
	 * Only ENTRY lists with an entry keep the original entry's fqid; every other case stores -1,
	 * so lists of other types never differ by entry.
	 */
	private static final long getUseEntryFqid(SectionList.Type propType, TractionId entryId) {
		return (entryId==null || propType!=SectionList.Type.ENTRY) ? -1l : entryId.getOriginal().getFqid();
	}
	
	/**
	 * Returns null when stringToMap yields null. Otherwise ComplexPropertyList fills the list
	 * passed to it in place, and that list is returned.
	 */
	private static final List<ClassicSectionProperty> loadRawSectionProperties(String data) {
		
		Map<String, String> map = NativeTypeConversion.stringToMap(data);
		if (map == null) return null;

		List<ClassicSectionProperty> sectionProperties = new ArrayList<>();
		ComplexPropertyList<ClassicSectionProperty> propList;
		propList = new ComplexPropertyList<>(null, sectionProperties, ClassicSectionProperty.class);
		propList.loadInstance(SimpleProperties.asGetProperty(map));
		
		return sectionProperties;
	}

	/**
	 * Preview info is reached through the TractionId_ cast and, like the fqid, is kept only for
	 * ENTRY lists.
	 */
	private static final PreviewInfo getUsePreviewInfo(SectionList.Type propType, TractionId entryId) {
		return (entryId==null || propType!=SectionList.Type.ENTRY) ? null : ((TractionId_) entryId).getPreviewInfo();
	}

	private final int userId;
	private final int projectId;
    private final long entryFqid;
    private final PreviewInfo preview;
	private final SectionList.Type propType;

	/**
	 * Starts false, so getOfferUpgrade is true until a loaded store sets PROP_UPGRADED.
	 */
	private boolean upgraded = false;
	/**
	 * Null until a load succeeds. hasWithIdOrNumber, getSectionProperties and getSectionsNormal
	 * use it without a null check, so they need a loaded instance.
	 */
	private List<ClassicSectionProperty> sectionProperties;

	/**
	 * A null project or user is stored as the sentinel id -1 or -102; the entry fields pass
	 * through the ENTRY-only filters above.
	 */
	public ClassicSectionListProperty(SectionList.Type propType, Project project, User user, TractionId entryId) {
		this(propType, project==null ? -1 : project.getId(), 
				user==null ? -102 : user.getId(), 
				getUseEntryFqid(propType, entryId), 
				getUsePreviewInfo(propType, entryId));
	}

	private ClassicSectionListProperty(SectionList.Type propType, int projectId, int userId, long entryFqid, PreviewInfo preview) {
		this.propType=propType;
        this.projectId=projectId;
        this.userId=userId;
        this.entryFqid=entryFqid;
        this.preview=preview;
	}

	/** If the combination of type, project, user and entry match. */
	public final boolean hasSameTypeAndScope(ClassicSectionListProperty otherSectionListProperty) {
		if (otherSectionListProperty == null) return false;
		
		if ((propType != otherSectionListProperty.propType) || 
				(projectId != otherSectionListProperty.projectId) || 
				(userId != otherSectionListProperty.userId) ||
				(entryFqid != otherSectionListProperty.entryFqid)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Scope must match and the section lists must be equal element by element, using
	 * ClassicSectionProperty.equals; the upgraded flag and preview info are ignored.
	 */
	public final boolean equals(Object other) {
		if (other instanceof ClassicSectionListProperty) {
			ClassicSectionListProperty otherSectionListProperty = (ClassicSectionListProperty) other;
			
			if (!hasSameTypeAndScope(otherSectionListProperty) ||  
					!Objects.equals(this.sectionProperties, otherSectionListProperty.sectionProperties)) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the same fields as equals, so equal instances hash alike.
	 */
	public final int hashCode() {
		return Objects.hash(propType, projectId, userId, entryFqid, sectionProperties);
	}
	
	/**
	 * Project, user and entry are looked up through Engine on each call; a sentinel id that does
	 * not resolve prints as "(none)".
	 */
	public final String toString() {
		StringBuilder ret=new StringBuilder();
		ret.append("SectionListProperty:");
		ret.append(propType);
		ret.append("[proj:");
		ret.append(ObjectsUtil.safeToString(getProject(), "(none)"));
		ret.append(",user:");
		ret.append(ObjectsUtil.safeToString(getProfileUser(), "(none)"));
		ret.append(",entry:");
		ret.append(ObjectsUtil.safeToString(getEntryId(), "(none)"));
		ret.append(",sections:");
		
		if (this.sectionProperties==null) ret.append("(not loaded)");
		else ret.append(StringUtil.join(sectionProperties.stream().map(s->"{"+String.valueOf(s)+"}").iterator(),','));

		return ret.toString();
	}
	
	
	/**
	 * A null store gives a copy whose sections stay null, shown as "(not loaded)".
	 */
	public final ClassicSectionListProperty loadModifiedInstance(GetProperty store) {
		if (store==null) return createBaseCopy();
		else return loadInstance(createBaseCopy(), store);
	}

	private final ClassicSectionListProperty createBaseCopy() {
		return new ClassicSectionListProperty(propType, projectId, userId, entryFqid, preview);
	}
	
	/**
	 * Looks the user up by id on each call and maps an invalid result to null.
	 */
	public final User getProfileUser() {
		User user = Engine.atoms.getUser(userId);
		return user.isValid() ? user : null;
	}
	
	public Project getProject() {
		Project project = Engine.atoms.getProject(projectId);
		return project.isValid() ? project : null;
	}

	/**
	 * Rebuilds the entry id from the stored fqid and preview; for non-entry lists these are -1 and
	 * null.
	 */
	public TractionId getEntryId() {
		TractionId entryId = Engine.atoms.getPreviewEntryId(entryFqid, preview);
		return entryId.isValid() ? entryId : null;
	}

	public final SectionList.Type getType() {
		return propType;
	}
	
	public final boolean getOfferUpgrade() {
		return !upgraded;
	}

    public final SectionList getSections(Context ctx) {
    	return getSectionsNormal(ctx);
    }

    /**
     * Uses the same id-or-number rule as hasMatchingSection, but on the loaded sections.
     */
    public final boolean hasWithIdOrNumber(String id) {
		int number = NativeTypeConversion.stringToInt(id, Integer.MIN_VALUE);
		return sectionProperties.stream().anyMatch(prop -> 
				Objects.equals(id, prop.getId()) || number==prop.getNumber());
    }

    /**
     * Returns a new list, but the section objects are the same ones this instance holds.
     */
    public final List<ClassicSectionProperty> getSectionProperties() {
    	return new ArrayList<>(sectionProperties);
    }

    /**
     * Builds every section with ctx as stored, without the per-project repeat expansion done for
     * journal requests.
     */
    public final SectionList getSectionsNormal(Context ctx) {
    	return SimpleStaticSectionList.createInstance(ctx, propType, 
    			sectionProperties.stream().map(property->property.createSection(ctx)).collect(Collectors.toList()));
    }

    /**
     * Inserts one response per project for sections marked with the repeat flag. 
     * The flag should be marked for all consecutive sections, not just the first one.
     */
	
    public SectionList getSections(CJournalRequest jrequest) {
    	// An unloaded list yields null instead of an empty list.
    	if (sectionProperties == null) return null;
    
    	ArrayList<ClassicSectionProperty> properties = new ArrayList<>();
    	int sectionPropertyCount = sectionProperties.size();
    	// A run of consecutive repeat sections is expanded once per request project, keeping the
    	// run's order inside each project. Example: A, B(repeat), C(repeat), D with projects P1
    	// and P2 give A, B@P1, C@P1, B@P2, C@P2, D. A request with no projects drops the whole
    	// run.
    	for (int i=0; i<sectionPropertyCount; i++) {
    		ClassicSectionProperty cur = sectionProperties.get(i);
    		if (cur.repeat) {
    			ArrayList<ClassicSectionProperty> repeat = new ArrayList<>();
    			repeat.add(cur);
    			for (int j=i+1; j<sectionPropertyCount && sectionProperties.get(j).repeat; j++) {
    				repeat.add(sectionProperties.get(j));
        			// Moving i to the last run member makes the outer loop continue after the run
        			// instead of handling its members again.
        			i=j;
    			}
    			for (Project proj : jrequest.getProjects()) {
    				for (ClassicSectionProperty sectionProperty:repeat) {
    					cur=sectionProperty;
    					ClassicSectionProperty curp = cur.forProject(proj);
	    				properties.add(curp);
    				}
    			}
    		}
    		else properties.add(cur);
    	}
    	
    	ArrayList<Section> sections = new ArrayList<>(properties.size());
    	for (ClassicSectionProperty property : properties) {
    		sections.add(property.createSection(jrequest.getContext()));
    	}

    	return SimpleStaticSectionList.createInstance(jrequest.getContext(), propType, sections);
    }

	/**
	 * The data is parsed first, then the upgraded flag is read. The flag is set even when parsing
	 * fails, and only the parse result is returned.
	 */
	private boolean loadInstance(GetProperty store) {
        String data = SimpleProperties.loadString(store, PROP_DATA);
        boolean success = loadInstance(data);
		upgraded = SimpleProperties.loadBoolean(store, PROP_UPGRADED, false); 
        return success;
    }

	private boolean loadInstance(String data) {
		sectionProperties = loadRawSectionProperties(data);
        if (sectionProperties == null) return false;
    
        // Each section is pointed back at this list.
        for (ClassicSectionProperty section:sectionProperties) section.setSectionListProperty(this);
        return true;
    }

    public void saveInstance(GetPutProperty store) {
        saveInstance(store,false);
    }
    
    public void saveUpgrade(GetPutProperty store) {
        saveInstance(store,true);
    }

    /**
     * Sections are serialized into a temporary map, which is then stored as a nested map under
     * PROP_DATA. Unloaded sections save as an empty list.
     */
    private void saveInstance(GetPutProperty store, boolean upgraded) {
        HashMap<String,String> map=new HashMap<String,String>();
        GetPutProperty tempstore=SimpleProperties.asGetPutProperty(map);
        List<ClassicSectionProperty> toSave;
        if (sectionProperties == null) {
            toSave = new ArrayList<ClassicSectionProperty>(0);
        } else {
            toSave = new ArrayList<>(sectionProperties);
        }
        ComplexPropertyList<ClassicSectionProperty> list = 
            new ComplexPropertyList<ClassicSectionProperty>(null, toSave,
                                                            ClassicSectionProperty.class);
        list.saveInstance(tempstore);
        // ORing with the current flag means saving never clears an upgrade that is already
        // recorded.
        SimpleProperties.saveBoolean(store, PROP_UPGRADED, upgraded || this.upgraded, false); 
        SimpleProperties.saveMap(store, PROP_DATA, map, false);
    }

    public ClassicSectionListPropertyInterface getSectionEditingInterface() {
        return new ClassicSectionListPropertyInterface(this);
    }

	/**
	 * The copy keeps this list's scope and upgraded flag. Each given section is rebound to the
	 * copy, so if those objects also sit in another list, they now point here.
	 */
	public final ClassicSectionListProperty getWithNewSections(List<ClassicSectionProperty> newSectionProperties) {
		ClassicSectionListProperty updated = createBaseCopy();
		updated.sectionProperties = new ArrayList<>(newSectionProperties);
		updated.upgraded = upgraded;
		for (ClassicSectionProperty sectionProperty:updated.sectionProperties) {
			sectionProperty.setSectionListProperty(updated);
		}
		return updated;
	}

}
