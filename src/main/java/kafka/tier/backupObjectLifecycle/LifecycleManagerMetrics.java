/*
 * Registers two gauges in a shared Metrics registry when constructed, each reading a Value holder
 * that the manager updates. A gauge reads its holder only when sampled, so updates cost just a
 * write. removeMetrics unregisters both, letting the registry outlive the manager.
 */
package kafka.tier.backupObjectLifecycle;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.Metrics;

/**
 * The lifecycle manager's metrics: whether the last pass failed (1) or not (0), and how many
 * tier topic records are left to read.
 */
public class LifecycleManagerMetrics {
    private static final String GROUP = "lifecycle-manager-metrics";

    /** The latest value of a metric. */
    public static class Value<T> {
        /**
         * Volatile, so a reporter thread sampling the gauge sees the latest update without
         * locking.
         */
        private volatile T value;

        Value(T initial) {
            this.value = initial;
        }

        public void update(T value) {
            this.value = value;
        }
    }

    public final Value<Boolean> failureMetric = new Value<>(false);
    public final Value<Long> consumerLagMetric = new Value<>(0L);
    private final Metrics metrics;
    private final MetricName failureName;
    private final MetricName consumerLagName;

    /**
     * Kafka Metrics rejects a name that is already registered, so a second instance on the same
     * registry fails unless removeMetrics ran first.
     */
    public LifecycleManagerMetrics(Metrics metrics) {
        this.metrics = metrics;
        this.failureName = metrics.metricName("failure", GROUP, "1 when the last pass failed, else 0");
        this.consumerLagName = metrics.metricName("consumer-lag", GROUP, "Tier topic records left to read");
        // The boolean is reported as a number: true gives 1, false gives 0.
        metrics.addMetric(failureName, (Gauge<Integer>) (config, now) -> failureMetric.value ? 1 : 0);
        metrics.addMetric(consumerLagName, (Gauge<Long>) (config, now) -> consumerLagMetric.value);
    }

    public void removeMetrics() {
        metrics.removeMetric(failureName);
        metrics.removeMetric(consumerLagName);
    }
}
