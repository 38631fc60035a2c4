package kafka.tier.store;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kafka.tier.TopicIdPartition;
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
        TIER_STATE_SNAPSHOT("tier-state-snapshot"),
        SEGMENT("segment"),
        OFFSET_INDEX("offset-index"),
        BACKUP_OBJECTS_LIST("backup-objects-list"),
        LIFECYCLE_MANAGER_STATE("lifecycle-manager-state");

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

    /**
     * The objects of a tiered segment, all under one key prefix:
     * segments/&lt;topic id&gt;/&lt;partition&gt;/&lt;object id&gt;/&lt;file type suffix&gt;.
     */
    class ObjectMetadata implements ObjectStoreMetadata {
        private final TopicIdPartition topicIdPartition;
        private final UUID objectId;

        public ObjectMetadata(TopicIdPartition topicIdPartition, UUID objectId) {
            this.topicIdPartition = topicIdPartition;
            this.objectId = objectId;
        }

        public String keyPrefix() {
            return "segments/" + topicIdPartition.topicId() + "/" + topicIdPartition.partition() + "/" + objectId + "/";
        }

        @Override
        public String toPath(String prefix, FileType fileType) {
            return prefix + keyPrefix() + fileType.suffix();
        }
    }

    /**
     * A backup objects list: backup-objects-lists/&lt;cluster id&gt;/&lt;date&gt;/&lt;name&gt;.&lt;suffix&gt;.
     */
    class BackupObjectsListMetadata implements ObjectStoreMetadata {
        private final String clusterId;
        private final String date;
        private final String name;

        public BackupObjectsListMetadata(String clusterId, String date, String name) {
            this.clusterId = clusterId;
            this.date = date;
            this.name = name;
        }

        /** The key prefix of every backup objects list of the cluster. */
        public static String keyPrefix(String clusterId) {
            return "backup-objects-lists/" + clusterId + "/";
        }

        @Override
        public String toPath(String prefix, FileType fileType) {
            return prefix + keyPrefix(clusterId) + date + "/" + name + "." + fileType.suffix();
        }

        public String getDateFromKey(String key) {
            String[] parts = key.split("/");
            return parts[parts.length - 2];
        }

        public String getListNameFromKey(String key) {
            String fileName = key.substring(key.lastIndexOf('/') + 1);
            return fileName.substring(0, fileName.lastIndexOf('.'));
        }
    }

    /** The lifecycle manager's state: lifecycle-manager-state/&lt;cluster id&gt;/state.&lt;suffix&gt;. */
    class LifecycleManagerStateMetadata implements ObjectStoreMetadata {
        private final String clusterId;

        public LifecycleManagerStateMetadata(String clusterId) {
            this.clusterId = clusterId;
        }

        @Override
        public String toPath(String prefix, FileType fileType) {
            return prefix + "lifecycle-manager-state/" + clusterId + "/state." + fileType.suffix();
        }
    }

    /** An object's key, and one of its versions; without a version it names the object itself. */
    class KeyAndVersion {
        private final String key;
        private final String versionId;

        public KeyAndVersion(String key) {
            this(key, null);
        }

        public KeyAndVersion(String key, String versionId) {
            this.key = key;
            this.versionId = versionId;
        }

        public String key() {
            return key;
        }

        public String versionId() {
            return versionId;
        }
    }

    void putObject(ObjectStoreMetadata metadata, File file, FileType fileType);

    void putBuffer(ObjectStoreMetadata metadata, ByteBuffer buffer, FileType fileType);

    /** The latest version of the object. */
    ByteBuffer getObject(ObjectStoreMetadata metadata, FileType fileType);

    /**
     * The keys under the prefix. Without version information: the live objects, each with an
     * empty list. With it: every object that has versions, with all of them, delete markers
     * included.
     */
    Map<String, List<VersionInformation>> listObject(String keyPrefix, boolean getVersionInfo);

    /**
     * Deletes each given version for good; a key given without a version gets a delete marker.
     */
    void deleteVersions(List<KeyAndVersion> keys);

    void close();
}
