/*
 * Decodes the first audio track of a media URL with the platform MediaExtractor and MediaCodec and
 * serves the result as big-endian 16-bit PCM through the HttpEntity interface. open() must run
 * first: it picks the track, reads the sample rate, channel count and duration, computes the
 * advertised byte length and starts the decoder. getContent() or writeTo() then starts a
 * background thread that pulls samples through the codec and writes the byte-swapped PCM into a
 * pipe, and the HTTP layer reads from the other end of that pipe. The seek position, content
 * length, codec, extractor and pipe are shared between the caller's thread and that worker, and
 * close() stops the worker before it releases the codec and extractor.
 */
package com.daltevo.upnp;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
/**
 * L16Stream converts any Android-playable content to Linear
 * 16bit pcm stream.
 */
public class L16Stream implements HttpEntity
{
    /**
     * Track duration from the container in microseconds; it stays 0 when the format carries no
     * duration, and open() then leaves contentLength unset.
     */
    private long durationMicroseconds;
    /**
     * Same duration in milliseconds, rounded up; setRange clamps its bounds to it.
     */
    private int duration;
    private Context context;
    /**
     * Codec input buffer array, fetched each time the worker starts and indexed by the ids that
     * dequeueInputBuffer returns.
     */
    private ByteBuffer[] inputBuffers;
    /**
     * Applies to output dequeue calls, in microseconds (30 s).
     */
    private long timeoutUs = 30000000;
    /**
     * Codec output buffers; replaced when the codec reports INFO_OUTPUT_BUFFERS_CHANGED, because
     * later ids would otherwise index the old array.
     */
    private ByteBuffer[] outputBuffers;

    /**
     * Constructor
     * @param con Android context
     */
    public L16Stream (Context con)
    {
        context = con;
    }


    /**
     * Get the sample rate of the stream.
     * @return sample rate
     */
    public int getSampleRate ()
    {
        return sampleRate;
    }

    /**
     * Get the channel count of the stream
     * @return number of channels.
     */
    public int getChannelCount ()
    {
        return channelCount;
    }

    /**
     * Get the duration of the stream.
     * @return duration in milliseconds
     */
    public int getDuration ()
    {
        return duration;
    }

    /**
     * Set the initial seek position of the stream
     * @param seekMs millisecond seek position
     */
    public void setSeekPosition (int seekMs)
    {
        // Only records the position; the extractor moves there when the worker next starts, and
        // contentLength is not recomputed here.
        seekPositionMicroseconds = seekMs * 1000L;
    }

