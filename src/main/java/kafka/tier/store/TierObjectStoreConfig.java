package kafka.tier.store;

/**
 * Where a backend keeps its objects: bucket, key prefix, region and the credentials file.
 */
public class TierObjectStoreConfig {
    public final String bucket;
    public final String prefix;
    public final String region;
    public final String credFilePath;

    public TierObjectStoreConfig(String bucket, String prefix, String region, String credFilePath) {
        this.bucket = bucket;
        this.prefix = prefix;
        this.region = region;
        this.credFilePath = credFilePath;
    }
}
