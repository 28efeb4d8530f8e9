/*
 * A static registry of PrivateThreadPool instances, one per thread priority, each created on first
 * use and capped at POOL_SIZE workers. Calls without a priority use 4. shutdown stops every pool
 * with queued stop operations and drops the map. reset shuts down and then starts a new, empty
 * map.
 */
package com.daltevo.asyncio;

import java.util.HashMap;

public class ThreadPool {
    private static HashMap<Integer, PrivateThreadPool> pools = new HashMap<Integer, PrivateThreadPool>();

    private static final int POOL_SIZE = 6;

    public static void execute(AsyncOperation operation) {
        execute(4, operation);
    }

    public static void preallocateDefaultPool() {
        getPool(4);
    }

    public static void preallocatePool(int priority) {
        getPool(priority);
    }

    /**
     * Locks both the class and the map, so concurrent first calls create only one pool per
     * priority.
     */
    private static synchronized PrivateThreadPool getPool(int priority) {
        synchronized (pools) {
            PrivateThreadPool pool = pools.get(priority);
            if (pool == null) {
                pool = new PrivateThreadPool("ThreadPool", POOL_SIZE, priority);
                pools.put(priority, pool);
            }
            return pool;
        }
    }

    public static void execute(int priority, AsyncOperation operation) {
        PrivateThreadPool pool = getPool(priority);
        pool.execute(operation);
    }

    public static synchronized void shutdown() {
        if (pools != null) {
            HashMap<Integer, PrivateThreadPool> myPools = pools;
            pools = null;
            for (PrivateThreadPool pool : myPools.values()) {
                // false queues stop operations behind pending work, so queued operations run first
                // unless a worker outlasts the 150 ms join.
                pool.shutdown(false);
            }
        }
    }

    public static synchronized void reset() {
        shutdown();
        pools = new HashMap<Integer, PrivateThreadPool>();
    }
}
