/*
 * Sets up voice audio for one connection. The constructor picks the transport from
 * AppParams.SOURCE, starts a receive thread that builds the client and registers a listener, opens
 * a playback track and a microphone recorder, and then starts the mic thread. Received audio
 * reaches PlaySound through a listener on TCPAudioClient's static list, while run() reads the
 * microphone and passes each buffer to the UDP client if one exists, otherwise to the TCP one.
 * CloseAudioHandler stops clients and devices, clears isAlive and interrupts both threads.
 */
package com.quabevel.lib.sound;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.widget.Toast;

import com.quabevel.interfaces.AudioEvent;
import com.quabevel.interfaces.IAudioListener;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.SM;

/**
 * Owns one play device, one record device and the TCP audio client (the UDP one when SOURCE is
 * "UDP"). run() is the mic loop: it streams recorded bytes while soundNeeded is true and isAlive
 * holds.
 */
public class AudioHandle implements Runnable{
	/**
	 * Static, so it is shared by every AudioHandle; InitUDP sets it to false in its finally block
	 * whether or not the send worked.
	 */
	public static boolean b_SendinitUDP = true;
	/**
	 * With two encodings and two channel entries, these tables give 4 x 4 x 2 x 2 = 64 candidate
	 * settings that findAudioRecord walks by index.
	 */
	private static int[] mSampleRates = new int[] {8000, 11025, 22050, 44100 };
	private static int[] bufferSizes = new int[] {4096, 8192, 16384, 32768 };
	
	private Thread receiveThread;
	private Thread t_micListner;
	
	private AudioRecord recDev = null;
	private AudioTrack playDev = null;
	private Context context = null;
	private IAudioListener audioListener = null;
	private UDPclient udp = null;
	private TCPAudioClient tcpAudio=null;
	/**
	 * Index of the candidate findAudioRecord tries next; changeAudioRecorder adds one after each
	 * search.
	 */
	private int position = 0;
	/**
	 * Text describing the last candidate tried, shown in changeAudioRecorder's toasts.
	 */
	private String values = "";
	
	/**
	 * Volatile because the mic thread reads it in its loop while CloseAudioHandler sets it to
	 * false on another thread.
	 */
	public volatile Boolean isAlive = false;
	/**
	 * While this is false, the mic loop keeps spinning without reading the recorder.
	 */
	public volatile Boolean soundNeeded = false;
	public Boolean monoRecDevice=false;
	
	/**
	 * Replaced in the constructor by the track's minimum size; TestSoundRec also reads this many
	 * bytes.
	 */
	private int bufferSize = 4096;
	/**
	 * Replaced in the constructor by the recorder's minimum size; each pass of the mic loop reads
	 * up to this many bytes.
	 */
	private int bufferSizeRecord = 2048;
	
	int sampleRateRecord = 8000;
	int sampleRatePlay = 8000;
	
