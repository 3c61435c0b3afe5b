/*
 * Collects audio packets that arrive through TCPAudioClient into the shared
 * AppParams.recordingBuffer and plays them back through a stereo, 16-bit AudioTrack at 8000 Hz.
 * The constructor builds the track and registers a receive listener. That listener appends each
 * packet to the buffer while a recording with a nonzero dbID is current. playRecording later flips
 * that buffer and writes it to the track chunk by chunk on its own thread, firing start, finish or
 * stop events to playback listeners. Both sides lock on RecordingsHandler.class, so no packet is
 * appended while a playback pass drains the buffer. getListFiles finds .smv files in the
 * recordings folder.
 */
package com.quabevel.lib.sound;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.widget.Toast;

import com.quabevel.interfaces.AudioEvent;
import com.quabevel.interfaces.IAudioListener;
import com.quabevel.interfaces.ICallStatusListener;
import com.quabevel.interfaces.IPlaybackListener;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.R;
import com.quabevel.lib.SM;
import com.quabevel.lib.radio.IncCall;

import java.io.File;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecordingsHandler {

	private Thread              playThread;
	private AudioTrack          playDev = null;
	/**
	 * The constructor replaces this with the minimum size AudioTrack reports, doubled if the first
	 * track fails to initialize. playRecording also uses it as the chunk size for each write.
	 */
	private int                 bufferSize 	= 4096;
	private int                 sampleRate 	= 8000;
	private Context             context;
	private static ICallStatusListener callStatusListener = null;
	private static IAudioListener audioListener = null;
	/**
	 * Playback listeners, reached only through methods synchronized on this instance.
	 */
	private List<IPlaybackListener> _listeners = new ArrayList<IPlaybackListener>();

	public RecordingsHandler(Context ctx){
		
		context = ctx;
		int dwAudioStreamType = AudioManager.STREAM_MUSIC;
		try{
			// For an unsupported format this returns a negative error code; the AudioTrack
			// constructor then throws, and the empty catch leaves playDev null.
			bufferSize = AudioTrack.getMinBufferSize( sampleRate , AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT ); 
			dwAudioStreamType = AppParams.TETHERSOUND ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_MUSIC;
			playDev = new AudioTrack(dwAudioStreamType, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		 } catch (Exception e){
			 }
		// A track that was built but did not initialize gets one more try with twice the buffer. A
		// null playDev, where the constructor threw, is not retried.
		if(playDev != null && playDev.getState() == AudioTrack.STATE_UNINITIALIZED){
			 SM.Debug("ExceptionINIT", "Trying to generate with bufferSize *2");
			 try{
				 bufferSize *= 2;
				 dwAudioStreamType = AppParams.TETHERSOUND ? AudioManager.STREAM_MUSIC: AudioManager.STREAM_MUSIC;
				 playDev = new AudioTrack(dwAudioStreamType, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			 }catch ( Exception e){
				 SM.Exception("ExceptionPlayDeviceFinnaly", e.toString());
				 // With playDev null, playRecording starts no thread and PlaySound only logs.
				 playDev = null;
			}
		 }
		
		
		// The listeners go on static lists, so a new handler's listeners replace those of the
		// handler before it.
		TCPAudioClient.removeAudioListener(audioListener);
		audioListener = new IAudioListener() {
			
			@Override
			public void soundSent(AudioEvent e) {
				
			}
			
			@Override
			public void soundReceived(AudioEvent e) {
				// Counted for every packet, including ones that are not stored below.
				AppParams.crtPlayingRecording.bytes_received += e.data().length;
				 
				// Packets are buffered only while a buffer exists and the current recording has a
				// nonzero dbID. On overflow the packet is logged and later packets are still
				// tried. The playback thread holds the lock while it plays the buffer.
				synchronized (RecordingsHandler.class) {
				if(AppParams.recordingBuffer != null && AppParams.crtPlayingRecording.dbID !=0 ){
					try {
						AppParams.recordingBuffer.put(e.data());
						SM.Debug("!!! Write to buffer !!! ");
						
					} catch (BufferOverflowException ex) {
						SM.Exception("Buffer overflow exception");
					}
				}
				}
			}
		};
		TCPAudioClient.addAudioListener(audioListener);
		

		CallStatus.removeCallStatusListener(callStatusListener);
		callStatusListener = new ICallStatusListener() {


				@Override
				public void incoming(IncCall call) {

				}

				@Override
				public void decoded(IncCall call) {

				}

				@Override
				public void ended(IncCall call) {

				}

				@Override
				public void hangtime(IncCall call) {

				}

				@Override
				public void inProgress(IncCall call) {

				}

				@Override
				public void initiated(IncCall call) {

				}

		};
		CallStatus.addCallStatusListener(callStatusListener);


	}
	
	
	/**
	 * Does nothing unless the track is initialized. Each call starts a new thread and keeps only
	 * the latest one in playThread, which is the one stopRecording interrupts. filename only
	 * reaches _fireStartPlaying, whose listeners get no argument.
	 */
	public void playRecording(final String filename) {
		if(playDev !=null  && playDev.getState()==AudioTrack.STATE_INITIALIZED){
			SM.Exception("!!! START PLAYING RECORDING !!! ");
			playThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (RecordingsHandler.class) {
						if(AppParams.recordingBuffer !=null ){
						byte[] tmpBuf = new byte[bufferSize];
						int bufPos = 0;
						int chunk = 0;
						_fireStartPlaying(filename);
						((Buffer) AppParams.recordingBuffer).flip();
						SM.Exception("!!! BUFFER SIZE & POSITION !!! "+ AppParams.recordingBuffer.capacity()+"  "+AppParams.recordingBuffer.position());
						// Only whole chunks of the received bytes (the limit after flip) are played.
						// For example, 10000 bytes and bufferSize 4096 give two chunks (8192 bytes),
						// and the last 1808 bytes are never played. stopRecording ends the loop.
						while(bufPos+bufferSize <= AppParams.recordingBuffer.limit() && !Thread.currentThread().isInterrupted() ){
							SM.Exception("!!! GOT Chunk  !!! "+ chunk+++"  ["+bufPos+"]");
							// Fills all of tmpBuf and advances the position by bufferSize; the
							// loop condition keeps this within the limit, and the lock stops
							// packets being added meanwhile.
							AppParams.recordingBuffer.get(tmpBuf);
							 // PlaySound blocks in the stream-mode write until the track has room,
							 // so playback speed paces this loop.
							 PlaySound(tmpBuf, bufferSize);
							 bufPos += bufferSize;
						 }
						// Reached both when every whole chunk has played and when stopRecording
						// interrupted the loop, so listeners hear finished in both cases.
						_fireFinishPlaying();
						((Buffer) AppParams.recordingBuffer).clear();
						// With no buffer, the receive listener stops storing packets until a new
						// buffer is set in AppParams.
						AppParams.recordingBuffer = null;
						}else SM.Debug("!!!recording buffer is null!!!");
						}
					}catch (NullPointerException ex) {
						SM.Exception("!!! EXCeption PLAYING RECORDING !!! "+ ex.toString());
						_fireStopPlaying();
					}catch (IndexOutOfBoundsException ex) {
						SM.Exception("!!! EXCeption PLAYING RECORDING !!! "+ ex.toString());
						_fireStopPlaying();
					}
				}
			});
			playThread.start();
		}
	}
	
	/**
	 * The interrupt only sets a flag that the playback loop checks between chunks, so the chunk
	 * being written can still complete. pause and flush then drop audio already queued in the
	 * track.
	 */
	public void stopRecording() {
		if (playThread != null) {
			playThread.interrupt();
			Thread _tmpThread = playThread;
			playThread = null;
			_tmpThread.interrupt();
	    }
		if(playDev !=null  && playDev.getState()==AudioTrack.STATE_INITIALIZED){
			playDev.pause();
			playDev.flush();
		}
		
	}
	
	
	/**
	 * Writes length bytes of audioData to the streaming track, then calls play, which starts
	 * output the first time and has no further effect while the track is already playing.
	 */
	public void PlaySound(byte[] audioData, int length) {
		if( playDev !=null  && playDev.getState()==AudioTrack.STATE_INITIALIZED) {
			 playDev.write(audioData, 0, length);
			 try {
			 playDev.play();
			 }catch(Exception e ) { SM.Exception("AudioTrackException","Could not start playing");}
		 } else SM.Debug("Cannot play sound playDev NOT init corectly");
	 }
	
	  /**
	   * After release, getState reports STATE_UNINITIALIZED, so later PlaySound calls only log and
	   * playRecording starts nothing.
	   */
	  public void StopSound() {
			try{
					SM.Debug( "STOP playDev");
					if (playDev != null ) {
						playDev.flush();
						playDev.stop();
						playDev.release();
					}
			}  catch( Exception er){ SM.Debug("Cannot STOP playDev");}
			if(playDev !=null  && playDev.getState()==AudioTrack.STATE_INITIALIZED) { 
				if (playDev.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					playDev.flush();
					playDev.stop();
					playDev.release();
				}
			} else SM.Debug("Cannot STOP playDev");
	    }
	  
	  public synchronized void addPlaybackListener(IPlaybackListener l) {
		    _listeners.add(l);
		  }
		  public synchronized void removePlaybackListener(IPlaybackListener l) {
			    _listeners.remove(l);
		  }
		  
		  private synchronized void _fireStartPlaying(String callid) {
		    Iterator<IPlaybackListener> i = _listeners.iterator();
		    while(i.hasNext())  {
		    	 i.next().startPlaying();
		    }
		  }
		  
		  private synchronized void _fireStopPlaying() {
		    Iterator<IPlaybackListener> i = _listeners.iterator();
		    while(i.hasNext())  {
		    	 i.next().stopedPlaying();
		    }
		  }
		  
		  private synchronized void _fireFinishPlaying() {
		    Iterator<IPlaybackListener> i = _listeners.iterator();
		    while(i.hasNext())  {
		    	 i.next().finishedPlaying();
		    }
		  }
	
	  /**
	   * True only for MEDIA_MOUNTED. A read-only mount counts as readable below but not as
	   * writable.
	   */
	  public boolean isExternalStorageWritable() {
		    String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		        return true;
		    }
		    return false;
		}

		public boolean isExternalStorageReadable() {
		    String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state) ||
		        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		        return true;
		    }
		    return false;
		}
		
		
		/**
		 * When AppParams.RECORDINGS_LOCATION matches the extStorage string resource, it looks in
		 * external_sd under primary storage, and falls back to /mnt/extSdCard if that cannot be
		 * read. Otherwise it uses parentDirectory under primary storage. The result is an empty
		 * list when storage is unavailable or the folder cannot be listed.
		 */
		public List<File> getListFiles(String parentDirectory) {
			ArrayList<File> inFiles = new ArrayList<File>();
			File parentDir = null;
			boolean fileCanBeRead=false;

			if (AppParams.RECORDINGS_LOCATION.equals(context.getString(R.string.extStorage))) {
				if (isExternalStorageWritable() && isExternalStorageReadable()) {
					fileCanBeRead = true;
					parentDir = new File(Environment.getExternalStorageDirectory() + "/external_sd/", parentDirectory);
					
					SM.Debug("######", parentDir.canRead()+" | "+ parentDir.getAbsolutePath());
					if(!parentDir.canRead()){
						parentDir = new File("/mnt/extSdCard/", parentDirectory);
					}
				} 
				else {
					Toast.makeText(context, "External device is not accessible!", Toast.LENGTH_SHORT).show();
				}
			} else {
				fileCanBeRead=true;
				parentDir = new File(Environment.getExternalStorageDirectory(), parentDirectory);
			}
			
			SM.Debug("######", fileCanBeRead+" | "+ (parentDir != null ? parentDir.getAbsolutePath() : null));
			
			SM.Debug("######",Environment.getExternalStorageDirectory().getAbsolutePath());

			if (fileCanBeRead) {
				File[] files = parentDir.listFiles();
				// listFiles returns null when the path is not a directory or cannot be read.
				if(files != null ){  
					for (File file : files) {
						if (file.getName().endsWith(".smv"))
							inFiles.add(file);
					}
				}
			}
			return inFiles;
		}
		
	}
