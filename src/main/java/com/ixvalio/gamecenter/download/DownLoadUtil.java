/*
 * One worker thread runs download(). It prepares the ranges when there is no length yet or the
 * last run finished, then starts one thread per range and waits for all of them. Each range thread
 * resumes at begin plus its done count, and progress adds the bytes under the object's lock. After
 * each round the worker ends if the file is complete or running is off; otherwise, after a start()
 * that came meanwhile, it runs another round. Ranges, counts and length stay on the object between
 * runs, which is how a paused download resumes.
 */
package com.ixvalio.gamecenter.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url into dirPath/fileName over several threads, each fetching its own byte range.
 * pause() stops the threads; a later start() goes on from where each of them stopped. A failed
 * connection stops the download like a pause. The listener is called on the download threads.
 */
public class DownLoadUtil {

    public interface OnDownloadListener {
        void downloadStart(int length);

        void downloadProgress(int current);

        void downloadEnd();

        void downloadPause();
    }

    private final int threadCount;
    private final File file;
    private final String url;
    private OnDownloadListener listener;

    /**
     * Stays -1 until prepare reads a length, and download prepares again while it is negative.
     */
    private int length = -1;
    /** per thread: first byte, last byte and bytes written so far */
    private long[] begin, end, done;
    /**
     * Bytes written over all ranges; it equals length once every range is done.
     */
    private int current;

    /**
     * volatile so that range threads see pause() at their next read. Any range thread that fails
     * also clears it, which stops the others.
     */
    private volatile boolean running;
    private Thread worker;

    public DownLoadUtil(int threadCount, String dirPath, String fileName, String url, Context context) {
        this.threadCount = threadCount;
        this.file = new File(dirPath, fileName);
        this.url = url;
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Starts or resumes the download; does nothing while it runs. After a finished download it
     * starts again from the first byte.
     */
    public synchronized void start() {
        // running is set before the check, so a start() during a round's wind-down keeps the live
        // worker going instead of making a second one. This and the worker's check both hold the
        // object's lock.
        running = true;
        if (worker == null) {
            worker = new Thread() {
                @Override
                public void run() {
                    download();
                }
            };
            worker.start();
        }
    }

    public void pause() {
        running = false;
    }

    private void download() {
        boolean finished = false;
        try {
            // After a pause, length is set and current falls short of it, so the ranges and done
            // counts carry over. After a finished run, current equals length and prepare resets
            // everything.
            if (length < 0 || current == length) {
                prepare();
            }
            // The listener must be set before start(), because it is called here without a null
            // check.
            listener.downloadStart(length);
            while (!finished) {
                Thread[] threads = new Thread[threadCount];
                for (int i = 0; i < threadCount; i++) {
                    final int part = i;
                    threads[i] = new Thread() {
                        @Override
                        public void run() {
                            try {
                                loadPart(part);
                            } catch (IOException e) {
                                e.printStackTrace();
                                running = false;
                            }
                        }
                    };
                    threads[i].start();
                }
                for (Thread thread : threads) {
                    // join can throw InterruptedException, which the outer catch reports as a
                    // pause.
                    thread.join();
                }
                // current is read only after every range thread has joined, so all of this round's
                // progress is counted.
                finished = current == length;
                synchronized (this) {
                    // a start() that came while the threads were stopping carries on
                    if (finished || !running) {
                        worker = null;
                        running = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure outside the range threads, e.g. no content length in prepare or an
            // interrupted join, ends the run and is reported as a pause.
            e.printStackTrace();
            synchronized (this) {
                worker = null;
                running = false;
            }
        }
        if (finished) {
            listener.downloadEnd();
        } else {
            listener.downloadPause();
        }
    }

    /** Reads the length, splits it into one range per thread and sizes the file. */
    private void prepare() throws IOException {
        // a GET whose body is left unread: not every server leaves the body out of a HEAD answer
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // getContentLength gives -1 when the server sends no length, which ends the run here.
        int total = conn.getContentLength();
        conn.disconnect();
        if (total < 0) {
            throw new IOException("no length for " + url);
        }
        begin = new long[threadCount];
        end = new long[threadCount];
        done = new long[threadCount];
        // The bytes are split evenly and the last range takes the remainder. 10 bytes over 3
        // threads gives block 3 and ranges 0-2, 3-5 and 6-9. With 2 bytes over 3 threads, block is
        // 0, so the first two ranges are 0 to -1 and empty, and the last is 0-1.
        long block = total / threadCount;
        for (int i = 0; i < threadCount; i++) {
            begin[i] = i * block;
            end[i] = i == threadCount - 1 ? total - 1 : (i + 1) * block - 1;
        }
        file.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // The file is sized to the full length up front, so each range can seek to its own offset
        // and write in any order.
        raf.setLength(total);
        raf.close();
        // current and the fresh done array start at zero, so a restart after a finished run counts
        // from the first byte.
        current = 0;
        length = total;
    }

    private void loadPart(int i) throws IOException {
        // Resumes where this range stopped, and a range that is complete or empty makes no
        // request.
        long from = begin[i] + done[i];
        if (from > end[i]) {
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The range end is inclusive, so bytes=0-2 asks for three bytes.
        conn.setRequestProperty("Range", "bytes=" + from + "-" + end[i]);
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            // Only 206 is accepted. A 200 would carry the whole file from byte 0, which would then
            // be written at this range's offset.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("no range from " + url + ": " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            raf.seek(from);
            byte[] buffer = new byte[8192];
            int n;
            // running is checked before each read, so a pause stops within one buffer. The bytes
            // already written are counted in done, and the next run asks only for the rest.
            while (running && (n = in.read(buffer)) != -1) {
                raf.write(buffer, 0, n);
                // done[i] is touched only by the thread for range i, while current is shared and
                // so is updated under the lock in progress.
                done[i] += n;
                progress(n);
            }
            in.close();
        } finally {
            raf.close();
            conn.disconnect();
        }
    }

    /**
     * Synchronized so that adds from concurrent range threads are not lost. The listener gets the
     * running total on whichever range thread made the call.
     */
    private synchronized void progress(int n) {
        current += n;
        listener.downloadProgress(current);
    }
}
