/*
 * Holds one cross-reference verb: its id, its name, and the active, passive and description texts
 * taken from the configured reference type info. That info is looked up by a short name built from
 * the verb. When no type info matches, both display names fall back to the verb itself. Instances
 * sort by verb text.
 */
package tsi.view;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import tsi.config.ConfigurationManager;
import tsi.config.ReferenceTypeInfo;
import tsi.rs.RsProcessor;
import tsi.tsiDb;
import tsi.util.TsiComparable;

public class XRefVerb extends TsiComparable<XRefVerb> {
	public int	 verbid;
	
	public String verb;
	public String color;

	public String shortverb;	// internal name used to look up the reference type
	public ReferenceTypeInfo typeInfo;
	
	public String active;
	public String passive;
	public String desc;
	
	@Override
	public String toString(){
		return "verbid="+this.verbid + "  verb="+this.verb+"  color="+this.color;
	}
	
	/**
	 * Requires a non-null verb. Removes every occurrence of the response label name plus a colon,
	 * then replaces spaces with underscores to form the lookup key, so "a b" looks up "a_b".
	 */
	private void fixVerb () {
		verb = StringUtil.findReplace(verb, LabelType.RESPONSE.getName() + ":", "");
		shortverb = verb.replaceAll(" ", "_");
		typeInfo = ConfigurationManager.getReferenceTypeFactory().getReferenceTypeInfo(shortverb);		
		if (typeInfo != null) {
			active = typeInfo.getActiveName(verb);
			passive = typeInfo.getPassiveName(verb);
			desc = typeInfo.getDescription();
		}
		else {
			active = verb;
			passive = verb;
			desc = null;
		}
	}
	
	// just the verbid is already known, get everything else
	public XRefVerb(int verbid) {
		this.verbid = verbid;
		String name = XRefPanel.verb_name_from_id(verbid);
		this.verb = name;
		shortverb = name;
		
		// Unlike fixVerb, this uses the looked-up name unchanged as the key, without stripping a
		// prefix or replacing spaces.
		typeInfo = ConfigurationManager.getReferenceTypeFactory().getReferenceTypeInfo(shortverb);		
		if (typeInfo != null) {
			active = typeInfo.getActiveName(verb);
			passive = typeInfo.getPassiveName(verb);
			desc = typeInfo.getDescription();
		}
		else {
			active = verb;
			passive = verb;
			desc = null;
		}
	}
	
	public static XRefVerb createForReferenceType(int verbid) {
		XRefVerb ret = new XRefVerb(verbid);
		// Only positive ids are resolved through the symbol table, with the upper 16 bits passed
		// as the project part. A missing symbol makes the factory return null.
		if (verbid > 0) {
			ret.verb = tsiDb.Meta.findSymbol(2, verbid >> 16, verbid);
			if (ret.verb == null) {
				ret = null;
			} else {
				ret.fixVerb();
			}
		}

		return ret;
	}
	
	// for XRefVerb's which are read off the user's stock category list
	public XRefVerb(String verb, int curproj){
		this.verb = verb;

		fixVerb();
		
		verbid = tsiDb.Meta.findIndex(1, curproj, RsProcessor.TYPE_SEMANTIC+":"+verb);
		// A name not found in the index is stored as id 0 instead of -1.
		if (verbid == -1) {
			verbid = 0;
		}
	}


	public XRefVerb(int verbid, int curproj){
		this.verbid = verbid;
		verb = tsiDb.Meta.findSymbol(2, verbid >> 16, verbid);
		if (verb == null) {
			Debug.err.println("Could not find the verb with id: "+verbid+" in the project "+curproj);
		}

		// fixVerb reads verb, so it runs only when the symbol was found.
		if (verb != null) {
			fixVerb();
		}
	}

	@Override
	public int compareTo(XRefVerb ov) {
		// Fails if either verb is null, which the id-and-project constructor can leave.
		return this.verb.compareTo(ov.verb);
	}
}
