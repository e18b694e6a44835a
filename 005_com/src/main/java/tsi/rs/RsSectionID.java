/*
 * Identifies a section as a front page or as a project's news page, and renders it in the
 * project$id text form.
 */
package tsi.rs;

public class RsSectionID {
   public final static int NO_TYPE = -1;
   public final static int FRONTPAGE = 0;
   public final static int NEWSPAGE = 1;

   public String project = null;
   public String id = null;
   public int type = NO_TYPE;

   public RsSectionID() {
   }

   public RsSectionID(int type, String project, String id) {
      this.type = type;
      this.project = project;
      this.id = id;
   }

   public int getType() {
      return type;
   }

   public String toString() {
      // FRONTPAGE prints as *$id. Other types print as project$id, or as $id when there is no
      // project; type NEWSPAGE with project p and id 7 gives p$7.
      return ((type == FRONTPAGE) ? "*" : (project != null) ? project : "") + "$" + id;
   }

   /**
    * Returns null when there is no project or when the mapper gives no generic name for it.
    * Otherwise it joins the mapped name and id with '$'.
    */
   public String getGenericRsText(RsStringMapper mapper) {
      String ret = null;
      if( project != null ) {
	 String mapped = mapper.getGenericProject(project);
	 if( mapped != null ) {
	    ret = mapped + "$" + id;
	 }
      }
      return ret;
   }

   public boolean equals(Object other) {
      if (!(other instanceof RsSectionID)) {
         return false;
      }
      RsSectionID o = (RsSectionID) other;
      return (type == o.type &&
              RsResponseEntry.areEqual(id,o.id) &&
              RsResponseEntry.areEqual(project,o.project));
   }

   public int hashCode() {
      int hash = 1;
      hash = hash * 31 + Integer.valueOf(type).hashCode();
      if (id != null) {
         hash = hash * 31 + id.hashCode();
      }
      if (project != null) {
         hash = hash * 31 + project.hashCode();
      }
      return hash;
   }
}
