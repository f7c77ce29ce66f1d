/*
 * Implements a disk-backed FIFO of byte-array events over a ring of fixed-size, memory-mapped
 * segment files named "<n>.segment" under one directory. Each record is a 4-byte length followed
 * by its bytes, and Integer.MIN_VALUE marks the end of written data. The writer and reader each
 * keep a segment and an offset. When the writer fills a segment it moves to the next one, and if
 * it lands on the reader's segment it pushes the reader forward, counting those unread events as
 * dropped. Positions and the pending count are saved to a "bookmarks" file. A "lock" file tells
 * load whether the last run closed cleanly. Callers set the segment count and name, then call load
 * or init before put and get.
 */
package com.ixnemex.eventbus;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class EventStore {

    private final static Logger LOGGER = new Logger(EventStore.class, "event-bus", "Event Store");

    /**
     * Fixed at construction from the deployment type. A record needs its length plus 8 bytes of
     * space: its own length slot and the following end-marker slot.
     */
    private final int segmentSize;

    private final String path;

    /**
     * The number of segment files in the ring. Both segment indexes wrap to 0 when they reach this
     * value.
     */
    private int segments;

    private String name;

    /**
     * The reader and writer mappings are separate and may point at the same segment file at the
     * same time.
     */
    private MappedByteBuffer reader;

    private MappedByteBuffer writer;

    private int readingOffset;

    /**
     * After every write this points just past the end marker, so writingOffset - 4 is the slot
     * where the next record's length goes.
     */
    private int writingOffset;

    private int writingSegment;

    private int readingSegment;

    private FileChannel readerChannel;

    private FileChannel writerChannel;

    /**
     * Per-segment counts of events written but not yet read. The total across segments is what
     * save persists.
     */
    private int[] pendingEvents;

    /**
     * Per-segment cumulative counts of events counted as lost when a segment was overwritten or
     * skipped.
     */
    private int[] droppedEvents;

    protected EventStore(final String path) {

        this.path = path;

        // segment size grows with the deployment type: 32, 64, 128 or 256 MB
        switch (MotadataConfigUtil.getDeploymentType()) {

            case 0 -> this.segmentSize = 33554432;

            case 1 -> this.segmentSize = 67108864;

            case 2 -> this.segmentSize = 134217728;

            case 3 -> this.segmentSize = 268435456;

            default -> this.segmentSize = 33554432;
        }

    }

    /**
     * Compresses the encoded JSON and stores it as a byte-array event.
     */
    protected void put(final JsonObject event) throws Exception {

        this.put(CodecUtil.compress(event.encode()));
    }

    /**
     * Errors are logged rather than thrown, including the "writer is null" check below. A caller
     * cannot tell whether the event was stored.
     */
    protected void put(final byte[] event) throws Exception {

        try {

            if (this.writer == null) {

                throw new Exception("writer is null...");

            }

            // The record does not fit in the current segment. For example, with 33554432-byte
            // segments, writingOffset 33554400 and a 40-byte event, 33554400 + 40 + 4 = 33554444
            // exceeds the size, so the writer moves on.
            if (this.writingOffset + event.length + 4 > this.segmentSize) {

                this.writer.clear();

                this.writerChannel.close();

                // Events still pending in the segment being left are added to its dropped count.
                this.droppedEvents[this.writingSegment] = this.droppedEvents[this.writingSegment] + this.pendingEvents[this.writingSegment];

                this.writingSegment = this.writingSegment + 1;

                if (this.writingSegment == this.segments) {

                    this.writingSegment = 0;

                }

                // If the writer has lapped into the reader's segment, the reader is moved one
                // segment ahead, and whatever it had not read there is skipped.
                if (this.writingSegment == this.readingSegment) {

                    this.rolloverReadingSegment();
                }

                // The new segment starts empty, so its pending count restarts at 0.
                this.pendingEvents[this.writingSegment] = 0;

                if (CommonUtil.debugEnabled()) {

                    LOGGER.debug(String.format("rollover writing segment %s due to segment size overlapped...", name));
                }

                var file = new File(this.path + GlobalConstants.PATH_SEPARATOR + this.writingSegment + ".segment");

                this.writerChannel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE,
                        StandardOpenOption.READ);

                // Mapping READ_WRITE over segmentSize bytes enlarges the file to that size if it
                // is smaller.
                this.writer = this.writerChannel.map(FileChannel.MapMode.READ_WRITE, 0L, this.segmentSize);

                this.writingOffset = 0;

                // Integer.MIN_VALUE marks the end of the written events
                this.writer.putInt(this.writingOffset, Integer.MIN_VALUE);

                // The marker sits at offset 0 and the writer now points at 4. The next record's
                // length overwrites the marker.
                this.writingOffset = this.writingOffset + 4;

                // The recursive call writes into the fresh segment. It relies on the event fitting
                // there, which requires length + 8 bytes to be no more than segmentSize.
                this.put(event);


            } else {

                // With the writer in a different segment from the reader, the record is appended
                // without any check against the read position.
                if (this.writingSegment != this.readingSegment) {

                    // The length goes into the slot that held the old end marker, and a new marker
                    // is written after the event bytes.
                    this.writer.putInt(this.writingOffset - 4, event.length);

                    this.writer.put(this.writingOffset, event);

                    this.writingOffset = this.writingOffset + event.length;

                    this.writer.putInt(this.writingOffset, Integer.MIN_VALUE);

                    this.writingOffset = this.writingOffset + 4;

                    this.pendingEvents[this.writingSegment] = this.pendingEvents[this.writingSegment] + 1;

                } else {

                    // In the same segment, a writer position behind the reader means the writer is
                    // about to overwrite records from an earlier lap. Those records are counted as
                    // dropped, and the reader jumps to the next segment.
                    if (this.writingOffset < this.readingOffset) {

                        this.droppedEvents[this.writingSegment] = this.droppedEvents[this.writingSegment] + this.pendingEvents[this.writingSegment];

                        this.pendingEvents[this.writingSegment] = 0;

                        this.rolloverReadingSegment();

                        if (CommonUtil.debugEnabled()) {

                            LOGGER.debug(String.format("rollover reading segment %s due to slow reading...", name));
                        }

                    }

                    this.writer.putInt(this.writingOffset - 4, event.length);

                    this.writer.put(this.writingOffset, event);

                    this.writingOffset = this.writingOffset + event.length;

                    this.writer.putInt(this.writingOffset, Integer.MIN_VALUE);

                    this.writingOffset = this.writingOffset + 4;

                    this.pendingEvents[this.writingSegment] = this.pendingEvents[this.writingSegment] + 1;


                }

            }

        } catch (Exception exception) {

            LOGGER.error(exception);
        }

    }

    /**
     * Returns the next event, or null when nothing is ready. Errors during the read are logged as
     * a corrupted event and also yield null.
     */
    protected byte[] get() throws Exception {

        byte[] event = null;

        try {

            if (this.reader != null) {

                // In the shared segment, only offsets below the writer's position hold complete
                // records.
                if (this.readingSegment == this.writingSegment) {

                    if (this.readingOffset < this.writingOffset) {

                        event = this.readBytes();
                    }

                } else {

                    event = this.readBytes();

                    // In an older segment, a null from readBytes means the end marker was reached.
                    // The reader therefore moves on and retries in the next segment.
                    if (event == null) {

                        if (CommonUtil.debugEnabled()) {

                            LOGGER.debug(String.format("rollover reading segment %s due to read segment end of the file...", name));
                        }

                        this.rolloverReadingSegment();

                        // Recursion stops once the reader reaches the writer's segment or finds a
                        // record.
                        event = this.get();
                    }

                }

            }
        } catch (Exception exception) {

            LOGGER.warn(String.format("corrupted event received in %s", name));

            LOGGER.error(exception);
        }

        return event;

    }

    /**
     * Must be called before init or load, because it allocates the per-segment counters that both
     * methods index.
     */
    protected EventStore setMaxSegments(final int maxSegments) {

        this.segments = maxSegments;

        this.pendingEvents = new int[maxSegments];

        this.droppedEvents = new int[maxSegments];

        return this;
    }

    protected EventStore setStoreName(final String name) {

        this.name = name;

        return this;
    }

    /**
     * Creates any missing segment files but does not clear existing ones. Writing the end marker
     * at offset 0 makes any earlier contents of segment 0 unreachable.
     */
    private void createOrOpenStore() {

        try {

            for (var i = 0; i < this.segments; i++) {

                var file = new File(this.path + GlobalConstants.PATH_SEPARATOR + i + ".segment");

                if (!file.exists()) {

                    file.createNewFile();
                }
            }

            var file = new File(this.path + GlobalConstants.PATH_SEPARATOR + "0.segment");

            this.writerChannel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.READ);

            this.writer = this.writerChannel.map(FileChannel.MapMode.READ_WRITE, 0L, this.segmentSize);

            this.writingSegment = 0;

            this.writer.putInt(0, Integer.MIN_VALUE);

            // The writer ends at offset 4 only because writingOffset is still 0 on a newly
            // constructed store.
            this.writingOffset = this.writingOffset + 4;


            // The reader is a separate read-only mapping of the same segment 0 file, starting at
            // offset 0 where the first length will be written.
            this.readerChannel = FileChannel.open(file.toPath(), StandardOpenOption.READ);

            this.reader = this.readerChannel.map(FileChannel.MapMode.READ_ONLY, 0L, this.segmentSize);

            this.readingSegment = 0;

            this.readingOffset = 0;

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    // bookmarks have the form <segment>_<offset>
    protected int init(final String readingBookmark, final String writingBookmark, int pendingEvents) throws Exception {

        try {

            // A non-positive segment count is raised to 1 here, but the counter arrays keep the
            // size given to setMaxSegments.
            if (this.segments <= 0) {

                this.segments = 1;
            }

            // The name must be set beforehand. A null name throws here, is caught, and is rethrown
            // as the open failure below.
            if (this.name.trim().isEmpty()) {

                throw new Exception("store name can not be blank...");
            }

            // Bookmarks are used only if the reading offset is at least 0, the writing offset is
            // above 0, and pendingEvents is above 0. Otherwise the store starts fresh. A bookmark
            // without "_" fails on index [1] and ends in the rethrown exception.
            if (!CommonUtil.isNullOrEmpty(readingBookmark) && CommonUtil.getInteger(readingBookmark.split("_")[1]) >= 0
                    && !CommonUtil.isNullOrEmpty(writingBookmark) && CommonUtil.getInteger(writingBookmark.split("_")[1]) > 0
                    && pendingEvents > 0) {

                this.readingSegment = CommonUtil.getInteger(readingBookmark.split("_")[0]);

                var readerFile = new File(this.path + GlobalConstants.PATH_SEPARATOR
                        + readingBookmark.split("_")[0] + ".segment");

                this.readerChannel = FileChannel.open(readerFile.toPath(), StandardOpenOption.READ);

                this.reader = this.readerChannel.map(FileChannel.MapMode.READ_ONLY, 0L, this.segmentSize);

                this.readingOffset = CommonUtil.getInteger(readingBookmark.split("_")[1]);

                this.writingSegment = CommonUtil.getInteger(writingBookmark.split("_")[0]);

                var writerFile = new File(this.path + GlobalConstants.PATH_SEPARATOR
                        + writingBookmark.split("_")[0] + ".segment");

                this.writerChannel = FileChannel.open(writerFile.toPath(), StandardOpenOption.WRITE, StandardOpenOption.READ);

                this.writer = this.writerChannel.map(FileChannel.MapMode.READ_WRITE, 0L, this.segmentSize);

                this.writingOffset = CommonUtil.getInteger(writingBookmark.split("_")[1]);

                // The whole restored pending count is charged to the writing segment.
                this.pendingEvents[this.writingSegment] = pendingEvents;

            } else {

                // For a fresh start the returned pending count is reset to 0.
                this.createOrOpenStore();

                pendingEvents = 0;
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);

            throw new Exception(String.format("failed to open segment %s...", name));
        }

        return pendingEvents;
    }

    protected void init() throws Exception {

        this.init(null, null, 0);

    }

    /**
     * Restores the store from saved bookmarks when possible, otherwise starts a fresh store and
     * saves its bookmarks immediately. Returns the restored pending count, or 0. Errors are logged
     * and also return 0.
     */
    protected long load() throws Exception {

        var pendingEvents = 0L;

        try {

            var initializeState = false;

            var lockFile = new File(this.path + GlobalConstants.PATH_SEPARATOR + "lock");

            var bookmarkFile = new File(this.path + GlobalConstants.PATH_SEPARATOR + "bookmarks");

            // bookmarks are only trusted when the previous run closed the store cleanly (no lock file left behind)
            if (bookmarkFile.exists() && !lockFile.exists()) {

                var buffer = Bootstrap.vertx().fileSystem().readFileBlocking(this.path + GlobalConstants.PATH_SEPARATOR + "bookmarks");

                if (buffer != null && buffer.length() > 0) {

                    initializeState = true;

                    // Splits the saved text "<read>_|@#|_<write>_|@#|_<pending>" on the separator,
                    // with the pipe characters escaped for the regex. A missing third part means 0
                    // pending events.
                    final var split = CommonUtil.getString(buffer).split("_\\|@#\\|_");

                    pendingEvents = this.init(split[0], split[1], split.length > 2 ? CommonUtil.getInteger(split[2]) : 0);

                    LOGGER.debug(String.format("initialize event store %s... with pending events %s ", name, pendingEvents));
                }

            }

            // The lock file exists from here until close deletes it. A crash leaves it behind, and
            // the next load then ignores the bookmarks.
            if (!lockFile.exists()) {

                lockFile.createNewFile();
            }

            if (!initializeState) {

                this.init();

                this.save();

                LOGGER.debug(String.format("initialize event store %s...", name));
            }

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

        return pendingEvents;
    }

    /**
     * Moves the reader to the start of the next segment in the ring, wrapping to 0. Anything left
     * unread in the old segment is abandoned.
     */
    private void rolloverReadingSegment() {

        try {

            this.reader.clear();

            this.readerChannel.close();

            this.readingSegment = this.readingSegment + 1;

            if (this.readingSegment == this.segments) {

                this.readingSegment = 0;
            }

            if (CommonUtil.debugEnabled()) {

                LOGGER.debug(String.format("rollover reading segment %s...", name));
            }

            var file = new File(this.path + GlobalConstants.PATH_SEPARATOR + this.readingSegment + ".segment");

            this.readerChannel = FileChannel.open(file.toPath(), StandardOpenOption.READ);

            this.reader = this.readerChannel.map(FileChannel.MapMode.READ_ONLY, 0L, this.segmentSize);

            this.readingOffset = 0;

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }

    }

    /**
     * Returns null without moving the reader when the length slot holds the end marker or any
     * non-positive value.
     */
    private byte[] readBytes() {

        byte[] event = null;

        final var length = this.reader.getInt(this.readingOffset);

        if (length > 0) {

            this.readingOffset = this.readingOffset + 4;

            event = new byte[length];

            this.reader.get(this.readingOffset, event, 0, length);

            this.readingOffset = this.readingOffset + length;

            // Each record read lowers its segment's pending count, which save then reflects.
            this.pendingEvents[this.readingSegment] = this.pendingEvents[this.readingSegment] - 1;


        }

        return event;

    }

    /**
     * The bookmark form is "<segment>_<offset>", the same form init parses.
     */
    protected String getReadingBookmark() {

        return this.readingSegment + "_" + this.readingOffset;
    }

    protected String getWritingBookmark() {

        return this.writingSegment + "_" + this.writingOffset;
    }

    /**
     * Sums the pending counts across all segments.
     */
    protected int getPendingEvents() {

        return Arrays.stream(this.pendingEvents).sum();
    }

    protected int getDroppedEvents() {

        return Arrays.stream(this.droppedEvents).sum();
    }

    /**
     * Overwrites the bookmarks file synchronously with the current read position, write position
     * and pending total.
     */
    protected void save() {

        Bootstrap.vertx().fileSystem().writeFileBlocking(this.path + GlobalConstants.PATH_SEPARATOR + "bookmarks", Buffer.buffer(this.getReadingBookmark() + "_|@#|_" + this.getWritingBookmark()
                + "_|@#|_" + this.getPendingEvents()));

    }

    /**
     * Deleting the lock marks a clean shutdown, so the next load trusts the bookmarks. Bookmarks
     * are not saved here.
     */
    protected void close() throws Exception {

        this.readerChannel.close();

        this.writerChannel.close();

        if (new File(this.path + GlobalConstants.PATH_SEPARATOR + "lock").exists()) {

            Bootstrap.vertx().fileSystem().deleteBlocking(this.path + GlobalConstants.PATH_SEPARATOR + "lock");

        }

    }

}
