/*
 * Maps a backend to its TierObjectStoreConfig by reading that backend's tier properties.
 */
package kafka.tier.store;

import java.util.Properties;

import kafka.server.KafkaConfig;

public class TierObjectStoreUtils {
    /**
     * Builds a backend's config from the tier settings of that backend.
     */
    public static TierObjectStoreConfig generateBackendConfig(TierObjectStore.Backend backend, Properties props) {
        switch (backend) {
            case S3:
                // A missing prefix becomes an empty string, so keys start at the bucket root; a
                // missing bucket, region or credentials path stays null.
                return new TierObjectStoreConfig(props.getProperty(KafkaConfig.TierS3BucketProp()),
                    props.getProperty(KafkaConfig.TierS3PrefixProp(), ""),
                    props.getProperty(KafkaConfig.TierS3RegionProp()),
                    props.getProperty(KafkaConfig.TierS3CredFilePathProp()));
            default:
                throw new IllegalArgumentException("No config for backend " + backend);
        }
    }
}
