/*
 * Follows a file much as tail -f does: it prints at most the last ten lines, then each line
 * appended later, to the output stream, with notices going to the error stream. run starts a
 * commons-io Tailer on its own platform thread and blocks until that tailer returns, and close
 * stops it from another thread. Before following from the end, the listener's init reads the file
 * backwards in chunks. LineSplitter turns each chunk into lines, and LastLines joins a line that
 * was cut at a chunk boundary. An instance can run only once.
 */
package util.helpers.tail;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.Tailer.RandomAccessResourceBridge;
import org.apache.commons.io.input.Tailer.Tailable;
import org.apache.commons.io.input.TailerListener;
import org.apache.commons.lang3.ArrayUtils;

public final class TailerLauncher implements Runnable, AutoCloseable
{
    /**
     * Splits a byte chunk into lines at LF, CR or CRLF, scanning from the last byte to the first
     * and dropping the break bytes. One splitter serves a whole backward read, and only its first
     * call, which sees the end of the file, drops the empty line after a final break.
     */
    private static final class LineSplitter
    {
        private static final byte CR = (byte) '\r';
        private static final byte LF = (byte) '\n';

        private static final class State
        {
            private final byte[] bytes;
            private final LinkedList<byte[]> lines = new LinkedList<>();
            /**
             * Cleared by the first line ending found, so only a break at the very last byte can be
             * dropped.
             */
            private boolean ignoreBlankLineAtEnd;
            /**
             * Set just after an LF, so a CR directly before it is taken as part of a CRLF pair and
             * not as a second break.
             */
            private boolean awaitingOptionalCR = false;
            /**
             * Exclusive end index of the line being collected. It starts at the array length and
             * moves to each break found.
             */
            private int lastEnding;
            private int index;

            private State(byte[] bytes, boolean ignoreBlankLineAtEnd)
            {
                this.bytes = bytes;
                this.ignoreBlankLineAtEnd = ignoreBlankLineAtEnd;
                this.lastEnding = bytes.length;
                this.index = bytes.length - 1;
            }

            public final byte nextByte()
            {
                if (index >= 0)
                {
                    byte b = bytes[index];
                    --index;
                    return b;
                }
                throw new NoSuchElementException();
            }

            public final boolean hasNext()
            {
                if (index >= 0)
                {
                    return true;
                }
                return false;
            }

            /**
             * Ends the line that runs from just after the break byte nextByte has passed up to
             * lastEnding.
             */
            private final void endLine()
            {
                // nextByte already moved index past the break byte, so index + 2 is the first byte
                // after it.
                int newEnding = index + 2;
                // Nothing lies between this break and the previous ending, so the line is empty.
                if (newEnding == lastEnding)
                {
                    if (ignoreBlankLineAtEnd)
                    {
                        ignoreBlankLineAtEnd = false;
                    }
                    else
                    {
                        lines.push(ArrayUtils.EMPTY_BYTE_ARRAY);
                    }
                }
                else
                {
                    lines.push(Arrays.copyOfRange(bytes, newEnding, lastEnding));
                    if (ignoreBlankLineAtEnd)
                    {
                        ignoreBlankLineAtEnd = false;
                    }
                }
                // The break byte becomes the exclusive end of the line before it; e.g. in ab\ncd
                // the LF at index 2 pushes bytes 3 to 4 (cd) and sets lastEnding to 2, so the
                // final onOther copies ab.
                this.lastEnding = newEnding - 1;
            }

            public final void onLineFeed()
            {
                endLine();
                awaitingOptionalCR = true;
            }

            public final void onCarriageReturn()
            {
                if (awaitingOptionalCR)
                {
                    // Leaves the CR of a CRLF pair out of the line before it; e.g. in a\r\nb the
                    // LF sets lastEnding to 2 and this CR lowers it to 1, so that line is a.
                    lastEnding -= 1;
                    awaitingOptionalCR = false;
                }
                else
                {
                    endLine();
                }
            }

            public final void onOther()
            {
                if (awaitingOptionalCR)
                {
                    awaitingOptionalCR = false;
                }
                // The scan has just read byte 0, so everything before lastEnding is the chunk's
                // first line. When a chunk starts with a break at byte 0, the code after the loop
                // handles it instead.
                if (index == -1)
                {
                    if (lastEnding == -1)
                    {
                        lines.push(bytes);
                    }
                    else
                    {
                        lines.push(Arrays.copyOfRange(bytes, 0, lastEnding));
                    }
                }
            }

