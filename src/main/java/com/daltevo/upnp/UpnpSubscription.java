/*
 * Serves one UPnP event subscription by sending NOTIFY requests to a subscriber's callback URLs
 * whenever the observed event state changes, until the subscription expires or is cancelled. The
 * constructor registers an observer on the state, takes the starting values, sets the expiry and
 * starts a worker thread. The observer hands the newest value array to that thread under the
 * dataChangedEvent lock, and the thread first sends every variable, then sends only the variables
 * that differ from the last state that was delivered. The unsubscribe method and the expiry both
 * stop the loop, after which the thread detaches the observer and marks the subscription
 * terminated.
 */
package com.daltevo.upnp;

import android.os.SystemClock;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpErrorException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpRequestExecutor;

public class UpnpSubscription
{
    /**
     * Variable descriptors in the same order as the value arrays, so index i in any state array
     * belongs to stateVariables[i].
     */
    UpnpEventState.StateVariable[] stateVariables;
    UpnpEventState state;

    /**
     * Callback URLs tried in order, and currentCallbackURL indexes into this array.
     */
    private String[] callbackURLs;
    String subscriptionID;
    int timeout;
    int currentCallbackURL;
    /**
     * Incremented only after a delivery succeeds, so the first notification carries SEQ 0.
     */
    int sequenceID;

    /**
     * Expiry instant on the SystemClock.uptimeMillis clock, in milliseconds.
     */
    long reservationTime;

    Thread serviceThread;
    boolean dataChanged;

    /**
     * Last state delivered to the subscriber, which is the baseline that later diffs are built
     * against.
     */
    String[] currentState;
    /**
     * Newest state that has not yet been picked up by the worker thread, guarded by
     * dataChangedEvent and cleared once it is taken.
     */
    String[] newState;

    boolean changed;

    Object dataChangedEvent = new Object();

    private volatile boolean subscriptionTerminated;

    private boolean cancelled;

    /**
     * Runs on whatever thread changes the state. Each call overwrites newState, so several changes
     * made before the worker wakes are merged into one notification holding only the latest
     * values.
     */
    private UpnpEventState.Observer stateObserver = new UpnpEventState.Observer()
    {
        public void onChange(UpnpEventState.StateVariable[] stateVariables, String[] state)
        {
            synchronized (UpnpSubscription.this.dataChangedEvent)
            {
                newState = state;
                dataChanged = true;
                UpnpSubscription.this.dataChangedEvent.notify();
            }
        }
    };

    /**
     * The observer is registered before the starting state is read, so any change after that point
     * is queued in newState. renew runs before the thread starts so that reservationTime is
     * already set when the worker first computes its wait.
     */
    public UpnpSubscription(UpnpEventState state, String callbackURL, int timeoutSeconds)
    {
        callbackURLs = parseCallbackURL(callbackURL);
        subscriptionID = generateSubscriptionID();
        setState(state);
        stateVariables = state.getStateVariableNames();
        currentState = state.getState(currentState);
        renew(timeoutSeconds);
        serviceThread = new Thread(serviceHandler);
        serviceThread.setName("UPNP Subscription");
        serviceThread.setPriority(Thread.NORM_PRIORITY + 3);
        serviceThread.start();
    }

