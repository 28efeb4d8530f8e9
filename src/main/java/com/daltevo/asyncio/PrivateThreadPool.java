/*
 * A growable pool of daemon worker threads that take IAsyncOperation objects from a shared
 * blocking queue. execute enqueues an operation and counts it as outstanding. It starts a new
 * worker while outstanding requests exceed workers and the size cap allows another. Each worker
 * runs an operation, records any exception, decrements the count and calls postCompletion. The
 * Handler made in the constructor is lent to AsyncOperations that lack one, so completions are
 * posted to the constructing thread's Looper. shutdown nulls the thread array, after which execute
 * fails operations at once.
 */
package com.daltevo.asyncio;

import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;

public class PrivateThreadPool {
    /**
     * Shared by all workers; cancel removes operations that are still waiting here.
     */
    private LinkedBlockingQueue<IAsyncOperation> queue;
    /**
     * Count of live workers, packed at the front of threads.
     */
    private int allocatedThreads;
    private Thread threads[];
    private String poolName;
    private int poolSize;
    private int priority;
    /**
     * Queued plus running operations. It goes up in execute and down when run ends or when a
     * queued operation is removed.
     */
    private volatile int outstandingRequests;
    Handler handler;
    private Object syncLock = new Object();

    public PrivateThreadPool(String threadName, int threadCount, int priority) {
        queue = new LinkedBlockingQueue<IAsyncOperation>();
        handler = new Handler();
        poolSize = threadCount;
        poolName = threadName;
        // A count of 0 or less means no cap: the array starts with 20 slots and doubles when full.
        if (threadCount <= 0) {
            threads = new Thread[20];
        } else {
            threads = new Thread[threadCount];
        }
        this.priority = priority;
    }

    /**
     * Finds the worker among the first allocatedThreads slots and shifts later entries left to
     * keep the array packed. For example, removing B from [A,B,C] gives [A,C,null] with a count of
     * 2. After shutdown there is nothing to do.
     */
    private void removeWorkerThread(WorkerThread worker) {
        synchronized (syncLock) {
            try {
                if (threads == null) return;

                int i = 0;
                while (i < allocatedThreads && threads[i] != worker) {
                    i++;
                }
                if (i < allocatedThreads) {
                    allocatedThreads--;
                    while (i < allocatedThreads) {
                        threads[i] = threads[i + 1];
                        i++;
                    }
                    threads[allocatedThreads] = null;
                }
            } catch (Throwable e) {
            }
        }
    }

    private void allocateThread() {
        // Only called under syncLock from execute. When all slots are used the array doubles, for
        // example from 20 to 40.
        if (threads.length <= allocatedThreads) {
            // expand
            Thread[] t = new Thread[threads.length * 2];
            for (int i = 0; i < allocatedThreads; i++) {
                t[i] = threads[i];
            }
            threads = t;
        }

        int threadnum = allocatedThreads;
        allocatedThreads++;
        Thread t = new WorkerThread(this);
        // Names look like poolName, slot index and priority, for example "ThreadPool3(4)".
        t.setName(poolName + threadnum + "(" + priority + ")");
        t.setPriority(priority);
        // A daemon worker does not keep the process alive.
        t.setDaemon(true);
        t.start();
        threads[threadnum] = t;
    }

    public void decrementOutstandingRequests() {
        synchronized (syncLock) {
            outstandingRequests--;
        }
    }

    boolean removeOperation(IAsyncOperation operation) {
        // Succeeds only while the operation is still queued; a running operation is left alone.
        boolean result = queue.remove(operation);
        if (result) {
            decrementOutstandingRequests();
        }
        return result;
    }

    public void execute(IAsyncOperation operation) {
        try {
            // Checked outside the lock. After shutdown the operation gets a failure and completes
            // at once without running.
            if (threads == null) {
                operation.setException(new Exception("Thread pool terminated"));
                operation.postCompletion();
                return;
            }

            synchronized (syncLock) {
                operation.setThreadPool(this);
                outstandingRequests++;
                queue.put(operation);
                // A thread is added only when requests outnumber threads. poolSize <= 0 means no
                // cap. With poolSize 6 and 6 threads, further requests just wait in the queue.
                if (outstandingRequests > allocatedThreads && (allocatedThreads != poolSize || poolSize <= 0)) {
                    allocateThread();
                }
            }
        } catch (Exception e) {
            // Called directly on the caller's thread, not through the handler.
            operation.onComplete(e);
        }
    }

    public void shutdown(boolean interrupt) {
        if (this.threads != null) {
            Thread[] threads;
            synchronized (syncLock) {
                // copy all the thread references
                threads = new Thread[this.allocatedThreads];
                for (int i = 0; i < this.allocatedThreads; i++) {
                    threads[i] = this.threads[i];
                }
                this.threads = null;
            }
            if (interrupt) {
                for (int i = 0; i < this.allocatedThreads; i++) {
                    threads[i].interrupt();
                }
            } else {
                for (int i = 0; i < this.allocatedThreads; i++) {
                    // One throwing operation per worker goes to the end of the queue, so earlier
                    // work runs first. Each one's InterruptedException ends the worker that takes
                    // it.
                    queue.add(new AsyncOperation() {
                        @Override
                        public void run() throws Exception {
                            throw new InterruptedException();
                        }

                        @Override
                        public void onComplete(Exception exception) {
                        }
                    });
                }
            }

            for (int i = 0; i < threads.length; i++) {
                try {
                    if (threads[i] != null) {
                        // Each worker gets up to 150 ms to finish before it is interrupted.
                        threads[i].join(150);
                        if (threads[i].isAlive()) {
                            threads[i].interrupt();
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private static class WorkerThread extends Thread {
        private PrivateThreadPool threadPool;

        public WorkerThread(PrivateThreadPool threadPool) {
            this.threadPool = threadPool;
        }

        public void run() {
            try {
                while (true) {
                    IAsyncOperation operation;
                    try {
                        // If the worker is interrupted while waiting, it unregisters itself and
                        // ends.
                        operation = threadPool.queue.take();
                    } catch (InterruptedException e) {
                        threadPool.removeWorkerThread(this);
                        return;
                    }
                    try {
                        try {
                            // Recording the worker lets cancel interrupt this thread.
                            operation.setThread(this);
                            operation.run();
                            operation.setThread(null);
                        } finally {
                            // The count drops whether run returned or threw.
                            if (threadPool != null) threadPool.decrementOutstandingRequests();
                        }
                    } catch (InterruptedException e) {
                        // an interrupted operation ends this worker without posting completion
                        threadPool.removeWorkerThread(this);
                        return;
                    } catch (Exception e) {
                        // A failure is stored on the operation, and postCompletion below reports
                        // it.
                        operation.setThread(null);
                        try {
                            operation.setException(e);
                        } catch (Exception ignored) {
                        }
                    } catch (Throwable t) {
                        try {
                            // Errors that are not Exceptions are wrapped so the operation still
                            // sees a failure.
                            operation.setThread(null);
                            operation.setException(new Exception("Unhandled runtime exception.", t));
                        } catch (Exception ignored) {
                        }
                    }
                    try {
                        // Runs after every operation that did not end the worker with
                        // InterruptedException.
                        operation.postCompletion();
                    } catch (Exception e) {
                    }
                }
            } catch (Throwable e) {
                // The worker unregisters itself before the error propagates and ends the thread.
                threadPool.removeWorkerThread(this);
                throw e;
            }
        }
    }
}
