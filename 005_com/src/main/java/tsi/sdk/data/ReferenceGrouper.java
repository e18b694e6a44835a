package tsi.sdk.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReferenceGrouper {

  /**
   * Matches a positive fqid with no leading zero, optionally followed by ".0" and digits or by "."
   * and digits. For "123.045" group 1 is "123" and group 3 is "45"; for "123.45" group 4 is "45".
   */
  private static final Pattern FQID_DOT_ITEMID = Pattern.compile("([1-9][0-9]*)(\\.0([0-9]+)|\\.([0-9]+))?");
 
  
  /**
   * Wraps fqid2TractionId so it can be passed as a per-item converter; invalid items come back as
   * null.
   */
  protected static final Function<String, TractionId> fqid2TractionIdConverter(final boolean entryLevelOnly)
  {
    return new Function<String, TractionId>() {
      @Override
      public final TractionId apply(String idSpec)
      {
        return fqid2TractionId(idSpec, entryLevelOnly);
      }
    };
    
  }
  
  /**
   * Returns null for errors. 
   */
  public static final TractionId fqid2TractionId(String idSpec, boolean entryLevelOnly)
  {
    // With entryLevelOnly the whole spec goes to the engine's fqid parser, so any ".0" suffix is
    // not split off here.
    if(entryLevelOnly)
    {
      TractionId id = Engine.atoms.getTractionIdFromFqidSpecProvider().apply(idSpec); 
      if(id.isValid())
      {
        return id;
      }
      else
      {
        return null;
      }
    }
    else
    {
      Matcher m = FQID_DOT_ITEMID.matcher(idSpec);
      
      if(m.matches())
      {
        // The regex guarantees digits here, so the Long.MIN_VALUE fallback is only reached if the
        // digits overflow a long.
        long fqid = NativeTypeConversion.stringToLong(m.group(1), Long.MIN_VALUE);
        
        String afterDot0 = m.group(3);
        
        TractionId id;
        // A ".0" suffix addresses an item inside the entry and builds a type 3 id; without it the
        // id is the entry itself.
        if(afterDot0 != null)
        {
          id = Engine.atoms.getId(fqid, NativeTypeConversion.stringToInt(afterDot0, Integer.MIN_VALUE), 3);
        }
        else if(m.group(4) != null)
        {
          id = Engine.atoms.getId(fqid, NativeTypeConversion.stringToInt(m.group(4), Integer.MIN_VALUE), 1);
        }
        else
        {
          id = Engine.atoms.getEntryId(fqid); 
        }
        
        if(id.isValid())
        {
          return id;
        }
        
      }
      return null;
    }
    
  }
  
  /**
   * Converts a traction id string into its fqid form. Unless only entry level ids
   * are allowed, ids of type 1 get ".id" appended and ids of type 3 get ".0id" appended.
   * 
   * @return the fqid string, or null if the id cannot be parsed or is not valid
   */
  public static final String tractionId2fqid(Context context, String tractionIdStr, boolean entryLevelOnly)
  {
    RapidSelector rs = context.getRapidSelector();
    
    TractionId targetId = rs.parseTractionId(tractionIdStr);
    
    if (targetId == null || !targetId.isValid())
    {
      return null;
    }

    String fqidStr;
    fqidStr = String.valueOf(targetId.getFqid());

    int idType = targetId.getType();

    // Type 0 ids and entry-only buckets are written as the bare fqid.
    if (entryLevelOnly || (idType == 0))
    {
      // dont concatenate if we are allowing only entry level ids, or if the id type is 0
     return String.valueOf(fqidStr);
    }

    switch(idType)
    {
      case 3:
      {
        // The ".0" prefix here is what FQID_DOT_ITEMID expects when reading back, so fqid 123 with
        // item 45 is written as "123.045".
        return fqidStr + ".0" + targetId.getId();
      }
      case 1:
      {
        // A type 1 id is written as "fqid.id" with no leading zero, which FQID_DOT_ITEMID reads
        // back through its group 4.
        return fqidStr + "." + targetId.getId();
      }
      default:
      {
        return fqidStr;
      }
    }
  }

  // known bug: if the bucket list specifies two buckets
  // which match the same relationship, then possable to have
  // bug where not all relationships are removed for the bucket
  // we get into error if one bucket specifies entryRefsOnly but not the other.
  private List<ReferenceBucket> buckets;
  
  public ReferenceGrouper(List<ReferenceBucket> buckets)
  {
    this.buckets = buckets;
  }
  
  /**
   * add the fqids <br>
   * If any relationship is left over after extra stuff from the buckets,
   * (for example the ones outside of header relationships) then
   * make a space separated list of those (along with a special property
   * with the space separated list of verbs).
   * 
   * @param context
   * @param keys
   * @param relationships
   * @param store
   */
  public void addRelationships(Context context, Collection<String> keys, List<NewRelationship> relationships, PutProperty store)
  {
    List<NewRelationship> leftOvers = new ArrayList<>();
    HashMap<String, String> storemap = new HashMap<String, String>();
    
    for(NewRelationship r : relationships)
    {
      // Only the first matching bucket in list order takes the relationship; later buckets never
      // see it.
      ReferenceBucket bucket = getMatchingBucket(context, r); 
      
      if(bucket==null)
      {
        leftOvers.add(r);
      }
      else
      {
        // The value can be null if the target does not parse, and it is then joined in as the text
        // "null".
        String value = tractionId2fqid(context, r.getTarget(), bucket.entryLevelOnly());
        
        // Targets in the same bucket are comma-joined, e.g. "12,34.05".
        appendToValueInMap(storemap, bucket.getName(), value);
      }
    }
    
    for(Map.Entry<String,String> entry : storemap.entrySet())
    {
      store.putProperty(entry.getKey(), entry.getValue());
    }
    
    // Relationships that match no bucket are written only when "relationships" is among the keys;
    // otherwise they are not stored.
    if(keys.contains("relationships")) // todo: prop namespace.  This is the way the relationships are stored in the file.
    {
      List<String> verbs=new ArrayList<>();
      List<String> targets=new ArrayList<>();
      
      for (NewRelationship relationship : leftOvers)
      {
        verbs.add(relationship.getVerb());
        targets.add(relationship.getTarget());
      }
      store.putProperty("relationships_verbs", FormUtil.join(verbs,' '));
      store.putProperty("relationships_targets", FormUtil.join(targets,' '));
      // The verbs and targets lists are filled pairwise, so their order lines up and the count
      // applies to both.
      store.putProperty("relationships_count", String.valueOf(verbs.size()));
    }
    
  }
  
  private void appendToValueInMap(HashMap<String, String> map, String key, String value)
  {
    String exist = map.get(key);
    if(exist != null)
    {
      value = exist+","+value;
    }
    map.put(key, value);
  }
  
  /**
   * Use this to get the new list of relationships from the form.
   * <br>
   * We check the existing relationships to see if they will fit into
   * one of our known buckets.  If they do not (and they are not also in
   * a user edit list) then they are dropped (no longer a part of the list). 
   */
  public List<NewRelationship> getNewRelationships(Context context, GetProperty values, Collection<NewRelationship> existingFromEntry, Collection<NewRelationship> fromEditFormData)
  {
    // A LinkedHashSet drops duplicate relationships while keeping first-added order, so form edits
    // come first.
    Set<NewRelationship> ret = new LinkedHashSet<>();
    
    // make sure our edits are included
    if(fromEditFormData != null)
    {
      ret.addAll(fromEditFormData);
    }
    
    // keep those which will not match any of our buckets (those are already in the edit form data)
    List<NewRelationship> leftOvers = new ArrayList<>();
    
    for(NewRelationship r : existingFromEntry)
    {
      if(getMatchingBucket(context, r) == null)
      {
        leftOvers.add(r);
      }
    }
      
    String verbstring = SimpleProperties.loadSplitString(values, "relationships_verbs", ";", null);
    String targetstring = SimpleProperties.loadSplitString(values, "relationships_targets", ";", null);
    
    // If the form carries no relationships_verbs or relationships_targets, the entry's own
    // unbucketed relationships are kept instead.
    if(verbstring == null || targetstring == null)
    {
      ret.addAll(leftOvers);
    }
    else
    {
      Iterator<String> verbs = FormUtil.parseCommaSpaceSemicolonSeperatedList(verbstring, true).iterator(); 
      Iterator<String> targets = FormUtil.parseCommaSpaceSemicolonSeperatedList(targetstring, true).iterator();
      
      // SCENARIO: the client (safariy for example) adjusts the targetString
      // but the verbstring is no longer in sync.  Todo: detect this error and
      // pick an appropriate verb (there is code in reclassify and template labels
      // which has this logic already.  Extract and use it.
      for(; verbs.hasNext() && targets.hasNext();)
      {
        ret.add(context.getSdkFactory().createNewRelationship(verbs.next(), targets.next()));
      }
    }
    
    for(ReferenceBucket bucket : buckets)
    {
      // todo: move the :00 and to a special prop space called reflabels and : to a subspace
      String fqidsListStr = SimpleProperties.loadString(values, bucket.getName(), null);
      if(fqidsListStr == null)
      {
        // no references for this bucket
        continue;
      }
      List<TractionId> fqids = new ArrayList<>();
      // Bucket values are split on spaces, and ids that fail to convert come back null from the
      // converter.
      NativeTypeConversion.stringToList(fqidsListStr.replace(',', ' ').trim(), fqids, false, fqid2TractionIdConverter(bucket.entryLevelOnly()), " ");
      for(TractionId id : fqids)
      {
        ret.add(context.getSdkFactory().createNewRelationship(bucket.getVerb(), id.getName())); 
      }
      
    }
    
    return new ArrayList<>(ret);
  }
  
  /**
   * Returns the first bucket in list order that matches, or null.
   */
  private ReferenceBucket getMatchingBucket(Context context, NewRelationship r)
  {
    for(ReferenceBucket bucket : buckets)
    {
      if(bucket.matches(context, r))
      {
        return bucket; 
      }
    }
    return null;
  }
  
}
