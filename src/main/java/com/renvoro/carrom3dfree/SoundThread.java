/*
 * Plays six preloaded sound effects from one SoundPool, scaling each play's volume by the impact
 * speed passed in and by the music-stream volume read once at construction. Each play method does
 * nothing while gameConfig.muted is set, and spaces repeats of its sample using its own last-play
 * timestamp field. run() is a polling loop that replays any sample whose time field is positive,
 * every 50 ms, until done is set. After that, release() frees the pool.
 */
package com.renvoro.carrom3dfree;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

class SoundThread {
	private SoundPool soundPool;
	private int sound_d, sound_dwall,sound_dhole,sound_dpiece,sound_pwall,sound_phole;
	float volume;
	boolean done=false;
	boolean loaded=false;
	Activity activity;
	/**
	 * Minimum gap in milliseconds between two plays of the same sample; both wall sounds use the
	 * shorter 80 ms gap.
	 */
	final long SOUND_TIMEOUT = 200;
	final long SOUND_WALLTIMEOUT = 80;
	/**
	 * Time in ms of the last play of each sample. At 0, the next call always passes the gap check,
	 * because now minus 0 is far above any timeout.
	 */
	long time_d=0;
	long time_dwall=0;
	long time_dhole=0;
	long time_dpiece=0;
	long time_pwall=0;
	long time_phole=0;
	/**
	 * Speed reference for the d sounds: 0.4356/4 = 0.1089, so an impact at that speed gives vol
	 * equal to volume before each method's own divisor.
	 */
	final float DISK_MAX_SPEED = 0.4356f/4f;
	float piece_max_speed;
	/**
	 * Number of playDpiece calls dropped in a row by the timeout.
	 */
	int skipped=0;
	GameConfig gameConfig;
	
