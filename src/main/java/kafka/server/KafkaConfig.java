/*
 * Declares the two lifecycle manager settings in a ConfigDef, so AbstractConfig parses and
 * defaults them and serves them through typed getters. The remaining tier settings are only
 * exposed as property names returned by static methods, for code that reads the raw properties.
 * ExtendedConfig is an inner class, so its getter reads the values parsed by the enclosing config.
 */
package kafka.server;

import java.util.Map;

import kafka.tier.backupObjectLifecycle.LifecycleManager;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * The broker settings that the tier tools and the lifecycle manager read.
 */
public class KafkaConfig extends AbstractConfig {
    /**
     * The enabled flag defaults to false and the frequency to the manager's default hour count. A
     * value that does not parse as BOOLEAN or INT makes construction fail with a ConfigException.
     */
    private static final ConfigDef CONFIG_DEF = new ConfigDef()
        .define(CustomLifecycleManagerEnabledProp(), ConfigDef.Type.BOOLEAN, false, ConfigDef.Importance.MEDIUM,
            "Whether the lifecycle manager deletes expired backups of tiered segments.")
        .define(CustomLifecycleManagerFrequencyInHoursProp(), ConfigDef.Type.INT,
            LifecycleManager.DEFAULT_CLM_RUN_FREQUENCY_IN_HOURS, ConfigDef.Importance.MEDIUM,
            "Hours between two passes of the lifecycle manager.");

    /**
     * Being an inner instance, it reads the same parsed values as this config, so one is enough
     * per config.
     */
    private final ExtendedConfig extendedConfig = new ExtendedConfig();

    public KafkaConfig(Map<?, ?> props) {
        super(CONFIG_DEF, props);
    }

    /**
     * The view of the settings that go beyond the base broker's.
     */
    public ExtendedConfig confluentConfig() {
        return extendedConfig;
    }

    public class ExtendedConfig {
        public int customLifecycleManagerFrequencyInHours() {
            // Returns the parsed value or the declared default when the property is absent.
            return getInt(CustomLifecycleManagerFrequencyInHoursProp());
        }
    }

    /**
     * CONFIG_DEF defines its keys through these same methods, so a renamed key changes in both
     * places.
     */
    public static String CustomLifecycleManagerEnabledProp() {
        return "custom.lifecycle.manager.enabled";
    }

    public static String CustomLifecycleManagerFrequencyInHoursProp() {
        return "custom.lifecycle.manager.frequency.in.hours";
    }

    /**
     * The names from here on are not in CONFIG_DEF, so they are read from the raw properties, as
     * the example does with props.getProperty for tier.backend.
     */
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
