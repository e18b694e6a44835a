/*
 * Holds a list of reclassify operations and reads or writes it as XML through one shared JAXB
 * codec built for this package.
 */
package tsi.sdk.edit;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JAXBCodec;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ReclassifyOperationList {
  
  /**
   * Static, so load and save share the same codec; the schema argument is passed as null.
   */
  public static final JAXBCodec<ReclassifyOperationList> xml = JAXBCodec.forPackagesAndSchema("tsi.sdk.edit", null);
  private List<? extends ReclassifyOperation> operations;
  
  public ReclassifyOperationList() {}
  
  public ReclassifyOperationList(List<? extends ReclassifyOperation> operations) {
    this.operations=operations;
  }
  
  
  public List<? extends ReclassifyOperation> getOperations() { return operations; }
  public void setOperations(List<? extends ReclassifyOperation> operations) { this.operations=operations; }
  
  public String toString() { return String.valueOf(operations); }
  
  
  /**
   * Closes the reader only after a successful load; if xml.load throws, the close call is never
   * reached.
   */
  public static ReclassifyOperationList load(Reader source) throws IOException {
    ReclassifyOperationList ret=xml.load(source);
    IOUtil.close(source);
    return ret;
  }
  
  /**
   * Unlike load, this leaves the writer open, so the caller must close it.
   */
  public void save(Writer target) throws IOException {
    xml.save(this, target);
  }
  
  

}
