/*
 * Stores and reads server state in Redis through a shared JedisPool, and provides named locks.
 * Most operations borrow a connection from the pool and return it in a finally block, so a failed
 * command still gives the connection back. Managed objects are written as JSON under their name
 * and decoded on read; GainObject instances are checked against the key they were loaded from. A
 * lock is the exception: its connection stays borrowed from lock() until release(), so every
 * successful lock() must be paired with release().
 */
package com.elnezo.gain.infra.platform.persistence.jedis;

import com.github.jedis.lock.JedisLock;
import com.elnezo.gain.infra.platform.persistence.GainDataManager;
import com.elnezo.gain.infra.platform.persistence.GainLockException;
import com.elnezo.gain.infra.platform.persistence.GainManaged;
import com.elnezo.gain.infra.platform.persistence.GainNameNotBoundException;
import com.elnezo.gain.infra.platform.persistence.NamedLock;
import com.elnezo.gain.server.GainObject;
import com.elnezo.gain.shared.GainJavaObjectProtocol;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

public class GainDataManagerJedis implements GainDataManager {
	private final JedisPool pool;

	private static Logger logger = LoggerFactory.getLogger(GainDataManagerJedis.class.getSimpleName());

	public static final int RedisPort = 32768;
	public static final String RedisHostFromServer = "localhost";

	public GainDataManagerJedis(final String host, final int port) {
	
		logger.info("host=" + host + " port=" + port);
		JedisPoolConfig config = new JedisPoolConfig();
		// When all pooled connections are in use, getResource waits up to 5000 ms before failing
		// instead of blocking indefinitely.
		config.setMaxWaitMillis(5000);
		this.pool = new JedisPool(config,host,port);
		
	}


	@Override
	public int nextId() {
		// Increments the single "global_id" counter, so ids are unique across everyone sharing
		// this Redis instance; Redis returns a long, which is narrowed to int here.
		int ret;
		synchronized (pool) {
			Jedis jedis = pool.getResource();
			try {
				ret = jedis.incr("global_id").intValue();
			} finally {
				jedis.close();
			}
		}
		return ret;
	}

	@Override
	synchronized public void set(final String name, final GainManaged gainObject) throws IOException {
		Jedis jedis = pool.getResource();
		try {
			if (gainObject != null) {
				String json = GainJavaObjectProtocol.encodeJsonString(gainObject);
				jedis.set(name, json);
			} else
				jedis.set(name, "null"); // jedis requires non null values
			logger.trace("set:" + name);
		} finally {
			jedis.close();
		}
	}

	@Override
	synchronized public <T extends GainManaged> T get(final String name, final Class<T> type)
			throws GainNameNotBoundException, IOException {
		byte[] o = null;
		Jedis jedis = pool.getResource();
		try {
			// Reads raw bytes so that the payload format can be checked before any decoding.
			o = jedis.get(name.getBytes());
		} finally {
			jedis.close();
		}
		if (o == null) {
			throw new GainNameNotBoundException("not found:" + name);
		}
		// Only JSON payloads are accepted; anything else is rejected.
		if (!GainJavaObjectProtocol.isJsonPayload(o)) {
			throw new IOException(
					"Unsupported persisted payload for key '" + name + "': expected UTF-8 JSON; legacy FST payloads are not supported");
		}
		T ret = (T) GainJavaObjectProtocol.decodeJson(o, type);
		// onLoad runs before the name check, and the check requires the stored object's own name
		// to equal the key; anything saved under a different key fails here with a
		// RuntimeException.
		if (ret instanceof GainObject) {
			GainObject go = (GainObject) ret;
			go.onLoad();
			if (!go.getName().equals(name))
				throw new RuntimeException("name mismatch");
		}
		logger.debug("loaded from storage:" + name);
		return ret;
	}

	@Override
	synchronized public Long remove(final String name) {
		Jedis jedis = pool.getResource();
		try {
			// Returns the number of keys Redis deleted: 0 if the name was not bound, 1 otherwise.
			return jedis.del(name);
		} finally {
			jedis.close();
		}
	}

	@Override
	synchronized public List<String> getKeysByPrefix(final String prefix) {
		List<String> ret = new LinkedList<String>();
		ScanParams scanParams = new ScanParams();
		// The prefix is used as a glob pattern, so any glob characters in it also act as
		// wildcards; an empty prefix matches every key.
		scanParams.match(prefix + "*");
		String cursor = ScanParams.SCAN_POINTER_START;
		boolean cycleIsFinished = false;
		// SCAN returns a batch of keys and a new cursor, and a cursor of "0" ends the iteration. A
		// fresh connection is borrowed for each batch. Redis may report the same key more than
		// once, so the list can contain duplicates.
		while (!cycleIsFinished) {
			Jedis jedis = pool.getResource();
			try {
				ScanResult<String> scanResult = jedis.scan(cursor, scanParams);
				List<String> result = scanResult.getResult();
				ret.addAll(result);
				cursor = scanResult.getStringCursor();
				if (cursor.equals("0")) {
					cycleIsFinished = true;
				}
			} finally {
				jedis.close();
			}
		}
		return ret;
	}

