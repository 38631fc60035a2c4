package kafka.tier.backupObjectLifecycle;

import kafka.tier.store.TierObjectStore;

/**
 * Where the lifecycle manager's state and backup objects lists are kept.
 */
public class StateManagerConfig {
    final TierObjectStore objectStore;
    final String clusterId;

    public StateManagerConfig(TierObjectStore objectStore, String clusterId) {
        this.objectStore = objectStore;
        this.clusterId = clusterId;
    }
}
