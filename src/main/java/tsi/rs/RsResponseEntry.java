/*
 * Holds the result of parsing one URL or directive as public fields, with type naming the kind of
 * entry from the constants below. Parsing code fills only the fields that kind uses and leaves the
 * rest null. A reclassification, for example, sets object, additions, subtractions and
 * reclassifyAll. addptv and addptvs merge project type values into values without adding items
 * already present. equals and hashCode use the same set of fields, while toString prints only the
 * non-null ones.
 */
package tsi.rs;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import tsi.eval.Evaluator;
import tsi.view.URLspec;

/**
 * After lookup is called on an url this entry describes
 * all the components of the url that can be understood.</br>
 * 
 * In the case of per entry string(s) or hash keys <br>
 * the value is stored in the value or url field.
 *  
 */
public 
class RsResponseEntry
{

	/**
	 * Entry kinds stored in type; an entry made with the no-argument constructor starts as
	 * UNDEFINED.
	 */
	public static final int	UNDEFINED 			= 0;
	
	public static final int MARKER 				= 1;
	public static final int TAG 				= 2;
	
	public static final int RELATIONSHIP 		= 3 ;
	public static final int TRACTION_LINK 		= 4 ;
	
    public static final int DIR_ACTIVATE	 	= 5 ;
    public static final int DIR_DEACTIVATE 		= 6 ;
    public static final int DIR_CORRECTS 		= 7 ;
    public static final int DIR_RECLASSIFIES 	= 8 ;
    
    public static final int IMAGE 				= 9 ;
    public static final int ADMIN 				= 10;
    public static final int SUMMARIZES 			= 11;
    public static final int SEARCH 				= 12;
    public static final int SERIALIZED_DATA 	= 13;
    
    public static final int EXPLICIT_LINK 		= 14;
    
    public static final int INFLATOR_KEY 		= 15;
    
    public static final int COMMENT				= 16;
    
    public static final int NOOP				= 17;
    
    public static final int CONFIGURED_TOKEN 	= 19;
    
    public static final int FORWARD_LINK_TITLE 	= 20;
    
    public static final int WIKI_LINK 			= 21;
    
    public static final int ADD_PAGENAME 		= 22;
    public static final int CHANGE_PAGENAME 	= 23;
    public static final int REMOVE_PAGENAME 	= 24;
    
    public static final int DIR_PUBLISH		 	= 25;
    public static final int DIR_UNPUBLISH		= 26;
    public static final int DIR_LOCK			= 27;
    public static final int DIR_UNLOCK	 		= 28;
    public static final int DIR_HIDE		 	= 29;
    public static final int DIR_UNHIDE		 	= 30 ;
    public static final int REMAP_PAGENAME		= 31 ;
    
    public static final int MEDIA_TOKEN			= 32 ;

 
    
	public int type = 0;
	public int number = 0;
	public long id = 0;
	public boolean isInternal = false;
	
	public RsProjectTypeValue value = null;
	/**
	 * Merges ptvs into values in order and skips items already present, using HashSet lookup when
	 * values is non-empty. Duplicates within ptvs itself are still added when values is empty.
	 */
	protected void addptvs(List<RsProjectTypeValue> ptvs)
	{
		// When values is null or empty, every item in ptvs is appended as given, with no duplicate
		// check.
		if(this.values == null){
			this.values = new Vector<RsProjectTypeValue>();
			this.values.addAll(ptvs);
		}else if(this.values.isEmpty()){
			this.values.addAll(ptvs);
		}else{
			// The set is built from values once and then grows, so an item repeated within ptvs is
			// added only the first time.
			HashSet<RsProjectTypeValue> existing = new HashSet<RsProjectTypeValue>(this.values);
			for(RsProjectTypeValue ptv : ptvs){
				if(existing.add(ptv)){
					this.values.add(ptv);
				}
			}
		}
	}
	protected void addptv(RsProjectTypeValue ptv)
	{
		if(values == null){
			values = new Vector<RsProjectTypeValue>();
		}
		// Vector.contains compares with equals, so this check scans all of values on every call.
		if(!values.contains(ptv)){
			values.add(ptv);
		}
	}
	
	
	public Vector<RsProjectTypeValue> values = null;
	public RsProjectEntryID subject = null;
	public RsProjectEntryID object = null;
	public RsSectionID section = null;
	/**
	 * Set from a reclassify directive whose entry spec ended in ".*"; toString prints it only when
	 * type is DIR_RECLASSIFIES.
	 */
	public boolean reclassifyAll = false;
	/**
	 * Categories to add and to remove, filled in parse order by the reclassify directive, with a
	 * default project name filled in where none was given.
	 */
	public Vector<RsProjectTypeValue> additions = null;
	public Vector<RsProjectTypeValue> subtractions = null;
	public RsProjectTypeValue verb = null;
	public String url = null;
	public URLspec urlspec = null;
	public RsImageData image = null;
	
