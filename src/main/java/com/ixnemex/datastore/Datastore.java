/*
 * Buffers JSON events on disk in one append-only file per minute, each record being a 4-byte
 * length followed by the compressed event, and returns them oldest minute first. put appends to
 * the file for the event's minute. get reads the next record from the earliest open file and
 * deletes a file once its reader reaches the end. A bookmarks file maps each minute to its pending
 * count and read offset. save writes it, close saves and then releases the streams, and load or
 * load(timestamp) reopen files at their saved offsets. put and get share one buffer and one map.
 */
package com.ixnemex.datastore;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.ByteUtil;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class Datastore {

  private static final Logger LOGGER = new Logger(Datastore.class, "event-bus", "Datastore");
  private final String path;
  private final Calendar calendar;
  /**
   * Open files keyed by minute start in epoch milliseconds; the TreeMap's ascending order makes
   * get drain older minutes first.
   */
  private final Map<Long, EventFile> eventFiles;
  /**
   * Bookmark entries keyed by minute as a string with values "events_offset"; they outlive closed
   * streams so a later put for that minute can reopen the file where reading stopped.
   */
  private final JsonObject closedEventFiles = new JsonObject();
  /**
   * Scratch buffer for length prefixes and record bodies, starting at 8 KB and only growing.
   */
  private byte[] bytes;

  protected Datastore(String path) {

    this.path = path;

    eventFiles = new TreeMap<>();

    calendar = Calendar.getInstance();

    bytes = new byte[1024 * 8];

  }

  protected void put(JsonObject event) throws Exception {

    try {

      // The timestamp is in seconds, defaulting to now; zero or negative skips the event without
      // writing.
      var timestamp = event.getLong("event.timestamp", DateTimeUtil.currentSeconds());

      if (timestamp > 0) {

        calendar.clear();

        calendar.setTimeInMillis(timestamp * 1000);

        calendar.set(Calendar.MILLISECOND, 0);

        calendar.set(Calendar.SECOND, 0);

        // Floors to the minute, e.g. 1700000045 s becomes 1700000045000 ms and then 1700000040000,
        // naming file 1700000040000.dat.
        timestamp = calendar.getTimeInMillis();

        var eventFile = eventFiles.get(timestamp);

        if (eventFile == null) {

          // A minute whose streams were closed is reopened from its bookmark, so new records
          // follow the unread ones.
          if (closedEventFiles.containsKey(CommonUtil.getString(timestamp))) {

            LOGGER.info(String.format("single file loaded of previous timestamp in sec : %s , timestamp : %s ", event.getLong("event.timestamp"), timestamp));

            load(timestamp);

            eventFile = eventFiles.get(timestamp);

          } else {

            final var file = new File(path + GlobalConstants.PATH_SEPARATOR + timestamp + ".dat"); // time stamp file name.

            FileOutputStream fileOutputStream = new FileOutputStream(file, true);

            // The input stream starts at the file's beginning, so get reads records in the order
            // put appended them.
            FileInputStream fileInputStream = new FileInputStream(file);

            var bufferedOutputStream = new BufferedOutputStream(fileOutputStream, bytes.length);

            eventFile = new EventFile(bufferedOutputStream, fileInputStream, fileOutputStream, new AtomicLong(0), new AtomicLong(0));

            eventFiles.put(timestamp, eventFile);

          }

        }

        final var bufferBytes = CodecUtil.compress(event.encode()); // compressed event

        if ((bufferBytes.length + 4) > bytes.length) {

          bytes = new byte[bufferBytes.length + 4];

        }

        ByteUtil.writeInt(bytes, bufferBytes.length, 0);

        eventFile.bufferedOutputStream.write(bytes, 0, 4); // size of chunk

        eventFile.bufferedOutputStream.write(bufferBytes, 0, bufferBytes.length); // chunk bytes

        // Flushing each record makes it readable through the file's input stream before the next
        // put.
        eventFile.bufferedOutputStream.flush();

        eventFile.events.incrementAndGet();


        if (CommonUtil.traceEnabled()) {

          LOGGER.trace(String.format("%s file pending events %s", timestamp, eventFile.events.get()));

        }

      }

    } catch (Exception exception) {

      LOGGER.error(exception);
    }

  }

  protected byte[] get() throws Exception {

    try {

      final var iterator = eventFiles.entrySet().iterator();

      while (iterator.hasNext()) {

        var entry = iterator.next();

        var value = entry.getValue();

        try {

          // Fewer than 4 bytes means the reader has caught up with everything written, so the file
          // is closed, deleted and dropped from the map and bookmarks, and the loop moves to the
          // next minute.
          int length = value.fileInputStream.read(bytes, 0, 4);

          if (length != 4) { // no more events, file delete logic

            value.fileInputStream.close();

            value.bufferedOutputStream.close();

            value.fileOutputStream.close();

            Files.deleteIfExists(Paths.get(path + GlobalConstants.PATH_SEPARATOR + entry.getKey() + ".dat"));

            if (CommonUtil.traceEnabled()) {

              LOGGER.trace(String.format("%s file deleted due to file pointer reached EOF", entry.getKey()));

            }

            iterator.remove();

            closedEventFiles.remove(CommonUtil.getString(entry.getKey()));

            continue;

          } else {// size of chunk read

            // The prefix gives the body length, e.g. 120; the buffer is enlarged when that exceeds
            // it.
            length = ByteUtil.readIntValue(bytes);

            if (length > bytes.length) {

              bytes = new byte[length];

            }

            // A body shorter than its prefix is treated as a damaged file and removed like a
            // drained one.
            if (length != value.fileInputStream.read(bytes, 0, length)) { // if get wrong file deleting

              value.fileInputStream.close();

              value.bufferedOutputStream.close();

              value.fileOutputStream.close();

              Files.deleteIfExists(Paths.get(path + GlobalConstants.PATH_SEPARATOR + entry.getKey() + ".dat"));


              if (CommonUtil.traceEnabled()) {

                LOGGER.trace(String.format("%s file deleted due to invalid file", entry.getKey()));

              }

              closedEventFiles.remove(CommonUtil.getString(entry.getKey()));

              iterator.remove();

              continue;

            }
          }

          // Advances by prefix plus body, e.g. 4 + 120 = 124 bytes, the resume point that save
          // stores.
          value.offset.addAndGet(4L + length);

          // The record is returned as stored, still compressed, sized to its length rather than
          // the whole buffer.
          byte[] bufferBytes = CodecUtil.toBytes(bytes, 0, length); // byte[] one event

          value.events.decrementAndGet();

          if (CommonUtil.traceEnabled()) {

            LOGGER.trace(String.format("%s file remaining events %s", entry.getKey(), value.events.get()));

          }

          return bufferBytes; //one full event

        } catch (Exception exception) {

          // The file stays in the map and the loop tries the next minute.
          LOGGER.warn(String.format("corrupted event received in %s", path + GlobalConstants.PATH_SEPARATOR + entry.getKey()));

          LOGGER.error(exception);

        }

      }

    } catch (Exception exception) {

      LOGGER.error(exception);

    }

    return null; // no event available or read failed

  }

  /**
   * Reopens every bookmarked file that still exists and returns the sum of their saved pending
   * counts, or 0 without a bookmarks file; only the open map is filled, not the bookmark entries.
   */
  protected long load() {

    long counts = 0;

    var bookmark = new File(path + GlobalConstants.PATH_SEPARATOR + "bookmarks");

    try {

      if (bookmark.exists()) {

        var value = Files.readString(bookmark.toPath(), StandardCharsets.UTF_8);

        if (CommonUtil.isNotNullOrEmpty(value)) {

          // All file entries in bookmark file
          for (var entry : new JsonObject(value)) {

            var eventFile = new File(path + GlobalConstants.PATH_SEPARATOR + CommonUtil.getString(entry.getKey()) + ".dat");

            if (eventFile.exists()) {

              try {

                var fileOutputStream = new FileOutputStream(eventFile, true);

                var fileInputStream = new FileInputStream(eventFile);

                // file offset
                var offset = CommonUtil.getLong(entry.getValue().toString().split("_")[1]);

                // event counts in files
                var events = CommonUtil.getLong(entry.getValue().toString().split("_")[0]);

                LOGGER.info(String.format("%s event file loaded with %s events and offset %s", entry.getKey(), events, offset));

                counts = counts + events;

                // skip already read events
                fileInputStream.skip(offset);

                // A value such as "12_4096" resumes reading at byte 4096 with 12 events pending,
                // while output appends after the existing records.
                eventFiles.put(CommonUtil.getLong(entry.getKey()), new EventFile(new BufferedOutputStream(fileOutputStream, bytes.length), fileInputStream, fileOutputStream, new AtomicLong(offset), new AtomicLong(events)));

              } catch (Exception exception) {

                LOGGER.error(exception);

              }
            }
          }
        }
      }

    } catch (Exception exception) {

      LOGGER.error(exception);

    }

    return counts;

  }

  // This function use to load single file of particular timestamp if file was previously closed due to inactivity $ file closing functionality is same as function load()
  protected void load(long timestamp) {

    // first thing file name is timestamp file name

    final var file = new File(path + GlobalConstants.PATH_SEPARATOR + CommonUtil.getString(timestamp) + ".dat");

    //checking filed is exists or not

    if (file.exists()) {

      try {
        // if file is exits then it will open in append mode

        final var fileOutputStream = new FileOutputStream(file, true);
        final var fileInputStream = new FileInputStream(file);

        //closedEventFiles have data of all file stored by writeBlocking with last offset and events , Extract here timestamp wise data

        var offset = CommonUtil.getLong(closedEventFiles.getString(CommonUtil.getString(timestamp)).split("_")[1]);

        // Reads this minute's bookmark the same way load() does; put calls this only when the
        // entry exists.
        var events = CommonUtil.getLong(closedEventFiles.getString(CommonUtil.getString(timestamp)).split("_")[0]);

        LOGGER.info(String.format("%s event file loaded with %s events and offset %s", CommonUtil.getString(timestamp), events, offset));

        fileInputStream.skip(offset); // file input stream skip method

        //data saving

        eventFiles.put(timestamp, new EventFile(new BufferedOutputStream(fileOutputStream, bytes.length), fileInputStream, fileOutputStream, new AtomicLong(offset), new AtomicLong(events)));

      } catch (Exception exception) {

        LOGGER.error(exception);

      }

    }

  }

  // data saving in memory map to bookmark file
  protected void save() {

    try {

      // Open files overwrite their own entries and entries for closed files stay, then the whole
      // object replaces the bookmarks file.
      eventFiles.forEach((key, value) -> closedEventFiles.put(CommonUtil.getString(key), value.events.get() + "_" + value.offset.get()));

      if (CommonUtil.traceEnabled()) {

        LOGGER.trace(String.format("saved event files %s and bookmarks size %s at %s ", eventFiles.size(), closedEventFiles.size(), path));

      }

      Bootstrap.vertx().fileSystem().writeFileBlocking(path + GlobalConstants.PATH_SEPARATOR + "bookmarks", closedEventFiles.toBuffer());

    } catch (Exception exception) {

      LOGGER.error(exception);

    }

  }

  //closing

  protected void close() {

    try {

      // Saving first records each file's count and offset before its streams close; the entries
      // stay so later puts or load can reopen these files.
      save();

      for (Map.Entry<Long, EventFile> entry : eventFiles.entrySet()) {

        var eventFile = entry.getValue();

        eventFile.fileInputStream.close();

        eventFile.bufferedOutputStream.close();

        eventFile.fileOutputStream.close();
      }

      eventFiles.clear();

    } catch (Exception exception) {

      LOGGER.error(exception);

    }

  }

  /**
   * remove event file of the given timestamp, closing its streams first if it is open
   *
   * @param timestamp(long) : event timestamp
   */
  protected void remove(final long timestamp) {

    try {

      // The timestamp must be the minute key in milliseconds, the same number that names the file.
      if (eventFiles.containsKey(timestamp)) {

        eventFiles.get(timestamp).fileInputStream.close();

        eventFiles.get(timestamp).bufferedOutputStream.close();

        eventFiles.get(timestamp).fileOutputStream.close();

        eventFiles.remove(timestamp);

      }

      closedEventFiles.remove(CommonUtil.getString(timestamp));

      // The file is deleted even when it was not open, and with its bookmark gone neither load nor
      // put reopens it.
      Bootstrap.vertx().fileSystem().deleteBlocking(path + GlobalConstants.PATH_SEPARATOR + timestamp + ".dat");

      LOGGER.info(String.format("event file %s removed due to retention", timestamp));

    } catch (Exception exception) {

      LOGGER.error(exception);
    }

  }

  // event file schema
  private record EventFile(BufferedOutputStream bufferedOutputStream, FileInputStream fileInputStream, FileOutputStream fileOutputStream, AtomicLong offset, AtomicLong events) {

  }
}
