/*
 * Plays a bundled MP3 resource or a user-chosen MP3 or WAV file. A dedicated looper thread decodes
 * the audio and writes 16-bit stereo PCM into a streaming AudioTrack, whose sample rate can be
 * changed to alter speed. The constructor starts that thread and blocks until its handler exists.
 * play() posts a message that runs playVinyl on the thread, which loops until stop() or pause()
 * sets a flag from the caller's thread. The target file's format is checked and recorded when the
 * file is chosen, and a callback reports start, stop and errors.
 */
package com.ixritec.vinylrecordfingerdj;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class VinylAudioPlayer {

	interface VinylAudioPlayerCallback {
		void onPlayStart();
		void onPlayStopped();
		void onPlayError(String errorMessage);
	}
	/**
	 * Base sample rate; PLAYBACK_RATE_MAX is 88200, the upper bound that setRate allows.
	 */
	public static final int PLAYBACK_RATE = 44100;
	public static final int PLAYBACK_RATE_MAX = PLAYBACK_RATE * 2;
	/**
	 * Negative action codes carried in Message.arg1; the audio thread handles only ACT_PLAY, while
	 * pause and stop set flags directly.
	 */
	public static final int ACT_PLAY = -1;
	public static final int ACT_PAUSE = -2;
	public static final int ACT_STOP = -3;
	public static final int WAV_BUFFER_SIZE = 512;
	public static final String MIME_AUDIO = "audio";
	public static final String FORMAT_WAV = "wav";
	public static final String FORMAT_MP3 = "mp3";

	private Context mContext;
	private VinylAudioPlayerCallback mCallback;
	public AudioTrack mAudioTrack;
	public VinylAudioThread mAudioThread;
	
	
	private Uri mTargetUri;
	private File mTargetFile;
	private int mDefaultAudioFileId;
	private String mFormat;

	/**
	 * Last rate passed to the track after setRate clamps it.
	 */
	public int rate;


	/**
	 * The wait loop relies on run() assigning mHandler and then calling notifyAll under the same
	 * monitor; without it, play() could find a null handler.
	 */
	public VinylAudioPlayer( Context context, int defaultAudioFileId) {
		this.mContext = context;
		this.mDefaultAudioFileId = defaultAudioFileId;

		mAudioThread = new VinylAudioThread();
		mAudioThread.setPriority(Thread.MAX_PRIORITY);
		mAudioThread.start();
		synchronized (mAudioThread) {
			while (mAudioThread.mHandler == null) {
				try {
					mAudioThread.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		mFormat = FORMAT_MP3;
		initAudioTrack();
	}

	private void initAudioTrack() {
		int minBuff=AudioTrack.getMinBufferSize(PLAYBACK_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is ten times the minimum for 44100 Hz stereo 16-bit, in stream mode so data
		// is written in chunks while the track plays.
		mAudioTrack = new AudioTrack (AudioManager.STREAM_MUSIC, PLAYBACK_RATE,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				minBuff*10, AudioTrack.MODE_STREAM);
	}

	public void setOnPlayStopCallback(VinylAudioPlayerCallback callback) {
		mCallback = callback;
	}

	/**
	 * stop() must come first because the thread's release() sets mAudioTrack to null, and stop()
	 * uses it.
	 */
	public void release() {
		stop();
		mAudioThread.release();
		mAudioThread = null;
	}

	/**
	 * Null-tolerant close that prints the exception instead of throwing it, used in finally
	 * blocks.
	 */
	public static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public class VinylAudioThread extends Thread {
		/**
		 * Volatile because it is written on this thread and read by the constructor and play() on
		 * another thread.
		 */
		volatile Handler mHandler;
		InputStream mAudioInputStream;

		/**
		 * Stopped means the next play reopens the input from the start; paused means it continues
		 * from the current position.
		 */
		boolean isStopped = true;
		boolean isPaused;

		// WAV specific variables
		byte[] mWavBuffer = new byte[VinylAudioPlayer.WAV_BUFFER_SIZE];

		// MP3 specific variables
		Decoder mMp3Decoder;
		/**
		 * Kept between calls so a paused MP3 resumes from the next frame.
		 */
		Bitstream mMp3Stream;

		public void release() {
			mAudioTrack.release();
			mAudioTrack = null;

			mHandler.getLooper().quit();
			close(mAudioInputStream);
		}

		@Override
		public void run() {
			Looper.prepare();

			// Messages are handled on the audio thread, so playVinyl holds this looper for as long
			// as audio streams; a play request while already playing is ignored.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.arg1) {
					case VinylAudioPlayer.ACT_PLAY:
						if (isStopped || isPaused) {
							playVinyl();
						}
						break;
					}
				}
			};
			// Wakes the constructor's wait once mHandler is set.
			synchronized (this) {
				notifyAll();
			}

			Looper.loop();
		}

		/**
		 * Opens the chosen URI, or the default raw resource when none is set. A missing file
		 * reports the file_not_found string and returns false, so playVinyl returns before any
		 * start callback.
		 */
		private boolean openAudioStream() {
			if (mTargetUri != null) {
				try {
					mAudioInputStream = mContext.getContentResolver().
							openInputStream(mTargetUri);
				} catch (FileNotFoundException e) {
					close(mAudioInputStream);
					if (mCallback != null)
						mCallback.onPlayError(mContext.getString(R.string.file_not_found));
					return false;
				}
			} else {
				mAudioInputStream = mContext.getResources().
						openRawResource(mDefaultAudioFileId);
			}
			return true;
		}

		/**
		 * isResuming stays true only when the player was paused rather than stopped, so the
		 * decoders continue instead of being rebuilt. onPlayStopped fires after each stream run,
		 * whether it ended, paused, failed or met an unsupported format.
		 */
		private void playVinyl() {
			boolean isResuming = true;
			if (isStopped) {
				boolean streamIsOpen = openAudioStream();
				if (streamIsOpen) {
					isStopped = false;
					isResuming = false;
				} else return;
			}
			isPaused = false;

			if (mCallback != null)
				mCallback.onPlayStart();

			mAudioTrack.play();

			try {
				if (mFormat.equals(FORMAT_MP3)) {
					streamMP3(!isResuming);
				} else if (mFormat.equals(FORMAT_WAV)) {
					streamWAV(!isResuming);
				} else {
					if (mCallback != null)
						mCallback.onPlayError(mContext.getString(R.string.format_not_supported));
				}

			} catch (IOException e) {
				// On a read or decode failure the track is silenced and emptied and the state is
				// reset to stopped, so the next play starts over.
				mAudioTrack.pause();
				mAudioTrack.flush();
				isStopped = true;
				isPaused = false;

				if (mCallback != null)
					mCallback.onPlayError(e.toString());

			} finally {
				if (mCallback != null)
					mCallback.onPlayStopped();
			}
		}

		/**
		 * Copies raw bytes, up to 512 at a time, into the track until end of stream or a flag
		 * change. The stream is closed only when stopped, so a pause keeps it open.
		 */
		private void streamWAV(boolean isFirstPlay) throws IOException {

			try {
				if (isFirstPlay)
					skipWAVHeader(mAudioInputStream);

				while (!isStopped && !isPaused) {
					int bytesRead = mAudioInputStream.read(mWavBuffer);
					if (bytesRead == -1) { // end of stream
						isStopped = true;
					} else {
						mAudioTrack.write(mWavBuffer, 0, bytesRead);
					}
				}
			} catch (IOException e) {
				throw new IOException("WAVstream error: " + e);
			} finally {
				if (isStopped)
					close(mAudioInputStream);
			}
		}

		private void skipWAVHeader(InputStream inAudio) throws IOException {
			if (inAudio != null) {
				// Skips the first 44 bytes, only on a fresh start, so they are not written out as
				// samples.
				inAudio.skip(44);
			}
		}

		/**
		 * A restart wraps the newly opened stream in a new Bitstream and Decoder; on resume the
		 * old ones continue. Each frame is decoded to shorts and written whole, and closeFrame
		 * releases it before the next readFrame.
		 */
		private void streamMP3(boolean isRestart) throws IOException {

			try {
				if (isRestart) {
					mMp3Stream = new Bitstream(mAudioInputStream);
					mMp3Decoder = new Decoder();
				}
				while (!isStopped && !isPaused) {
					Header mp3Header = mMp3Stream.readFrame();

					if (mp3Header == null) { // end of stream
						isStopped = true;
					} else {
						SampleBuffer sampleBuffer = (SampleBuffer) mMp3Decoder.decodeFrame(mp3Header, mMp3Stream);
						short[] pcm = sampleBuffer.getBuffer();
						mAudioTrack.write(pcm, 0, pcm.length);
					}

					mMp3Stream.closeFrame();
				}
			} catch (BitstreamException e) {
				throw new IOException("Bitstream error: " + e);
			} catch (DecoderException e) {
				throw new IOException("Decode error: " + e);
			} finally {
				if (isStopped)
					close(mAudioInputStream);
			}
		}

	}

	// FACADE METHODS
	// These are the ones which user interacts with
	public boolean setTargetAudioFile(Uri uri) {
		// The format check also sets mFormat; stopping makes the next play open the new URI.
		boolean isFileSupported = isFileSupported(uri);
		if (isFileSupported) {
			this.mTargetUri = uri;
			stop();
		}
		return isFileSupported;
	}

	/**
	 * WAV is tried before MP3; a non-audio file or any other audio type returns false and leaves
	 * mTargetUri unchanged.
	 */
	private boolean isFileSupported(Uri uri) {
		if (isAudioFile(uri)) {
			if(isWAV(uri)){	
				mFormat = FORMAT_WAV;
				return true;
			} else if(isMP3(uri)){
				mFormat = FORMAT_MP3;
				return true;
			}
		}
		return false;
	}

	private boolean isAudioFile(Uri uri) {
		ContentResolver cR = mContext.getContentResolver();
		String type = cR.getType(uri);
		if (type == null)
			return false;

		// Keeps the part before the slash, e.g. "audio/mpeg" gives "audio".
		int ind = type.indexOf("/");
		String mimeType = type.substring(0, ind);

		return mimeType.equals(MIME_AUDIO);
	}

	private boolean isWAV(Uri uri) {
		boolean isWAV = false;
		InputStream is = null;
		try {
			is = mContext.getContentResolver().openInputStream(uri);
			// Reads the four bytes after the first eight and compares them with the marker spelled
			// out below.
			is.skip(8);
			byte[] waveBuff = new byte[4];

			if (is.read(waveBuff) != -1) {
				if (		waveBuff[0] == (byte) 0x57 && //W
						waveBuff[1] == (byte) 0x41 && //A
						waveBuff[2] == (byte) 0x56 && //V
						waveBuff[3] == (byte) 0x45 ) //E
				{
					isWAV = true;
				} else {
					isWAV = false;
				}
			}
		} catch (IOException e) {
			isWAV = false;
		} finally {
			close(is);
		}
		return isWAV;
	}

	private boolean isMP3(Uri uri) {
		ContentResolver cR = mContext.getContentResolver();
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// Maps the MIME type back to an extension, e.g. audio/mpeg to mp3, and accepts only that
		// extension.
		return FORMAT_MP3.equals(mime.getExtensionFromMimeType(cR.getType(uri)));
	}

	/**
	 * Takes effect at the next open, which happens only after the player is stopped or reaches the
	 * end.
	 */
	public void useDefaultTrack() {
		mTargetUri = null;
		mFormat = FORMAT_MP3;
	}
	
	
	/**
	 * Posts to the audio thread instead of calling playVinyl here, since streaming blocks until
	 * stopped or paused.
	 */
	public void play() {
		Message msg = new Message();
		msg.arg1 = ACT_PLAY;
		mAudioThread.mHandler.sendMessage(msg);
	}
	/**
	 * The flag ends the stream loop after its current write; the open stream and decoder are kept
	 * for resume.
	 */
	public void pause(){
		mAudioTrack.pause();
		mAudioThread.isPaused = true;	
	}
	/**
	 * Flushing drops queued audio, and the flag makes the loop exit and close the stream, so the
	 * next play starts from the beginning.
	 */
	public void stop(){
		mAudioTrack.pause();
		mAudioTrack.flush();
		mAudioThread.isStopped = true;
	}
	/**
	 * Clamps to 1..88200 before applying it, e.g. 100000 becomes 88200 and 0 becomes 1; 44100
	 * plays at normal speed and 22050 at half speed.
	 */
	public void setRate(int r){
		if( r > PLAYBACK_RATE_MAX) {r = PLAYBACK_RATE_MAX;}
		if( r < 1) {r = 1;}
		rate = r;
		mAudioTrack.setPlaybackRate(rate);
	}
	
}
