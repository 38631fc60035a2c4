package kafka.tier.topic;

/**
 * The tier topic, which carries the tier metadata events of every tiered partition.
 */
public class TierTopic {
    private static final String TIER_TOPIC_BASE_NAME = "_tier_topic";

    /**
     * The tier topic's name within a namespace; an empty namespace gives the base name.
     */
    public static String topicName(String namespace) {
        return namespace.isEmpty() ? TIER_TOPIC_BASE_NAME : TIER_TOPIC_BASE_NAME + "_" + namespace;
    }
}
