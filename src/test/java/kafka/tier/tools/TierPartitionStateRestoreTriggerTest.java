/*
 * Integration tests run the TierPartitionStateRestoreTrigger command-line tool through main
 * against a live broker and S3 store. Each test gets its own namespace, so its tier topic and
 * bucket are new. A test writes binary state files and a JSON input list into the temp dir, runs
 * the tool, and checks three results: the JSON output file, the TierPartitionForceRestore events
 * read back from the tier topic, and the state-file copies in the bucket. Inputs with the wrong
 * status or a failed validation must produce no event and no upload.
 */
package kafka.tier.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kafka.tier.domain.AbstractTierMetadata;
import kafka.tier.domain.TierPartitionForceRestore;
import kafka.tier.state.TierPartitionStatus;
import kafka.tier.store.TierObjectStore;
import kafka.tier.topic.TierTopic;

import net.sourceforge.argparse4j.inf.ArgumentParserException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Runs the tool against the Kafka broker and the S3 stand-in started by stubs/start.
 */
public class TierPartitionStateRestoreTriggerTest {
    private static final String BOOTSTRAP = "localhost:9092";
    /**
     * One topic id for all state files. It is static, so every test expects the same id back in
     * its events.
     */
    private static final UUID TOPIC_ID = UUID.randomUUID();

    @TempDir
    Path dir;
    private String bucket;
    private String tierTopic;
    private Path config;

