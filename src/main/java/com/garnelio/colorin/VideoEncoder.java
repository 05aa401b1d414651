/*
 * Encodes frames drawn by a FrameCallback into an H.264 MP4 file at 640×640 pixels and a fixed 12
 * frames per second. startRecording runs on the calling thread. setupEncoder first creates the
 * codec with a surface input, along with the muxer. Each loop pass then drains encoded output
 * through drainEncoder and lets the callback draw the next frame onto that surface. Once the
 * callback reports it is done, a final drain signals end of stream and waits for the codec to
 * flush. releaseEncoder then frees everything and resets the fields, so the same object can record
 * again.
 */
package com.garnelio.colorin;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoEncoder {
    private static final String tag = "aps";
    private MediaCodec encoder;

    private MediaMuxer muxer;
    private Surface inputSurface;
    private MediaCodec.BufferInfo bufferInfo;
    private int frameRate;
    /**
     * Volatile so other threads see whether a recording is in progress. It is set at the start of
     * startRecording and cleared only by releaseEncoder.
     */
    private volatile boolean running;

    /**
     * These flags let releaseEncoder call stop only on a codec or muxer that was actually started;
     * MediaMuxer.stop throws IllegalStateException if the muxer was never started.
     */
    private boolean muxerStarted, encoderStarted;
    private int trackIndex;

    /**
     * The next presentation time in microseconds. drainEncoder advances it for each written sample
     * rather than taking the time from the codec.
     */
    private long presentationTime;
    private long totalBytes;
    public FrameCallback frameCallback;

    public final void startRecording(File file) {
        // Rejects a second recording on the same object; running stays true from here until
        // releaseEncoder resets it.
        if (running){
            throw new IllegalStateException("Can not make when it is running.");
        }
        try {
            running = true;
            frameRate = 12;
            setupEncoder(file);
            while (true) {
                // Draining before each frame frees the codec's output buffers while new frames
                // keep arriving.
                drainEncoder(false);
                if (frameCallback != null) {
                    Canvas canvas;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        canvas = inputSurface.lockHardwareCanvas();
                    }else {
                        canvas = inputSurface.lockCanvas(null);
                    }
                    // Clears the canvas to transparent so each frame starts empty instead of
                    // showing the buffer's earlier content.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    boolean done;
                    try {
                        done = frameCallback.drawFrame(canvas);
                        if(!done){
                            continue;
                        }
                        break;
                    } finally {
                        // Posting in finally submits every locked canvas, including the one on
                        // which drawFrame returned true. That final frame is therefore encoded
                        // before end of stream is signalled below.
                        inputSurface.unlockCanvasAndPost(canvas);
                    }
                } else {
                    // Without a callback no frame is drawn, and the loop ends after a single
                    // drain.
                    break;
                }
            }
            drainEncoder(true);
        } catch (Exception e){
            throw new RuntimeException(e);
        } finally {
            releaseEncoder();
            if(frameCallback != null)
                frameCallback.onFinish();
        }
    }
    public interface FrameCallback {
        /** Draws one frame; returns true when recording should stop. */
        boolean drawFrame(Canvas canvas);
        void onFinish();
    }

    private void setupEncoder(File file) throws IOException {
        bufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 640);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The bit rate is 1,966,080 bits per second, about 1.97 Mbit/s. A KEY_I_FRAME_INTERVAL of
        // 1 asks for a key frame every second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1966080);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 12);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // If the default encoder's name marks it as software, it is replaced by findAvcEncoder's
        // choice whenever that returns an encoder. That choice is a hardware encoder if any offers
        // surface input; otherwise it is the first listed encoder, which may be software again.
        if (!isHardwareCodec(encoder.getName())) {
            MediaCodecInfo codecInfo = findAvcEncoder();
            if (codecInfo != null) {
                encoder.release();
                encoder = MediaCodec.createByCodecName(codecInfo.getName());
            }
        } else {
            findAvcEncoder();
        }

        // MediaCodec requires createInputSurface to come after configure and before start.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();
        encoderStarted = true;

        // The muxer is created but not started, because it needs the track format. drainEncoder
        // adds that format when the encoder reports INFO_OUTPUT_FORMAT_CHANGED, and until then
        // trackIndex stays -1.
        muxer = new MediaMuxer(file.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        trackIndex = -1;
        muxerStarted = false;
    }

    private void releaseEncoder() {
        new StringBuilder("release, gen: ").append(presentationTime / 1000).append("ms, ").append(totalBytes).append("bytes");
        if (encoder != null) {
            if (encoderStarted)
                encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            if (muxerStarted)
                muxer.stop();
            muxer.release();
            muxer = null;
        }
        bufferInfo = null;
        trackIndex = -1;
        muxerStarted = encoderStarted = false;
        running = false;
        // Resetting every field here lets a later startRecording begin from a clean state.
        totalBytes = presentationTime = 0;
    }

    private void drainEncoder(boolean endOfStream) {
        if (endOfStream)
            encoder.signalEndOfInputStream();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

        boolean waitForOutput = true;
        while (true) {
            // Timeouts are in microseconds. Without end of stream, only dequeues before the first
            // handled buffer wait up to 10000 µs (10 ms), and later ones return at once. At end of
            // stream, every dequeue waits 10 ms.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, endOfStream || waitForOutput ? 10000 : 0);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // When not finishing, an empty poll returns so the next frame can be drawn. At end
                // of stream, the loop keeps polling until the END_OF_STREAM flag arrives.
                if (!endOfStream)
                    return;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The single track can be given only one format. It is added, and the muxer
                // started, the first time the encoder reports its output format.
                if (muxerStarted)
                    throw new RuntimeException("format changed twice");
                MediaFormat newFormat = encoder.getOutputFormat();
                new StringBuilder("encoder output format changed: ").append(newFormat);
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
                // other negative statuses are ignored
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null)
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                // Codec config buffers get size 0, so they are neither written as samples nor
                // counted toward the timestamp.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    bufferInfo.size = 0;
                if (bufferInfo.size != 0) {
                    if (!muxerStarted)
                        throw new RuntimeException("muxer hasn't started");
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    bufferInfo.presentationTimeUs = presentationTime;
                    // Each sample is stamped 1000000 / 12 = 83333 µs after the previous one
                    // (integer division). This gives times of 0, 83333, 166666 and so on,
                    // regardless of when the frames were drawn.
                    presentationTime += 1000000L / frameRate;
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    totalBytes += bufferInfo.size;
                }
                encoder.releaseOutputBuffer(encoderStatus, false);
                waitForOutput = false;
                // END_OF_STREAM ends the drain. If it appears without endOfStream being requested,
                // the method returns early in the same way.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (endOfStream)
                        break;
                    return;
                }
            }
        }
    }

    private static boolean isHardwareCodec(String codecName) {
        // Any name starting with "OMX.google." counts as software and every other name as
        // hardware; for example, "OMX.google.h264.encoder" gives false.
        return !codecName.startsWith("OMX.google.");
    }

    private static MediaCodecInfo findAvcEncoder() {
        List<MediaCodecInfo> encoders = listEncoders(MediaFormat.MIMETYPE_VIDEO_AVC);
        String names = "";
        for (MediaCodecInfo info : encoders)
            names += info.getName() + " ";
        // Returns the first hardware encoder. If there is none, it falls back to the first listed
        // encoder, and it returns null only when no AVC encoder accepts surface input.
        for (MediaCodecInfo info : encoders) {
            if (isHardwareCodec(info.getName()))
                return info;
        }
        if (encoders.size() > 0)
            return encoders.get(0);
        return null;
    }

    /**
     * Lists the encoders of the given MIME type that accept surface input.
     */
    private static List<MediaCodecInfo> listEncoders(String mimeType) {
        List<MediaCodecInfo> codecs = new ArrayList<>();
        // Each encoder is added at most once, because the inner loop breaks after adding it. Type
        // names are compared ignoring case.
        for (int i = 0, len = MediaCodecList.getCodecCount(); i < len; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder())
                continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(mimeType);
                    if ((cap != null) && (cap.colorFormats != null)) {
                        boolean supports = false;
                        for (int color : cap.colorFormats) {
                            if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                                supports = true;
                                break;
                            }
                        }
                        if (supports) {
                            codecs.add(info);
                            break;
                        }
                    }
                }
            }
        }
        return codecs;
    }
}
