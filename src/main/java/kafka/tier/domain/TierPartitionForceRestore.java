/*
 * Serializes and parses the force-restore tier event. writePayload lays out the event's own
 * fields, payloadSize gives their byte count, and the static read parses the same layout back,
 * given the topic partition from its caller. The three must agree on field order and widths, or
 * every field after a mismatch is misread.
 */
package kafka.tier.domain;

import java.nio.ByteBuffer;
import java.util.UUID;

import kafka.tier.TopicIdPartition;

import org.apache.kafka.server.common.OffsetAndEpoch;

/**
 * A tier topic event that makes the replicas of a partition restore their tier partition state
 * from the snapshot stored under the restore id. Its own fields: restore id, start offset, end
 * offset, local materialized offset and epoch, content MD5 and the freeze flag (one byte).
 */
public class TierPartitionForceRestore extends AbstractTierMetadata {
    private final UUID restoreId;
    private final long startOffset;
    private final long endOffset;
    private final OffsetAndEpoch offsetAndEpoch;
    private final String contentHash;
    private final Boolean freezeMergedLogStartOffset;

    public TierPartitionForceRestore(TopicIdPartition topicIdPartition, UUID restoreId, long startOffset, long endOffset,
                                     OffsetAndEpoch offsetAndEpoch, String contentHash, Boolean freezeMergedLogStartOffset) {
        super(topicIdPartition);
        this.restoreId = restoreId;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.offsetAndEpoch = offsetAndEpoch;
        this.contentHash = contentHash;
        this.freezeMergedLogStartOffset = freezeMergedLogStartOffset;
    }

    /**
     * Fields are read in exactly the order writePayload writes them; changing one method without
     * the other shifts every later field.
     */
    static TierPartitionForceRestore read(TopicIdPartition topicIdPartition, ByteBuffer buffer) {
        UUID restoreId = readUuid(buffer);
        long startOffset = buffer.getLong();
        long endOffset = buffer.getLong();
        // Java evaluates arguments left to right, so the 8-byte offset is read before the 4-byte
        // epoch, which matches the order writePayload uses.
        OffsetAndEpoch offsetAndEpoch = new OffsetAndEpoch(buffer.getLong(), buffer.getInt());
        // Any nonzero flag byte reads as true, though writePayload only ever writes 0 or 1.
        return new TierPartitionForceRestore(topicIdPartition, restoreId, startOffset, endOffset, offsetAndEpoch,
            readString(buffer), buffer.get() != 0);
    }

    public UUID restoreId() {
        return restoreId;
    }

    @Override
    public Type type() {
        return Type.PARTITION_FORCE_RESTORE;
    }

    @Override
    protected int payloadSize() {
        // Restore id 16, start and end offsets 8 each, materialized offset 8, epoch 4, then the
        // encoded hash and 1 flag byte: 45 bytes plus the hash's encoded size.
        return 16 + 8 + 8 + 8 + 4 + stringSize(contentHash) + 1;
    }

    @Override
    protected void writePayload(ByteBuffer buffer) {
        writeUuid(buffer, restoreId);
        buffer.putLong(startOffset).putLong(endOffset);
        buffer.putLong(offsetAndEpoch.offset()).putInt(offsetAndEpoch.leaderEpoch());
        writeString(buffer, contentHash);
        buffer.put((byte) (freezeMergedLogStartOffset ? 1 : 0));
    }

    @Override
    public String toString() {
        return "TierPartitionForceRestore(" +
            "topicIdPartition=" + topicIdPartition() +
            ", restoreId=" + restoreId +
            ", startOffset=" + startOffset +
            ", endOffset=" + endOffset +
            ", offsetAndEpoch=" + offsetAndEpoch +
            ", contentHash=" + contentHash +
            ", freezeMergedLogStartOffset=" + freezeMergedLogStartOffset +
            ")";
    }
}
