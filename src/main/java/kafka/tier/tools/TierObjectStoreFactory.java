/*
 * Creates the TierObjectStore for a backend by switching on the Backend enum; the S3 case builds
 * its client from the given config.
 */
package kafka.tier.tools;

import kafka.tier.store.S3TierObjectStore;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreConfig;

import org.apache.kafka.common.utils.Time;

public class TierObjectStoreFactory {
    /**
     * Creates the object store of the given backend.
     */
    public static TierObjectStore getObjectStoreInstance(Time time, TierObjectStore.Backend backend, TierObjectStoreConfig config) {
        switch (backend) {
            case S3:
                return new S3TierObjectStore(config);
            default:
                // Reached only by a Backend constant that has no case here.
                throw new IllegalArgumentException("Unsupported backend " + backend);
        }
    }
}
