package kafka.tier.backupObjectLifecycle;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.kafka.common.utils.Time;

/**
 * What the tier topic reader needs: how to reach the cluster, which partitions to read and from
 * where, how much to read at a time, where to report its lag, and when to stop.
 */
public class TierTopicReaderConfig {
    final Supplier<Map<String, Object>> interBrokerClientConfigs;
    final String clusterId;
    final int brokerId;
    final short numPartitions;
    final Integer maxPollMs;
    /** The position of each partition to start from; any other count starts at the beginning. */
    final List<Long> offsets;
    final long maxRecordsToRead;
    final Consumer<Long> lagUpdater;
    final Supplier<Boolean> canRun;
    final Supplier<Boolean> isShutdownInitiated;
    final Time time;

    public TierTopicReaderConfig(Supplier<Map<String, Object>> interBrokerClientConfigs, String clusterId, int brokerId,
                                 short numPartitions, Integer maxPollMs, List<Long> offsets, long maxRecordsToRead,
                                 Consumer<Long> lagUpdater, Supplier<Boolean> canRun, Supplier<Boolean> isShutdownInitiated,
                                 Time time) {
        this.interBrokerClientConfigs = interBrokerClientConfigs;
        this.clusterId = clusterId;
        this.brokerId = brokerId;
        this.numPartitions = numPartitions;
        this.maxPollMs = maxPollMs;
        this.offsets = offsets;
        this.maxRecordsToRead = maxRecordsToRead;
        this.lagUpdater = lagUpdater;
        this.canRun = canRun;
        this.isShutdownInitiated = isShutdownInitiated;
        this.time = time;
    }
}
