package kafka.tier.tools;

import java.util.Properties;
import java.util.concurrent.ExecutionException;

import kafka.tier.domain.AbstractTierMetadata;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.utils.Utils;

public class RecoveryUtils {
    /** The command-line flag for a setting name. */
    public static String makeArgument(String name) {
        return "--" + name;
    }

    /**
     * A producer of raw tier topic records, configured by the producer settings among the given
     * properties.
     */
    public static Producer<byte[], byte[]> createTierTopicProducer(Properties props, String clientIdSuffix) {
        Properties producerProps = new Properties();
        for (String name : ProducerConfig.configNames()) {
            if (props.containsKey(name)) {
                producerProps.put(name, props.get(name));
            }
        }
        producerProps.putIfAbsent(ProducerConfig.CLIENT_ID_CONFIG, "recovery-" + clientIdSuffix);
        producerProps.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        producerProps.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        return new KafkaProducer<>(producerProps);
    }

    public static int getNumPartitions(Producer<byte[], byte[]> producer, String topic) {
        return producer.partitionsFor(topic).size();
    }

    /**
     * Produces the event to the tier topic partition chosen by its topic partition, so that the
     * events of one partition keep their order, and waits until it is written.
     */
    public static RecordMetadata injectTierTopicEvent(Producer<byte[], byte[]> producer, AbstractTierMetadata event,
                                                      String topic, int numPartitions)
            throws ExecutionException, InterruptedException {
        byte[] key = event.serializeKey();
        int partition = Utils.toPositive(Utils.murmur2(key)) % numPartitions;
        return producer.send(new ProducerRecord<>(topic, partition, key, event.serializeValue())).get();
    }
}
