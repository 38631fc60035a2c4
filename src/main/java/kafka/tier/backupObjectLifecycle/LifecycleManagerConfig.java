package kafka.tier.backupObjectLifecycle;

import java.util.Map;
import java.util.function.Supplier;

/**
 * What the lifecycle manager takes from its broker.
 */
public class LifecycleManagerConfig {
    public final Integer tierMetadataNumPartitions;
    public final Integer tierMetadataMaxPollMs;
    public final String clusterId;
    public final int brokerId;
    /** Client settings for reaching the cluster, with bootstrap.servers. */
    public final Supplier<Map<String, Object>> interBrokerClientConfigs;
    /** Read at each wakeup, so a changed frequency applies from the next one. */
    public final Supplier<Long> customLifecycleManagerFrequencyInMs;

    public LifecycleManagerConfig(Integer tierMetadataNumPartitions, Integer tierMetadataMaxPollMs, String clusterId,
                                  int brokerId, Supplier<Map<String, Object>> interBrokerClientConfigs,
                                  Supplier<Long> customLifecycleManagerFrequencyInMs) {
        this.tierMetadataNumPartitions = tierMetadataNumPartitions;
        this.tierMetadataMaxPollMs = tierMetadataMaxPollMs;
        this.clusterId = clusterId;
        this.brokerId = brokerId;
        this.interBrokerClientConfigs = interBrokerClientConfigs;
        this.customLifecycleManagerFrequencyInMs = customLifecycleManagerFrequencyInMs;
    }
}
