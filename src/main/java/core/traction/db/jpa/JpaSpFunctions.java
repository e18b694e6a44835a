/*
 * Collects all ancestors of an id by walking the parent table over the connection
 * jdbc:default:connection, and returns them as quoted, comma-separated text such as 'a','b'.
 * ancestorIDs queries direct parents, skipping self-parent rows, and getParentId recurses from
 * each parent, depth first on the same connection.
 */
package core.traction.db.jpa;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JpaSpFunctions {

	/** Returns the quoted, comma-separated ids of all ancestors of the given id. */
	public static String ancestorIDs(String startId) throws SQLException {
		StringBuffer returnstr = new StringBuffer();
		
		// Excluding rows whose child equals parent keeps the start id from being listed as its own
		// parent.
		String sql = "select parent_id from parent where child_id = ? and child_id != parent_id";
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		List<String> ids = new ArrayList<String>();
		try {
			PreparedStatement pstmt = conn.prepareStatement(sql);
			try {
				pstmt.setString(1, startId);
				ResultSet rs = pstmt.executeQuery();

				while (rs.next()) {
					String parent = rs.getString(1);				
					ids.add(parent);
					getParentId(ids,parent,conn);
				}
			} finally {
				pstmt.close();
			}
		} finally {
			conn.close();
		}
		Iterator<String> iter = ids.iterator();	
		while(iter.hasNext()){
			// An empty list yields an empty string.
			returnstr.append("'"+iter.next()+"'");		
			if(iter.hasNext()) 
				returnstr.append(",");
		}
		return returnstr.toString();	
	}

	private static void getParentId(List<String> ids,String child,Connection conn) throws SQLException {
		String sql = "select parent_id from parent where child_id = ? ";
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
			pstmt.setString(1, child);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {		
				String parent = rs.getString(1);				
				// Self rows are skipped case-insensitively; an ancestor reachable by two paths is
				// added once per path.
				if (!parent.equalsIgnoreCase(child)) {
					ids.add(parent);
					getParentId(ids,parent,conn);
				}			
			}
		} finally {
			pstmt.close();
		}
	}
}