            public final List<byte[]> lines()
            {
                return lines;
            }
        }

        private boolean ignoreBlankLineAtEnd = true;

        /**
         * Returns the chunk's lines in order without break bytes, and an empty array yields no
         * lines. The flag is cleared afterwards, so later calls, which read earlier parts of the
         * file, keep the empty line after a trailing break for joinWith to merge.
         */
        public final List<byte[]> getLines(byte[] bytes)
        {
            State state = new State(bytes, ignoreBlankLineAtEnd);
            while (state.hasNext())
            {
                byte b = state.nextByte();
                switch (b)
                {
                    case LF :
                        state.onLineFeed();
                        continue;
                    case CR :
                        state.onCarriageReturn();
                        continue;
                    default :
                        state.onOther();
                        continue;
                }
            }
            // A break at the very first byte leaves an empty leading line.
            if (state.lastEnding == 0 && bytes.length > 0)
            {
                state.lines.push(ArrayUtils.EMPTY_BYTE_ARRAY);
            }
            ignoreBlankLineAtEnd = false;
            return state.lines();
        }
    }

    /**
     * Receives the Tailer callbacks and writes through the enclosing launcher's streams and failed
     * flag.
     */
    private final class SimpleTailerListener implements TailerListener
    {
        private static final int INITIAL_CHUNK_BYTE_SIZE = 10240;

        private final Charset charset;

        /**
         * Estimates the bytes still needed as average bytes per line times the lines still
         * missing, with a floor of 1024; e.g. 10240 bytes holding 4 lines with 11 wanted gives
         * 2560 * 7 = 17920.
         */
        private static final int getGuessChunkSize(int nLines, long bytesReadSoFar, int linesReadSoFar)
        {
            int guessRequiredChunkSize = (int) (bytesReadSoFar / linesReadSoFar) * (nLines - linesReadSoFar);
            return Math.max(1024, guessRequiredChunkSize);
        }

        private SimpleTailerListener(Charset charset)
        {
            this.charset = charset;
        }

        /**
         * Guarded by this listener's monitor, so the missing-file warning prints once however
         * often Tailer reports the file missing.
         */
        private boolean fileNotFound = false;

        @Override
        public final void fileNotFound()
        {
            boolean warn;
            synchronized (this)
            {
                if (fileNotFound)
                {
                    warn = false;
                }
                else
                {
                    fileNotFound = true;
                    warn = true;
                }
            }
            if (warn)
            {
                printlnErr("Warning: file does not yet exist.");
            }
        }

        @Override
        public final void fileRotated()
        {
            printlnErr("[File rotated]");
        }

        @Override
        public final void handle(Exception ex)
        {
            // Other exceptions are reported and mark the run as failed.
            if (ex instanceof InterruptedException)
            {
                printlnErr("[interrupted]");
            }
            else
            {
                // main reads this to choose the exit status.
                failed = true;
                printlnErr("Error: " + ex);
            }
        }

        @Override
        public final void handle(String line)
        {
            printlnOut(line);
        }

        @Override
        public final void init(Tailer tailer)
        {
            try
            {
                Tailable resource = tailer.getTailable();
                long size = resource.size();
                if (size == 0) // File is empty. Fast exit.
                {
                    return;
                }
                try (RandomAccessResourceBridge raf = resource.getRandomAccess("r"))
                {
                    getLastAtMost10Lines(raf, resource.size()).toStrings(charset).forEach(out::println);
                }
            }
            catch (IOException e)
            {
            }
        }

        private final LastLines getLastAtMost10Lines(RandomAccessResourceBridge raf, long byteSize) throws IOException
        {
            // Asks for eleven lines, then keeps the last ten of the result; a shorter file gives
            // all its lines.
            return getLastAtMostNLines(raf, byteSize, 0, 11, INITIAL_CHUNK_BYTE_SIZE, new LineSplitter()).trimToAtMost(10);
        }