    private String[] parseCallbackURL(String callback)
    {
        // <http://192.168.1.10:15150/listener>
        ArrayList<String> result = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < callback.length(); i++)
        {
            char c = callback.charAt(i);
            if (c == '<')
                sb.setLength(0);
            else if (c == '>')
                result.add(sb.toString());
            else
                sb.append(c);
        }
        String[] urls = new String[result.size()];
        return result.toArray(urls);
    }

    /**
     * Moves the observer registration from the old state to the new one. Passing null only
     * detaches it.
     */
    private void setState(UpnpEventState value)
    {
        if (state != null)
            state.removeObserver(stateObserver);
        state = value;
        if (state != null)
            state.addObserver(stateObserver);
    }

    public boolean isSubscriptionTerminated()
    {
        return subscriptionTerminated;
    }

    /**
     * Worker loop: send the full state, then repeatedly wait for a change or for expiry and send
     * the difference. Every exit path shuts down the HTTP client, sets the terminated flag and
     * detaches the observer.
     */
    Runnable serviceHandler = new Runnable()
    {
        public void run()
        {
            HttpClient connection = new HttpNotificationClient();

            try
            {
                // A null old state makes sendEvent include every variable, which forms the initial
                // event.
                sendEvent(connection, null, currentState);
                String[] current;

                while (true)
                {
                    current = null;
                    boolean end = false;

                    //
                    // Read the latest state variable data.
                    //

                    while (!end && !cancelled)
                    {
                        // Taking newState and clearing it under the same lock the observer writes
                        // under means no update is lost between the check and the reset.
                        synchronized (UpnpSubscription.this.dataChangedEvent)
                        {
                            if (newState != null)
                            {
                                current = newState;
                                end = true;
                                newState = null;
                                break;
                            }

                            //
                            // Timeout wait or cancelled.
                            //

                            if (cancelled)
                                break;

                            // The wait is recomputed from reservationTime on every pass, so a
                            // renew call takes effect once the current wait returns.
                            int wait = (int)(reservationTime - SystemClock.uptimeMillis());
                            if (wait > 0)
                                UpnpSubscription.this.dataChangedEvent.wait(wait);
                            else
                            {
                                // Reaching the expiry time is treated the same as an unsubscribe,
                                // which ends the worker loop.
                                cancelled = true;
                                break;
                            }
                        }
                    }

                    if (cancelled || SystemClock.uptimeMillis() >= reservationTime)
                        break;

                    boolean changed = (current != null);

                    if (changed)
                    {
                        sendEvent(connection, currentState, current);
                        // Pauses 20 ms between consecutive notifications.
                        Thread.sleep(20);
                    }
                }
            }
            catch (InterruptedException ex)
            {
            }
            catch (Exception fatalException)
            {
                Log.error("UPNP Subscription aborted.", Utility.getExceptionMessage(fatalException));
            }

            connection.getConnectionManager().shutdown();

            subscriptionTerminated = true;
            setState(null);
        }
    };
    /**
     * Reused message buffers. Both are guarded by synchronized (sb).
     */
    StringBuilder sb = new StringBuilder(1024);
    StringBuilder sbInner = new StringBuilder(1024);

    /**
     * Builds the event body from the variables whose values differ between oldState and newState,
     * with null values sent as empty strings. If nothing differs, it returns without sending.
     * Otherwise it tries callback URLs starting from currentCallbackURL until one returns status
     * 200. It throws once every URL has failed, which ends the worker thread.
     */
    private void sendEvent(HttpClient client, String[] oldState, String[] newState) throws Exception
    {
        String event = null;
        boolean changed = false;

        synchronized (sb)
        {
            //
            // Create the service event packet.
            //

            sb.setLength(0);
            // LastChange form: the changed variables are written as val attributes inside one
            // Event and InstanceID 0 document. That whole document is then XML-escaped as the text
            // of a single LastChange property.
            if (state.isLastChangeSemantics())
            {
                sbInner.setLength(0);
                sbInner.append("<Event xmlns=");
                XmlHelpers.encodeXmlAttribute(sbInner, state.getLastChangeEventNamespace());
                sbInner.append(">");
                sbInner.append("<InstanceID val=\"0\">");
                for (int i = 0; i < stateVariables.length; i++)
                {
                    if (oldState == null || !Utility.compareStrings(oldState[i], newState[i]))
                    {
                        changed = true;
                        String value = newState[i];
                        if (value == null)
                            value = "";
                        UpnpEventState.StateVariable variable = stateVariables[i];
                        sbInner.append("<");
                        sbInner.append(variable.getName());
                        String extraAttributes = variable.getExtraAttributes();
                        if (extraAttributes != null)
                            sbInner.append(" ").append(extraAttributes);
                        sbInner.append(" val=");
                        XmlHelpers.encodeXmlAttribute(sbInner, value);
                        sbInner.append(" />");
                    }
                }
                sbInner.append("</InstanceID>");
                sbInner.append("</Event>");

                sb.append("<?xml version=\"1.0\"?>\r\n");
                sb.append("<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
                sb.append("<e:property>");
                sb.append("<LastChange>");
                XmlHelpers.encodeXmlText(sb, sbInner);
                sb.append("</LastChange>");
                sb.append("</e:property>");
                sb.append("</e:propertyset>");
            }
            else
            {
                // Plain form: each changed variable becomes its own e:property element, with its
                // value escaped as element text.
                sb.append("<?xml version=\"1.0\"?>\r\n");
                sb.append("<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
                for (int i = 0; i < newState.length; i++)
                {
                    if (oldState == null || !Utility.compareStrings(oldState[i], newState[i]))
                    {
                        String value = newState[i];
                        if (value == null)
                            value = "";
                        UpnpEventState.StateVariable variable = stateVariables[i];
                        String name = variable.getName();
                        sb.append("<e:property><").append(name).append(">");
                        XmlHelpers.encodeXmlText(sb, value);
                        sb.append("</").append(name).append("></e:property>");
                        changed = true;
                    }
                }
                sb.append("</e:propertyset>");
            }
            if (changed)
                event = sb.toString();
        }

        if (!changed)
            return;

        //
        // Send it back to the UPNP device.
        //

        // try with each provided callback address
        while (!cancelled)
        {
            // currentCallbackURL only ever grows, so a URL that failed once is not tried again for
            // this subscription.
            if (currentCallbackURL >= callbackURLs.length)
                throw new Exception("UPNP Subscription callback failed.");
            try
            {
                Log.debug("SUBSCRIPTION NOTIFICATION: " + subscriptionID + " (" + sequenceID + ")" + sb.toString());
                HttpNotify notify = new HttpNotify(callbackURLs[currentCallbackURL]);
                // Published so that unsubscribe, running on another thread, can abort this request
                // while it is in progress.
                httpNotifyForCancel = notify;
                notify.addHeader("NT", "upnp:event");
                notify.addHeader("NTS", "upnp:propchange");
                notify.addHeader("SID", subscriptionID);
                // The mask prints the counter as unsigned 32-bit. For example, after 2147483647
                // the int wraps to -2147483648, which is sent as 2147483648.
                notify.addHeader("SEQ", String.valueOf(sequenceID & 0xffffffffL));

                StringEntity entity = new StringEntity(event, "UTF-8");
                entity.setContentType("text/xml");
                notify.setEntity(entity);

                HttpResponse response = client.execute(notify);
                // Any status other than 200, a malformed URL or an I/O failure lands in the catch
                // block below and moves on to the next URL.
                if (response.getStatusLine().getStatusCode() != 200)
                    throw new HttpErrorException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                httpNotifyForCancel = null;

                // The baseline advances only after a successful delivery, so a failed event is
                // diffed again against the last state that was actually delivered.
                currentState = newState;
                sequenceID++;

                // succeeded
                break;
            }
            catch (Exception ex)
            {
                // failed. try next address
                Log.error("Subscription callback failed. Retrying.", ex);
                currentCallbackURL++;
            }
        }
    }

    private String generateSubscriptionID()
    {
        UUID guid = UUID.randomUUID();
        return "uuid:" + guid.toString();
    }

    public String getSubscriptionID()
    {
        return subscriptionID;
    }

    /**
     * Converts seconds to an uptime deadline. For example, 1800 gives now plus 1,800,000 ms.
     */
    public void renew(int timeout)
    {
        this.timeout = timeout;
        reservationTime = SystemClock.uptimeMillis() + timeout * 1000;
    }

    /**
     * Sets cancelled and a zero deadline so the worker's checks end its loop. It aborts any NOTIFY
     * that is in flight, detaches the observer so no further changes arrive, and wakes the worker
     * if it is waiting.
     */
    public void unsubscribe()
    {
        cancelled = true;

        HttpNotify notifier = httpNotifyForCancel;
        if (notifier != null)
            notifier.abort();
        reservationTime = 0;
        setState(null);
        synchronized (dataChangedEvent)
        {
            dataChangedEvent.notify();
        }
    }
    
    private volatile HttpNotify httpNotifyForCancel;

    /**
     * HTTP/1.1 client with UTF-8 content. Expect: 100-continue is turned off, so the body is sent
     * together with the headers.
     */
    private static class HttpNotificationClient extends DefaultHttpClient
    {
        public HttpNotificationClient()
        {
            super(getNotificationParams());
        }

        private static HttpParams getNotificationParams()
        {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf-8");
            params.setBooleanParameter("http.protocol.expect-continue", false);
            return params;
        }

        @Override
        protected HttpRequestExecutor createRequestExecutor()
        {
            return new HttpNotificationRequestExecutor();
        }
    }

    /**
     * Tells the client not to read a response body for NOTIFY or HEAD requests, or for any status
     * up to and including 200, or for 204, 205 and 304.
     */
    private static class HttpNotificationRequestExecutor extends HttpRequestExecutor
    {
        @Override
        protected boolean canResponseHaveBody(HttpRequest request, HttpResponse response)
        {
            if ("HEAD".equalsIgnoreCase(request.getRequestLine().getMethod()) || "NOTIFY".equalsIgnoreCase(request.getRequestLine().getMethod()))
                return false;
            int status = response.getStatusLine().getStatusCode();
            if (status <= 200 || status == 204 || status == 304 || status == 205)
                return false;
            return true;
        }
    }

    /**
     * Request that carries a body and whose method name is NOTIFY. The URI constructor throws
     * URISyntaxException for a malformed callback URL.
     */
    private class HttpNotify extends HttpEntityEnclosingRequestBase
    {
        public HttpNotify()
        {
        }

        public HttpNotify(final String uri) throws URISyntaxException
        {
            super();
            setURI(new URI(uri));
        }

        @Override
        public String getMethod()
        {
            return "NOTIFY";
        }
    }

}