	SoundThread(Activity act, GameConfig gConfig) {
		done=false;
		activity = act;
		gameConfig = gConfig;
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Up to 10 streams can sound at once.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);    
	    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
	      @Override
	      public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
	        // Set on the first sample that finishes loading, not after all six.
	        loaded = true;
	      }
	    });
	 
	    sound_d = soundPool.load(activity, R.raw.board3_0, 1);
	    sound_dwall = soundPool.load(activity, R.raw.board3_1, 1);
	    sound_dhole = soundPool.load(activity, R.raw.board3_2, 1);
	    sound_dpiece = soundPool.load(activity, R.raw.board3_3, 1);
	    sound_pwall = soundPool.load(activity, R.raw.board3_4, 1);
	    sound_phole = soundPool.load(activity, R.raw.board3_5, 1);
	    
	    AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	    float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    // Fraction in 0..1; for example, 9 of 15 gives 0.6. Later changes to the stream volume are
	    // not picked up.
	    this.volume = actualVolume / maxVolume;
	    // 0.1089 / sqrt(0.4) ≈ 0.1722, so piece sounds need a higher speed than the d sounds for
	    // full volume.
	    piece_max_speed = DISK_MAX_SPEED/(float)Math.sqrt(0.4f);
	    resetCounts();
	    try {
	    	soundPool.play(sound_d, 0f, 0f, 1, 0, 1f);
		} catch (Exception e) {
		}
	}
	
	void release(){
		soundPool.release();
	}

	void resetCounts(){
		time_d=0;
		time_dwall=0;
		time_dhole=0;
		time_dpiece=0;
		time_pwall=0;
		time_phole=0;
		skipped=0;
	}
	
	/**
	 * With volume 1 and speed 0.1089, vol is 1/2.5 = 0.4. The result is not clamped. time_d is
	 * updated even when vol is too quiet to play, so a quiet hit still starts the 200 ms gap.
	 */
	void playD(float speed){
		try {
			if(gameConfig.muted) return;
			long now = System.currentTimeMillis();
			if(now-time_d<SOUND_TIMEOUT) return;
			float vol = volume * speed/DISK_MAX_SPEED/2.5f;
			if(vol>0.01f) {
				soundPool.play(sound_d, vol, vol, 1, 0, 1);
			}
			time_d=now;
		} catch (Exception e) {
		}
	}
	
	void playDwall(float speed){
		try {
			if(gameConfig.muted) return;
			long now = System.currentTimeMillis();
			if(now-time_dwall<SOUND_WALLTIMEOUT) return;
			// Unlike playD there is no 2.5 divisor and no clamp, so speeds above 0.1089 give vol
			// above volume.
			float vol = volume * speed/DISK_MAX_SPEED;
			if(vol>0.01f){
				soundPool.play(sound_dwall, vol, vol, 1, 0, 1f);
			}
			time_dwall=now;
		} catch (Exception e) {
		}
	}
	
	void playDhole(float speed){
		try {
			if(gameConfig.muted) return;
			long now = System.currentTimeMillis();
			if(now-time_dhole<SOUND_TIMEOUT) return;
			float vol = volume * speed/DISK_MAX_SPEED;
			// Clamped to the range from volume/2 to volume, so even a zero speed plays at half
			// volume.
			if(vol>volume) vol=volume;
			if(vol<volume/2) vol=volume/2;
			if(vol>0.01f){
				soundPool.play(sound_dhole, vol, vol, 1, 0, 1);
			}
			time_dhole=now;
		} catch (Exception e) {
		}
	}
	void playDpiece(float speed, float force){
		try {
			if(gameConfig.muted) return;
			long now = System.currentTimeMillis();
			// After 40 skipped calls in a row, one call plays regardless of the timeout.
			if(now-time_dpiece<SOUND_TIMEOUT && skipped<40) {
				skipped++;
				return;
			}
			// For example, speed 0.0861 with force 1 gives volume × 0.5 × 2 = volume; anything
			// faster is capped below.
			float vol = volume * speed / piece_max_speed * 2f * force;
			if(vol>volume) vol=volume;
			if(vol>0.01f){
				soundPool.play(sound_dpiece, vol, vol, 1, 0, 1);
			}
			time_dpiece=now;
			skipped=0;
		} catch (Exception e) {
		}
	}
	void playPwall(float speed){
		try {
			if(gameConfig.muted) return;
			long now = System.currentTimeMillis();
			if(now-time_pwall<SOUND_WALLTIMEOUT) return;
			// Half the speed ratio: a piece at 0.1722 reaches only volume/2.
			float vol = volume * speed / piece_max_speed/2f;
			if(vol>volume) vol=volume;
			if(vol>0.01f){
				soundPool.play(sound_pwall, vol, vol, 1, 0, 1);
			}
			time_pwall=now;
		} catch (Exception e) {
		}
	}
	void playPhole(float speed){
		try {
			if(gameConfig.muted) return;
			long now = System.currentTimeMillis();
			if(now-time_phole<SOUND_TIMEOUT) return;
			float vol = volume * speed / piece_max_speed;
			if(vol>volume) vol=volume;	
			if(vol<volume/2) vol=volume/2;
			if(vol>0.01f){
				soundPool.play(sound_phole, vol, vol, 1, 0, 1);
			}
			time_phole=now;
		} catch (Exception e) {
		}
	}
	
	/**
	 * The loop repeats without sleeping until any sample reports loaded.
	 */
	public void run(){
		while(!done){
			if(!loaded) continue;
			try {
				if(time_dwall>0) {
					soundPool.play(sound_dwall, volume, volume, 1, 0, 1);
					time_dwall=0;
				}
				if(time_dhole>0) {
					soundPool.play(sound_dhole, volume, volume, 1, 0, 1);
					time_dhole=0;
				}
				if(time_dpiece>0) {
					soundPool.play(sound_dpiece, volume, volume, 1, 0, 1);
					// The piece sound is capped at 9 and counts down once per pass, so it repeats
					// at most nine times, 50 ms apart; the other sounds play once and clear.
					if(time_dpiece>9) time_dpiece=9;
					--time_dpiece;
				}
				if(time_pwall>0) {
					soundPool.play(sound_pwall, volume, volume, 1, 0, 1);
					time_pwall=0;
				}
				if(time_phole>0) {
					soundPool.play(sound_phole, volume, volume, 1, 0, 1);
					time_phole=0;
				}
			} catch (Exception e) {
				// Any failure zeroes all counters and skipped, so no sound keeps repeating.
				resetCounts();
			}
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
	}

}
