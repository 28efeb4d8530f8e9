/*
 * Runs AsyncOperations one at a time, in submission order, on one Looper thread. execute starts
 * the thread on first use, and InnerWorkerThread's constructor blocks until that thread has made
 * its Handler. Each operation is sent as an MSG_EXECUTE message; handleMessage runs it, records
 * any exception and calls postCompletion. close sets a quitting flag and then queues MSG_QUIT.
 * Operations still queued then complete with InterruptedException without running, and the looper
 * stops.
 */
package com.daltevo.asyncio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

public class WorkerThread 
{
	public WorkerThread(String threadName)
	{
		this.threadName = threadName;
	}

	boolean isStarted;
	public synchronized boolean getIsStarted() 
	{
		return isStarted;
	}
	private synchronized void setIsStarted(boolean isStarted) 
	{
		this.isStarted = isStarted;
	}


	InnerWorkerThread workerThread;
	String threadName;

	/**
	 * The flag is checked again under the object lock, so concurrent first calls from execute
	 * create only one inner thread.
	 */
	public synchronized void Start()	throws InterruptedException
	{
		if(!getIsStarted())
		{
			workerThread = new InnerWorkerThread(threadName);
			setIsStarted(true);
		}
	}
	
	public void Stop()
	{
		if(getIsStarted())
		{
			
		}
	}


	public void execute(AsyncOperation operation)
	{
		if (!getIsStarted()) 
		{
			try 
			{
				Start();
			} 
			catch (Exception e) 
			{
				// If starting is interrupted, the operation is dropped without running or
				// completing.
				return;
			}
		}
		
		workerThread.Execute(operation);
	}

	public void close() 
	{
		if (workerThread != null) 
		{
			
			// The quit message goes behind pending executes. Operations still queued complete with
			// InterruptedException before the looper stops.
			workerThread.Quit();
			workerThread = null;
		}
		setIsStarted(false);
	}
	
	    private static class InnerWorkerThread implements Runnable, Handler.Callback
	    {
	        /**
	         * Values for Message.what, handled in handleMessage.
	         */
	        public final int MSG_QUIT = 1;
	        public final int MSG_EXECUTE = 2;
	        /**
	         * Released once the looper thread has created mThreadHandler.
	         */
	        CountDownLatch threadStartLatch = new CountDownLatch(1);
	        Thread mThread;
	        Handler mThreadHandler;
	        boolean isQuitting;

	        public InnerWorkerThread(String name) throws InterruptedException 
	        {
	            mThread = new Thread(this, "2Player worker thread.");
	            // Priority 3 is below Thread.NORM_PRIORITY (5).
	            mThread.setPriority(3);
	            mThread.setDaemon(true);
	            mThread.setName(name);
	            mThread.start();
	            // Blocks the caller until run has made the handler, so Execute never sees it null.
	            threadStartLatch.await();
	        }

	        @Override
	        public void run() 
	        {
	            // The Looper must be prepared before the Handler is created on this thread.
	            Looper.prepare();
	            mThreadHandler = new Handler(this);
	            threadStartLatch.countDown();
	            Looper.loop();
	        }

	        @Override
	        public boolean handleMessage(Message message)
	        {
	        	switch (message.what) 
	        	{
	                case MSG_QUIT:
	                	OnQuit();
	                	// Stops the loop once this message is handled.
	                	Looper.myLooper().quit();
	                    return true;
	                case MSG_EXECUTE:
	                	{
		                    AsyncOperation operation = (AsyncOperation)message.obj;
		                    // Quit sets the flag before MSG_QUIT is queued, so executes already
		                    // queued get InterruptedException instead of running.
		                    if (getIsQuitting()) 
		                    {
		                        operation.setException(new InterruptedException());
		                    } 
		                    else 
		                    {
		                        try 
		                        {
		                            operation.run();
		                        } 
		                        catch (Exception e) 
		                        {
		                            operation.setException(e);
		                        } 
		                        catch (Throwable t) 
		                        {
		                            operation.setException(new Exception("Unexpected runtime exception.", t));
		                        }
		                    }
		                    // Runs on this thread. An AsyncOperation built without a Handler has
		                    // none here, because no pool assigns one, so its onComplete is never
		                    // called.
		                    operation.postCompletion();
	                	}
	            }
	            // Returning false lets the Handler's own handleMessage run too, which does nothing
	            // for a plain Handler.
	            return false;
	        }
	        
            public synchronized boolean getIsQuitting() 
            {
                return isQuitting;
            }
            
            public synchronized void setIsQuitting(final boolean isQuitting) 
            {
                this.isQuitting = isQuitting;
            }

	        public void Execute(AsyncOperation operation) 
	        {
	            // After Quit, the operation completes at once with InterruptedException on the
	            // caller's thread.
	            if (getIsQuitting()) 
	            {
	                operation.setException(new InterruptedException());
	                operation.postCompletion();
	            } 
	            else 
	            {
		            Message message = mThreadHandler.obtainMessage(MSG_EXECUTE, operation);
		            mThreadHandler.sendMessage(message);
	            }
	        }

	        public void Quit()
	        {
	        	setIsQuitting(true);
	            Message message = mThreadHandler.obtainMessage(MSG_QUIT);
	            // Placed at the end of the queue, so every waiting execute is completed before
	            // the quit.
	            mThreadHandler.sendMessage(message);
	        }
	        
            /**
             * Hook called on the looper thread just before the looper quits.
             */
            private void OnQuit()
            {
            }
	    }
}
