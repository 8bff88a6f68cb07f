package com.elnezo.gain.infra.platform.persistence;

import com.elnezo.gain.infra.IdProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface GainDataManager extends IdProvider {

  /**
   * set an entity in to the data manager in the name provided
   * 
   * @param name
   * @param gainObject
   * @throws IOException
   */
  void set(String name, GainManaged gainObject) throws IOException;

  /**
   * @param key
   * @return whether this key exists in the cache
   */
  boolean exists(String key);

  <T extends GainManaged> T get(String key, Class<T> type)
          throws GainNameNotBoundException, IOException;

  /**
   * In the in-memory implementation this clears the name from every kind of storage and returns 1
   * or 0.
   */
  Long remove(String name);

  List<String> getKeysByPrefix(String prefix);

  void archive(String name, String archivePrefix);

  /**
   * The handle must be given back to release on the thread that acquired it.
   */
  NamedLock lock(String lockName);

  void release(NamedLock lock);

  // ===== HASH OPERATIONS =====
  void hset(String key, String field, String value);
  Map<String, String> hgetAll(String key);
  Long hdel(String key, String... fields);

  // ===== STRING OPERATIONS =====
  void setString(String key, String value, int ttlSeconds);
  /**
   * Returns null for a missing or expired key.
   */
  String getString(String key);

  // ===== LIST OPERATIONS =====
  void listPush(String key, String value, int maxLen);
  /**
   * Bounds are inclusive and may be negative, counting from the end, so (0, -1) is the whole list
   * and (-1, -1) is the last entry.
   */
  List<String> listRange(String key, int start, int stop);

  // ===== COUNTER OPERATIONS =====
  long increment(String key);
}