        /**
         * Reads the chunkSize bytes that end at remainingByteSize. With more than nLines lines,
         * the first line, which may begin before the chunk, is dropped and the result counts as
         * complete. Otherwise the lines are kept with an incomplete first line and joined after
         * the lines from the earlier bytes, which are fetched with a guessed chunk size.
         */
        private final LastLines getLastAtMostNLines(RandomAccessResourceBridge raf, long remainingByteSize, long readByteSize, int nLines, int chunkSize,
                LineSplitter lineSplitter) throws IOException
        {
            if (remainingByteSize < chunkSize)
            {
                return getLastAtMostNLinesWholeFile(raf, remainingByteSize, nLines, lineSplitter);
            }

            byte[] bytes = new byte[chunkSize];
            long startPos = remainingByteSize - chunkSize;
            raf.seek(startPos);
            raf.read(bytes);

            List<byte[]> splitLinesBytes = lineSplitter.getLines(bytes);
            int readLineCount = splitLinesBytes.size();

            if (readLineCount > nLines)
            {
                return new LastLines(ImmutableList.copyOf(splitLinesBytes.subList(readLineCount - nLines, readLineCount)), true);
            }

            LastLines lines = new LastLines(splitLinesBytes, false);
            readByteSize += chunkSize;
            LastLines previous = getLastAtMostNLines(raf, remainingByteSize - chunkSize, readByteSize, nLines - readLineCount,
                    getGuessChunkSize(nLines, readByteSize, readLineCount), lineSplitter);
            return previous.joinWith(lines);
        }

        /**
         * Reads bytes 0 up to remainingByteSize, a count below the chunk size, so the int cast
         * holds. It keeps the last nLines lines, and the first kept line is complete because it
         * starts the file or follows a break.
         */
        private final LastLines getLastAtMostNLinesWholeFile(RandomAccessResourceBridge raf, long remainingByteSize, int nLines, LineSplitter lineSplitter)
                throws IOException
        {
            raf.seek(0);
            byte[] all = new byte[(int) remainingByteSize];
            raf.read(all); // TODO: If necessary, read in multiple batches starting from the end.
            List<byte[]> lines = lineSplitter.getLines(all);
            int lineCount = lines.size();
            if (lineCount > nLines)
            {
                lines = ImmutableList.copyOf(lines.subList(lineCount - nLines, lineCount));
            }
            return new LastLines(lines, true);
        }
    }

    /**
     * Lines from one contiguous byte range, in file order, with a flag telling whether the first
     * line starts at a line start or may continue from earlier bytes.
     */
    private static final class LastLines
    {
        private final List<byte[]> lines;
        private final boolean firstLineIsComplete;

        private LastLines(List<byte[]> lines, boolean firstLineIsComplete)
        {
            this.lines = lines;
            this.firstLineIsComplete = firstLineIsComplete;
        }

        public final boolean hasCompleteFirstLine()
        {
            return firstLineIsComplete;
        }

        /**
         * Appends after, the lines of the range that directly follows this one. When after starts
         * mid-line, this range's last line and after's first line are halves of one line and are
         * concatenated; e.g. [x, ab] joined with incomplete [cd, e] gives [x, abcd, e]. The result
         * keeps this range's completeness.
         */
        public final LastLines joinWith(LastLines after)
        {
            List<byte[]> newLines = new ArrayList<>();
            if (after.firstLineIsComplete)
            {
                newLines.addAll(lines);
                newLines.addAll(after.lines);
            }
            else
            {
                Iterator<byte[]> linesIter = lines.iterator();
                Iterator<byte[]> afterLinesIter = after.lines.iterator();
                while (linesIter.hasNext())
                {
                    byte[] line = linesIter.next();
                    if (linesIter.hasNext())
                    {
                        newLines.add(line);
                    }
                    else
                    {
                        byte[] afterLine = afterLinesIter.next();
                        byte[] joinedLine = Arrays.copyOf(line, line.length + afterLine.length);
                        System.arraycopy(afterLine, 0, joinedLine, line.length, afterLine.length);
                        newLines.add(joinedLine);
                    }
                }
                while (afterLinesIter.hasNext())
                {
                    newLines.add(afterLinesIter.next());
                }
            }
            return new LastLines(newLines, firstLineIsComplete);
        }

        /**
         * Keeps the last maxSize lines. The first kept line follows a dropped line's break, so it
         * is complete.
         */
        public final LastLines trimToAtMost(int maxSize)
        {
            int size = lines.size();
            if (size <= maxSize)
            {
                return this;
            }
            return new LastLines(ImmutableList.copyOf(lines.subList(size - maxSize, size)), true);
        }

