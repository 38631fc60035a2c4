package kafka.server;

import scala.collection.Set;

/**
 * A broker component whose settings can change while the broker runs.
 */
public interface BrokerReconfigurable {
    Set<String> reconfigurableConfigs();

    void validateReconfiguration(KafkaConfig newConfig);

    void reconfigure(KafkaConfig oldConfig, KafkaConfig newConfig);
}
