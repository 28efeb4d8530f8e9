/*
 * A unit of work run by PrivateThreadPool that delivers its result on a Handler. The pool calls
 * setThreadPool, then setThread, then run, then setException on failure, then postCompletion.
 * postCompletion posts onComplete to the handler unless the operation was canceled. cancel either
 * pulls the operation from the queue before it runs or interrupts the worker that is running it.
 */
package com.daltevo.asyncio;

import android.os.Handler;

public abstract class AsyncOperation implements IAsyncOperation 
{
    /**
     * If the constructor got no handler, the pool's handler is used. cancel clears this field, so
     * no completion is posted.
     */
    private volatile Handler handler;
    private volatile boolean canceled;
    private volatile Thread thread;
    private Exception exception;
    PrivateThreadPool threadPool;

    public AsyncOperation() {
    }
    public AsyncOperation(Handler handler) {
        this.handler = handler;
    }

    public void setThreadPool(PrivateThreadPool threadPool) {
        this.threadPool = threadPool;
        if (handler == null) {
            handler = threadPool.handler;
        }
    }
    public void setThread(Thread worker) {
        thread = worker;
    }


    /**
     * The operation is first removed from the queue; if that works, it never runs. Otherwise, and
     * only when mayInterrupt is true, the running worker is interrupted. Returns true if the
     * operation was removed or a thread was interrupted.
     */
    public boolean cancel(boolean mayInterrupt) {
        canceled = true;

        boolean result = false;
        handler = null;
        PrivateThreadPool t = threadPool;
        if (t != null) {
            // threadpool handles interruption
            threadPool = null;
            result = t.removeOperation(this);
        }
        // if its running, only interrupt if mayINterrupt is true.
        if (mayInterrupt && !result) {
            Thread mythread = thread;
            if (mythread != null) {
                mythread.interrupt();
                result = true;
            }
        }
        return result;
    }

    public boolean wasCanceled()
    {
        return canceled;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void postCompletion()
    {
        try {
            // The pool and thread references are dropped, so a later cancel can neither remove nor
            // interrupt anything.
            threadPool = null;
            thread = null;
            Handler h = handler;
            if (!canceled && h != null) {
                h.post(new Runnable() {
                    public void run() {
                        // canceled is checked again on the handler's thread, because cancel may
                        // run between the post and its execution.
                        if (!canceled) {
                            onComplete(exception);
                        }
                    }
                });
            }
        }
        catch (Throwable e) {
        }
    }

    public abstract void onComplete(Exception exception) ;
    public abstract void run() throws Exception;

}