        public final Stream<String> toStrings(Charset charset)
        {
            return lines.stream().map(ByteBuffer::wrap).map(charset::decode).map(CharBuffer::toString);
        }
    }

    /**
     * Takes a file path and an optional charset name, with UTF-8 as the default. A missing or
     * empty path exits with -1 and no message, and the exit status is -1 when the listener has
     * recorded an error.
     */
    public static final void main(String[] args)
    {
        if (args.length == 0)
        {
            System.exit(-1);
            return;
        }
        if (args[0].isEmpty())
        {
            System.exit(-1);
            return;
        }
        Charset charset;
        if (args.length > 1 && !args[1].isEmpty())
        {
            try
            {
                charset = Charset.forName(args[1]);
            }
            catch (UnsupportedCharsetException e)
            {
                System.err.println("Unrecognized/unsupported charset '" + args[1] + "'");
                System.exit(-1);
                return;
            }
        }
        else
        {
            charset = StandardCharsets.UTF_8;
        }
        TailerLauncher tail = createInstance(new File(args[0]), charset);
        tail.run();
        System.exit(tail.failed ? -1 : 0);
    }

    public static final TailerLauncher createInstance(File file, Charset charset)
    {
        return createInstance(file, charset, System.out, System.err);
    }

    public static final TailerLauncher createInstance(File file, Charset charset, PrintStream out, PrintStream err)
    {
        return new TailerLauncher(file, charset, out, err);
    }

    /**
     * Starts a platform thread that runs the Tailer in the constructor, and counts the latch down
     * when that run returns, so callers can wait for it.
     */
    private static final class TailerWrapper implements AutoCloseable
    {
        private final Tailer tailer;
        private final CountDownLatch done;
        private final Thread thread;

        private TailerWrapper(Tailer tailer)
        {
            this.tailer = tailer;
            this.done = new CountDownLatch(1);
            this.thread = Thread.ofPlatform().start(this::wrappedRun);
        }

        @Override
        public final void close()
        {
            // The interrupt wakes the thread from a wait, so it can see that the tailer was
            // closed.
            tailer.close();
            thread.interrupt();
        }

        public final void waitForCompletion() throws InterruptedException
        {
            done.await();
        }

        private final void wrappedRun()
        {
            tailer.run();
            done.countDown();
        }
    }

    private final File file;
    private final Charset charset;
    private final PrintStream out;
    private final PrintStream err;
    private TailerWrapper wrapper;
    /**
     * The listener writes this on the tailer thread and it is read after run returns, hence
     * volatile.
     */
    private volatile boolean failed = false;

    private TailerLauncher(File file, Charset charset, PrintStream out, PrintStream err)
    {
        this.file = file;
        this.charset = charset;
        this.out = out;
        this.err = err;
    }

    @Override
    public final void run()
    {
        // The check and the start share the monitor that close also takes, so two concurrent runs
        // cannot both start a tailer.
        synchronized (this)
        {
            if (wrapper != null)
            {
                throw new IllegalStateException("Already started.");
            }
            wrapper = new TailerWrapper(createTailer());
        }
        // Waits outside the monitor, so close can take it and stop the tailer meanwhile. An
        // interrupt of this thread ends the wait but leaves the tailer running.
        try
        {
            wrapper.waitForCompletion();
        }
        catch (InterruptedException e)
        {
        }
    }

    @Override
    public final synchronized void close()
    {
        // Before run this does nothing, and a later run still starts normally.
        if (wrapper != null)
        {
            wrapper.close();
        }
    }

    final void printlnOut(String msg)
    {
        out.println(msg);
    }

    final void printlnErr(String msg)
    {
        err.println(msg);
    }

    /**
     * Polls every second and closes and reopens the file between reads. It starts at the current
     * end because init has already printed the last lines, and it leaves starting the thread to
     * TailerWrapper.
     */
    private final Tailer createTailer()
    {
        return Tailer.builder().setFile(file).setCharset(charset).setTailerListener(new SimpleTailerListener(charset)).setDelayDuration(Duration.ofSeconds(1))
                .setReOpen(true).setTailFromEnd(true).setStartThread(false).get();
    }
}
