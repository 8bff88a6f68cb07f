package com.elnezo.gain.infra.platform.comm.rest.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnezo.gain.infra.platform.persistence.GainDataManager;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.shared.rest.GainCommBatch;
import com.elnezo.gain.shared.rest.GainCommBlob;
import com.elnezo.gain.shared.wire.GainJsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Append-only stream of sequence-stamped blobs in a list of the data manager.
 * Each entry is the JSON form of a {@link GainCommBlob}. A counter per stream
 * assigns increasing sequence numbers, so readers can tell how much data
 * arrived since their last checkpoint.
 */
class BlobStream {

  private static final Logger logger = LoggerFactory.getLogger(BlobStream.class.getSimpleName());
  private static final ObjectMapper jsonMapper = GainJsonMapper.create();

  private static GainDataManager dataManager() {
    return GainPersistenceContext.getDataManager();
  }

  /** Key of the per-stream sequence counter. */
  static String seqKey(String key) {
    return key + ":seq";
  }

  /** Appends one blob and returns its assigned sequence number, or -1 on failure. */
  static synchronized long append(String key, byte[] message) {
    GainDataManager dm = dataManager();
    // The number is taken before serializing, so a failed write leaves that seq unused and the
    // stream skips it.
    long seq = dm.increment(seqKey(key));
    try {
      String json = jsonMapper.writeValueAsString(new GainCommBlob(seq, Base64.getEncoder().encodeToString(message)));
      // A maxLen of 0 means no trimming, so the stream keeps every entry until delete.
      dm.listPush(key, json, 0);
      return seq;
    } catch (IOException e) {
      logger.error("failed to append to " + key, e);
      return -1;
    }
  }

  static List<GainCommBlob> readAll(String key) {
    List<GainCommBlob> all = new ArrayList<GainCommBlob>();
    // The range 0..-1 covers the whole list. Unparseable entries are logged and skipped, not
    // returned.
    for (String json : dataManager().listRange(key, 0, -1)) {
      try {
        all.add(jsonMapper.readValue(json, GainCommBlob.class));
      } catch (IOException e) {
        logger.warn("bad entry in " + key + ": " + json, e);
      }
    }
    return all;
  }

  /**
   * Returns the blobs after the given sequence number. If `after` lies outside
   * the stored range (oldestSeq - 1 up to newestSeq), the whole stream is
   * returned with gap = true. Otherwise only blobs with seq > after are
   * returned; in particular an up-to-date reader gets an empty batch.
   */
  static GainCommBatch read(String key, long after) {
    List<GainCommBlob> all = readAll(key);
    if (all.isEmpty()) {
      // On an empty stream, any reader claiming after > 0 has lost data, so gap is set and newest
      // is reported as 0.
      return new GainCommBatch(all, 0, after > 0);
    }
    long oldest = all.get(0).getSeq();
    long newest = all.get(all.size() - 1).getSeq();
    // With stored seqs 5..9, after=4 through after=9 read normally, while after=3 or after=10 is a
    // gap.
    if (after > newest || after < oldest - 1) {
      logger.warn("gap in " + key + ": after=" + after + " oldest=" + oldest + " newest=" + newest);
      return new GainCommBatch(all, newest, true);
    }
    List<GainCommBlob> ret = new ArrayList<GainCommBlob>();
    for (GainCommBlob b : all) {
      if (b.getSeq() > after) {
        ret.add(b);
      }
    }
    return new GainCommBatch(ret, newest, false);
  }

  /** Returns only the latest blob of the stream. */
  static GainCommBatch readLatest(String key) {
    // The range -1..-1 is the last entry only, or nothing when the stream is empty.
    List<String> last = dataManager().listRange(key, -1, -1);
    List<GainCommBlob> ret = new ArrayList<GainCommBlob>();
    // Stays 0 when the stream is empty or its last entry cannot be parsed.
    long newest = 0;
    for (String json : last) {
      try {
        GainCommBlob b = jsonMapper.readValue(json, GainCommBlob.class);
        ret.add(b);
        newest = b.getSeq();
      } catch (IOException e) {
        logger.warn("bad entry in " + key + ": " + json, e);
      }
    }
    return new GainCommBatch(ret, newest, false);
  }

  static boolean isEmpty(String key) {
    return dataManager().listRange(key, -1, -1).isEmpty();
  }

  /**
   * The counter is removed too, so a recreated stream restarts at seq 1.
   */
  static void delete(String key) {
    GainDataManager dm = dataManager();
    dm.remove(key);
    dm.remove(seqKey(key));
  }

}