	@Override
	synchronized public boolean exists(final String key) {
		Jedis jedis = pool.getResource();
		try {
			return jedis.exists(key);
		} finally {
			jedis.close();
		}
	}



	@Override
	synchronized public void archive(final String name, final String archivePrefix) {
		Jedis jedis = pool.getResource();
		try {
			// Moves the key to archivePrefix + name, e.g. "game1" with prefix "archive:" becomes
			// "archive:game1". Redis RENAME fails if the source key is missing and replaces any
			// existing target key.
			jedis.rename(name, archivePrefix + name);
		} finally {
			jedis.close();
		}
	}


	@Override
	public NamedLock lock(String lockName) {


		Jedis jedis = pool.getResource();

		// The lock key is "Lock:" + lockName; 10000 and 30000 are the library's acquire timeout
		// and lock expiry in milliseconds, so a waiter gives up after 10 s and an unreleased lock
		// expires after 30 s.
		JedisLock lock = new JedisLock(jedis,"Lock:"+lockName,10000,30000);

		boolean locked = false;
		try {
			logger.info("waiting for:"+lockName);
			boolean acquired = lock.acquire();
			if (!acquired) {
				throw new GainLockException("lock not acquired in time:"+lockName);
			}
			logger.info("locked:"+lockName);
			locked = true;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers further up can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new GainLockException("interrupted while waiting for lock:"+lockName,e);
		} finally {
			// On failure or interruption the connection goes back to the pool at once. On success
			// it is deliberately left open, because the lock uses it and release() closes it.
			if (!locked)
				jedis.close();
		}


		// The caller now owns both the lock and its borrowed connection until release().
		return new  JedisNamedLock(jedis,lock); 
	}

	@Override
	public void release(NamedLock _lock) {
		if (!(_lock instanceof JedisNamedLock))
			throw new RuntimeException("not a jedis lock:"+_lock);
		JedisNamedLock jnl = (JedisNamedLock) _lock;
		try {
			jnl.getLock().release();
		} finally {
			// The connection is returned even when releasing the lock throws.
			jnl.getJedis().close();
		}
		logger.info("released:"+jnl.getLock().getLockKey());
	}

	@Override
	public void hset(String key, String field, String value) {
		Jedis jedis = pool.getResource();
		try {
			jedis.hset(key, field, value);
		} finally {
			jedis.close();
		}
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		Jedis jedis = pool.getResource();
		try {
			return jedis.hgetAll(key);
		} finally {
			jedis.close();
		}
	}

	@Override
	public Long hdel(String key, String... fields) {
		Jedis jedis = pool.getResource();
		try {
			return jedis.hdel(key, fields);
		} finally {
			jedis.close();
		}
	}

	@Override
	public void setString(final String key, final String value, final int ttlSeconds) {
		Jedis jedis = pool.getResource();
		try {
			// A ttl of zero or less stores the value with no expiry.
			if (ttlSeconds > 0) {
				jedis.setex(key, ttlSeconds, value);
			} else {
				jedis.set(key, value);
			}
		} finally {
			jedis.close();
		}
	}

	@Override
	public String getString(final String key) {
		Jedis jedis = pool.getResource();
		try {
			return jedis.get(key);
		} finally {
			jedis.close();
		}
	}

	@Override
	public void listPush(final String key, final String value, final int maxLen) {
		Jedis jedis = pool.getResource();
		try {
			jedis.rpush(key, value);
			if (maxLen > 0) {
				// Keeps only the newest maxLen entries: with maxLen 3 and five entries, indexes
				// -3..-1 keep entries 3 to 5. A maxLen of zero or less leaves the list unbounded.
				jedis.ltrim(key, -maxLen, -1);
			}
		} finally {
			jedis.close();
		}
	}

	@Override
	public List<String> listRange(final String key, final int start, final int stop) {
		Jedis jedis = pool.getResource();
		try {
			return jedis.lrange(key, start, stop);
		} finally {
			jedis.close();
		}
	}

	@Override
	public long increment(final String key) {
		Jedis jedis = pool.getResource();
		try {
			return jedis.incr(key);
		} finally {
			jedis.close();
		}
	}



}
