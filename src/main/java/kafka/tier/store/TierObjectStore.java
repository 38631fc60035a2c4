package kafka.tier.store;

import java.io.File;

import kafka.tier.domain.TierPartitionForceRestore;

/**
 * An object store that holds tiered objects. Keys are relative to the store's own prefix.
 */
public interface TierObjectStore {
    /** The object store backends that are built. */
    enum Backend {
        S3
    }

    enum FileType {
        TIER_STATE_SNAPSHOT("tier-state-snapshot");

        private final String suffix;

        FileType(String suffix) {
            this.suffix = suffix;
        }

        public String suffix() {
            return suffix;
        }
    }

    /** What an object is stored for; it names the object's key. */
    interface ObjectStoreMetadata {
        String toPath(String prefix, FileType fileType);
    }

    /**
     * A tier partition state file uploaded for a force restore. The restore id is part of the
     * key, so every restore gets its own object.
     */
    class TierStateRestoreSnapshotMetadata implements ObjectStoreMetadata {
        private final TierPartitionForceRestore restore;

        public TierStateRestoreSnapshotMetadata(TierPartitionForceRestore restore) {
            this.restore = restore;
        }

        @Override
        public String toPath(String prefix, FileType fileType) {
            return prefix + "tier-state-snapshots/" + restore.topicIdPartition().topicId() + "/"
                + restore.topicIdPartition().partition() + "/" + restore.restoreId() + "." + fileType.suffix();
        }
    }

    void putObject(ObjectStoreMetadata metadata, File file, FileType fileType);

    void close();
}
