package kafka.tier.backupObjectLifecycle;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kafka.tier.TopicIdPartition;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.VersionInformation;

public class ObjectStoreUtils {
    /**
     * A segment deleted from the tier topic: its partition, object id and the time of the
     * deletion event.
     */
    public static class DeletionRecord {
        private final TopicIdPartition topicIdPartition;
        private final UUID objectId;
        private final long creationTime;

        public DeletionRecord(TopicIdPartition topicIdPartition, UUID objectId, long creationTime) {
            this.topicIdPartition = topicIdPartition;
            this.objectId = objectId;
            this.creationTime = creationTime;
        }

        public TopicIdPartition getTopicIdPartition() {
            return topicIdPartition;
        }

        public UUID getObjectId() {
            return objectId;
        }

        public long getCreationTime() {
            return creationTime;
        }
    }

    /**
     * Every version, delete markers included, of every object of the segment, by key. Throws
     * IllegalArgumentException when an object of the segment is still live, that is its latest
     * version is not a delete marker.
     */
    public static Map<String, List<VersionInformation>> verifyObjectNotLive(TierObjectStore objectStore,
                                                                           TopicIdPartition topicIdPartition,
                                                                           UUID objectId) {
        String keyPrefix = new TierObjectStore.ObjectMetadata(topicIdPartition, objectId).keyPrefix();
        Set<String> liveObjects = objectStore.listObject(keyPrefix, false).keySet();
        if (!liveObjects.isEmpty()) {
            throw new IllegalArgumentException("Segment " + objectId + " of " + topicIdPartition
                + " still has live objects: " + liveObjects);
        }
        return objectStore.listObject(keyPrefix, true);
    }

    /**
     * The keys of the cluster's live backup objects lists.
     */
    public static Set<String> getBackupObjectListNames(TierObjectStore objectStore, String clusterId) {
        return objectStore.listObject(TierObjectStore.BackupObjectsListMetadata.keyPrefix(clusterId), false).keySet();
    }
}
