/*
 * Reads the tier topic with a consumer assigned to every partition, starting from saved positions
 * or from the beginning. getDeletedSegments drains records up to a budget per call and keeps only
 * segment delete completions; getConsumerPositions gives the positions to save so a later reader
 * resumes there. Since KafkaConsumer is single-threaded, all calls must come from one thread.
 */
package kafka.tier.backupObjectLifecycle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.tier.domain.AbstractTierMetadata;
import kafka.tier.domain.TierSegmentDeleteComplete;
import kafka.tier.topic.TierTopic;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Reads the segment deletions from every partition of the tier topic, in bounded batches.
 */
public class TierTopicReader {
    private final TierTopicReaderConfig config;
    private final KafkaConsumer<byte[], byte[]> consumer;
    /**
     * Index i holds partition i, the order the saved offsets and returned positions follow.
     */
    private final List<TopicPartition> partitions = new ArrayList<>();
    /**
     * Guards against closing the consumer twice.
     */
    private boolean closed = false;

    public TierTopicReader(TierTopicReaderConfig config) {
        this.config = config;
        Map<String, Object> props = new HashMap<>();
        // Only bootstrap.servers is taken from the client settings; no other client setting
        // reaches the consumer.
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, config.interBrokerClientConfigs.get().get(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG));
        // For cluster abc and broker 1 the client id is lifecycle-manager-abc-1.
        props.put(ConsumerConfig.CLIENT_ID_CONFIG, "lifecycle-manager-" + config.clusterId + "-" + config.brokerId);
        // Offsets are never committed; progress survives only through getConsumerPositions, and
        // assign is used so no consumer group is needed.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        // Applies when a saved position is no longer valid, for example removed by retention,
        // sending that partition back to its earliest record.
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        this.consumer = new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer());
        // numPartitions must match the tier topic's partition count, or some partitions go unread
        // or assign names ones that do not exist.
        for (int partition = 0; partition < config.numPartitions; partition++) {
            partitions.add(new TopicPartition(TierTopic.topicName(""), partition));
        }
        consumer.assign(partitions);
        // Saved offsets are used only when their count matches; e.g. 3 offsets for 4 partitions
        // restart all 4 from the beginning.
        if (config.offsets.size() == partitions.size()) {
            for (int i = 0; i < partitions.size(); i++) {
                consumer.seek(partitions.get(i), config.offsets.get(i));
            }
        } else {
            consumer.seekToBeginning(partitions);
        }
    }

    /**
     * Reads up to the configured number of records, or until the reader has caught up, the
     * manager may no longer run or shutdown starts, and returns the segment deletions among them;
     * other events are skipped. A record's timestamp is the deletion's creation time.
     */
    public List<ObjectStoreUtils.DeletionRecord> getDeletedSegments() {
        List<ObjectStoreUtils.DeletionRecord> segments = new ArrayList<>();
        long read = 0;
        // lag() asks the cluster for end offsets on each iteration, so the loop stops as soon as
        // every partition is caught up.
        while (read < config.maxRecordsToRead && config.canRun.get() && !config.isShutdownInitiated.get() && lag() > 0) {
            ConsumerRecords<byte[], byte[]> records = consumer.poll(Duration.ofMillis(config.maxPollMs));
            for (TopicPartition partition : records.partitions()) {
                for (ConsumerRecord<byte[], byte[]> record : records.records(partition)) {
                    // The check sits inside the partition loop, so every partition of the polled
                    // batch rewinds to its first uncounted record. E.g. with a budget of 100 and
                    // 98 read, a batch of 5 counts two, seeks back to the third and the next
                    // partition seeks back to its first.
                    if (read >= config.maxRecordsToRead) {
                        // unread records of this batch are read again by the next call
                        consumer.seek(partition, record.offset());
                        break;
                    }
                    read++;
                    // An unknown event type decodes to null, fails the instanceof check and is
                    // skipped, yet still counts toward the budget.
                    AbstractTierMetadata event = AbstractTierMetadata.deserialize(record.value()).orElse(null);
                    if (event instanceof TierSegmentDeleteComplete) {
                        segments.add(new ObjectStoreUtils.DeletionRecord(event.topicIdPartition(),
                            ((TierSegmentDeleteComplete) event).objectId(), record.timestamp()));
                    }
                }
            }
        }
        // Reports the lag left after this call's reads.
        config.lagUpdater.accept(lag());
        return segments;
    }

    /**
     * Sums end offset minus position over all partitions; 0 means caught up. For example ends 10
     * and 7 with positions 10 and 4 give 3.
     */
    private long lag() {
        long lag = 0;
        for (Map.Entry<TopicPartition, Long> end : consumer.endOffsets(partitions).entrySet()) {
            lag += end.getValue() - consumer.position(end.getKey());
        }
        return lag;
    }

    /** The next position to read, by partition. */
    public long[] getConsumerPositions() {
        // Position i belongs to partition i, matching the order of the saved offsets.
        long[] positions = new long[partitions.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = consumer.position(partitions.get(i));
        }
        return positions;
    }

    public boolean hasMoreRecordsToConsume() {
        // Costs an end offsets request, like each check inside getDeletedSegments.
        return lag() > 0;
    }

    public void maybeCloseConsumer() {
        // Later calls do nothing, so it can run on every exit path.
        if (!closed) {
            consumer.close();
            closed = true;
        }
    }
}
