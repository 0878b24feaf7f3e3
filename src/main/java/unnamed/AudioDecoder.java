package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Decodes a selected audio track of a media source into 16-bit PCM samples.
 */
public class AudioDecoder implements Closeable {
    public final MediaCodec codec;
    public final MediaExtractor extractor;
    public final ByteBuffer[] inputBuffers;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public ShortBuffer outputBuffer;
    public int outputIndex;
    public int samplesWritten;

    public ByteBuffer[] outputBuffers;
    public boolean isMono;
    public boolean outputEnded;
    public boolean inputEnded;
    public int totalBytes = 0;


    /**
     * Selects the given track, creates a decoder for the track's MIME type and starts it. The
     * input buffer array is fetched once; the output array can be replaced later in read().
     */
    public AudioDecoder(Context context, Uri uri, int track) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, uri, null);
        this.inputEnded = false;
        this.outputEnded = false;
        this.samplesWritten = 0;
        // Stays true unless the output format reports more than one channel.
        this.isMono = true;
        this.extractor = extractor;

        extractor.selectTrack(track);

        final MediaFormat format = extractor.getTrackFormat(track);
        this.codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();

        this.inputBuffers = codec.getInputBuffers();
        this.outputBuffers = codec.getOutputBuffers();
    }

    @Override
    public void close() {
        codec.stop();
        codec.release();
        extractor.release();
    }

    /**
     * Read decoded audio samples into the given buffer.
     *
     * @param buffer The buffer into which 16-bit PCM samples should be written.
     * @return The number of samples written to {@code buffer}, or -1 once the end of the stream
     * has been reached.
     * @throws IOException If the decoder gives no output and takes no more input.
     */
    public int read(short[] buffer) throws IOException {
        if (outputEnded) {
            return -1;
        }
        // If we still have some unread output data, read it.
        if (outputBuffer != null) {
            return copyOutput(buffer);
        }

        // We need to read more output. Fill the input buffer until we get some.
        boolean continueBuffering;
        do {
            boolean inputQueued = false;
            if (!inputEnded) {
                // Waits up to 100000 µs (100 ms) for a free input buffer.
                final int index = codec.dequeueInputBuffer(100000);

                if (index >= 0) {
                    final ByteBuffer buf = inputBuffers[index];

                    final int size = extractor.readSampleData(buf, 0);

                    // A negative size means the track has no more samples, so an empty
                    // end-of-stream buffer is queued and no further input is taken.
                    if (size < 0) {
                        inputEnded = true;
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        final long timestamp = extractor.getSampleTime();
                        totalBytes += size;
                        codec.queueInputBuffer(index, 0, size, timestamp, 0);
                        // Advances only after queueing, so the next round reads the following
                        // sample.
                        extractor.advance();
                    }
                    inputQueued = true;
                }
            }
            // Without new input only a format or buffer change is worth another round.
            continueBuffering = inputQueued;

            final int index = codec.dequeueOutputBuffer(bufferInfo, 100000);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                final MediaFormat format = codec.getOutputFormat();
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                        && format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) > 1) {
                    isMono = false;
                }
                continueBuffering = true;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
                continueBuffering = true;
            } else if (index >= 0) {

                final int size = bufferInfo.size;
                final int offset = bufferInfo.offset;

                final ByteBuffer buf = outputBuffers[index];
                // The limit is set before the position so that the position is never past the old
                // limit, which would throw.
                buf.limit(offset + size);
                buf.position(offset);
                // A short view counts 16-bit samples, so remaining() is size / 2, read in native
                // byte order.
                outputBuffer = buf.order(
                        ByteOrder.nativeOrder()).asShortBuffer();
                outputIndex = index;

                return copyOutput(buffer);
            }
        } while (continueBuffering);
        // Reached only after a round that queued no input and got no format or buffer change.
        throw new IOException("Decoder stalled");
    }

    /**
     * Copies as many samples as fit into buffer. With stereo, pairs are averaged and the count is
     * halved. For example, 1000 remaining and a buffer of 4096 copies 1000 samples and returns
     * 500. Any rest stays in outputBuffer for the next read.
     */
    public final int copyOutput(short[] buffer) {
        final int remaining = outputBuffer.remaining();
        final boolean eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        int size = Math.min(remaining, buffer.length);
        // The codec buffer is finished only when everything remaining fit into buffer.
        final boolean segmentEnded = (size == remaining);
        outputBuffer.get(buffer, 0, size);

        if (!isMono) {
            // Average each pair of samples into one mono sample.
            size /= 2;
            for (int i = 0; i < size; i++) {
                buffer[i] = (short) ((buffer[2 * i] + buffer[2 * i + 1]) / 2);
            }
        }
        samplesWritten += size;
        if (segmentEnded) {
            // Released only after all of its samples have been copied.
            codec.releaseOutputBuffer(outputIndex, false);
            outputBuffer = null;
            if (eos) {
                outputEnded = true;
                // An end-of-stream buffer with no samples returns -1 instead of 0.
                if (size == 0) {
                    return -1;
                }
            }
        }
        return size;
    }

}