	public AudioHandle(String IP, Context c){
		context = c;

		SM.Debug("#$$# AudioHandle constructor #$$#");

		// udp is created before the receive thread starts, because receiveUDPRUN sends only when
		// udp is not null.
		if(AppParams.SOURCE.equals("UDP"))
			udp = new UDPclient(IP);
		// Field initialisers run before the constructor body, so both Runnable fields already
		// exist here.
		receiveThread = new Thread(AppParams.SOURCE.equals("UDP") ? receiveUDPRUN : receiveTCPRUN);
		receiveThread.start();

		// time to play
		int audiostream=AudioManager.STREAM_MUSIC;
		// Maps the configured stream name to an AudioManager stream; any other name keeps
		// STREAM_MUSIC.
		if(AppParams.STREAM.equals("ALARM"))
			audiostream=AudioManager.STREAM_ALARM;
		else if(AppParams.STREAM.equals("DTMF"))
			audiostream=AudioManager.STREAM_DTMF;
		else if(AppParams.STREAM.equals("MUSIC"))
			audiostream=AudioManager.STREAM_MUSIC;
		else if(AppParams.STREAM.equals("NOTIFICATION"))
			audiostream=AudioManager.STREAM_NOTIFICATION;
		else if(AppParams.STREAM.equals("RING"))
			audiostream=AudioManager.STREAM_RING;
		else if(AppParams.STREAM.equals("SYSTEM"))
			audiostream=AudioManager.STREAM_SYSTEM;
		else if(AppParams.STREAM.equals("VOICE CALL"))
			audiostream=AudioManager.STREAM_VOICE_CALL;
		
		
		try {
			bufferSize = AudioTrack.getMinBufferSize(sampleRatePlay,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			
			int chn=AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			if(true || AppParams.TETHERSOUND)
				chn=AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			playDev = new AudioTrack(audiostream,sampleRatePlay, 
					chn, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
					AudioTrack.MODE_STREAM);
			
		} catch (Exception ex) {
			SM.Exception("ExceptionPlayDevice",ex.toString());
		}
		
		// A null or uninitialised track gets one retry with the buffer doubled; if that retry
		// throws, playDev is null and PlaySound only logs.
		if (playDev == null || ( (playDev != null) && playDev.getState() == AudioTrack.STATE_UNINITIALIZED) ) {
	        SM.Debug("ExceptionINIT","Trying to generate with bufferSize *2");
			try {
				bufferSize*=2;
				
				int chn=AudioFormat.CHANNEL_CONFIGURATION_STEREO;
				if(true||AppParams.TETHERSOUND)
					chn=AudioFormat.CHANNEL_CONFIGURATION_STEREO;
				playDev = new AudioTrack(audiostream,sampleRatePlay, 
						chn, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
						AudioTrack.MODE_STREAM);
			} catch (Exception ex) {
				SM.Exception("ExceptionPlayDeviceFinnaly",ex.toString());
				playDev = null;
			}
		}
		SM.Debug("BUFFERSIZE",String.valueOf(bufferSizeRecord));

		try {
			bufferSizeRecord = AudioRecord.getMinBufferSize(
					sampleRateRecord,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			
			recDev = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleRateRecord,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSizeRecord);

			// An uninitialised recorder stays assigned but is never started, so its reads return
			// an error code and nothing is sent; if construction throws, recDev is null and each
			// read in the loop throws into its catch.
			if(recDev.getState() == AudioRecord.STATE_INITIALIZED)
				recDev.startRecording();
			else
				Toast.makeText(context, "Could not start Recording device (you will not be able to send voice)", Toast.LENGTH_SHORT).show();

		} catch (Exception ex) {
			recDev = null;
			Toast.makeText(context, "Could not start Recording device (you will not be able to send voice)", Toast.LENGTH_SHORT).show();
		}

		
		// Set before the mic thread starts, so the loop does not exit at once.
		isAlive = true;
		// start micListner
		t_micListner = new Thread(this, "micListener");
		t_micListner.start();

	}
	
	public void run() {
		int bRead = 0;
		int ii=0;
		
		while (this.isAlive) {
			try{
				if (soundNeeded ) {
					byte[] srecBuffer = new byte[bufferSizeRecord];		
					bRead = recDev.read(srecBuffer, 0, bufferSizeRecord);
					if (bRead > 0) {
						// Uses UDP when that client exists, otherwise TCP; until the receive
						// thread has built tcpAudio, this throws a NullPointerException, which the
						// catch logs, and the next pass tries again.
						if (udp != null) udp.Send(srecBuffer, bRead); else tcpAudio.Send(srecBuffer, bRead);
						
						TCPAudioClient._fireSoundSentEvent(srecBuffer,bRead);
						
						
						// Logs about once per ten sends: the first log comes on the 11th send, ii
						// then resets and is incremented to 1, and each later log comes ten sends
						// after the one before.
						if(ii>9){
							SM.Debug("Sending b:"+bRead);
							ii=0;
						}
						ii++;
					}
				}
			}catch(Exception ex){
				// Exceptions are only logged, so the loop runs until isAlive is false.
				SM.Debug("break:"+ex.toString());
			}
		}
	}
	
	/**
	 * Runs on the receive thread and connects to port 50003 of AppParams.IP, not the IP given to
	 * the constructor, and then registers the playback listener.
	 */
	private Runnable receiveTCPRUN = new Runnable() {
		public void run() {
			// audio from TCP socket
			if(!AppParams.SOURCE.equals("UDP")) {
				
				tcpAudio = new TCPAudioClient(AppParams.IP,50003);
				
				addAudioListener();
			}

		}
	};
	
	/**
	 * Waits 100 ms before the first init datagram; addAudioListener then sends it again, and each
	 * InitUDP call clears b_SendinitUDP.
	 */
	private Runnable receiveUDPRUN = new Runnable() {
		public void run() {
			// audio from UDP socket
			if(AppParams.SOURCE.equals("UDP")) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(udp!=null) {
					InitUDP();
					addAudioListener();
					if(b_SendinitUDP) {
						// send again the INIT datagram;
						InitUDP();
					}
				}

			}
			SM.Debug("=====AudioHandle construcort ===END====");
		}
	};
	
