package com.zw.common.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.annotation.PostConstruct;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

/**
 * redis操作(按库号)
 */
@Component
public class RedisHelper {

    @Value("${redis.host:127.0.0.1}")
    private String host;

    @Value("${redis.port:6379}")
    private int port;

    private JedisPool pool;

    @PostConstruct
    private void init() {
        pool = new JedisPool(host, port);
    }

    private Jedis getJedis(int db) {
        Jedis jedis = pool.getResource();
        // A pooled connection may still have a different database selected from earlier use, so
        // the index is set again on every borrow.
        jedis.select(db);
        return jedis;
    }

    public String get(String key, int db) {
        try (Jedis jedis = getJedis(db)) {
            return jedis.get(key);
        }
    }

    public void set(String key, String value, int db) {
        try (Jedis jedis = getJedis(db)) {
            jedis.set(key, value);
        }
    }

    /** scan匹配的全部键 */
    public Set<String> scanKeys(String pattern, int count, int db) {
        Set<String> keys = new HashSet<>();
        ScanParams params = new ScanParams().match(pattern).count(count);
        try (Jedis jedis = getJedis(db)) {
            // SCAN starts at cursor 0 and ends when the server returns 0 again, which covers the
            // whole keyspace. count is only a per-page hint, and a key can show up on more than
            // one page; the set removes such repeats.
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                ScanResult<String> result = jedis.scan(cursor, params);
                keys.addAll(result.getResult());
                cursor = result.getCursor();
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
        }
        return keys;
    }

    /** 批量获取值，不存在的键不返回 */
    public List<String> getList(Collection<String> keys, int db) {
        List<String> list = new ArrayList<>();
        if (keys.isEmpty()) {
            return list;
        }
        try (Jedis jedis = getJedis(db)) {
            // Missing keys come back as null and are dropped, so the list can be shorter than keys
            // and its positions need not line up with them.
            jedis.mget(keys.toArray(new String[0])).stream().filter(v -> v != null).forEach(list::add);
        }
        return list;
    }
}