    @BeforeEach
    public void setUp() throws Exception {
        // The namespace names both the tier topic and the bucket, so events and uploads from
        // earlier tests are not seen here.
        String namespace = UUID.randomUUID().toString();
        bucket = "restore-" + namespace;
        tierTopic = TierTopic.topicName(namespace);
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", BOOTSTRAP))) {
            // Two partitions, the same two that tierTopicEvents reads.
            admin.createTopics(List.of(new NewTopic(tierTopic, 2, (short) 1))).all().get();
        }
        Path credentials = Files.writeString(dir.resolve("credentials"),
            "[default]\naws_access_key_id = test\naws_secret_access_key = test\n");
        config = writeConfig("bootstrap.servers=" + BOOTSTRAP + "\n", namespace, credentials);
    }

    /**
     * Writes a fresh properties file on each call, so the bucket field must be set first. An empty
     * bootstrapLine leaves out bootstrap.servers for the error case.
     */
    private Path writeConfig(String bootstrapLine, String namespace, Path credentials) throws Exception {
        return Files.writeString(dir.resolve("tier-" + UUID.randomUUID() + ".properties"), bootstrapLine +
            "tier.metadata.namespace=" + namespace + "\ntier.backend=S3\ntier.s3.bucket=" + bucket +
            "\ntier.s3.region=us-east-1\ntier.s3.cred.file.path=" + credentials + "\n");
    }

    /** Writes a state file in the layout documented in Header, followed by some entries. */
    private Path stateFile(String partitionDir, TierPartitionStatus status, long startOffset, long endOffset) throws Exception {
        // 16 bytes of topic id, a status byte, three longs and an int make 45 header bytes; 8 more
        // hold one long of entry data.
        ByteBuffer buffer = ByteBuffer.allocate(45 + 8);
        buffer.putLong(TOPIC_ID.getMostSignificantBits()).putLong(TOPIC_ID.getLeastSignificantBits());
        // endOffset fills two consecutive long slots. The tests expect the event's startOffset and
        // endOffset to match what is written here.
        buffer.put(status.id()).putLong(startOffset).putLong(endOffset).putLong(endOffset).putInt(5);
        // System.nanoTime varies the trailing bytes from file to file, so their MD5 hashes differ.
        buffer.putLong(System.nanoTime());
        // The tests expect the tool to take the partition from the parent directory name, such as
        // orders-1: events for partition 0 are matched to orders-0.
        Path file = Files.createDirectories(dir.resolve(partitionDir)).resolve("state");
        return Files.write(file, buffer.array());
    }

    private Path json(String text) throws Exception {
        return Files.writeString(dir.resolve("input-" + UUID.randomUUID() + ".json"), text);
    }

    /**
     * The output path is fixed, so each run overwrites the previous output file. Exceptions from
     * main reach the caller.
     */
    private JsonNode run(String inputFlag, Path input) throws Exception {
        Path output = dir.resolve("output.json");
        TierPartitionStateRestoreTrigger.main(new String[] {"--tier.config", config.toString(),
            inputFlag, input.toString(), "--output.json", output.toString()});
        return new ObjectMapper().readTree(output.toFile());
    }

    /**
     * Reads both tier partitions from the beginning until the expected number of events arrives or
     * 15 seconds pass. It then polls 500 ms more so any surplus events show up in the count. With
     * expected 0 the loop is skipped and only that last poll runs. Every record is cast to
     * TierPartitionForceRestore.
     */
    private List<TierPartitionForceRestore> tierTopicEvents(int expected) {
        List<TierPartitionForceRestore> events = new ArrayList<>();
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", BOOTSTRAP),
                new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            List<TopicPartition> partitions = List.of(new TopicPartition(tierTopic, 0), new TopicPartition(tierTopic, 1));
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            long deadline = System.currentTimeMillis() + 15000;
            while (events.size() < expected && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(200))) {
                    events.add((TierPartitionForceRestore) AbstractTierMetadata.deserialize(record.value()).get());
                }
            }
            consumer.poll(Duration.ofMillis(500)).forEach(record ->
                events.add((TierPartitionForceRestore) AbstractTierMetadata.deserialize(record.value()).get()));
        }
        return events;
    }

    /**
     * Path-style addressing and the same fixed keys as the credentials file; the region matches
     * tier.s3.region.
     */
    private static S3Client s3() {
        return S3Client.builder().forcePathStyle(true).region(Region.US_EAST_1)
            .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "test"))).build();
    }

    private static String md5(Path file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
        // BigInteger drops leading zeros, so %032x pads back to 32 hex digits; a digest starting
        // with byte 0x0a would otherwise print 31.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Two ERROR-status files go in as raw entries. Each must yield one output entry, one
     * tier-topic event and one upload.
     */
    @Test
    public void rawInputRestoresEachStateFile() throws Exception {
        Path first = stateFile("orders-0", TierPartitionStatus.ERROR, 0, 100);
        Path second = stateFile("orders-1", TierPartitionStatus.ERROR, 50, 200);
        JsonNode output = run("--raw.json", json("[{\"path\": \"" + first + "\", \"fenceEventInfo\": {\"freezeMergedLogStartOffset\": false}},"
            + " {\"path\": \"" + second + "\", \"fenceEventInfo\": {\"freezeMergedLogStartOffset\": false}}]"));

        assertEquals(2, output.size());
        Set<String> outputEvents = new HashSet<>();
        output.forEach(entry -> outputEvents.add(entry.get("restoreEvent").asText()));
        List<TierPartitionForceRestore> events = tierTopicEvents(2);
        assertEquals(2, events.size());
        try (S3Client s3 = s3()) {
            for (TierPartitionForceRestore event : events) {
                assertTrue(outputEvents.contains(event.toString()), event.toString());
                // Events can come from either tier partition in any order, so each is matched to
                // its file by partition number.
                Path file = event.topicIdPartition().partition() == 0 ? first : second;
                String offsets = file == first ? "startOffset=0, endOffset=100" : "startOffset=50, endOffset=200";
                assertEquals(TOPIC_ID, event.topicIdPartition().topicId());
                assertTrue(event.toString().contains(offsets) && event.toString().contains("contentHash=" + md5(file)), event.toString());
                // The key is built from the event itself, so the upload must sit where the event
                // says, and its bytes must equal the state file.
                String key = new TierObjectStore.TierStateRestoreSnapshotMetadata(event)
                    .toPath("", TierObjectStore.FileType.TIER_STATE_SNAPSHOT);
                assertArrayEquals(Files.readAllBytes(file), s3.getObjectAsBytes(b -> b.bucket(bucket).key(key)).asByteArray());
            }
        }
    }

    /**
     * The first choice failed validation and must be skipped. The second, in
     * FROZEN_LOG_START_OFFSET status with freezeMergedLogStartOffset true, is the only one
     * restored.
     */
    @Test
    public void comparatorInputSkipsFailedValidationAndRestoresFrozenLogStartOffset() throws Exception {
        Path failed = stateFile("orders-0", TierPartitionStatus.ERROR, 0, 100);
        Path frozen = stateFile("orders-1", TierPartitionStatus.FROZEN_LOG_START_OFFSET, 10, 300);
        JsonNode output = run("--comparator.json", json("["
            + "{\"input\": {\"freezeMergedLogStartOffset\": false}, \"choice\": {\"path\": \"" + failed + "\", \"validationSuccess\": false}},"
            + "{\"input\": {\"freezeMergedLogStartOffset\": true}, \"choice\": {\"path\": \"" + frozen + "\", \"validationSuccess\": true}}]"));

        assertEquals(1, output.size());
        List<TierPartitionForceRestore> events = tierTopicEvents(1);
        assertEquals(1, events.size());
        assertEquals(output.get(0).get("restoreEvent").asText(), events.get(0).toString());
        assertTrue(events.get(0).toString().contains("orders-1") && events.get(0).toString().contains("freezeMergedLogStartOffset=true"));
    }

    @Test
    public void rejectsBadInput() throws Exception {
        // An ONLINE file is refused with an error naming the status, and nothing reaches the tier
        // topic or the bucket.
        Path online = stateFile("orders-0", TierPartitionStatus.ONLINE, 0, 100);
        Exception wrongStatus = assertThrows(Exception.class, () -> run("--raw.json",
            json("[{\"path\": \"" + online + "\", \"fenceEventInfo\": {\"freezeMergedLogStartOffset\": false}}]")));
        assertTrue(wrongStatus.getMessage().contains("not in the expected status"), wrongStatus.getMessage());
        assertEquals(0, tierTopicEvents(0).size());
        try (S3Client s3 = s3()) {
            assertEquals(0, s3.listObjectsV2(b -> b.bucket(bucket)).keyCount());
        }

        // A config without bootstrap.servers must make the tool throw ArgumentParserException.
        config = writeConfig("", "ns", dir.resolve("credentials"));
        assertThrows(ArgumentParserException.class, () -> run("--raw.json", json("[]")));

        config = writeConfig("bootstrap.servers=" + BOOTSTRAP + "\n", "ns", dir.resolve("credentials"));
        // A nonexistent input file gives IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> run("--raw.json", dir.resolve("missing.json")));

        // The test expects --help to return normally from main.
        TierPartitionStateRestoreTrigger.main(new String[] {"--help"});
    }
}
