package kafka.server;

/**
 * Names of the broker settings that the tier tools read.
 */
public class KafkaConfig {
    public static String TierMetadataNamespaceProp() {
        return "tier.metadata.namespace";
    }

    public static String TierBackendProp() {
        return "tier.backend";
    }

    public static String TierS3RegionProp() {
        return "tier.s3.region";
    }

    public static String TierS3BucketProp() {
        return "tier.s3.bucket";
    }

    public static String TierS3PrefixProp() {
        return "tier.s3.prefix";
    }

    public static String TierS3CredFilePathProp() {
        return "tier.s3.cred.file.path";
    }

    public static String TierGcsRegionProp() {
        return "tier.gcs.region";
    }

    public static String TierGcsBucketProp() {
        return "tier.gcs.bucket";
    }

    public static String TierGcsPrefixProp() {
        return "tier.gcs.prefix";
    }

    public static String TierGcsCredFilePathProp() {
        return "tier.gcs.cred.file.path";
    }

    public static String TierGcsWriteChunkSizeProp() {
        return "tier.gcs.write.chunk.size";
    }
}
