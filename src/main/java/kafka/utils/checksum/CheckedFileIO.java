package kafka.utils.checksum;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;

/**
 * Positional file access over a file channel.
 */
public class CheckedFileIO implements Closeable {
    private final FileChannel channel;

    private CheckedFileIO(FileChannel channel) {
        this.channel = channel;
    }

    public static CheckedFileIO open(Path path, OpenOption... options) throws IOException {
        return new CheckedFileIO(FileChannel.open(path, options));
    }

    public long size() throws IOException {
        return channel.size();
    }

    /**
     * Reads into the buffer from the given file position; returns the bytes read, or -1 at the
     * end of the file.
     */
    public int read(ByteBuffer buffer, long position) throws IOException {
        return channel.read(buffer, position);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
