package tsi.ui;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Vector;

/**
 * This class represents a Java vector of Strings of information 
 * that is self-serializable into Traction Properties format. It's 
 * an example of code that doesn't deal well with large amounts of 
 * data.  If you have a lot of data to store, consider writing 
 * the data to an XML file.  To store property objects in Properties Traction
 * format, they must derive from Serializable.
 * 
 * 
 */

@Deprecated
public class SerializableStringVector extends HtmlSerializable {

  /**
   * This field is essential to storing data in
   * Traction Properties format.
   */
  private static final String DATA = "data";

  /**
   * Stores the whole vector as one escaped string under the single key "data", so the whole list
   * is rebuilt and rewritten on every save.
   */
  private final void writeEscapedStringVector(GetPutProperty sp, Vector<String> sdata) {
    String s = NativeTypeConversion.list2string(sdata, true, true);
    SimpleProperties.saveString(sp, DATA, s);
  }

  private static final Vector<String> readEscapedStringVector(GetProperty dp) {
    String val = SimpleProperties.loadString(dp, DATA);
    Vector<String> ret = new Vector<String>();
    // An empty stored string means a list with no items and yields an empty vector, not null; the
    // escaped form keeps this apart from a missing key.
    if (val != null && "".equals(val))
      return ret; // returns empty vector
    else if (val == null)
      return null; // better error than empty
    NativeTypeConversion.string2list(val, ret, true);
    return ret;
  }

  // the data for this list object
  public Vector<String> data = new Vector<String>();

  /**
   * The constructor method for creating instances of the 
   * SerializableStringVector.   
   */
  public SerializableStringVector() {
    super();
  }


  public SerializableStringVector(Vector<String> vec) {
    super();
    // Keeps the caller's vector rather than a copy, so later changes by the caller show up in what
    // gets saved.
    data = vec;
  }


  /**
   * <p>Saves the instance's data to the <code>GetPutProperty</code> 
   * argument.</p>
   * 
   * @param sp GetPutProperty   
   */
  @Override
  public void saveInstance(GetPutProperty sp) {
    writeEscapedStringVector(sp, data);
  }


  /**
   * <p>Loads all the instance's data from parameter  
   * <code>GetProperty</code>.</p>
   * 
   * @param sp GetProperty
   * @return boolean
   */
  @Override
  public boolean loadInstance(GetProperty sp) {
    // On failure this leaves data null, so toString and a later save will hit a null vector until
    // a load succeeds.
    data = readEscapedStringVector(sp);
    if (data == null) {
      // data will be lost - critical error
      return false;
    }
    return true;
  }


  /**
   * Add a java toString method for debug displays
   */
  @Override
  public final String toString() {
    // Throws if an earlier failed load left data null.
    return data.toString();
  }


}
