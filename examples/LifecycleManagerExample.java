/*
 * Starts the lifecycle manager outside a broker from one properties file given as the only
 * argument. The file feeds a KafkaConfig, the tier backend and its object store, and a
 * LifecycleManagerConfig whose client settings carry only bootstrap.servers. Tier topic
 * availability is checked with a short-lived admin client, and the enabled flag comes from the
 * config. When enabled, the manager is started, a shutdown hook stops it and then closes the store
 * and metrics, and the main thread waits on the manager.
 */
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kafka.server.KafkaConfig;
import kafka.tier.backupObjectLifecycle.LifecycleManager;
import kafka.tier.backupObjectLifecycle.LifecycleManagerConfig;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.tools.TierObjectStoreFactory;
import kafka.tier.topic.TierTopic;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;

/**
 * Plays the broker's part for the lifecycle manager: reads a properties file, creates the object
 * store, the manager's config and metrics, starts the manager when it is enabled and shuts it
 * down on exit. Usage: LifecycleManagerExample <properties>
 */
public class LifecycleManagerExample {
    public static void main(String[] args) throws Exception {
        // With no argument this throws ArrayIndexOutOfBoundsException before anything is created.
        Properties props = Utils.loadProps(args[0]);
        KafkaConfig kafkaConfig = new KafkaConfig(props);
        // Map.of rejects null values, so a file without bootstrap.servers fails here with a
        // NullPointerException.
        Map<String, Object> clientConfigs = Map.of("bootstrap.servers", props.getProperty("bootstrap.servers"));

        // Enum.valueOf needs the exact constant name, case included; any other text throws
        // IllegalArgumentException.
        TierObjectStore.Backend backend = TierObjectStore.Backend.valueOf(props.getProperty(KafkaConfig.TierBackendProp()));
        TierObjectStore objectStore = TierObjectStoreFactory.getObjectStoreInstance(Time.SYSTEM, backend,
            TierObjectStoreUtils.generateBackendConfig(backend, props));
        // Each Integer.parseInt throws NumberFormatException when its property is missing or not a
        // number. The last supplier converts hours to milliseconds on each call, e.g. 24 hours
        // gives 86,400,000 ms.
        LifecycleManagerConfig config = new LifecycleManagerConfig(
            Integer.parseInt(props.getProperty("tier.metadata.num.partitions")),
            Integer.parseInt(props.getProperty("tier.metadata.max.poll.ms")),
            props.getProperty("cluster.id"),
            Integer.parseInt(props.getProperty("broker.id")),
            () -> clientConfigs,
            () -> TimeUnit.HOURS.toMillis(kafkaConfig.confluentConfig().customLifecycleManagerFrequencyInHours()));
        // Every call creates and closes its own admin client, and any failure, such as an
        // unreachable cluster or an interrupted wait, reports false instead of throwing.
        Supplier<Boolean> isTierTopicAvailable = () -> {
            try (Admin admin = Admin.create(clientConfigs)) {
                return admin.listTopics().names().get().contains(TierTopic.topicName(""));
            } catch (Exception e) {
                return false;
            }
        };
        Supplier<Boolean> enabled = () -> kafkaConfig.getBoolean(KafkaConfig.CustomLifecycleManagerEnabledProp());
        Metrics metrics = new Metrics();
        LifecycleManager manager = new LifecycleManager(objectStore, config, isTierTopicAvailable, enabled, Time.SYSTEM, metrics);

        // The same supplier given to the manager decides here whether it is started at all.
        if (!enabled.get()) {
            System.out.println(KafkaConfig.CustomLifecycleManagerEnabledProp() + " is false: the lifecycle manager is not started");
            return;
        }
        // The manager is stopped before the object store and metrics it uses are closed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            manager.shutdown();
            objectStore.close();
            metrics.close();
        }));
        manager.start();
        System.out.println("Lifecycle manager started; its first pass begins at its first wakeup, ten minutes from now");
        // Keeps the main thread waiting on the manager, so the process stays up until shutdown.
        manager.join();
    }
}
