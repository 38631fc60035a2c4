package kafka.log;

import java.io.File;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;

/**
 * The log of a partition, whose directory is named {@code <topic>-<partition>}.
 */
public class MergedLog {
    /**
     * Parses the topic partition from a log directory's name, such as "orders-3". The topic may
     * itself hold dashes; the text after the last one must be the partition number.
     */
    public static TopicPartition parseTopicPartitionName(File dir) {
        String name = dir.getName();
        int index = name.lastIndexOf('-');
        if (index <= 0) {
            throw new KafkaException("Found directory " + dir + ", '" + name + "' is not in the form of topic-partition");
        }
        try {
            return new TopicPartition(name.substring(0, index), Integer.parseInt(name.substring(index + 1)));
        } catch (NumberFormatException e) {
            throw new KafkaException("Found directory " + dir + ", '" + name + "' is not in the form of topic-partition", e);
        }
    }
}
