package kafka.tier.state;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.kafka.server.common.OffsetAndEpoch;

/**
 * The header at the start of a tier partition state file. Its layout, big-endian:
 * <pre>
 * offset  size  field
 *  0      16    topic id (most significant 8 bytes, then least significant 8 bytes)
 * 16       1    status (the id of a TierPartitionStatus: 0 ONLINE, 1 ERROR, 2 FROZEN_LOG_START_OFFSET)
 * 17       8    start offset
 * 25       8    end offset
 * 33       8    local materialized offset
 * 41       4    local materialized epoch
 * </pre>
 * {@link #SIZE} bytes in all; the state's entries follow.
 */
public class Header {
    public static final int SIZE = 45;

    private final UUID topicId;
    private final TierPartitionStatus status;
    private final long startOffset;
    private final long endOffset;
    private final OffsetAndEpoch localMaterializedOffsetAndEpoch;

    public Header(UUID topicId, TierPartitionStatus status, long startOffset, long endOffset,
                  OffsetAndEpoch localMaterializedOffsetAndEpoch) {
        this.topicId = topicId;
        this.status = status;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.localMaterializedOffsetAndEpoch = localMaterializedOffsetAndEpoch;
    }

    /**
     * Reads a header from the buffer's position on.
     */
    static Header read(ByteBuffer buffer) {
        UUID topicId = new UUID(buffer.getLong(), buffer.getLong());
        TierPartitionStatus status = TierPartitionStatus.forId(buffer.get());
        long startOffset = buffer.getLong();
        long endOffset = buffer.getLong();
        return new Header(topicId, status, startOffset, endOffset, new OffsetAndEpoch(buffer.getLong(), buffer.getInt()));
    }

    public UUID topicId() {
        return topicId;
    }

    public TierPartitionStatus status() {
        return status;
    }

    public long startOffset() {
        return startOffset;
    }

    public long endOffset() {
        return endOffset;
    }

    public OffsetAndEpoch localMaterializedOffsetAndEpoch() {
        return localMaterializedOffsetAndEpoch;
    }

    @Override
    public String toString() {
        return "Header(topicId=" + topicId +
            ", status=" + status +
            ", startOffset=" + startOffset +
            ", endOffset=" + endOffset +
            ", localMaterializedOffsetAndEpoch=" + localMaterializedOffsetAndEpoch +
            ")";
    }
}