	private void addAudioListener() {
		if(AppParams.SOURCE.equals("UDP"))
			InitUDP();
		
		// The listener goes onto TCPAudioClient's static list in both transport modes, and
		// CloseAudioHandler removes it again.
		audioListener = new IAudioListener() {
			public void soundSent(AudioEvent event) {  }

			public void soundReceived(AudioEvent event) {
				byte[] data = event.data();
				int len = event.len();
				SM.Debug(AppParams.SOURCE.equals("UDP")?"[UDP] ":"[TCP] "+"recv b:"+len+" data.length:"+data.length);
				// Received audio is played only while AppParams.EXTERNALMIC is false.
				if(data!=null && !AppParams.EXTERNALMIC)
					PlaySound(data,len);
			}
		};
		if (audioListener!=null)
			TCPAudioClient.addAudioListener(audioListener);
	}
	
	/**
	 * Queues the bytes on the streaming track and then calls play(); a missing or uninitialised
	 * track drops the data and writes a log line.
	 */
	public void PlaySound(byte[] data, int len) {

		if (playDev != null // avoid NULL pointer
				&& playDev.getState() == AudioTrack.STATE_INITIALIZED) {
			// write() writes the audio data to the audio hardware for playback
			playDev.write(data, 0, len);
			try{
				playDev.play();
			}catch(Exception ex){
				SM.Exception("AudioTrackException","Could not start playing");
			}
		} else {
			SM.Debug("Cannot play sound playDev NOT init corectly");
		}
	}
	
	/**
	 * Pausing and flushing before stop discards audio still queued; the second block stops the
	 * track again only if it still reports playing.
	 */
	public void StopSound() {
		try{
			if(playDev!=null) {
				playDev.pause();
				playDev.flush();
				playDev.stop();
			}
		}catch(Exception ex){
			SM.Debug("Cannot STOP playDev");
		}
		if (playDev != null // avoid NULL pointer
				&& playDev.getState() == AudioTrack.STATE_INITIALIZED) {
			if (playDev.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				playDev.stop();
			}
		} else {
			SM.Debug("Cannot STOP playDev");
		}
	}

	/**
	 * Reads three times using the play buffer size and returns true if any read returned bytes; a
	 * null recDev throws a NullPointerException.
	 */
	public boolean TestSoundRec() {
		int bRead = 0;
		boolean ret=false;
		
		for (int i = 0; i < 3; i++) {
			byte[] srecBuffer = new byte[bufferSize];
			bRead = recDev.read(srecBuffer, 0, bufferSize);
			if(bRead>0)
				ret=true;
		}
		
		return ret;
	}
	
	/**
	 * Sends a 100-byte zero-filled datagram; a null udp throws inside the try and is only logged.
	 */
	public void InitUDP() {
		try {
			// send a UDP-init packet
			Boolean result = udp.Send(new byte[100], 100);
			SM.Debug("SENDING AUDIO INIT : " + result);
		} catch (Exception ex) {
			ex.printStackTrace();
			SM.Exception("INITUDP", "Could not initiate udp");
		} finally {
			b_SendinitUDP = false;
		}
	}

