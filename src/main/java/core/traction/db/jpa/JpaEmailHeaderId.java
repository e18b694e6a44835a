/*
 * Holds a two-part key made of a base id and a header name, with value equality over both parts,
 * so two ids built apart from the same two strings compare equal and hash alike.
 */
package core.traction.db.jpa;

import java.io.Serializable;

/**
 * Identifier of an email header, made of the base id and the header name.
 *
 */

public class JpaEmailHeaderId implements Serializable {
   private String baseId;
   private String headerName;

   /**
    * Leaves both fields null until the setters run, and equals and hashCode dereference both, so
    * both must be set before either is called.
    */
   public JpaEmailHeaderId() {
   }
   
   public JpaEmailHeaderId(String baseId,String headerName) {
	  this.baseId = baseId;
	  this.headerName = headerName;
   }

   public void setBaseId(String baseId) {
	   this.baseId = baseId;
   }

   public void setHeaderName(String headerName) {
	   this.headerName = headerName;
   }
   
   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof JpaEmailHeaderId))
         return false;
      JpaEmailHeaderId other = (JpaEmailHeaderId)obj;
      return baseId.equals(other.baseId) && headerName.equals(other.headerName);
   }
   
   @Override
   public int hashCode() {
      return baseId.hashCode() + headerName.hashCode();
   }
}
