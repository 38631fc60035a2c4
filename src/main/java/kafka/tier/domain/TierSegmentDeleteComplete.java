package kafka.tier.domain;

import java.nio.ByteBuffer;
import java.util.UUID;

import kafka.tier.TopicIdPartition;

/**
 * A tier topic event telling that a segment was deleted from the tier; its objects remain as
 * backups until their backup retention expires. Its own field: the segment's object id.
 */
public class TierSegmentDeleteComplete extends AbstractTierMetadata {
    private final UUID objectId;

    public TierSegmentDeleteComplete(TopicIdPartition topicIdPartition, UUID objectId) {
        super(topicIdPartition);
        this.objectId = objectId;
    }

    public UUID objectId() {
        return objectId;
    }

    @Override
    public Type type() {
        return Type.SEGMENT_DELETE_COMPLETE;
    }

    @Override
    protected int payloadSize() {
        return 16;
    }

    @Override
    protected void writePayload(ByteBuffer buffer) {
        writeUuid(buffer, objectId);
    }
}
