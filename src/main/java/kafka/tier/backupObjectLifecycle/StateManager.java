package kafka.tier.backupObjectLifecycle;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.flatbuffers.FlatBufferBuilder;

import kafka.backupRestore.objectLifecycle.serdes.BackupObjectsList;
import kafka.backupRestore.objectLifecycle.serdes.BlobInfo;
import kafka.backupRestore.objectLifecycle.serdes.DateToLatestListName;
import kafka.backupRestore.objectLifecycle.serdes.LifecycleManagerState;
import kafka.backupRestore.objectLifecycle.serdes.PartitionBlobs;
import kafka.backupRestore.objectLifecycle.serdes.TopicRetentionData;
import kafka.tier.TopicIdPartition;
import kafka.tier.store.TierObjectStore;

/**
 * Reads and writes the lifecycle manager's state and its backup objects lists in the object
 * store, serialized with the FlatBuffers schema src/main/fbs/lifecycle_manager.fbs.
 */
public class StateManager {
    /** The version of the state and backup objects lists that this code writes and reads. */
    static final byte CURRENT_VERSION = 1;

    public static class LifecycleManagerVersionException extends Exception {
        public LifecycleManagerVersionException(String message) {
            super(message);
        }
    }

    /** The date key (yyyyMMdd) of a time, in the default time zone. */
    public static String convertToDateKey(long timeMs) {
        return new SimpleDateFormat(LifecycleManager.DATE_PATTERN).format(new Date(timeMs));
    }

    /**
     * The state saved by the last pass. Throws when there is none, and
     * LifecycleManagerVersionException when it has an unknown version.
     */
    public static LifecycleManagerState getState(StateManagerConfig config) throws LifecycleManagerVersionException {
        ByteBuffer buffer = config.objectStore.getObject(new TierObjectStore.LifecycleManagerStateMetadata(config.clusterId),
            TierObjectStore.FileType.LIFECYCLE_MANAGER_STATE);
        LifecycleManagerState state = LifecycleManagerState.getRootAsLifecycleManagerState(buffer);
        checkVersion(state.version());
        return state;
    }

    private static void checkVersion(byte version) throws LifecycleManagerVersionException {
        if (version != CURRENT_VERSION) {
            throw new LifecycleManagerVersionException("Unknown version " + version + ", expected " + CURRENT_VERSION);
        }
    }

    /**
     * Adds the blobs of the named backup objects list to the map, under the list's date.
     */
    public static void loadDeletionList(StateManagerConfig config, String date, String name,
                                        Map<String, Map<TopicIdPartition, List<LifecycleManager.BlobMetadata>>> dateToBlobs)
            throws LifecycleManagerVersionException {
        ByteBuffer buffer = config.objectStore.getObject(new TierObjectStore.BackupObjectsListMetadata(config.clusterId, date, name),
            TierObjectStore.FileType.BACKUP_OBJECTS_LIST);
        BackupObjectsList list = BackupObjectsList.getRootAsBackupObjectsList(buffer);
        checkVersion(list.version());
        Map<TopicIdPartition, List<LifecycleManager.BlobMetadata>> partitionToBlobs = dateToBlobs.computeIfAbsent(date, d -> new HashMap<>());
        for (int i = 0; i < list.partitionsLength(); i++) {
            PartitionBlobs partition = list.partitions(i);
            TopicIdPartition topicIdPartition = new TopicIdPartition(partition.topic(), UUID.fromString(partition.topicId()),
                partition.partition());
            List<LifecycleManager.BlobMetadata> blobs = partitionToBlobs.computeIfAbsent(topicIdPartition, t -> new ArrayList<>());
            for (int j = 0; j < partition.blobsLength(); j++) {
                BlobInfo blob = partition.blobs(j);
                blobs.add(new LifecycleManager.BlobMetadata(blob.objectId(), blob.deletionTimestamp(), blob.retentionInDays()));
            }
        }
    }

