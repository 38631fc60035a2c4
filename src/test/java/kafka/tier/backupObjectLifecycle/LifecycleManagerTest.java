/*
 * Integration tests drive LifecycleManager one pass at a time against a live broker and an S3 tier
 * store, using a MockTime that only passAt moves. setUp makes sure the shared tier topic exists
 * and builds the store and a random cluster id. It then saves a starting state whose tier offsets
 * are the current end offsets, so a pass reads only events these tests produce afterwards. Helpers
 * upload segment versions, add delete markers and inject TierSegmentDeleteComplete events, then
 * read back version counts, deletion lists and saved state from the store. Each test asserts what
 * got deleted, what got listed for which date, and what retention got noted.
 */
package kafka.tier.backupObjectLifecycle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kafka.backupRestore.objectLifecycle.serdes.LifecycleManagerState;
import kafka.backupRestore.objectLifecycle.serdes.TopicRetentionData;
import kafka.server.KafkaConfig;
import kafka.tier.TopicIdPartition;
import kafka.tier.domain.TierSegmentDeleteComplete;
import kafka.tier.store.S3TierObjectStore;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreConfig;
import kafka.tier.tools.RecoveryUtils;
import kafka.tier.topic.TierTopic;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.MockTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs passes of the lifecycle manager against the Kafka broker and the S3 stand-in started by
 * stubs/start, with a clock of the test's own.
 */
public class LifecycleManagerTest {
    private static final String BOOTSTRAP = "localhost:9092";
    /**
     * Tier topic of the empty namespace. It outlives a single test, so setUp accepts that it
     * already exists and reads its real partition count instead of assuming 2.
     */
    private static final String TIER_TOPIC = TierTopic.topicName("");
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @TempDir
    Path dir;
    private Admin admin;
    private Producer<byte[], byte[]> producer;
    private TierObjectStore store;
    private int tierPartitions;
    private String clusterId;
    private StateManagerConfig stateConfig;
    private final long start = System.currentTimeMillis();
    /**
     * An autoTick of 0 means the clock never advances on its own. It starts at start and changes
     * only when passAt sets it, so day arithmetic such as start + 4 * DAY lands exactly.
     */
    private final MockTime time = new MockTime(0, start, 0);
    /**
     * Shared with the manager so the last test can see its metric group appear on start and
     * disappear on shutdown.
     */
    private final Metrics metrics = new Metrics();
    private LifecycleManager manager;

    @BeforeEach
    public void setUp() throws Exception {
        admin = Admin.create(Map.of("bootstrap.servers", BOOTSTRAP));
        try {
            // createTopics wraps failures in an ExecutionException. Only a TopicExistsException
            // cause is tolerated; anything else is rethrown.
            admin.createTopics(List.of(new NewTopic(TIER_TOPIC, 2, (short) 1))).all().get();
        } catch (Exception e) {
            if (!(e.getCause() instanceof TopicExistsException)) throw e;
        }
        tierPartitions = admin.describeTopics(List.of(TIER_TOPIC)).allTopicNames().get().get(TIER_TOPIC).partitions().size();
        Properties props = new Properties();
        props.put("bootstrap.servers", BOOTSTRAP);
        producer = RecoveryUtils.createTierTopicProducer(props, "test");
        // Profile-format credentials file with fixed keys, written to the JUnit temp dir and
        // handed to the store by path.
        Path credentials = Files.writeString(dir.resolve("credentials"),
            "[default]\naws_access_key_id = test\naws_secret_access_key = test\n");
        store = new S3TierObjectStore(new TierObjectStoreConfig("clm-" + UUID.randomUUID(), "backups/", "us-east-1",
            credentials.toString()));
        // A random cluster id keeps each test's saved state and deletion lists apart in the store.
        clusterId = UUID.randomUUID().toString();
        stateConfig = new StateManagerConfig(store, clusterId);
        // A previous pass read the tier topic up to its end, so only this test's events are read.
        StateManager.putStateBufToObjectStore(stateConfig,
            StateManager.serializeState(start, tierTopicEndOffsets(), Map.of(), Map.of(), Map.of()));
        // The manager gets the MockTime, so every time it reads during a pass is whatever passAt
        // set last.
        manager = new LifecycleManager(store, new LifecycleManagerConfig(tierPartitions, 500, clusterId, 0,
            () -> Map.of("bootstrap.servers", BOOTSTRAP), () -> TimeUnit.HOURS.toMillis(6)),
            () -> true, () -> true, time, metrics);
    }

