/*
 * Records microphone audio and encodes it to an MP3 file with LameEncoder on a dedicated looper
 * thread. startRecording probes sample rates and channel layouts through findAudioRecord, which
 * also sets the frame fields and the direct read buffer. It then opens the output and schedules
 * the first read. Each read runs on the worker thread, encodes its chunk and reschedules itself a
 * little before the recorder buffer would fill. stop records the stop time and waits for that
 * thread. The read whose byte total reaches that time ends the loop: it flushes the encoder,
 * closes the file and quits the looper, and only then are the recorder and encoder released.
 */
package com.dorviren.mp3;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Its fields are shared between the calling thread and the worker thread, and startRecording must
 * run before stop.
 */
@SuppressLint("NewApi")
public class Mp3Record {
    private static final String TAG = "Mp3Record";
    private static boolean DEBUG_PCM = false;
    /**
     * Tried in this order, so the highest rate the device accepts is used.
     */
    private static final int[] mSampleRates = new int[]{44100, 22050, 16000, 11025, 8000};
    private AudioRecord arecorder;
    /**
     * Starts at one second and grows when the device's minimum buffer is longer; it sets both the
     * buffer size and how often reads are scheduled.
     */
    private int bufferCapacityMillis = 1000;
    private LameEncoder encoder;
    private FileOutputStream mp3Output;
    private FileOutputStream pcmOutput;
    private boolean recording = false;
    private String pathOfRecord = null;
    /**
     * Zero while recording; stop sets it to the wall-clock stop time, which performRead turns into
     * a byte limit.
     */
    private long maxRecordTime;
    private long startRecordTime;
    private long totalBytesRead;
    private Handler workerHandler;

    /**
     * Tries every sample rate and channel layout until an AudioRecord
     * initializes; also sizes the read buffer for it.
     */
    private AudioRecord findAudioRecord() {
        int[] rates = mSampleRates;
        int rateCount = rates.length;

        for (int rateIndex = 0; rateIndex < rateCount; ++rateIndex) {
            int rate = rates[rateIndex];
            // 2 = 16-bit PCM
            short[] audioFormats = new short[]{2};
            int formatCount = audioFormats.length;

            for (int formatIndex = 0; formatIndex < formatCount; ++formatIndex) {
                short audioFormat = audioFormats[formatIndex];
                // 16 = mono input, 12 = stereo input
                short[] channelConfigs = new short[]{16, 12};
                int configCount = channelConfigs.length;

                for (int configIndex = 0; configIndex < configCount; ++configIndex) {
                    short channelConfig = channelConfigs[configIndex];
                    int bps = audioFormat == 2 ? 2 : 1;

                    // The frame fields and buf are overwritten on every attempt, so after a
                    // success they describe the returned recorder; if all attempts fail, null is
                    // returned and they keep the last attempt's values.
                    try {
                        this.sampleSize = bps;
                        this.channelCount = channelConfig == 12 ? 2 : 1;
                        this.frameSize = bps * this.channelCount;
                        this.frameRate = rate;
                        Log.d("Mp3Record", "Attempting rate " + this.frameRate + "Hz, bits: " + bps * 8 + ", channels: " + this.channelCount);
                        int minBufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // Example: 44100 Hz mono 16-bit with 1000 ms gives 44100 * 1000 / 1000
                            // * 2 = 88200 bytes. A smaller device minimum leaves this size, and a
                            // larger one replaces it.
                            int bufferSize = rate * this.bufferCapacityMillis / 1000 * this.frameSize;
                            if (bufferSize < minBufferSize) {
                                bufferSize = minBufferSize;
                                // Integer division rounds down, so the recomputed capacity can
                                // fall a little short of the real buffer length, and the new value
                                // carries into later attempts.
                                this.bufferCapacityMillis = minBufferSize * 1000 / (rate * this.frameSize);
                            }

                            Log.d("Mp3Record", "bufferSize: " + bufferSize + "bytes, capacity: " + this.bufferCapacityMillis + "ms");
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, channelConfig, audioFormat, bufferSize);
                            this.buf = ByteBuffer.allocateDirect(bufferSize);
                            // A recorder that fails to initialize is not returned, and the loops
                            // move on to the next layout or rate.
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                return recorder;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Mp3Record", rate + "Exception, keep trying.", e);
                    }
                }
            }
        }