    /**
     * The latest backup objects list name of each date from today on, as saved in the given state
     * (by the last pass, or by the current pass's previous batch); empty without a state.
     */
    public static Map<String, String> loadLatestDeletionListNamesFrom(Date today, LifecycleManagerState state) throws ParseException {
        Map<String, String> dateToLatestList = new HashMap<>();
        if (state == null) {
            return dateToLatestList;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(LifecycleManager.DATE_PATTERN);
        for (int i = 0; i < state.latestListNamesLength(); i++) {
            DateToLatestListName entry = state.latestListNames(i);
            if (!dateFormat.parse(entry.date()).before(today)) {
                dateToLatestList.put(entry.date(), entry.name());
            }
        }
        return dateToLatestList;
    }

    /** The name after the given one; null gives the first name. */
    public static String generateNextObjectsListName(String name) {
        return name == null ? "0" : String.valueOf(Integer.parseInt(name) + 1);
    }

    public static ByteBuffer serializeBackupObjectsList(Map<TopicIdPartition, List<LifecycleManager.BlobMetadata>> partitionToBlobs) {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        int[] partitions = new int[partitionToBlobs.size()];
        int i = 0;
        for (Map.Entry<TopicIdPartition, List<LifecycleManager.BlobMetadata>> entry : partitionToBlobs.entrySet()) {
            List<LifecycleManager.BlobMetadata> blobs = entry.getValue();
            int[] blobOffsets = new int[blobs.size()];
            for (int j = 0; j < blobs.size(); j++) {
                LifecycleManager.BlobMetadata blob = blobs.get(j);
                blobOffsets[j] = BlobInfo.createBlobInfo(builder, builder.createString(blob.objectId), blob.timeForDeletionMs,
                    blob.retentionDays);
            }
            TopicIdPartition partition = entry.getKey();
            partitions[i++] = PartitionBlobs.createPartitionBlobs(builder, builder.createString(partition.topic()),
                builder.createString(partition.topicId().toString()), partition.partition(),
                PartitionBlobs.createBlobsVector(builder, blobOffsets));
        }
        builder.finish(BackupObjectsList.createBackupObjectsList(builder, CURRENT_VERSION,
            BackupObjectsList.createPartitionsVector(builder, partitions)));
        return builder.dataBuffer();
    }

    public static void putBackedUpObjectsListBufToObjectStore(StateManagerConfig config, ByteBuffer buffer, String date, String name) {
        config.objectStore.putBuffer(new TierObjectStore.BackupObjectsListMetadata(config.clusterId, date, name), buffer,
            TierObjectStore.FileType.BACKUP_OBJECTS_LIST);
    }

    /**
     * The state for the next pass. A topic with an ongoing reduction keeps its noted retention,
     * minimum deletion time and change time; every other topic stores its current backup retention
     * with -1 for both times, meaning no reduction in progress.
     */
    public static ByteBuffer serializeState(long lastRunTimestamp, long[] tierOffsets, Map<String, Integer> topicToBackupRetentionInDays,
                                            Map<String, LifecycleManager.ReductionInRetention> retentionChanges,
                                            Map<String, String> dateToLatestList) {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        int[] retentionData = new int[topicToBackupRetentionInDays.size()];
        int i = 0;
        for (Map.Entry<String, Integer> entry : topicToBackupRetentionInDays.entrySet()) {
            LifecycleManager.ReductionInRetention change = retentionChanges.get(entry.getKey());
            int topic = builder.createString(entry.getKey());
            retentionData[i++] = change != null && !change.hasCompleted
                ? TopicRetentionData.createTopicRetentionData(builder, topic, change.lastNotedRetentionValueInDays,
                    change.minDeletionTimestamp, change.changeTimestamp)
                : TopicRetentionData.createTopicRetentionData(builder, topic, entry.getValue(), -1L, -1L);
        }
        int[] latestLists = new int[dateToLatestList.size()];
        i = 0;
        for (Map.Entry<String, String> entry : dateToLatestList.entrySet()) {
            latestLists[i++] = DateToLatestListName.createDateToLatestListName(builder, builder.createString(entry.getKey()),
                builder.createString(entry.getValue()));
        }
        builder.finish(LifecycleManagerState.createLifecycleManagerState(builder, CURRENT_VERSION, lastRunTimestamp,
            LifecycleManagerState.createTierOffsetsVector(builder, tierOffsets),
            LifecycleManagerState.createRetentionDataVector(builder, retentionData),
            LifecycleManagerState.createLatestListNamesVector(builder, latestLists)));
        return builder.dataBuffer();
    }

    public static void putStateBufToObjectStore(StateManagerConfig config, ByteBuffer buffer) {
        config.objectStore.putBuffer(new TierObjectStore.LifecycleManagerStateMetadata(config.clusterId), buffer,
            TierObjectStore.FileType.LIFECYCLE_MANAGER_STATE);
    }
}
