/*
 * Keeps all data in process memory. Named objects sit in a TreeMap guarded by the instance
 * monitor. Hashes, strings with expiry, lists and counters sit in concurrent maps, one per kind,
 * that share the same key space. remove and archive clear a name from all five stores at once.
 * Per-name reentrant locks are kept separately and are never discarded.
 */
package com.elnezo.gain.infra.platform.persistence;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class GainDataManagerInMemory implements GainDataManager {

  private final TreeMap<String, GainManaged> objects = new TreeMap<String, GainManaged>();
  private final AtomicInteger idProvider = new AtomicInteger(0);

  /**
   * Ids start at 1 and increase by one per call, across all threads.
   */
  @Override
  public int nextId() {
    return idProvider.incrementAndGet();
  }

  @Override
  public synchronized void set(String name, GainManaged value) {
    objects.put(name, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T extends GainManaged> T get(String key, Class<T> type)
          throws GainNameNotBoundException {
    if (!objects.containsKey(key)) {
      throw new GainNameNotBoundException("unknown key:" + key);
    }
    return (T) objects.get(key);
  }

  @SuppressWarnings("unchecked")
  public synchronized <T extends GainManaged> T tryGet(String key, Class<T> type)
          throws GainNameNotBoundException {
    GainManaged ret = objects.get(key);
    return (ret == null ? null : (T) ret);
  }

  /**
   * Returns 1 if the name was bound in at least one of the five stores, otherwise 0.
   */
  @Override
  public synchronized Long remove(String name) {
    boolean removed = (objects.remove(name) != null);
    removed |= (hashes.remove(name) != null);
    removed |= (strings.remove(name) != null);
    removed |= (lists.remove(name) != null);
    removed |= (counters.remove(name) != null);
    return (removed ? 1L : 0L);
  }

  /**
   * Walks the sorted object keys with higherKey. For keys "Game:", "Game:1", "Game:2" and "Gx"
   * with prefix "Game:", the walk yields "Game:1" and "Game:2" and stops at "Gx". A key exactly
   * equal to the prefix is skipped because higherKey is strict. Only named objects are searched.
   */
  @Override
  public synchronized List<String> getKeysByPrefix(String prefix) {
    List<String> ret = new LinkedList<String>();
    String s = nextBoundName(prefix);
    while ((s != null) && (s.startsWith(prefix))) {
      ret.add(s);
      s = nextBoundName(s);
    }
    return ret;
  }

  private String nextBoundName(String prefix) {
    return objects.higherKey(prefix);
  }

  @Override
  public synchronized boolean exists(String key) {
    return objects.containsKey(key);
  }

  /**
   * The name is removed from every store before the object is rebound under archivePrefix + name.
   * Only the named object carries over; hashes, strings, lists and counters under that name are
   * dropped.
   */
  @Override
  public synchronized void archive(String name, String archivePrefix) {
    GainManaged current = objects.get(name);
    remove(name);
    set(archivePrefix + name, current);
  }

  class RLWrapper implements NamedLock {

    public final ReentrantLock lock;

    RLWrapper(ReentrantLock lock) {
      this.lock = lock;
    }
  }

  /**
   * One ReentrantLock per lock name, created on first use and shared by later callers of the same
   * name.
   */
  private final ConcurrentMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

  /**
   * Waits up to 10 seconds and throws GainLockException on timeout. On interrupt it restores the
   * interrupt flag before throwing. The same thread may lock a name again, and each lock needs its
   * own release.
   */
  @Override
  public NamedLock lock(String lockName) {
    ReentrantLock lock = locks.computeIfAbsent(lockName, k -> new ReentrantLock());
    try {
      if (!lock.tryLock(10, TimeUnit.SECONDS)) {
        throw new GainLockException("lock not acquired in time:" + lockName);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new GainLockException("interrupted while waiting for lock:" + lockName, e);
    }
    return new RLWrapper(lock);
  }

  // In-memory storage for different data types
  private final ConcurrentMap<String, ConcurrentMap<String, String>> hashes = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, TimedString> strings = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, List<String>> lists = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, AtomicLong> counters = new ConcurrentHashMap<>();

  /**
   * Expiry is checked only when the value is read; expired entries stay in memory until then.
   */
  private static class TimedString {
    final String value;
    final long expiresAt; // 0 means no expiration

    TimedString(String value, long expiresAt) {
      this.value = value;
      this.expiresAt = expiresAt;
    }

    boolean isExpired() {
      return (expiresAt > 0 && System.currentTimeMillis() > expiresAt);
    }
  }

  /**
   * Unlocks the underlying ReentrantLock; a thread that does not hold it gets
   * IllegalMonitorStateException.
   */
  @Override
  public void release(NamedLock lock) {
    ((RLWrapper) lock).lock.unlock();
  }

  // ===== HASH OPERATIONS =====

  @Override
  public void hset(String key, String field, String value) {
    hashes.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(field, value);
  }

  /**
   * Returns a copy, so changes to the result do not alter the stored hash; an unknown key yields
   * an empty map.
   */
  @Override
  public Map<String, String> hgetAll(String key) {
    ConcurrentMap<String, String> map = hashes.get(key);
    return (map != null ? new HashMap<>(map) : new HashMap<>());
  }

  /**
   * Counts only the fields actually removed; a missing key or a null field array gives 0.
   */
  @Override
  public Long hdel(String key, String... fields) {
    ConcurrentMap<String, String> map = hashes.get(key);
    if (map == null || fields == null) return 0L;

    long count = 0;
    for (String f : fields) {
      if (map.remove(f) != null) {
        count++;
      }
    }
    return count;
  }

  // ===== STRING OPERATIONS =====

  @Override
  public void setString(String key, String value, int ttlSeconds) {
    // Multiplying by 1000L keeps the millisecond product in long range. A ttl of 0 or less stores
    // the value with no expiry.
    long expiresAt = (ttlSeconds > 0 ? System.currentTimeMillis() + (ttlSeconds * 1000L) : 0);
    strings.put(key, new TimedString(value, expiresAt));
  }

  @Override
  public String getString(String key) {
    TimedString ts = strings.get(key);
    if (ts == null) return null;
    // An expired entry is deleted here and reported as absent.
    if (ts.isExpired()) {
      strings.remove(key);
      return null;
    }
    return ts.value;
  }

  // ===== LIST OPERATIONS =====

  @Override
  public synchronized void listPush(String key, String value, int maxLen) {
    // Appends at the tail, so the list keeps insertion order.
    List<String> list = lists.computeIfAbsent(key, k -> new LinkedList<>());
    list.add(value);
    // A positive maxLen trims the oldest entries from the head: with 5 entries and maxLen 3, the
    // first 2 are removed. A maxLen of 0 leaves the list unbounded.
    if (maxLen > 0 && list.size() > maxLen) {
      list.subList(0, list.size() - maxLen).clear();
    }
  }

  @Override
  public synchronized List<String> listRange(String key, int start, int stop) {
    List<String> list = lists.get(key);
    if (list == null || list.isEmpty()) return new LinkedList<>();

    // stop is inclusive and negative indices count from the end. With 4 entries, (0, -1) maps to
    // [0, 4) and returns all of them. (-1, -1) maps to [3, 4) and returns only the last. The
    // result is a copy.
    int size = list.size();
    
    // Handle negative indices: -1 = last element, -2 = second to last, etc
    int actualStart = (start >= 0 ? Math.min(start, size) : Math.max(0, size + start));
    int actualStop = (stop >= 0 ? Math.min(stop + 1, size) : Math.min(size, size + stop + 1));
    
    if (actualStart >= actualStop) return new LinkedList<>();
    return new LinkedList<>(list.subList(actualStart, actualStop));
  }

  // ===== COUNTER OPERATIONS =====

  @Override
  public long increment(String key) {
    // The first increment of a new key returns 1.
    return counters.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
  }

}
