/*
 * Singleton that plays and tracks three kinds of audio. Music streams and sound effects come from
 * AssetsHandler, while voice clips are created fresh from files and disposed when stopped.
 * Per-category volumes persist in the "iMachine" preferences. Playlists record what is playing, so
 * pauseAll and resumeAll can act on everything and reapply current volumes. Fades run as tweens on
 * a private TweenManager, so updateTween must be called every frame or fades never advance. Tracks
 * listed in mMusicFadesList are mid-fade and are left alone by updateSurroundMusic.
 */
package com.tordevia.stranger.util;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.tordevia.stranger.enums.AudioExtension;
import com.tordevia.stranger.music.FadeMusic;
import com.tordevia.stranger.music.MusicTweenAccessor;
import com.tordevia.stranger.music.VoiceWrap;

import java.util.HashMap;

public class AudioPlayer {
	
	public enum SFXType { SOUND, VOICE; }
	public enum MFXType { AMBIENCE, MUSIC, VOICE; }
	
	/**
	 * MUSIC-type tracks play at the stored music volume times this gain; for example, a stored 0.5
	 * gives 0.2.
	 */
	private static final float MFX_GAIN = 0.4f;
	
	private static final float MFX_VOLUME_DEFAULT = 0.5f;
	private static final float SFX_VOLUME_DEFAULT = 0.5f;
	private static final float VFX_VOLUME_DEFAULT = 0.5f;
	
	private static final String key_mfx_volume = "mfx_volume";
	private static final String key_sfx_volume = "sfx_volume";
	private static final String key_vfx_volume = "vfx_volume";
	
	// singleton instance
	private static AudioPlayer instance = null;
	
	/**
	 * Maps each name of music currently counted as playing to its type, which picks its volume on
	 * resume. Entries leave on stop, pause or completion.
	 */
	private HashMap<String, MFXType> mMusicPlayList;
	/**
	 * Names of tracks with a running fade tween. Array allows duplicates, and removeValue drops
	 * only the first match, so overlapping fades on one name each add and remove one entry.
	 */
	private Array<String> mMusicFadesList;
	/**
	 * Keeps the instance id from the latest play or loop per name. A repeat play overwrites it, so
	 * only the newest instance gets its volume reset on resume.
	 */
	private HashMap<String, Long> mSoundPlayList;
	/**
	 * Each wrap owns a Sound made by playVoice; stopVoice and stopAllVoices dispose it.
	 */
	private HashMap<String, VoiceWrap> mVoicePlayList;
	private TweenManager mTweenManager;
	
	public static AudioPlayer getInstance() {
		if(instance == null) {
			instance = new AudioPlayer();
		}
		return instance;
	}
	
	public AudioPlayer() {
		super();
		mMusicPlayList = new HashMap<String, MFXType>();
		mMusicFadesList = new Array<String>();
		mSoundPlayList = new HashMap<String, Long>();
		mVoicePlayList = new HashMap<String, VoiceWrap>();
		mTweenManager = new TweenManager();
	}
	
	/**
	 * Picks the volume for the track's registered type. An unregistered name gives a null type,
	 * which getVolumeFromType treats as a voice.
	 */
	private float getMusicVolume(String name) {
		MFXType type = mMusicPlayList.get(name);
		return getVolumeFromType(type);
	}
	
	/**
	 * Playlist entries are kept, so resumeAllMusic can restart exactly these tracks.
	 */
	private void pauseAllMusic() {
		for(String name : mMusicPlayList.keySet()) {
			Music song = AssetsHandler.getMusic(name);
			song.pause();
		}
	}
	private void pauseAllSounds() {
		for(String name : mSoundPlayList.keySet()) {
			Sound song = AssetsHandler.getSound(name);
			song.pause();
		}
	}
	private void pauseAllVoices() {
		for(VoiceWrap s : mVoicePlayList.values()) {
			if(s != null && s.sound != null) {
				s.sound.pause();
			}
		}
	}
	
	/**
	 * Reapplies the current preference volume, so volume changes made while paused take effect.
	 * Any partial fade level is discarded.
	 */
	private void resumeAllMusic() {
		for(String name : mMusicPlayList.keySet()) {
			float volume = getMusicVolume(name);
			Music song = AssetsHandler.getMusic(name);
			song.setVolume(volume);
			song.play();
		}
	}
	private void resumeAllSounds() {
		for(String name : mSoundPlayList.keySet()) {
			Sound song = AssetsHandler.getSound(name);
			// The volume is set only on the stored instance id, while resume() without an id
			// resumes every instance of the sound.
			song.setVolume(mSoundPlayList.get(name), getSoundVolume());
			song.resume();
		}
	}
	private void resumeAllVoices() {
		for(VoiceWrap s : mVoicePlayList.values()) {
			if(s != null && s.sound != null) {
				s.sound.setVolume(s.id, getVoiceVolume());
				s.sound.resume();
			}
		}
	}
	
