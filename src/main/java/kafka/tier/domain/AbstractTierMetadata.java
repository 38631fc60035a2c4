package kafka.tier.domain;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import kafka.tier.TopicIdPartition;

/**
 * An event of the tier topic. Its key is the topic id partition that it concerns (topic id, then
 * partition). Its value starts with a type byte shared by all tier topic events, so a reader can
 * tell them apart, then the topic id, partition and topic name, then the event's own fields.
 * Numbers are big-endian; a string is a 2-byte length followed by its UTF-8 bytes.
 */
public abstract class AbstractTierMetadata {
    public enum Type {
        PARTITION_FORCE_RESTORE((byte) 1),
        SEGMENT_DELETE_COMPLETE((byte) 2);

        private final byte id;

        Type(byte id) {
            this.id = id;
        }
    }

    private final TopicIdPartition topicIdPartition;

    protected AbstractTierMetadata(TopicIdPartition topicIdPartition) {
        this.topicIdPartition = topicIdPartition;
    }

    public TopicIdPartition topicIdPartition() {
        return topicIdPartition;
    }

    public abstract Type type();

    /** The size in bytes of the event's own fields. */
    protected abstract int payloadSize();

    /** Writes the event's own fields. */
    protected abstract void writePayload(ByteBuffer buffer);

    public byte[] serializeKey() {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        writeUuid(buffer, topicIdPartition.topicId());
        return buffer.putInt(topicIdPartition.partition()).array();
    }

    public byte[] serializeValue() {
        ByteBuffer buffer = ByteBuffer.allocate(1 + 16 + 4 + stringSize(topicIdPartition.topic()) + payloadSize());
        buffer.put(type().id);
        writeUuid(buffer, topicIdPartition.topicId());
        buffer.putInt(topicIdPartition.partition());
        writeString(buffer, topicIdPartition.topic());
        writePayload(buffer);
        return buffer.array();
    }

    /**
     * Decodes a tier topic record's value; empty for an event type that this reader does not know.
     */
    public static Optional<AbstractTierMetadata> deserialize(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        byte typeId = buffer.get();
        UUID topicId = readUuid(buffer);
        int partition = buffer.getInt();
        TopicIdPartition topicIdPartition = new TopicIdPartition(readString(buffer), topicId, partition);
        if (typeId == Type.PARTITION_FORCE_RESTORE.id) {
            return Optional.of(TierPartitionForceRestore.read(topicIdPartition, buffer));
        } else if (typeId == Type.SEGMENT_DELETE_COMPLETE.id) {
            return Optional.of(new TierSegmentDeleteComplete(topicIdPartition, readUuid(buffer)));
        }
        return Optional.empty();
    }

    static void writeUuid(ByteBuffer buffer, UUID uuid) {
        buffer.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
    }

    static UUID readUuid(ByteBuffer buffer) {
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /** The encoded size of a string: its 2-byte length and its UTF-8 bytes. */
    static int stringSize(String value) {
        return 2 + value.getBytes(StandardCharsets.UTF_8).length;
    }

    static void writeString(ByteBuffer buffer, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        buffer.putShort((short) bytes.length).put(bytes);
    }

    static String readString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getShort()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