        return null;
    }

    @SuppressLint("NewApi")
	public void startRecording(String path) throws IOException {
        this.arecorder = this.findAudioRecord();
        if (this.arecorder == null) {
            throw new IOException("Cannot create recorder. Connect microphone to your device and try again.");
        } else {
            LameEncoderSettings settings = new LameEncoderSettings();
            settings.NumChannels = this.arecorder.getChannelCount();
            settings.SampleRate = this.arecorder.getSampleRate();
            // Integer arithmetic: 44100 / 2 / 1000 * 4 gives 22 * 4 = 88, and 8000 gives 4 * 4 =
            // 16.
            settings.BitRate = this.frameRate / 2 / 1000 * 4;
            settings.Mode = 3;
            settings.Quality = 4;
            boolean autoGainAvailable = false;
            // JELLY_BEAN is API 16, so automatic gain control is used only from there on and only
            // where the device reports it available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AutomaticGainControl.isAvailable()) {
                autoGainAvailable = true;
            }

            if (!autoGainAvailable && !Build.MODEL.equals("Nexus 10")) {
                settings.Scale = 1.0F;
            } else {
                settings.Scale = 1.0F;
            }

            Log.d("Mp3Record", "LameEncoderSettings: " + settings);
            this.encoder = new LameEncoder(settings);
            // Counters are reset, so a second recording on the same instance starts its byte count
            // and stop time afresh.
            this.totalBytesRead = 0L;
            this.maxRecordTime = 0L;
            this.startRecordTime = System.currentTimeMillis();
            this.mp3Output = new FileOutputStream(path);
            if(DEBUG_PCM) {
				this.pcmOutput = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + SystemClock.uptimeMillis() + "file.pcm");
            }
            this.recording = true;
            pathOfRecord = path;
            
            try {
                // Blocks until the new looper thread has created its Handler, on which every read
                // and the final flush run.
                workerHandler = (new LooperThread()).getHandler();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            // Taken just before capture starts, so the first read falls at about 0.9 of the buffer
            // capacity after it.
            lastReadUptimeMillis = SystemClock.uptimeMillis();
            this.arecorder.startRecording();
            if (autoGainAvailable) {
                AutomaticGainControl.create(this.arecorder.getAudioSessionId());
            }

            requestAudioProcessing();
        }
    }

    /**
     * Schedules the next read shortly before the recorder buffer fills up.
     */
    private void requestAudioProcessing() {
        // With 1000 ms of capacity the next read is due 900 ms after the last one, on the uptime
        // clock that postAtTime expects.
        long milliseconds = lastReadUptimeMillis + (long) (bufferCapacityMillis * 0.9);
        Log.d("Mp3Record", "postAtTime: " + milliseconds);
        workerHandler.postAtTime(new Runnable() {
            public void run() {
                boolean continueReading = performRead();
                // A false result ends the recording on this thread: the file is finalized and the
                // looper quits, which lets the join in stop return.
                if (!continueReading) {
                    flushAndClose();
                    workerHandler.getLooper().quit();
                }

            }
        }, milliseconds);
    }

	long lastReadUptimeMillis;
    private int channelCount;
    private int frameSize;
    private int frameRate;
    private int sampleSize;
    private ByteBuffer buf;

    /**
     * getHandler starts the thread if needed and waits on the ConditionVariable until run has
     * created the Handler; it returns null if the thread cannot be started.
     */
    private class LooperThread extends Thread {
        private ConditionVariable initialized = new ConditionVariable(false);
        private Handler mHandler;

        private LooperThread() {
        }

        public Handler getHandler() throws InterruptedException {
            if (!this.isAlive()) {
                try {
                    this.start();
                } catch (IllegalThreadStateException e) {
                    return null;
                }
            }

            this.initialized.block();
            return this.mHandler;
        }

        public void run() {
            Looper.prepare();
            this.mHandler = new Handler();
            // Opened only after mHandler is set, so getHandler cannot return before the handler
            // exists.
            this.initialized.open();
            Looper.loop();
        }
    }

    /**
     * Returns true only when another read has been scheduled. It returns false for a read of zero
     * or fewer bytes, once the stop limit is reached, or on any exception.
     */
    private boolean performRead() {
        boolean needToWaitForNextRead;
        try{
	        ((Buffer) this.buf).rewind();
	        Log.d("Mp3Record", "before read");
	        int bytesRead = this.arecorder.read(this.buf, this.buf.capacity());
	        this.lastReadUptimeMillis = SystemClock.uptimeMillis();
	        Log.d("Mp3Record", "after read, uptimeMillis: " + this.lastReadUptimeMillis);
	        if (bytesRead <= 0) {
	            Log.d("Mp3Record", "bytesRead <= 0 : " + bytesRead);
	            needToWaitForNextRead = false;
	        } else {
	            this.totalBytesRead += (long)bytesRead;
	            int bytesToSave = bytesRead;
	            long delta = -1L;
	            // The trim applies only after stop has set maxRecordTime; until then delta stays
	            // -1 and the whole chunk is kept.
	            if (this.maxRecordTime != 0L) {
	                double deltaInMSeconds = (double)(this.maxRecordTime - this.startRecordTime);
	                // Example: a 2000 ms recording at 44100 Hz mono 16-bit gives ceil(2000 * 44100
	                // * 1 / 1000) * 2 = 176400 bytes. With 180000 bytes read, delta is 3600 and
	                // bytesToSave shrinks by that much, but not below zero.
	                int bytes = (int)Math.ceil(deltaInMSeconds * (double)this.frameRate * (double)this.channelCount / 1000.0) * this.sampleSize;
	                delta = this.totalBytesRead - (long)bytes;
	                Log.d("Mp3Record", "delta: " + delta);
	                if (delta >= 0L) {
	                    bytesToSave = Math.max(bytesToSave - (int)delta, 0);
	                }
	            }
	
	            ((Buffer) this.buf).rewind();
	            ((Buffer) this.buf).limit(bytesToSave);
	            Log.d("Mp3Record", "bytesRead: " + bytesRead + "bytes saved:" + bytesToSave);
	            if(DEBUG_PCM)
	            	this.pcmOutput.getChannel().write(this.buf);
	
	            Log.d("Mp3Record", "before process");
	            this.processBuffer(this.buf, bytesRead, this.sampleSize, this.channelCount);
	            Log.d("Mp3Record", "after process");
	            // A non-negative delta means the stop time has been reached, so no further read is
	            // scheduled.
	            if (delta >= 0L) {
	                needToWaitForNextRead = false;
	            } else {
	                this.requestAudioProcessing();
	                needToWaitForNextRead = true;
	            }
	        }
        }catch (Exception e) {
			Log.d("Mp3Record", String.valueOf(e.getMessage()));
			needToWaitForNextRead = false;
		}
        return needToWaitForNextRead;
    }

    /**
     * Must come after startRecording. The join returns only once a read reaches the stop time, or
     * fails, and flushAndClose has run. The recorder is released after that, so flushAndClose
     * still stops a live recorder.
     */
    public void stop() throws InterruptedException {
        Log.d("Mp3Record", "stop");
        this.recording = false;
        this.maxRecordTime = System.currentTimeMillis();
        workerHandler.getLooper().getThread().join();
        this.arecorder.release();
        this.arecorder = null;
        this.encoder = null;
    }

    /**
     * Runs on the worker thread: it stops capture, writes the encoder's tail, and closes the MP3
     * file (and the PCM file in debug mode). An IOException is printed, and the encoder is still
     * closed afterwards.
     */
    private synchronized void flushAndClose() {
        Log.d("Mp3Record", "flushAndClose");
        this.recording = false;
        if (this.arecorder != null) {
            this.arecorder.stop();
        }

        ByteBuffer mp3buf = this.encoder.flush();

        try {
            if (mp3buf != null) {
                Log.d("Mp3Record", "tail " + mp3buf.remaining());
                this.mp3Output.getChannel().write(mp3buf);
            } else {
                Log.d("Mp3Record", "tail null");
            }

            this.mp3Output.flush();
            this.mp3Output.close();
            if(DEBUG_PCM) {
				this.pcmOutput.flush();
				this.pcmOutput.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.encoder.close();
    }

    private void processBuffer(ByteBuffer buf, int readBytes, int sampleSize, int channelCount) {
        // Example: 88200 bytes of 16-bit mono is 88200 / (2 * 1) = 44100 samples per channel.
        int samplesPerChannel = readBytes / (sampleSize * channelCount);
        ByteBuffer mp3buf = this.encoder.encode(buf, samplesPerChannel);
        // When the encoder returns no buffer for this chunk, nothing is written.
        if (mp3buf != null) {
            try {
                this.mp3Output.getChannel().write(mp3buf);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Turns false as soon as stop is called, before the worker has finalized the file, and again
     * inside flushAndClose.
     */
    public synchronized boolean isRecording() {
        return this.recording;
    }

	/**
	 * Path passed to the latest startRecording; null if recording has never started.
	 */
	public String getPathOfRecord() {
		return pathOfRecord;
	}
}