    @AfterEach
    public void tearDown() {
        producer.close();
        admin.close();
        store.close();
    }

    /**
     * Asks the broker for the latest offset of each tier partition and returns them indexed by
     * partition number. The result is used both to seed the saved state and to check the offsets a
     * pass saves.
     */
    private long[] tierTopicEndOffsets() throws Exception {
        Map<TopicPartition, OffsetSpec> request = new HashMap<>();
        for (int p = 0; p < tierPartitions; p++) request.put(new TopicPartition(TIER_TOPIC, p), OffsetSpec.latest());
        Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> ends = admin.listOffsets(request).all().get();
        long[] offsets = new long[tierPartitions];
        for (int p = 0; p < tierPartitions; p++) offsets[p] = ends.get(new TopicPartition(TIER_TOPIC, p)).offset();
        return offsets;
    }

    /**
     * Random name, one partition, and retention.ms in whole days: topic(3) sets 3 * 86400000 =
     * 259200000.
     */
    private String topic(long retentionDays) throws Exception {
        String topic = "clm-" + UUID.randomUUID();
        admin.createTopics(List.of(new NewTopic(topic, 1, (short) 1)
            .configs(Map.of("retention.ms", String.valueOf(retentionDays * DAY))))).all().get();
        return topic;
    }

    /**
     * An incremental SET of retention.ms, which leaves the topic's other configs as they are.
     */
    private void setRetention(String topic, long retentionDays) throws Exception {
        admin.incrementalAlterConfigs(Map.of(new ConfigResource(ConfigResource.Type.TOPIC, topic),
            List.of(new AlterConfigOp(new ConfigEntry("retention.ms", String.valueOf(retentionDays * DAY)),
                AlterConfigOp.OpType.SET)))).all().get();
    }

    /** Uploads a segment's objects twice; a deleted segment then gets delete markers, as a broker leaves it. */
    private TierObjectStore.ObjectMetadata segment(TopicIdPartition partition, UUID objectId, boolean deleted) {
        TierObjectStore.ObjectMetadata metadata = new TierObjectStore.ObjectMetadata(partition, objectId);
        List<TierObjectStore.KeyAndVersion> keys = new ArrayList<>();
        // Two puts per file type give 2 × 2 = 4 versions. deleteVersions on keys without a version
        // id then adds one marker per key, so a deleted segment counts 6, the number the tests
        // check against.
        for (TierObjectStore.FileType type : List.of(TierObjectStore.FileType.SEGMENT, TierObjectStore.FileType.OFFSET_INDEX)) {
            store.putBuffer(metadata, ByteBuffer.wrap(new byte[] {1}), type);
            store.putBuffer(metadata, ByteBuffer.wrap(new byte[] {2}), type);
            keys.add(new TierObjectStore.KeyAndVersion(metadata.toPath("", type)));
        }
        if (deleted) store.deleteVersions(keys);
        return metadata;
    }

    /**
     * Sums every entry listObject returns under the segment's key prefix, markers included. That
     * gives 4 for a live segment, 6 for a deleted one, and 0 once the manager has removed all of
     * them.
     */
    private int versions(TierObjectStore.ObjectMetadata segment) {
        return store.listObject(segment.keyPrefix(), true).values().stream().mapToInt(List::size).sum();
    }

    /** A deleted segment with its deletion event in the tier topic. */
    private TierObjectStore.ObjectMetadata deletedSegment(TopicIdPartition partition, UUID objectId) throws Exception {
        TierObjectStore.ObjectMetadata metadata = segment(partition, objectId, true);
        // Produced after the seeded offsets, so the next pass reads it.
        RecoveryUtils.injectTierTopicEvent(producer, new TierSegmentDeleteComplete(partition, objectId), TIER_TOPIC, tierPartitions);
        return metadata;
    }

    /**
     * Loads only the list named "0" for the date key of timeMs. A test whose entries span more
     * lists loads the others itself.
     */
    private Map<TopicIdPartition, List<LifecycleManager.BlobMetadata>> listOf(long timeMs) throws Exception {
        String date = StateManager.convertToDateKey(timeMs);
        Map<String, Map<TopicIdPartition, List<LifecycleManager.BlobMetadata>>> blobs = new HashMap<>();
        StateManager.loadDeletionList(stateConfig, date, "0", blobs);
        return blobs.get(date);
    }