	// retries until the sound is ready to play
	private long waitForLoadCompleted(Sound sound, float volume) {
		long id;
		do {
			id = sound.play(volume);
		} while(id == -1);
		return id;
	}
	
	/**
	 * Fades to the type volume times the given factor. With a MUSIC track and a stored 0.5, vol is
	 * 0.2, and a factor of 0.5 gives a target of 0.1. The playlist is untouched, so resumeAll or
	 * updateMusicVolume restore the full level.
	 */
	public void changeMusicVolume(final String name, float volume, float duration) {
		float vol = getMusicVolume(name);
		final Music music = AssetsHandler.getMusic(name);
		
		mMusicFadesList.add(name);
		
		Tween.to(new FadeMusic(music), MusicTweenAccessor.VOLUME, duration).target(vol * volume)
			.setCallback(new TweenCallback() {
				
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					// The bit test reacts only to completion, so the name stays in the fade list
					// until the tween really ends.
					if((type & TweenCallback.COMPLETE) != 0)
						mMusicFadesList.removeValue(name, true);
				}
				
			}).start(mTweenManager);
	}
	
	/**
	 * Only drops the singleton. Nothing is stopped, and the next getInstance starts with empty
	 * lists, so sounds still playing are no longer tracked.
	 */
	public void dispose() {
		instance = null;
	}
	
	public float getMusicVolume() {
		// Each volume getter and saver opens this same preferences name, so they read and write
		// one shared store.
		Preferences p = Gdx.app.getPreferences("iMachine");
		return p.getFloat(key_mfx_volume, MFX_VOLUME_DEFAULT);
	}
	
	public float getSoundVolume() {
		Preferences p = Gdx.app.getPreferences("iMachine");
		return p.getFloat(key_sfx_volume, SFX_VOLUME_DEFAULT);
	}
	
	public float getVoiceVolume() {
		Preferences p = Gdx.app.getPreferences("iMachine");
		return p.getFloat(key_vfx_volume, VFX_VOLUME_DEFAULT);
	}
	
	/**
	 * AMBIENCE shares the sound-effect volume, while VOICE and a null type both fall through to
	 * the voice volume.
	 */
	public float getVolumeFromType(MFXType type) {
		if(MFXType.MUSIC == type)
			return getMusicVolume() * MFX_GAIN;
		else if(MFXType.AMBIENCE == type)
			return getSoundVolume();
		return getVoiceVolume();
	}
	
	public void pauseAll() {
		pauseAllMusic();
		pauseAllSounds();
		pauseAllVoices();
	}
	
	/**
	 * Dropping the entry keeps resumeAll from restarting this track.
	 */
	public void pauseMusic(String name) {
		mMusicPlayList.remove(name);
		Music song = AssetsHandler.getMusic(name);
		song.pause();
	}
	
	/**
	 * The entry is removed at once, so resumeAll during the fade won't restart it. The track
	 * pauses at volume 0 when the tween completes.
	 */
	public void pauseMusic(final String name, float duration) {
		mMusicPlayList.remove(name);
		final Music music = AssetsHandler.getMusic(name);
		
		mMusicFadesList.add(name);
		
		Tween.to(new FadeMusic(music), MusicTweenAccessor.VOLUME, duration).target(0f)
			.setCallback(new TweenCallback() {
				
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				if((type & TweenCallback.COMPLETE) != 0) {
					mMusicFadesList.removeValue(name, true);
					music.pause();
				}
			}
					
		}).start(mTweenManager);
	}
	
	public void playMusic(String name) {
		// Uses the MUSIC type with looping and no fade, through the three-argument overload.
		playMusic(name, MFXType.MUSIC, 0f);
	}
	
	public void playMusic(String name, float duration) {
		playMusic(name, MFXType.MUSIC, true, duration);
	}
	
	public void playMusic(String name, MFXType type) {
		playMusic(name, type, 0f);
	}
	
	public void playMusic(String name, MFXType type, float duration) {
		playMusic(name, type, true, duration);
	}
	
	public void playMusic(String name, MFXType type, boolean loop) {
		playMusic(name, type, loop, 0f);
	}
	
	/**
	 * Registers the track, starts it at volume 0 and tweens it up to its type volume. With
	 * duration 0 the volume stays 0 until the next updateTween completes the tween.
	 */
	public void playMusic(final String name, MFXType type, boolean loop, float duration) {
		mMusicPlayList.put(name, type);
		
		float volume = getVolumeFromType(type);
		final Music music = AssetsHandler.getMusic(name);
		music.setLooping(loop);
		music.play();
		music.setVolume(0f);
		
		// Fires only when a non-looping track ends, and clears it from both lists. It replaces any
		// earlier listener on this shared Music object.
		music.setOnCompletionListener(new Music.OnCompletionListener() {
			@Override
			public void onCompletion(Music music) {
				mMusicPlayList.remove(name);
				mMusicFadesList.removeValue(name, true);
			}
		});
		
		mMusicFadesList.add(name);
		
		Tween.to(new FadeMusic(music), MusicTweenAccessor.VOLUME, duration).target(volume)
			.setCallback(new TweenCallback() {
				
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				if((type & TweenCallback.COMPLETE) != 0)
					mMusicFadesList.removeValue(name, true);
			}
					
		}).start(mTweenManager);
	}
	
	public void playMusic(String name, boolean loop) {
		playMusic(name, MFXType.MUSIC, loop, 0f);
	}
	
	public void playMusic(String name, boolean loop, float duration) {
		playMusic(name, MFXType.MUSIC, loop, duration);
	}
	
	public void playSound(String name) {
		playSound(name, false);
	}
	
	/**
	 * Stores the id from play or loop so stop, pause and resume can find the sound by name.
	 */
	public void playSound(String name, boolean loop) {
		float volume = getSoundVolume();
		Sound sound = AssetsHandler.getSound(name);
		
		long id = !loop? sound.play(volume) : sound.loop(volume);
		
		mSoundPlayList.put(name, id);
	}
	
	public void playSurroundMusic(String name) {
		playSurroundMusic(name, MFXType.MUSIC, true, 0f);
	}
	
	public void playSurroundMusic(String name, MFXType type) {
		playSurroundMusic(name, type, true, 0f);
	}
	
	/**
	 * Here volume is an absolute starting level, not scaled by preferences. The track is not added
	 * to the fade list, so updateSurroundMusic takes effect on the next call.
	 */
	public void playSurroundMusic(final String name, MFXType type, boolean looping, float volume) {
		mMusicPlayList.put(name, type);
		
		final Music music = AssetsHandler.getMusic(name);
		music.setLooping(looping);
		music.setVolume(volume);
		music.play();
		
		music.setOnCompletionListener(new Music.OnCompletionListener() {
			@Override
			public void onCompletion(Music music) {
				mMusicPlayList.remove(name);
			}
		});
	}
	
	public void playVoice(String name) {
		playVoice(name, false);
	}
	
	/**
	 * Loads a new Sound from the name plus the VFX extension on every call. The new voice starts
	 * before any earlier voice of the same name is stopped, so the two briefly overlap.
	 */
	public void playVoice(String name, final boolean loop) {
		float volume = getVoiceVolume();
		
		VoiceWrap vw = new VoiceWrap();
		
		final Sound sound = Gdx.audio.newSound(Gdx.files.internal(name + AudioExtension.VFX));
		
		final long id = waitForLoadCompleted(sound, volume);
		
		vw.id = id;
		vw.sound = sound;
		
		// Looping is applied to the instance just started, after play has returned its id.
		sound.setLooping(id, loop);
		
		// Putting the same name again first stops and disposes the earlier wrap's sound.
		stopVoice(name);
		mVoicePlayList.put(name, vw);
	}
	
	/**
	 * Only the stored values change; playing audio keeps its level until resumed or updated.
	 */
	public void resetVolumes() {
		saveMusicVolume(MFX_VOLUME_DEFAULT);
		saveSoundVolume(SFX_VOLUME_DEFAULT);
		saveVoiceVolume(VFX_VOLUME_DEFAULT);
	}
	
	public void resumeAll() {
		resumeAllMusic();
		resumeAllSounds();
		resumeAllVoices();
	}

	public void saveMusicVolume(float volume) {
		Preferences p = Gdx.app.getPreferences("iMachine");
		p.putFloat(key_mfx_volume, volume);
		// flush writes the preference straight away, so the value survives a restart.
		p.flush();
	}

	public void saveSoundVolume(float volume) {
		Preferences p = Gdx.app.getPreferences("iMachine");
		p.putFloat(key_sfx_volume, volume);
		p.flush();
	}

	public void saveVoiceVolume(float volume) {
		Preferences p = Gdx.app.getPreferences("iMachine");
		p.putFloat(key_vfx_volume, volume);
		p.flush();
	}
	
	/**
	 * stop() without an id stops every instance of each tracked sound.
	 */
	public void stopAllSounds() {
		for(String key : mSoundPlayList.keySet()) {
			AssetsHandler.getSound(key).stop();
		}
		mSoundPlayList.clear();
	}
	
	/**
	 * Disposed voices can't be replayed, so playVoice has to create a new Sound the next time.
	 */
	public void stopAllVoices() {
		for(VoiceWrap s : mVoicePlayList.values()) {
			if(s != null && s.sound != null) {
				s.sound.stop();
				s.sound.dispose();
			}
		}
		mVoicePlayList.clear();
	}

	public void stopMusic(String name) {
		mMusicPlayList.remove(name);
		Music song = AssetsHandler.getMusic(name);
		song.stop();
	}
	
	/**
	 * Like the fading pause, but stops at the end, so the next play starts from the beginning.
	 */
	public void stopMusic(final String name, float duration) {
		mMusicPlayList.remove(name);
		final Music music = AssetsHandler.getMusic(name);
		
		mMusicFadesList.add(name);
		
		Tween.to(new FadeMusic(music), MusicTweenAccessor.VOLUME, duration).target(0f)
			.setCallback(new TweenCallback() {
				
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				if((type & TweenCallback.COMPLETE) != 0) {
					mMusicFadesList.removeValue(name, true);
					music.stop();
				}
			}
					
		}).start(mTweenManager);
	}
	
	public void stopMusic(String ... names) {
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			mMusicPlayList.remove(name);
			Music song = AssetsHandler.getMusic(name);
			song.stop();
		}
	}
	
	public void stopSound(String name) {
		mSoundPlayList.remove(name);
		Sound sound = AssetsHandler.getSound(name);
		if(sound != null)
			sound.stop();
	}
	
	public void stopVoice(String name) {
		VoiceWrap vw = mVoicePlayList.remove(name);
		if(vw != null) {
			if(vw.sound != null) {
				vw.sound.stop();
				vw.sound.dispose();
			}
		}
	}
	
	/**
	 * Reapplies the per-type volume, for example after a preference change, without touching the
	 * playlist.
	 */
	public void updateMusicVolume(String name) {
		Music music = AssetsHandler.getMusic(name);
		music.setVolume(getMusicVolume(name));
	}
	
	/**
	 * @param distance
	 * @param frontOrigin
	 * @param frontRange
	 * @param backOrigin
	 * @param backRange
	 */
	public void updateSurroundMusic(String name, float distance, float frontOrigin, float frontRange, float backOrigin, float backRange) {
		// Uses a volume range of 0 to 1.
		updateSurroundMusic(name, distance, 0f, 1f, frontOrigin, frontRange, backOrigin, backRange);
	}
	
	/**
	 * @param distance
	 * @param minVolume
	 * @param maxVolume
	 * @param frontOrigin
	 * @param frontRange
	 * @param backOrigin
	 * @param backRange
	 */
	public void updateSurroundMusic(String name, float distance, float minVolume, float maxVolume, float frontOrigin, float frontRange, float backOrigin, float backRange) {
		// Skips tracks mid-fade so this call and the tween don't fight over the volume.
		if(mMusicFadesList.contains(name, true)) return;
		
		// The front band runs from frontOrigin minus frontRange up to frontOrigin. Volume is
		// clamped to the min and max range and the front pan to 0 through 0.5.
		float min = frontOrigin - frontRange;
		float max = frontOrigin;
		
		float frontVolume = Tools.scale(distance, min, max, minVolume, maxVolume);
		frontVolume = MathUtils.clamp(frontVolume, minVolume, maxVolume);
		float pan = Tools.scale(distance, min, max, 0.5f, 0f);
		pan = MathUtils.clamp(pan, 0f, 0.5f);
		
		// The back band runs from backOrigin plus backRange down to backOrigin. Back pan is
		// clamped to -0.5 through 0, so the summed pan stays between -0.5 and 0.5.
		min = backRange + backOrigin;
		max = backOrigin;
		float backVolume = Tools.scale(distance, min, max, minVolume, maxVolume);
		backVolume = MathUtils.clamp(backVolume, minVolume, maxVolume);
		float backPan = Tools.scale(distance, min, max, -0.5f, 0f);
		backPan = MathUtils.clamp(backPan, -0.5f, 0f);
		
		// The quieter band wins, scaled by the type volume. For example, front 1, back 0.5 and a
		// MUSIC vol of 0.2 give a level of 0.1.
		float volume = Math.min(frontVolume, backVolume);
		float vol = getMusicVolume(name);
		Music music = AssetsHandler.getMusic(name);
		music.setPan(pan + backPan, volume * vol);
	}
	
	/**
	 * Advances every fade. delta must use the same unit as the fade durations passed in.
	 */
	public void updateTween(float delta) {
		mTweenManager.update(delta);
	}
}
