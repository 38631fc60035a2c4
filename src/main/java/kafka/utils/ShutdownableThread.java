package kafka.utils;

/**
 * A thread that calls doWork until it is shut down; shutdown waits for it to end.
 */
public abstract class ShutdownableThread extends org.apache.kafka.server.util.ShutdownableThread {
    public ShutdownableThread(String name, boolean isInterruptible) {
        super(name, isInterruptible);
    }

    @Override
    public void shutdown() {
        try {
            super.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
