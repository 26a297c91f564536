/*
 * Lets callers hand strings to a background thread that writes them to the supplied Writer in the
 * order they were queued. The constructor starts the thread at once, and from then on the queue is
 * shared between write() on the caller side and Runner.run() on the thread. flush() puts a stop
 * marker on the queue, waits for the thread to end, then writes anything still queued and flushes
 * the Writer. close() only closes the Writer, so the expected order is writes, then flush, then
 * close.
 */
package org.apache.atlas.tools.pc;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncFileWriter {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncFileWriter.class);

    /**
     * Queued by flush(); when the runner takes this string it leaves its loop without writing it.
     */
    private static final String THREAD_STOP_TOKEN = "{}";
    private final Runner runner;
    private final Thread runnerTh;
    /**
     * Unbounded, so write() never blocks the caller.
     */
    private BlockingQueue<String> queue = new LinkedBlockingQueue<>();

    public AsyncFileWriter(String collectionName, String fileName, Writer writer) {
        runner = new Runner(queue, fileName, writer);
        // The thread takes the collection name, which is what the runner prints as the current
        // thread name in its log lines.
        runnerTh = new Thread(runner, collectionName);

        startRunner();
    }

    private void startRunner() {
        try {
            runnerTh.start();
        } catch (IllegalThreadStateException ex) {
            // A failed start is only logged and the constructor still returns; the finally line
            // logs "Starting" in both cases.
            LOG.info("Runner: Error: {}: Start failed!", runnerTh.getName(), ex);
        } finally {
            LOG.info("Runner: {}: Starting...", runnerTh.getName());
        }
    }

    public void write(String item) {
        // A LinkedBlockingQueue with no capacity bound accepts every non-null item; a null item
        // throws NullPointerException.
        queue.add(item);
    }

    public void flush() {
        try {
            // The marker goes behind every item already queued, so the runner writes all of those
            // before it stops.
            write(THREAD_STOP_TOKEN);

            // Waits for the runner to exit so that the drain in runner.flush() does not race with
            // the thread.
            runnerTh.join();
            runner.flush();
        } catch (InterruptedException ex) {
            // If interrupted while joining, runner.flush() is skipped and the Writer is not
            // flushed here.
            LOG.error("Interrupted: {}", runner.getFileName());
        } finally {
            LOG.info("Runner: Flush: {}: Done!", runner.getFileName());
        }
    }

    public void close() {
        // Does not stop the thread; call flush() first so queued items are written before the
        // Writer closes.
        runner.close();
    }

    private static class Runner implements Runnable {
        /**
         * Used only for progress logging: each million writes raises batches by one.
         */
        private static final int BATCH_SIZE = 1_000_000;

        private BlockingQueue<String> queue;
        private String fileName;
        private Writer writer;
        private long counter;
        private long batches;

        public Runner(BlockingQueue<String> queue, String fileName, Writer writer) {
            this.queue = queue;
            this.fileName = fileName;
            this.writer = writer;
        }

        @Override
        public void run() {
            String item = "";
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Blocks for up to five days waiting for the next item.
                    item = queue.poll(5, TimeUnit.DAYS);

                    if (item.equals(THREAD_STOP_TOKEN)) {
                        LOG.info("{}: Exiting!", Thread.currentThread().getName());
                        break;
                    }

                    writer.write(item);
                    // For example, the 1,000,000th write logs "Written: 1 (million)!" and resets
                    // counter to 0.
                    if (++counter >= BATCH_SIZE) {
                        LOG.info("Written: {} (million)!", ++batches);
                        counter = 0;
                    }
                }
            } catch (IOException ex) {
                LOG.error("Error writing: {}", item);
            } catch (InterruptedException ex) {
                LOG.error("AsyncFileWriter: {}: Interrupted!", Thread.currentThread().getName(), ex);
            } finally {
                LOG.info("AsyncFileWriter: {}: Done!", Thread.currentThread().getName());
            }
        }

        public void flush() {
            try {
                LOG.info("Flush: {}: Starting...", fileName);
                // Writes items that were left after the thread ended and skips the marker; poll()
                // here does not wait.
                while (!queue.isEmpty()) {
                    String item = queue.poll();
                    if (!THREAD_STOP_TOKEN.equals(item)) {
                        writer.write(item);
                    }
                }

                writer.flush();
            } catch (IOException ex) {
                LOG.error("Error writing: {}...", fileName, ex);
            } finally {
                LOG.info("Flush: {}: Done!", fileName);
            }
        }

        public void close() {
            try {
                writer.close();
            } catch (IOException ex) {
                LOG.error("Error: Closing: {}", fileName);
            }
        }

        public String getFileName() {
            return fileName;
        }
    }
}
