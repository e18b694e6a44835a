/*
 * Stores indexing error text per engine and document in the tsi_indexer_error table, using native
 * queries on the EntityManager of the RepositoryManager each caller passes in. put adds a new
 * timestamped row on every call, so errors pile up, and get reads back only the newest one.
 * Deletes go by engine, by exact document ID, or by document ID prefix. Transactions are not
 * uniform: put and clearByIdPrefix start and commit their own, while clear and remove run in
 * whatever transaction state the caller has set up.
 */
package core.traction.db.sdk.search;

import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.search.DocumentTrackerQuery;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.manager.RepositoryManager;

import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

public class DbIndexErrors {

	/**
	 * Deletes every stored error of one engine; clear binds the engine name.
	 */
	private static String DELETE_ALL = "delete from tsi_indexer_error where engine_name = ?";

	/**
	 * Newest first, so that limiting the result to one row in get picks the latest error.
	 */
	private static String GET = "select index_error from tsi_indexer_error"
			+" where engine_name = ? and document_id = ? order by error_time desc";

	/**
	 * There is no update path: repeated puts for one document keep adding rows, each stamped by
	 * the database's sysdate.
	 */
	private static String SET = "insert into tsi_indexer_error(engine_name, document_id, index_error,error_time) values( ?, ? , ?, sysdate ) ";
			
	private static String DELETE_BY_DOCUMENT_ID = "delete from tsi_indexer_error where engine_name = ? and document_id = ? ";
			
	private static final String UPDATE_BY_DOCUMENT_ID = "update tsi_doc_tracker set status = ?, last_update = sysdate where engine_name = ? and document_id LIKE ? ";

	private static String DELETE_BY_DOCUMENT_ID_PREFIX = "delete from tsi_indexer_error"
			+" where engine_name = ? and document_id LIKE ? ESCAPE '!' ";

	/**
	 * Opens no transaction and catches nothing, so a failure here reaches the caller, unlike
	 * remove.
	 */
	public void clear(RepositoryManager repmgr, String engineName) {
		Query query = repmgr.getEntityManager().createNativeQuery(DELETE_ALL);

		query.setParameter(1, engineName);
		query.executeUpdate();
	}

	/**
	 * Yields the newest matching error text, or an empty string when there is none, so
	 * "" cannot be told apart from a stored empty error.
	 */
	public String get(RepositoryManager repmgr, String engineName, String documentId) {
		Query query = repmgr.getEntityManager().createNativeQuery(GET);

		query.setParameter(1, engineName);
		query.setParameter(2, documentId);
		// Limits the query to the single newest row from the ordering in GET.
		query.setMaxResults(1);

		try {
			String result = (String) query.getSingleResult();

			return result;
		}
		catch(NonUniqueResultException ex) {
			Debug.err.println("DbIndexErrors.get("+documentId+") returned multiple results.");
		}
		catch(NoResultException ex) {
			Debug.err.println("DbIndexErrors.get("+documentId+") returned no results.");
		}

		return "";
	}

	public void put(RepositoryManager repmgr, String engineName, String documentId, String error) {
		// A null error is treated as a request to clear the document's errors, so null is never
		// stored.
		if(error == null) {
			remove(repmgr, engineName, documentId);
		}
		else {
			Query query = repmgr.getEntityManager().createNativeQuery(SET);

			query.setParameter(1, engineName);
			query.setParameter(2, documentId);
			query.setParameter(3, error);
			// The transaction covers only the insert; if executeUpdate throws, the commit is
			// skipped and the exception propagates.
			repmgr.startTransaction();
			query.executeUpdate();
			
			repmgr.commitTransaction();
		} 
	}

	public void save() {
	
	}

	public void putByIdPrefix(RepositoryManager repmgr, String engineName, DocumentTrackerQuery query) {
		
	}

	public void removeByIdPrefix(RepositoryManager repmgr, String engineName, String idPrefix, DocumentTrackerQuery query) {

	}

	/**
	 * Deletes all stored errors of one document; any failure is logged and swallowed, so callers
	 * such as put continue without knowing.
	 */
	public void remove(RepositoryManager repmgr, String engineName, String documentId) {
		Query query = repmgr.getEntityManager().createNativeQuery(DELETE_BY_DOCUMENT_ID);

		query.setParameter(1, engineName);
		query.setParameter(2, documentId);

		try {
			query.executeUpdate();
		}
		catch (Exception e) {
			Debug.logError(e, "DbIndexErrors: unexpected failure attempting to remove record by document ID");
		}

	}

	/**
	 * Percent signs and underscores in the prefix are escaped with '!' so they match literally, then a trailing %
	 * makes it a prefix match; "a%b" becomes "a!%b%".
	 */
	public void clearByIdPrefix(RepositoryManager repmgr, String engineName, String idPrefix) {
		Query query = repmgr.getEntityManager().createNativeQuery(DELETE_BY_DOCUMENT_ID_PREFIX);

		query.setParameter(1, engineName);
		// The LIKE pattern built by JdbcUtil relies on the statement's ESCAPE '!' clause to make
		// its escaped characters literal.
		query.setParameter(2, JdbcUtil.getPrefixLikeArgumentValue(idPrefix));

		try {
			// Unlike remove, this delete runs in its own transaction, but a failure is still only
			// logged.
			repmgr.startTransaction();
			query.executeUpdate();
			repmgr.commitTransaction();
		}
		catch (Exception e) {
			Debug.logError(e, "DbIndexErrors: unexpected failure attempting to remove record by document ID prefix");
		}
	}
}