    private Map<String, TopicRetentionData> retentionData(LifecycleManagerState state) {
        Map<String, TopicRetentionData> data = new HashMap<>();
        // Indexed by topic name; a repeated topic keeps its last entry.
        for (int i = 0; i < state.retentionDataLength(); i++) data.put(state.retentionData(i).topic(), state.retentionData(i));
        return data;
    }

    private void passAt(long timeMs) {
        // The clock is set before the pass so the manager sees the new time. doOneCLMRun runs
        // synchronously on the test thread, without start().
        time.setCurrentTimeMs(timeMs);
        manager.doOneCLMRun();
    }

    /**
     * Topic a keeps 3 days and b keeps 10, and both segments are deleted at about start. At start
     * + 4 days a's segment is past 3 days and goes. b's 10 days are noted as 7, so its segment is
     * listed for start + 7 days and comes down on the pass one hour after that.
     */
    @Test
    public void passDeletesDueSegmentsAndListsTheOthers() throws Exception {
        TopicIdPartition a = new TopicIdPartition(topic(3), UUID.randomUUID(), 0);
        TopicIdPartition b = new TopicIdPartition(topic(10), UUID.randomUUID(), 0);
        TierObjectStore.ObjectMetadata aSegment = deletedSegment(a, UUID.randomUUID());
        TierObjectStore.ObjectMetadata bSegment = deletedSegment(b, UUID.randomUUID());
        UUID liveId = UUID.randomUUID();
        TierObjectStore.ObjectMetadata liveSegment = segment(a, liveId, false);
        // Delete event for a segment whose objects have no delete markers. The test expects the
        // manager to leave all 4 versions in place on both passes.
        RecoveryUtils.injectTierTopicEvent(producer, new TierSegmentDeleteComplete(a, liveId), TIER_TOPIC, tierPartitions);
        // Taken after all events, so the offsets a pass saves must equal these once it has read
        // everything.
        long[] endOffsets = tierTopicEndOffsets();

        passAt(start + 4 * DAY);
        assertEquals(0, versions(aSegment));
        assertEquals(4, versions(liveSegment));
        assertEquals(6, versions(bSegment));
        Map<TopicIdPartition, List<LifecycleManager.BlobMetadata>> bList = listOf(start + 7 * DAY);
        assertEquals(Set.of(b), bList.keySet());
        assertEquals(bSegment.keyPrefix(), new TierObjectStore.ObjectMetadata(b, UUID.fromString(bList.get(b).get(0).objectId)).keyPrefix());
        LifecycleManagerState state = StateManager.getState(stateConfig);
        long[] saved = new long[state.tierOffsetsLength()];
        for (int i = 0; i < saved.length; i++) saved[i] = state.tierOffsets(i);
        assertArrayEquals(endOffsets, saved);
        assertEquals(3, retentionData(state).get(a.topic()).currentRetentionInDays());
        assertEquals(7, retentionData(state).get(b.topic()).currentRetentionInDays());

        passAt(start + 7 * DAY + TimeUnit.HOURS.toMillis(1));
        assertEquals(0, versions(bSegment));
        assertEquals(4, versions(liveSegment));
        // No list remains once the only listed blob is deleted. The second pass saw no new events,
        // so the saved offsets stay the same.
        assertTrue(ObjectStoreUtils.getBackupObjectListNames(store, clusterId).isEmpty());
        state = StateManager.getState(stateConfig);
        for (int i = 0; i < saved.length; i++) assertEquals(endOffsets[i], state.tierOffsets(i));
    }

    /**
     * 10050 delete events for one partition go straight to the tier topic and are read in a single
     * pass. The test expects them spread over the lists "0" and "1" for start + 7 days, with none
     * lost.
     */
    @Test
    public void passOverSeveralBatchesKeepsEverySegmentScheduled() throws Exception {
        TopicIdPartition partition = new TopicIdPartition(topic(10), UUID.randomUUID(), 0);
        for (int i = 0; i < 10050; i++) {
            TierSegmentDeleteComplete event = new TierSegmentDeleteComplete(partition, UUID.randomUUID());
            // Sent with the event's own key and value bytes, letting the producer pick the tier
            // partition.
            producer.send(new ProducerRecord<>(TIER_TOPIC, event.serializeKey(), event.serializeValue()));
        }
        producer.flush();

        passAt(start);
        String date = StateManager.convertToDateKey(start + 7 * DAY);
        Map<String, Map<TopicIdPartition, List<LifecycleManager.BlobMetadata>>> blobs = new HashMap<>();
        for (String name : List.of("0", "1")) StateManager.loadDeletionList(stateConfig, date, name, blobs);
        assertEquals(10050, blobs.get(date).get(partition).size());
    }

