package tsi.sdk.config;

import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ConfigStore;

import java.util.Hashtable;
import java.util.SequencedSet;

/**
 * A hashtable based object used to store configuration values.
 * Both keys and values have to follow these guideslines:
 * <ol>
 *     <li>The key must be a <code>String</code> object</li>
 *     <li>The value may be any object</li>
 *     <li>Putting a value with the same key twice causes the old value to be replaced</li>
 *     <li>Both key and value must not be <code>null</code></li>
 * </ol>
 */

@Deprecated
public class ConfigStore_ implements ConfigStore {


  private final Hashtable<String,Object> hash;

  /**
   * Creates a new wrapper around the given hash table.
   * @param hash the hash table to wrap
   */
  public ConfigStore_(Hashtable<String,Object> hash) {
    this.hash = hash;
  }


  /**
   * Returns the String specified with the given key
   * and returns null if it is not found.
   * @param name the key for the value
   * @return the value for the given key or null
   */
  @Override
  public String getString(String name) {
    Object ret = hash.get(name);
    return ret==null ? null : ret.toString();
  }


  /**
   * Produces an integer representation of the value
   * for the given key. If the value does not exist
   * or is not an integer, -1 is returned
   * @param name the key for the value
   * @return the value for the given key or -1
   */
  @Override
  public int getInt(String name) {
    try {
      Integer ival = (Integer)hash.get(name);
      return (ival==null ? -1 : ival);
    } catch (Exception e) {
      return -1;
    }
  }


  /**
   * Produces a boolean representation of the value
   * for the given key. If the value does not exist
   * or is not a boolean, false is returned
   * @param name the key for the value
   * @return the value for the given key or false
   */
  @Override
  public boolean getBoolean(String name) {
    return getBoolean(name, false);
  }


  /**
   * Produces a boolean representation of the value
   * for the given key. If the value does not exist
   * or is not a boolean, the given default is returned
   * @param name the key for the value
   * @param def the value returned when no boolean is stored
   * @return the value for the given key or the default
   */
  @Override
  public boolean getBoolean(String name, boolean def) {
    try {
      Boolean bval = (Boolean)hash.get(name);
      return (bval==null ? def : bval);
    } catch (Exception e) {
      return def;
    }
  }


  /**
   * Returns the LabelName object for an attribute of the LabelName applied to a EntryHead node.
   * @param name the key for the value
   * @return the value for the given key or null
   */
  @Override
  public LabelName getLabelName(String name) {
    try {
      return (LabelName)hash.get(name);
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * Returns the LabelName objects for an attribute of the LabelName applied to a EntryHead node.
   * @param name the key for the value
   * @return the value for the given key or null
   */
  @Override
  public SequencedSet<? extends LabelName> getLabelNames(String name) {
    try {
      return (SequencedSet<? extends LabelName>)hash.get(name);
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * Returns the LabelGroup object for an attribute of the LabelGroup applied to a EntryHead node.
   * @param name the key for the value
   * @return the value for the given key or null
   */
  @Override
  public LabelGroup getLabelGroup(String name) {
    try {
      return (LabelGroup)hash.get(name);
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * Returns the TractionId object for an attribute of the TractionId applied to a EntryHead node.
   * @param name the key for the value
   * @return the value for the given key or null
   */
  @Override
  public TractionId getTractionId(String name) {
    try {
      return (TractionId)hash.get(name);
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * Adds a String to this configurable. If there was a previous
   * assoication to the same result, this is removed. If null
   * is passed, the name/value pair is removed from this.
   * @param name the key for the value to add
   * @param value the value for the value to add
   */
  public void putString(String name, String value) {
    try {
      if (value!=null) {
        hash.put(name,value);
      } else {
        hash.remove(name);
      }
    } catch (NullPointerException e) { }
  }


  /**
   * Adds an int to this configurable. If there was a previous
   * assoication to the same result, this is removed.
   * @param name the key for the value to add
   * @param value the value for the value to add
   */
  public void putInt(String name, int value) {
    try {
      hash.put(name,Integer.valueOf(value));
    } catch (NullPointerException e) { }
  }


  /**
   * Adds a boolean to this store. If there was a previous
   * assoication to the same result, this is removed.
   * @param name the key for the value to add
   * @param value the value for the value to add
   */
  public void putBoolean(String name, boolean value) {
    try {
      hash.put(name,Boolean.valueOf(value));
    } catch (NullPointerException e) { }
  }


  /**
   * Adds a LabelName to this configurable. If there was a previous
   * assoication to the same result, this is removed. If null
   * is passed, the name/value pair is removed from this.
   * @param name the key for the value to add
   * @param value the value for the value to add
   */
  public void putLabelName(String name, LabelName value) {
    try {
      if (value!=null) {
        hash.put(name,value);
      } else {
        hash.remove(name);
      }
    }  catch (NullPointerException e) { }
  }


  /**
   * Returns an object specified with the given key.
   * This method is for advanced configuration needs.
   * @param name the key for the value
   * @return the value for the given key or null
   */
  @Override
  public Object getObject(String name) {
    return hash.get(name);
  }

}
