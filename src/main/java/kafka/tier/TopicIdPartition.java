/*
 * Pairs a topic name, its topic id and a partition number as one value. Equality and hashing use
 * all three, so a topic recreated under the same name with a new id is a different key.
 */
package kafka.tier;

import java.util.Objects;
import java.util.UUID;

/**
 * A topic partition together with the id of its topic.
 */
public class TopicIdPartition {
    private final String topic;
    private final UUID topicId;
    private final int partition;

    public TopicIdPartition(String topic, UUID topicId, int partition) {
        this.topic = topic;
        this.topicId = topicId;
        this.partition = partition;
    }

    public String topic() {
        return topic;
    }

    public UUID topicId() {
        return topicId;
    }

    public int partition() {
        return partition;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TopicIdPartition)) return false;
        TopicIdPartition other = (TopicIdPartition) o;
        // Both topic and topicId must be non-null, or this throws a NullPointerException.
        return partition == other.partition && topic.equals(other.topic) && topicId.equals(other.topicId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, topicId, partition);
    }

    @Override
    public String toString() {
        // Gives "orders-3(" followed by the topic id and ")" for topic orders, partition 3.
        return topic + "-" + partition + "(" + topicId + ")";
    }
}