    /**
     * Open a stream
     * @param url Url to stream file
     * @param mime mime type if known
     * @param initialSeekMs initial seek position
     * @throws CodedUpnpException
     * @throws IOException
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void open(String url, String mime, int initialSeekMs) throws CodedUpnpException, IOException
    {
        // Stored before the length calculation below, so the advertised size covers only the part
        // after the seek.
        seekPositionMicroseconds = initialSeekMs * 1000L;
        extractor = new MediaExtractor();
        extractor.setDataSource(url);
        int numTracks = extractor.getTrackCount();
        // Takes the first track whose MIME type starts with audio/ and selects only that track, so
        // readSampleData returns its samples alone; later audio tracks are ignored.
        for (int ix = 0; ix < numTracks; ++ix) {
            MediaFormat format = extractor.getTrackFormat(ix);
            String mimeType = format.getString(MediaFormat.KEY_MIME);
            if (mimeType.startsWith("audio/")) {
                trackFormat = format;
                extractor.selectTrack(ix);
                break;
            }
        }

        // No audio track was found, so this fails with the coded error 714 before any codec is
        // created.
        if (trackFormat == null)
            throw new CodedUpnpException(context, 714);


        String mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
        sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        if (trackFormat.containsKey(MediaFormat.KEY_DURATION))
        {
            durationMicroseconds = trackFormat.getLong(MediaFormat.KEY_DURATION);
            // Rounds up to whole milliseconds: 1,000,500 us gives (1,000,500 + 999) / 1000 = 1001
            // ms.
            duration = (int)((durationMicroseconds + 999)/ 1000);

            // Counts the frames left after the seek, rounded up, then multiplies by 2 bytes per
            // sample per channel. Example: a 10 s duration, a 2 s seek and 44100 Hz stereo give
            // (8,000,000 * 44100 + 999999) / 1,000,000 = 352,800 frames, times 4 = 1,411,200
            // bytes. A seek past the end makes the value negative, so it is clamped to 0.
            contentLength = ((durationMicroseconds - seekPositionMicroseconds) * sampleRate + 999999)/1000000 * 2 * channelCount;
            if (contentLength < 0)
                contentLength = 0;
        }

        // Configured without a surface, so decoded audio stays in the output buffers, where
        // readerThread copies it out.
        codec = MediaCodec.createDecoderByType(mimeType);
        codec.configure(trackFormat, null, null, 0);
        codec.start();
    }

    /**
     * Starts or restarts decoding into a fresh pipe. On a restart it stops the old worker and
     * flushes the codec so buffers queued for the old run are dropped. With no seek set, the
     * extractor is rewound to the start; otherwise the seek below repositions it.
     */
    private void startServiceThread() throws IOException {
        if (thread != null) {
            stopServiceThread();
            codec.flush();
            if (seekPositionMicroseconds == 0)
                extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();

        active = true;
        outputStream = new PipedOutputStream();
        // The pipe buffer holds 128 KiB, so the worker blocks in write once that much decoded
        // audio is unread.
        inputStream = new PipedInputStream(outputStream, 128*1024);

        // SEEK_TO_PREVIOUS_SYNC lands on a sync sample at or before the requested time, so output
        // can start slightly before the seek point.
        if (seekPositionMicroseconds != 0)
            extractor.seekTo(seekPositionMicroseconds, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readerThread();
                } catch (Exception e) {

                }
            }
        });
        // One step below normal priority, so transcoding yields to threads running at normal
        // priority.
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.setName("Transcoding");
        thread.start();
    }

    private void stopServiceThread()
    {
        if (thread != null )
        {
            // Closing the reading end makes the worker's next write into the pipe fail with
            // IOException, and that ends readerThread.
            Utility.safeClose(inputStream);
            boolean interrupted = false;
            // Keeps joining through interrupts, so the worker has surely exited before the codec
            // is flushed or released; the interrupt status is restored afterwards.
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
            thread = null;
        }

        outputStream = null;
        inputStream = null;
        active = false;
    }

    /**
     * Close the playing Stream.
     */
    public void close ()
    {
        // The worker is stopped first, so it is no longer using the codec or extractor when they
        // are released.
        stopServiceThread();

        if (codec != null)
        {
            // Each release step has its own catch, so a failure in stop() still lets release() and
            // the extractor release run.
            try {
                codec.stop();
            }
            catch (Exception e)
            {

            }

            try {
                codec.release();
            }
            catch (Exception e)
            {

            }
            codec = null;
        }

        if (extractor != null)
        {
            try {
                extractor.release();
            }
            catch (Throwable e)
            {

            }
            extractor = null;
        }

        active = false;
    }

    /**
     * Set the timeout in milliseconds. Default is 30 seconds
     * @param ms timeout in milliseconds
     */
    public void setTimeoutMs (int ms)
    {
        // Converts to microseconds for dequeueOutputBuffer; for example, 5000 ms becomes 5,000,000
        // us.
        timeoutUs = ms * 1000;
    }

    /**
     * Worker loop that feeds compressed samples to the codec without waiting, then waits up to
     * timeoutUs for decoded output and writes it to the pipe. It runs until the codec flags end of
     * stream or any exception is thrown. This includes the IOException from a closed pipe, after
     * which it closes the writing end and clears active.
     */
    public void readerThread ()
    {
        try
        {
            long totalOutput = 0;
            boolean sawInputEOS = false;

            for (;;) {
                // Once end of input has been queued, no more input buffers are requested; with a
                // timeout of 0 the call returns a negative id at once when no buffer is free.
                int inputBufferId = sawInputEOS ? -1 : codec.dequeueInputBuffer(0);
                if (inputBufferId >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferId];

                    int sampleSize = extractor.readSampleData(inputBuffer, 0);

                    int sampleFlags = 0;
                    // A negative size means the extractor has no more samples, so an empty buffer
                    // flagged END_OF_STREAM is queued to make the codec drain its remaining
                    // output.
                    if (sampleSize < 0) {
                        sawInputEOS = true;
                        sampleSize = 0;
                        sampleFlags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    }

                    codec.queueInputBuffer(inputBufferId,
                            0,
                            sampleSize,
                            sawInputEOS ? 0 : extractor.getSampleTime(),
                            sampleFlags);

                    if (!sawInputEOS)
                        extractor.advance();
                }

                // Blocks for up to timeoutUs; on a timeout the negative result falls through the
                // else branch and the loop tries again.
                int res = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);

                if (res >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[res];
                    int outputLength = bufferInfo.size;

                    // chunkData only grows, so one array is reused for every chunk of equal or
                    // smaller size.
                    if (chunkData == null || chunkData.length < outputLength)
                        chunkData = new byte[outputLength];

                    outputBuffer.get(chunkData, 0, outputLength);
                    // Resets position and limit, so the buffer is ready for the codec to fill
                    // again.
                    outputBuffer.clear();

                    // Swaps the two bytes of each 16-bit sample from the decoder's order into the
                    // big-endian order that audio/L16 carries.
                    swapByteOrder(chunkData, outputLength);

                    // Trims output that would pass the advertised length. Example: with
                    // contentLength 1000 and totalOutput 900, a 400-byte chunk is cut to 100; once
                    // the limit is reached, later chunks come out as 0 bytes and are not written.
                    if (contentLength > 0 && outputLength + totalOutput > contentLength)
                        outputLength = (int)(contentLength - totalOutput);

                    if (outputLength > 0)
                        outputStream.write(chunkData, 0, outputLength);

                    totalOutput += outputLength;

                    // The buffer is returned to the codec only after its data has been copied into
                    // chunkData.
                    codec.releaseOutputBuffer(res, false);

                    // All decoded frames have been rendered, we can
                    // stop playing now
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Pads with zero bytes up to contentLength, so the receiver gets exactly
                        // the advertised number of bytes when decoding ends early; closing the
                        // pipe then gives the reader end of stream.
                        while (totalOutput < contentLength)
                        {
                            outputStream.write(0);
                            ++totalOutput;
                        }
                        outputStream.close();
                        active = false;
                        break;
                    }
                }
                else {
                    if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = codec.getOutputBuffers();
                    } else {
                        if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // Subsequent data will conform to new format.
                            MediaFormat format = codec.getOutputFormat();
                            // A format change is only logged; the sample rate and channel count
                            // reported to clients stay as open() read them.
                            Log.error("L16 stream changed format to" + format);
                        }
                    }
                }
            }
        }
        catch (IOException x)
        {
            Log.error("Error transcoding audio.", x);
            Utility.safeClose(outputStream);
            active = false;
        }
        catch (Exception x)
        {
            Log.error("Error transcoding audio.", x);
            Utility.safeClose(outputStream);
            active = false;
        }
    }

    /**
     * Walks the bytes in pairs from index 0, so the bytes 0x34 0x12 become 0x12 0x34; outputLength
     * is the number of valid bytes.
     */
    private void swapByteOrder(byte[] outputData, int outputLength) {
        for (int ix = 0; ix < outputLength; ix+=2) {
            byte c = outputData[ix];
            outputData[ix] = outputData[ix + 1];
            outputData[ix + 1] = c;
        }
    }

    /**
     * Worker running readerThread; null before the first start and after a stop.
     */
    Thread thread;

    /**
     * Writing end of the pipe, used only by the worker.
     */
    PipedOutputStream outputStream;
    /**
     * Reading end, returned by getContent and drained by writeTo; closing it stops the worker.
     */
    PipedInputStream  inputStream;

    private MediaCodec codec;

    int sampleRate;

    private MediaExtractor extractor;
    /**
     * Start position applied when the worker starts; it is set by open, setSeekPosition, setRange
     * and setByteRange.
     */
    private long seekPositionMicroseconds;
    MediaFormat trackFormat;

    @Override
    public void consumeContent() throws IOException
    {
        // Consuming the content also releases the decoder and the extractor, not just the worker.
        close();
    }


    @Override
    public InputStream getContent() throws IOException, IllegalStateException
    {
        // Starts a new worker on every call and stops any previous one, so each caller gets a
        // fresh pipe that begins at the current seek position.
        this.startServiceThread();
        return inputStream;
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    /**
     * Advertised body size in bytes; 0 means unknown and makes the entity chunked.
     */
    private long contentLength;
    int channelCount;

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public Header getContentType() {
        // For example, audio/L16;rate=44100;channels=2.
        String ct = "audio/L16;rate=" + sampleRate + ";channels=" + channelCount;

        Header header = new BasicHeader("content-type", ct);

        return header;
    }

    @Override
    public boolean isChunked()
    {
        return contentLength == 0 ? true : false;
    }

    @Override
    public boolean isRepeatable()
    {
        return true;
    }

    /**
     * True from the moment a worker starts until end of stream, a worker error or a stop.
     */
    private boolean active = false;
    /**
     * Reused by every dequeueOutputBuffer call to receive the chunk size and flags.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    @Override
    public boolean isStreaming()
    {
        return active;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException
    {
        // Reuses a worker that is already running, such as one started by getContent, instead of
        // restarting it.
        if (!active)
            this.startServiceThread();

        byte[] buf = new byte[4096];

        int readCount = 0;
        // Copies until the pipe reports end of stream (-1), which comes after the worker closes
        // its end.
        while ((readCount = inputStream.read(buf)) > 0)
        {
            output.write(buf, 0, readCount);
        }
    }

    /**
     * Scratch copy of the latest output buffer, reused across chunks.
     */
    byte[] chunkData;

    /**
     * Set the range of the stream in milliseconds
     * @param start Start of range.
     * @param end End of range.
     */
    public void setRange(long start, long end) {
        // The seek uses the unclamped start; only the length calculation below uses the clamped
        // bounds.
        seekPositionMicroseconds = start * 1000;

        if (start > duration)
            start = duration;
        if (end > duration)
            end = duration;

        // A range that reaches the end uses the same rounded-up formula as open(), working from
        // the microsecond duration.
        if (end >= duration)
        {
            contentLength = ((durationMicroseconds - seekPositionMicroseconds) * sampleRate + 999999)/1000000 * 2 * channelCount;
            if (contentLength < 0)
                contentLength = 0;
        }
        else
        {
            // Example: start 1000 ms, end 3000 ms, 44100 Hz stereo gives 2000 * 44100 / 1000 =
            // 88,200 frames, times 4 = 352,800 bytes.
            contentLength = (end - start) * sampleRate/1000 * 2 * channelCount;
        }
    }

    /**
     * Set the range of the stream in bytes
     * @param start Start of range.
     * @param end End of range (-1 for end of clip)
     */
    public void setByteRange (long start, long end) {
        // A negative end means the current contentLength, so this call should come after open() or
        // an earlier range call.
        if (end < 0)
            end = getContentLength();

        // Needs open() first, because the sample rate and channel count come from it. Bytes are
        // converted to whole frames and partial frames are dropped. Example: stereo at 44100 Hz
        // with start 4000 gives a frame size of 4, a start frame of 1000, and a seek of 1,000,000
        // * 1000 / 44100 = 22,675 us.
        int frameSize = this.getChannelCount() * 2;
        long startFrame = start / frameSize;
        end = end / frameSize;
        long seek = (1000000 * startFrame)/getSampleRate();
        seekPositionMicroseconds = seek;

        // The length is a whole number of frames from the start frame to the end frame; a negative
        // result becomes 0.
        contentLength = (end - startFrame) * frameSize;
        if (contentLength < 0)
            contentLength = 0;
    }
}
