/*
 * An operation whose result is never delivered: setException, postCompletion and onComplete do
 * nothing, so only the side effects of run matter. cancel removes the operation from its pool's
 * queue or interrupts its thread, like AsyncOperation.
 */
package com.daltevo.asyncio;

public abstract class BackgroundAsyncOperation implements IAsyncOperation 
{
    private volatile PrivateThreadPool threadPool;
    private volatile boolean canceled;
    volatile Thread thread;

    public void setThreadPool(PrivateThreadPool threadPool) 
    {
        this.threadPool = threadPool;
    }

    public void setException(Exception exception) 
    {
    } 

    public void setThread(Thread worker) 
    {
        thread = worker;
    }

    public boolean isCancelled() {
        return canceled;
    }
    public boolean cancel(boolean mayInterrupt) 
    {
        canceled = true;

        boolean result = false;
        PrivateThreadPool t = threadPool;
        if (t != null) 
        {
            // threadpool handles interruption
            threadPool = null;
            result = t.removeOperation(this);
        }

        // if its running, mayINterrupt must be true
        if (!result && mayInterrupt) 
        {
            Thread mythread = thread;
            if (mythread != null) 
            {
                mythread.interrupt();
            }
            result = true;
        }
        return result;
    }

    public void postCompletion() 
    {
    }

    public void onComplete(Exception exception) {
    }
    public abstract void run() throws Exception;
}