    /**
     * increased starts at 3 days with a deleted segment listed for start + 3 days; once its
     * retention goes to 10 (noted as 7), the listed blob is moved instead of deleted. reduced
     * drops from 7 days to 3.
     */
    @Test
    public void retentionIncreaseReschedulesAndReductionStepsDownDaily() throws Exception {
        TopicIdPartition increased = new TopicIdPartition(topic(3), UUID.randomUUID(), 0);
        TierObjectStore.ObjectMetadata increasedSegment = deletedSegment(increased, UUID.randomUUID());
        TopicIdPartition reduced = new TopicIdPartition(topic(7), UUID.randomUUID(), 0);

        passAt(start);
        assertEquals(3, listOf(start + 3 * DAY).get(increased).get(0).retentionDays);
        setRetention(increased.topic(), 10);
        setRetention(reduced.topic(), 3);

        // The reduction is noticed on the first day, then the noted retention steps down one day a pass.
        int[] noted = {7, 6, 5, 4, 3, 3};
        TierObjectStore.ObjectMetadata reducedSegment = null;
        long minDeletionTimestamp = -1;
        for (int day = 1; day <= 6; day++) {
            passAt(start + day * DAY);
            TopicRetentionData data = retentionData(StateManager.getState(stateConfig)).get(reduced.topic());
            assertEquals(noted[day - 1], data.currentRetentionInDays(), "day " + day);
            // The noted value already reaches 3 on day 5, but the reduction record is cleared only
            // on day 6, when reductionRecordTimestamp becomes -1.
            assertEquals(day == 6, data.reductionRecordTimestamp() == -1, "day " + day);
            if (day == 1) {
                // Taken on day 1, while the old 7-day retention still applies. Its date key equals
                // that of start + 8 days, that is day 1 plus 7.
                minDeletionTimestamp = data.ongoingReductionMinDeletionTimestamp();
                assertEquals(StateManager.convertToDateKey(start + 8 * DAY), StateManager.convertToDateKey(minDeletionTimestamp));
                // Created on day 1, so its event is read by the day-2 pass.
                reducedSegment = deletedSegment(reduced, UUID.randomUUID());
            }
            if (day == 3) {
                // the increase moved the listed blob 4 days later instead of deleting it
                assertEquals(6, versions(increasedSegment));
                assertEquals(7, listOf(start + 7 * DAY).get(increased).get(0).retentionDays);
            }
        }

        // Scheduled at creation plus 6 days, but not before the reduction's minimum deletion time.
        assertEquals(minDeletionTimestamp, (long) listOf(minDeletionTimestamp).get(reduced).get(0).timeForDeletionMs);
        // One hour before the minimum the segment still has all 6 entries; one millisecond after
        // it, the pass removes them.
        passAt(minDeletionTimestamp - TimeUnit.HOURS.toMillis(1));
        assertEquals(6, versions(reducedSegment));
        passAt(minDeletionTimestamp + 1);
        assertEquals(0, versions(reducedSegment));
    }

    @Test
    public void retentionRulesReconfigurationAndShutdown() throws Exception {
        // Expected mapping: -1 (unlimited) and exactly 7 days both give 7, 3 days gives 3, and a
        // retention one millisecond short of 3 days gives 0.
        assertEquals(Map.of("unlimited", 7, "week", 7, "three", 3, "two", 0),
            LifecycleManager.getBackupRetentionInDaysForAllTopics(Map.of("unlimited", -1L, "week", 7 * DAY,
                "three", 3 * DAY, "two", 3 * DAY - 1)));

        // A frequency of 0 hours is accepted, while -1 must throw ConfigException.
        manager.validateReconfiguration(new KafkaConfig(Map.of(KafkaConfig.CustomLifecycleManagerFrequencyInHoursProp(), "0")));
        assertThrows(ConfigException.class, () -> manager.validateReconfiguration(
            new KafkaConfig(Map.of(KafkaConfig.CustomLifecycleManagerFrequencyInHoursProp(), "-1"))));

        // start registers the "lifecycle-manager-metrics" group and shutdown removes it.
        manager.start();
        assertTrue(metrics.metrics().keySet().stream().anyMatch(name -> name.group().equals("lifecycle-manager-metrics")));
        manager.shutdown();
        assertFalse(metrics.metrics().keySet().stream().anyMatch(name -> name.group().equals("lifecycle-manager-metrics")));
    }
}