	public String label = null;
	public Vector<Object> misc = null;				
	
	public RsSearchData<?> search = null;
	public Map<String,String> properties = null;

	public Object serialized = null;
	public Evaluator eval = null;
	
	
/**
 *  Constructor
 */ 		
	public RsResponseEntry(){}
	
	protected RsResponseEntry(int type) {
		this.type = type;
	}

	/**
	 * Returns a constant representing the type RsTokenEntry type.
	 * Such as a RELATIONSHIP or a Traction Tag.
	 */
	public int
	getType()
	{
		return type;
	}


/**
 * Returns the url value of the entry.
 */
	public
	String
	getValue()
	{
		// Returns the url field, not the value field.
		return url;
	}

	@Override
	public
	String
	toString()
	{
		// Primitive fields are boxed before the null test, so type, isInternal, number and id
		// always print, even when zero or false.
		return
			  "----------\n"
			+ toString(type,"type")
			+ toString(isInternal,"isInternal")
			+ toString(number,"number") 
			+ toString(id,"id") 
			+ toString(properties,"properties")
			+ toString(value,"value")
			+ toString(values,"values")
			+ toString(label,"label")
			+ toString(subject,"subject") 
			+ toString(image,"image")
			+ toString(object,"object") 
			+ toString(section,"section")
			+ toString(additions,"additions") 
			+ toString(subtractions,"subtractions")
			+ toString(search,"search") 
			+ toString(misc,"misc") 
			
			+ toString(verb,"verb")
			+ toString(url,"url")
			+ toString(urlspec,"urlspec")
			+ (type == RsResponseEntry.DIR_RECLASSIFIES ? toString(reclassifyAll,"reclassifyAll") + "\n" : "\n")
			;
	}
	public
	String
	toString(Object param,String name)
	{
		return param == null ? "" : "   " + name + "=" + param + "\n";
	}
	
	@Override
	public boolean
	equals
	(
		Object other
	)
	{
		if( other == null )
			return false;
		
		// The cast expects another RsResponseEntry; an argument of any other type throws
		// ClassCastException here.
		RsResponseEntry o = (RsResponseEntry)other;

		// isInternal, reclassifyAll, urlspec, serialized and eval are not compared, so entries
		// differing only in those are equal.
		return
				this.type == o.type
			&&  this.number == o.number
			&&  this.id == o.id
			&& Objects.equals(this.value, o.value)
			&& Objects.equals(this.values, o.values)
			&& Objects.equals(this.subject, o.subject)
			&& Objects.equals(this.object, o.object)
			&& Objects.equals(this.section, o.section)
			&& Objects.equals(this.additions, o.additions)
			&& Objects.equals(this.subtractions, o.subtractions)
			&& Objects.equals(this.verb, o.verb)
			&& Objects.equals(this.image, o.image)
			&& Objects.equals(this.label, o.label)
			&& Objects.equals(this.misc, o.misc)
			&& Objects.equals(this.properties, o.properties)
			&& Objects.equals(this.url, o.url)
			&& Objects.equals(this.search, o.search)
			;
	}
	
	@Override
	public
	int
	hashCode()
	{
		// Each field folds in as hash times 7 plus its own hash, and null fields are skipped; for
		// type 8, number 0, id 0 and all objects null, 1*7+8 is 15, then 105, then 735.
		int hash = 1;
		hash = hash * 7 + Integer.valueOf(type).hashCode();
		hash = hash * 7 + Integer.valueOf(number).hashCode();
		hash = hash * 7 + Long.valueOf(id).hashCode();

		// The object fields here match those compared in equals, so equal entries always produce
		// equal hashes.
		if( value != null )
			hash = hash * 7 + value.hashCode();
		if( values != null )
			hash = hash * 7 + values.hashCode();
		if( subject != null )
			hash = hash * 7 + subject.hashCode();
		if( object != null )
			hash = hash * 7 + object.hashCode();
		if( section != null )
			hash = hash * 7 + section.hashCode();
		if( additions != null )
			hash = hash * 7 + additions.hashCode();
		if( subtractions != null )
			hash = hash * 7 + subtractions.hashCode();
		if( verb != null )
			hash = hash * 7 + verb.hashCode();
		if( image != null )
			hash = hash * 7 + image.hashCode();
		if( label != null )
			hash = hash * 7 + label.hashCode();
		if( misc != null )
			hash = hash * 7 + misc.hashCode();
		if( properties != null )
			hash = hash * 7 + properties.hashCode();
		if( url != null )
			hash = hash * 7 + url.hashCode();
		if( search != null )
			hash = hash * 7 + search.hashCode();
		
		return hash;
	}

}