	/**
	 * Walks rate, buffer size, encoding and channel entries in nested order, counting each with p,
	 * and builds only the candidate whose index equals position. Example: position 0 gives 8000
	 * Hz, 4096 bytes, 8-bit; position 2 gives 8000 Hz, 4096 bytes, 16-bit; position 4 moves on to
	 * an 8192-byte buffer. If that candidate fails, or position is 64 or more, it returns null.
	 */
	public AudioRecord findAudioRecord() {
		//CHANNEL_CONFIGURATION_STEREO: 12
	    //ENCODING_PCM_16BIT:2
	    //ENCODING_PCM_8BIT: 3 
	    int p=0;
		for (int rate : mSampleRates) {
			for (int bufferS : bufferSizes) {
				for (short audioFormat : new short[] {
						AudioFormat.ENCODING_PCM_8BIT,
						AudioFormat.ENCODING_PCM_16BIT }) {
					for (short channelConfig : new short[] {
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.CHANNEL_IN_MONO }) {
						if(p==position){
				            try {
				            	values = "sampleRate: "+rate+" | Encoding: "+((audioFormat==AudioFormat.ENCODING_PCM_16BIT)?"16BIT":"8BIT") 
				            	+" | Channel: "+((channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO)?"STEREO":"MONO")+" | buffer: "+bufferS;
				            	SM.Debug("CheckAudioRecord",values);
				                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferS);				
				                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
				                    return recorder;
				            } catch (Exception e) {
				            	SM.Exception("ErrorAudioRecord", rate + "Exception, keep trying." + e.toString());
				            } 
						}
						p++;
					}
				}
			}

		}
		return null;
	}

	/**
	 * Each call tries exactly one candidate and then advances position, so repeated calls step
	 * through the list; the toasts show the already advanced index, for example 1 after index 0
	 * was tried.
	 */
	public void changeAudioRecorder(){

		AudioRecord recDev2 = findAudioRecord();
		position++;

		try{
			if(recDev2!=null){
				// The old recorder is stopped and released only after a new one is found, so a
				// failed search keeps the current recorder.
				if(recDev!=null){
					try{
						recDev.stop();
						recDev.release();
					}catch(Exception e){}
				}
				
				recDev=recDev2;

				if(null != recDev && recDev.getState() == AudioRecord.STATE_INITIALIZED){
					recDev.startRecording();
					Toast.makeText(context, "Recording device was started: "+position+"  \n["+values+"]", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, "Could not start Recording device (can't send voice) "+position+"  \n["+values+"]", Toast.LENGTH_SHORT).show();
				}

			}else
				Toast.makeText(context, "Could not start Recording device (can't send voice) "+position+"  \n["+values+"]", Toast.LENGTH_SHORT).show();
		}catch(Exception ex){
			Toast.makeText(context, "Exception "+ex.toString(), Toast.LENGTH_SHORT).show();
		}
	}
	

	/**
	 * isAlive is cleared only after the devices are nulled, so a pass of the mic loop in between
	 * throws on the null recorder, which run catches before the loop sees isAlive false.
	 */
	public void CloseAudioHandler() {
	    // stop udp. 
	    try {
	    	if (udp!=null) {
				udp.Stop();
				udp=null;
	    	}
	    } catch ( Exception ex) {
	    	SM.Exception("UDPStopError","Could not stop udp client : "+ex.toString());
	    }
	    
	    if(playDev!=null)
		    playDev.stop();
	    
	    if(recDev!=null) {
	    	try{
			    recDev.stop();
	    	}catch(Exception ex){}
	    }
	    
	    if (audioListener!=null) {
			TCPAudioClient.removeAudioListener(audioListener);
			audioListener = null;
	    }
	    
	    playDev = null;
	    recDev = null;

	    if (tcpAudio!=null) {
	    	tcpAudio.Stop();
	    	tcpAudio = null;
	    }
	    
		isAlive = false;
		if (t_micListner != null) {
			// Each thread field is copied and nulled before the interrupt, so a second call finds
			// null and skips it.
			Thread moribund = t_micListner;
			t_micListner = null;
			moribund.interrupt();
		}
		if (receiveThread != null) {
			Thread moribund = receiveThread;
			receiveThread = null;
			moribund.interrupt();
		}
		
	    
	}
}
