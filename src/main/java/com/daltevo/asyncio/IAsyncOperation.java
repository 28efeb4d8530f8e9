/*
 * The calls PrivateThreadPool uses to drive an operation from queueing through to completion.
 */
package com.daltevo.asyncio;

public interface IAsyncOperation {
    public void setThreadPool(PrivateThreadPool threadPool);

    public void setThread(Thread worker);

    public void postCompletion();

    public void setException(Exception exception) ;

    public void run() throws Exception;

    public void onComplete(Exception exception) ;

}
