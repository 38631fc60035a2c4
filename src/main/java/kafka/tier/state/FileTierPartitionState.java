package kafka.tier.state;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;

import kafka.utils.checksum.CheckedFileIO;

/**
 * The tier partition state of a partition, kept in a file that starts with a {@link Header}.
 */
public class FileTierPartitionState {
    /**
     * Reads the header at the start of the file; empty when the file is too short to hold one.
     */
    public static Optional<Header> readHeader(CheckedFileIO fileChannel) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Header.SIZE);
        while (buffer.hasRemaining()) {
            if (fileChannel.read(buffer, buffer.position()) < 0) {
                return Optional.empty();
            }
        }
        buffer.flip();
        return Optional.of(Header.read(buffer));
    }
}
