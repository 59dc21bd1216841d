/*
 * Loads four sound clips into a SoundPool and plays each on request at one shared volume, but only
 * while settings.sound is on.
 */
package com.obvora.chess;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public final class SoundPlayer {
	
	private final Context context;
	
	private final SoundPool soundPool;
	
	private final int startSoundId;
	
	private final int moveSoundId;
	
	private final int checkSoundId;
	
	private final int drawSoundId;
	
	private final GameSettings settings;
	
	/**
	 * Gain for both channels, 0.0 to 1.0; settings.volume is read only in the constructor, so
	 * later changes need setVolume.
	 */
	private float volume;

	public SoundPlayer(Context context, GameSettings config) {
		this.context = context;
		settings = config;
		// At most two clips play at once, on the music audio stream.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		startSoundId = soundPool.load(this.context, R.raw.start, 1);
		moveSoundId = soundPool.load(this.context, R.raw.move, 1);
		checkSoundId = soundPool.load(this.context, R.raw.check, 1);
		drawSoundId = soundPool.load(this.context, R.raw.draw, 1);
		// settings.volume must be in 0..10, or construction throws.
		setVolume(settings.volume);
	}

	public void playStart() {
		// The sound setting gates every sound.
		if (settings.sound)
			soundPool.play(startSoundId, volume, volume, 0, 0, 1);
	}

	public void setVolume(int level) {
		if (level < 0 || level > 10) {
			throw new IllegalArgumentException();
		}
		// Linear mapping: level 7 gives 0.7.
		volume = level * 1.0f / 10.0f;
	}

	/**
	 * settings.sound is read on every call, so turning sound off takes effect at the next play.
	 */
	public void playMove() {
		if (settings.sound)
			soundPool.play(moveSoundId, volume, volume, 0, 0, 1);
	}

	public void playCheck() {
		if (settings.sound)
			soundPool.play(checkSoundId, volume, volume, 0, 0, 1);
	}

	public void playDraw() {
		if (settings.sound)
			soundPool.play(drawSoundId, volume, volume, 0, 0, 1);
	}
	
	public void release() {
		soundPool.release();
	}
	
}
