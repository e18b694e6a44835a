package tsi.cache;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.google.common.cache.CacheLoader;

import core.traction.journal.atom.LabelName_;

/**
 * Looking label names up through the per-project cache.
 */
class SimpleLabelNameCacheTest {

    private static final class Label extends LabelName_ {
        Label(long id) { super(id); }
        public int pid() { return 3; }
        public boolean isValid() { return true; }
        public LabelType getType() { return LabelType.TOPIC; }
        public String getShortName() { return "label" + catid_; }
        public UUID getUuid() { return null; }
        public String getName() { return getShortName(); }
        public String getName(Project context) { return getShortName(); }
        public String getLocalName() { return getShortName(); }
        public String getShortName(Project context) { return getShortName(); }
        public boolean isActive() { return true; }
        public tsi.rs.RsProjectTypeValue getRsProjectTypeValueForNewLabelName() { return null; }
        public tsi.sdk.ReferenceType_ getReferenceType() { return null; }
    }

    @Test
    void findsALabelAgainAfterItIsExpired() {
        Label label = new Label(7);
        SimpleLabelNameCache<Object, ?, Label> cache = new SimpleLabelNameCache<>(new SimpleLabelNameCache.CacheLoaderFactory<Label>() {
            public CacheLoader<Integer, ProjectLabelNamesMap<Label>> getProjectLabelNamesMapLoader() {
                return CacheLoader.from(pid -> { ProjectLabelNamesMap<Label> m = new ProjectLabelNamesMap<>(); m.storeLabel(label); return m; });
            }
            public Function<Long, Integer> getLabelNameId2ProjectIdProvider() { return id -> 3; }
            public Function<UUID, Integer> getLabelNameUuid2ProjectIdProvider() { return uuid -> 3; }
        });
        assertSame(label, cache.getLabelName(7));

        cache.expireLabelName(label);

        assertSame(label, cache.getLabelName(7));
    }
}
