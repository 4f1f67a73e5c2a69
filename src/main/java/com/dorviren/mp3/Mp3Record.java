/*
 * Records microphone audio and encodes it to an MP3 file on a dedicated looper thread.
 * startRecording probes sample-rate and channel combinations until an AudioRecord initializes,
 * configures a LameEncoder from the one that did, opens the output file and schedules reads on the
 * worker's Handler. Each read pushes its PCM bytes through processBuffer into the encoder and
 * reschedules itself. stop records a wall-clock stop time, which performRead uses to trim the last
 * buffer and end the loop, then waits for the worker thread before releasing the recorder.
 */
package com.dorviren.mp3;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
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
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class Mp3Record {
	private static final String			TAG					= "Mp3Record";
	private static boolean				 DEBUG_PCM			= false;		 
	/**
	 * Tried in this order, so the first rate whose recorder initializes is the one recorded at.
	 */
	private static final int[]			mSampleRates		= new int[] { 44100, 22050, 16000, 11025, 8000 };

	private FileOutputStream			mp3Output;
	private FileOutputStream			pcmOutput;
	private LameEncoder					encoder;
	private ByteBuffer					buf;
	private AudioRecord					arecorder;
	/**
	 * Target duration of audio held by buf; findAudioRecord may raise it to fit the platform
	 * minimum, and reads are scheduled at 90% of it.
	 */
	private int							bufferCapacityMillis = 1000;	
	private int							frameSize, frameRate, channelCount, sampleSize;
	private long						totalBytesRead;
	/**
	 * maxRecordTime stays 0 until stop is called; a nonzero value makes performRead trim its
	 * output and finish.
	 */
	private long 						startRecordTime ,maxRecordTime; 
	
	private Handler						workerHandler;
	
	private boolean						recording			= false;
	private String						pathOfRecord		= null;

	/**
	 * Tries mono (CHANNEL_IN_FRONT) before stereo at each rate and returns null if no combination
	 * initializes; the format fields and buf are overwritten on every attempt, so on success they
	 * describe the returned recorder.
	 */
	private AudioRecord findAudioRecord() {
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT }) {
				for (short channelConfig : new short[] {
						AudioFormat.CHANNEL_IN_FRONT,
						AudioFormat.CHANNEL_IN_STEREO }) {
					try {
						sampleSize = (audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 2
								: 1);
						channelCount = (channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2
								: 1);
						frameSize = sampleSize
								* channelCount;
						frameRate = rate;
						Log.d(TAG, "Attempting rate " + frameRate + "Hz, bits: "
								+ (sampleSize * 8) + ", channels: " + channelCount);

						int bufferSize = AudioRecord.getMinBufferSize(rate,
								channelConfig, audioFormat);

						if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
							// Bytes for bufferCapacityMillis of audio, e.g. 44100 Hz mono 16-bit
							// at 1000 ms is 44100 * 2 = 88200; if the platform minimum is larger,
							// that minimum is used and the capacity in ms is recomputed from it.
							int tmpBufferSize = frameRate
									* bufferCapacityMillis / 1000
									* frameSize;

							if (tmpBufferSize < bufferSize) {
								bufferCapacityMillis = 1000
										* bufferSize
										/ (frameRate * frameSize);
							} else {
								bufferSize = tmpBufferSize;
							}
							Log.d(TAG, "bufferSize: " + bufferSize
									+ "bytes, capacity: "
									+ bufferCapacityMillis + "ms");

							AudioRecord recorder = new AudioRecord(
									MediaRecorder.AudioSource.VOICE_RECOGNITION,
									rate, channelConfig, audioFormat,
									bufferSize);
							buf = ByteBuffer.allocateDirect(bufferSize);

							if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
								return recorder;
						}
					} catch (Exception e) {
						Log.e(TAG, rate + "Exception, keep trying.", e);
					}
				}
			}
		}
		return null;
	}

	public void startRecording(String soundFile) throws IOException {
		arecorder = findAudioRecord();
		if (arecorder == null) {
			throw new IOException("Cannot create recorder. Connect microphone to your device and try again.");			
		}

		LameEncoderSettings settings = new LameEncoderSettings();
		settings.NumChannels = arecorder.getChannelCount();
		settings.SampleRate = arecorder.getSampleRate();
		// Integer division truncates: 44100 Hz gives 4 * 22 = 88, and 8000 Hz gives 4 * 4 = 16.
		settings.BitRate = 4 * (frameRate / 2 / 1000);
		settings.Mode = 3;
		settings.Quality = 4;

		boolean useAutomaticGainControl = false;
		if (Build.VERSION.SDK_INT >= 16) {
			if (AutomaticGainControl.isAvailable()) {
				useAutomaticGainControl = true;
			}
		}

		if (Build.MODEL.equals("Nexus 10") && useAutomaticGainControl == false)
			settings.Scale = 1.0f;
		else {
			settings.Scale = 1.0f;
		}

		Log.d(TAG, "LameEncoderSettings: " + settings);
		
		encoder = new LameEncoder(settings);

		totalBytesRead = 0;
		maxRecordTime = 0;
		startRecordTime = System.currentTimeMillis();
		mp3Output = new FileOutputStream(soundFile);
		if (DEBUG_PCM) {
			pcmOutput = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator 
					+ SystemClock.uptimeMillis() +  "file.pcm");
		}
		recording = true;
		pathOfRecord = soundFile;
		
		try {
	    	class LooperThread extends Thread {
	    	    private Handler mHandler;

	    	    private ConditionVariable initialized = new ConditionVariable(false);

	    	    /**
	    	     * Starts the thread on the first call and blocks until run has created mHandler on
	    	     * that thread, so the returned Handler posts to the worker's looper; returns null
	    	     * if start throws.
	    	     */
	    	    public Handler getHandler() throws InterruptedException {
	    	        if (!isAlive()) {
	    	            try {
	    	            	start();
	    	            } catch (IllegalThreadStateException e) {
	    	                // looper already started?
	    	                return null;
	    	            }
	    	        }
	    	        initialized.block();
	    	        return mHandler;
	    	    }

	    	    @Override
	    	    public void run() {
	    	    	Looper.prepare();
	    	    	mHandler = new Handler();
	    	        initialized.open();
	    	        Looper.loop();
	    	    }
	    	}
	    	workerHandler = new LooperThread().getHandler();	    	
		} catch (InterruptedException e) {			
			e.printStackTrace();
		}
		
		// Baseline for the first scheduled read, taken from uptimeMillis because
		// Handler.postAtTime expects times on that clock.
		lastReadUptimeMillis = SystemClock.uptimeMillis();			
		arecorder.startRecording();
		
		if (useAutomaticGainControl) {
			AutomaticGainControl.create(arecorder.getAudioSessionId());
		}
		
		requestAudioProcessing();
	}
	
	long lastReadUptimeMillis;
	private void requestAudioProcessing() {
		// Fires at 90% of the buffer's duration after the last read, e.g. 900 ms with a 1000 ms
		// buffer, so the data is read before the buffer fills.
		long postAtTime = lastReadUptimeMillis + (long)(bufferCapacityMillis * 0.9);
		
		Log.d(TAG, "postAtTime: " + postAtTime);
		workerHandler.postAtTime(
			new Runnable() {							
				@Override
				public void run() {						
					// A false result is the only path that flushes the file and quits the looper,
					// which ends the thread that stop joins.
					if (performRead() == false) {
						flushAndClose();
						workerHandler.getLooper().quit();
					}							
				}
			}, postAtTime);
	}
	
	private boolean performRead() {
		try {
			// Resets the position so the read fills buf from its start; a result of 0 or less ends
			// the loop.
			buf.rewind();
			long delta = -1;
			Log.d(TAG, "before read");
			int	bytesRead = arecorder.read(buf, buf.capacity());					
			lastReadUptimeMillis =  SystemClock.uptimeMillis();
			Log.d(TAG, "after read, uptimeMillis: " + lastReadUptimeMillis);
			int saveBytes = bytesRead;
			
			if (bytesRead <= 0) {
				Log.d(TAG, "bytesRead <= 0 : " + bytesRead);
				return false;
			}

			totalBytesRead += bytesRead;
			if (maxRecordTime != 0) {
				// bytes that cover the time from start until stop was requested
				int expectedBytes = (int) (Math.ceil((double) (maxRecordTime - startRecordTime)
						* frameRate * channelCount / 1000.0)) * sampleSize;
				// Example: stopping 2000 ms after start at 44100 Hz mono gives ceil(2000 * 44100 /
				// 1000) * 2 = 176400 expected bytes; with 180000 bytes read so far, delta is 3600
				// and that many bytes are cut from this buffer.
				delta = totalBytesRead - expectedBytes;
				
							
				Log.d(TAG, "delta: " + delta);
				if (delta >= 0) {
					saveBytes = Math.max(saveBytes - (int)delta, 0);
				}
			}																
			
			
			buf.rewind();
			// Limits buf to the saved bytes, so trimmed audio is neither written nor encoded.
			buf.limit(saveBytes);
			Log.d(TAG, "bytesRead: " + bytesRead + "bytes saved:" + saveBytes);
			if (DEBUG_PCM) {				
				pcmOutput.getChannel().write(buf);
			}
			
			Log.d(TAG, "before process");
			processBuffer(buf, saveBytes, sampleSize,
					channelCount);
			Log.d(TAG, "after process");
			
			// Once the stop time is covered, the loop ends here; otherwise the next read is
			// scheduled before returning true.
			if (delta >= 0) {
				return false;				
			} else {
				requestAudioProcessing();
			}		
					
		} catch (Exception e) {
			// Any exception ends the recording loop the same way a failed read does.
			Log.d(TAG, e.getMessage());
			return false;
		}
		
		return true;
	}
	
	public void stop() throws InterruptedException {
		Log.d(TAG, "stop");
		recording = false;
		maxRecordTime = System.currentTimeMillis();
		
		// Blocks until the worker quits its looper, which happens only after performRead returns
		// false and flushAndClose has run, so the MP3 file is closed when stop returns.
		workerHandler.getLooper().getThread().join();		
		
		arecorder.release();
		arecorder = null;
		encoder = null;		
	}

	/**
	 * Runs on the worker thread: it stops capture, writes the encoder's remaining output, closes
	 * the file and then the encoder, all before stop can clear these fields, because stop first
	 * joins this thread.
	 */
	private synchronized void flushAndClose() {
		Log.d(TAG, "flushAndClose");
		recording = false;						
		if (arecorder != null) {
			arecorder.stop();
		}

		ByteBuffer tail = encoder.flush();
		try {
			if (tail != null) {
				Log.d(TAG,"tail " + tail.remaining());
				mp3Output.getChannel().write(tail);
			} else {
				Log.d(TAG,"tail null");
			}
			mp3Output.flush();
			mp3Output.close();
			
			if (DEBUG_PCM) {
				pcmOutput.flush();
				pcmOutput.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		encoder.close();
	}

	private void processBuffer(ByteBuffer buf, int bytesRead, int sampleSize,
			int channelCount) {
		// Converts bytes to frames, e.g. 88200 bytes of 16-bit mono is 44100 frames, the count
		// that encode takes as numberOfSamples.
		int elements = bytesRead / (sampleSize * channelCount);
		ByteBuffer outBuf = encoder.encode(buf, elements);
		if (outBuf != null) {
			try {
				mp3Output.getChannel().write(outBuf);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized boolean isRecording() {
		return recording;
	}
	
	
	public String getPathOfRecord() {
		return pathOfRecord;
	}
	
}
