package core.traction.db.jpa;

import com.bralatix.sdk.db.JdbcUtil;

/**
 * Helpers shared by the JPA entities.
 */
public final class JpaUtils {
    private JpaUtils() {
    }

    /**
     * A new primary key for an entity that has no id of its own (the same random UUID form as
     * {@link JpaBase} ids).
     */
    public static String newId() {
        return JdbcUtil.newIdString();
    }
}
