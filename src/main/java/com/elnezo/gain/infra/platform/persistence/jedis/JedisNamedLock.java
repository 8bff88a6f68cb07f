/*
 * Pairs an acquired Redis lock with the pooled connection it holds, so that release() can free the
 * lock and then return that connection.
 */
package com.elnezo.gain.infra.platform.persistence.jedis;

import com.github.jedis.lock.JedisLock;
import com.elnezo.gain.infra.platform.persistence.NamedLock;

import redis.clients.jedis.Jedis;

public class JedisNamedLock implements NamedLock {

	private final Jedis jedis;
	private final JedisLock lock;

	

	public Jedis getJedis() {
		return jedis;
	}

	public JedisLock getLock() {
		return lock;
	}


	public JedisNamedLock(Jedis _jedis, JedisLock _lock) {
		super();
		jedis = _jedis;
		lock = _lock;
	}

}
