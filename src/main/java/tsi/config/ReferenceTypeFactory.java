package tsi.config;


import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReferenceTypeFactory 
{
	public static final String REFERENCE_TYPES_DIR = "referencetypes";

	// Maps a reference type name to its ReferenceTypeInfo
	private final Map<String, ReferenceTypeInfo> name2reftype = new HashMap<String, ReferenceTypeInfo>();
		
	public static final ReferenceTypeFactory createInstance(String configdir) 
	{
		ReferenceTypeFactory factory = new ReferenceTypeFactory();
		factory.init(configdir);
		return factory;
	}

	public final void init(String configdir) 
	{
		// The reference type files are read from configdir/misc/referencetypes, and each
		// .properties file becomes one ReferenceTypeInfo keyed by name.
		String reftypesdir = configdir + File.separator + "misc" + File.separator+REFERENCE_TYPES_DIR;
		AbstractConfiguredElementFactory.defaultLoader().createConfiguredElements(reftypesdir, ReferenceTypeInfo.class, ReferenceTypeInfo.class, this.name2reftype);
	}
		
	public final ReferenceTypeInfo getReferenceTypeInfo(String verb) {
		return this.name2reftype.get(verb);
	}

	/**
	 * Every configured reference type, in no particular order.
	 */
	public final Collection<ReferenceTypeInfo> getAll() {
		return Collections.unmodifiableCollection(this.name2reftype.values());
	}
	
	/**
	 * The verb doubles as the fallback, so "link" with no configured type comes back as "link".
	 */
	public final String getActiveName(String verb) {
		return getActiveName(verb,verb);
	}

	/**
	 * An unknown verb yields defval unchanged, so a caller that passes the verb itself always gets
	 * a usable label.
	 */
	public final String getActiveName(String verb, String defval) {
		ReferenceTypeInfo refType = getReferenceTypeInfo(verb);
		String ret;
		if (refType != null) { 
			ret = refType.getActiveName(defval);
		}
			
		// No configured reference type for this verb, simply return the default
		else    ret = defval;
		return ret;		
	}
	
	public final String getPassiveName(String verb) {
		return getPassiveName(verb,verb);
	}
	
	/**
	 * This mirrors getActiveName but reads the passive property of the same reference type.
	 */
	public final String getPassiveName(String verb, String defval) 
	{
		ReferenceTypeInfo refType = getReferenceTypeInfo(verb);
		String ret;
		if (refType != null) {
			ret = refType.getPassiveName(defval);
		}
			
		// No configured reference type for this verb, simply return the default
		else    ret = defval;
		return ret;
	}
}
