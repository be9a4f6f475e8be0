/*
 * Loads a fixed set of raw audio resources, plus any extras the caller adds, into one SoundPool
 * and plays them by resource ID. A caller first runs one of the initialize methods. Each rebuilds
 * the resource list, creates the pool with its load listener, then maps each resource ID to a
 * SoundSampleEntity and queues its load. The listener records each load's success and calls the
 * caller's callback when the sample with the largest recorded ID reports. The play methods act
 * only on loaded samples and keep the returned stream ID so stop can halt it.
 */
package com.teltano.stimart.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.teltano.stimart.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared through a lazily created static instance; the constructor is also public, so separate
 * instances can exist.
 */
public class SoundsManager
{
	private static SoundsManager            instance;
	private        SoundPool                soundPool;
	private ArrayList<Integer>              sounds;

	/**
	 * Keyed by raw resource ID, so a resource listed twice collapses to one entry and is loaded
	 * once.
	 */
	private HashMap<Integer, SoundSampleEntity> soundIdsToEntity;

	public SoundsManager()
	{
	}

	public static synchronized SoundsManager getInstance()
	{
		if (instance == null) {
			instance = new SoundsManager();
		}
		return instance;
	}

	public static void createInstance() {
		if (instance == null) {
			instance = new SoundsManager();
		}
	}

	public ArrayList<Integer> getSounds()
	{
		return sounds;
	}

	private void setSounds(ArrayList<Integer> sounds)
	{
		this.sounds = sounds;
	}

	private void setDefaultSounds()
	{
		// Init sounds
		ArrayList<Integer> soundsToPlay = new ArrayList<>();
		soundsToPlay.add(R.raw.sound_correct);
		soundsToPlay.add(R.raw.sound_wrong);
		soundsToPlay.add(R.raw.end_game_suspens_win);
		soundsToPlay.add(R.raw.end_game_win);

		setSounds(soundsToPlay);
	}

	private void initSoundPool(final SoundPoolLoadedCallback callback)
	{
		// Resets sounds to the four defaults, so any extra sounds must be appended after this
		// call.
		setDefaultSounds();

		// Create and initialize sound pool
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);

		// Registered before initMapping queues any load, so those loads' completions reach this
		// listener.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
		{
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
			{
				SoundSampleEntity entity = getEntity(sampleId);
				if (entity != null) {
					entity.setLoaded(status == 0);
				}

				// Fires even if that sample failed to load; with sample IDs 1 to 4, only the
				// report for 4 triggers the callback.
				if (sampleId == calculateMaxSampleId())
				{
					callback.onSoundsLoaded();
				}
			}
		});
	}

	public void initializeSoundPool(final Context context, final SoundPoolLoadedCallback callback)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		initSoundPool(callback);
		initMapping(context);
	}

	public void initializeSoundPoolWithAdditionalSounds(final Context context, ArrayList<Integer> additionalSounds, final SoundPoolLoadedCallback callback)
	{
		// Order matters: this replaces sounds with the defaults, the extras are appended to them,
		// and initMapping then loads the combined list.
		initSoundPool(callback);
		sounds.addAll(additionalSounds);
		initMapping(context);
	}

	private void initMapping(final Context context)
	{
		final int soundCount = sounds.size();
		// Init mapping between sounds ID in real project and sounds IDs in sound pool
		soundIdsToEntity = new HashMap<>();

		for (int i = 0; i < soundCount; i++)
		{
			soundIdsToEntity.put(sounds.get(i), new SoundSampleEntity(0, false));
		}

		// Priority counts up in HashMap iteration order, not list order, so four entries get 1 to
		// 4 in whatever order the map yields.
		int priority = 0;
		for (Map.Entry<Integer, SoundSampleEntity> entry : soundIdsToEntity.entrySet())
		{
			priority++;
			// The returned sample ID replaces the placeholder 0, which the play methods treat as
			// not yet loaded.
			entry.getValue().setSampleId(soundPool.load(context, entry.getKey(), priority));
		}
	}

	private int calculateMaxSampleId()
	{
		int result = 0;
		for (Map.Entry<Integer, SoundSampleEntity> entry : soundIdsToEntity.entrySet())
		{
			SoundSampleEntity  entity    = entry.getValue();
			if (entity.getSampleId() > result)
			{
				result = entity.getSampleId();
			}
		}
		return result;
	}

	/**
	 * Linear scan over the entries; returns null when no entry holds the sample ID.
	 */
	private SoundSampleEntity getEntity(int sampleId)
	{
		SoundSampleEntity result = null;

		for (Map.Entry<Integer, SoundSampleEntity> entry : soundIdsToEntity.entrySet())
		{
			SoundSampleEntity entity = entry.getValue();
			if (entity.getSampleId() == sampleId)
			{
				result = entity;
				break;
			}
		}

		return result;
	}

	public void playSound(int soundId)
	{
		SoundSampleEntity entity = soundIdsToEntity.get(soundId);
		Log.d("TEST", ""+soundIdsToEntity.size());
		// Skips silently when the resource was never mapped, has no sample ID yet, or failed to
		// load.
		if (entity != null && entity.getSampleId() > 0 && entity.isLoaded())
		{
			// Volume 0.8 on both channels, priority 1, no repeat, normal rate; each new stream ID
			// overwrites the last, so stop reaches only the latest stream of each sound.
			entity.setStreamId(soundPool.play(entity.getSampleId(), 0.8f, 0.8f, 1, 0, 1.0f));
		}
	}

	public void playSoundWithLoop(int soundId)
	{
		SoundSampleEntity entity = soundIdsToEntity.get(soundId);
		if (entity != null && entity.getSampleId() > 0 && entity.isLoaded())
		{
			// Loop -1 repeats until the stream is stopped, for example by stop().
			entity.setStreamId(soundPool.play(entity.getSampleId(), 0.8f, 0.8f, 1, -1, 1.0f));
		}
	}

	public void playSoundTwice(int soundId)
	{
		SoundSampleEntity entity = soundIdsToEntity.get(soundId);
		if (entity != null && entity.getSampleId() > 0 && entity.isLoaded())
		{
			// Loop count 1 plays the sample once more: twice in total.
			entity.setStreamId(soundPool.play(entity.getSampleId(), 0.8f, 0.8f, 1, 1, 1.0f));
		}
	}

	// Sounds for Stimart

	public void playSoundForCorrectAnswer()
	{
		playSound(R.raw.sound_correct);
	}

	public void playSoundForWrongAnswer()
	{
		playSound(R.raw.sound_wrong);
	}

	public void playSoundForWin()
	{
		playSound(R.raw.end_game_win);
	}

	public void playSoundSuspensWin()
	{
		playSound(R.raw.end_game_suspens_win);
	}

	public void release()
	{
		if (this.soundPool != null) {
			soundPool.release();
		}
	}

	public void stop()
	{
		if (soundPool != null) {

			// Stops the stream each sound last played (0, never played, stops nothing).
			for (Map.Entry<Integer, SoundSampleEntity> entry : soundIdsToEntity.entrySet())
			{
				soundPool.stop(entry.getValue().getStreamId());
			}
		}
	}

	public interface SoundPoolLoadedCallback {
		void onSoundsLoaded();
	}

	/**
	 * Holds the sample ID from SoundPool.load, the load result from the listener, and the last
	 * stream ID, which stays 0 until first played.
	 */
	private class SoundSampleEntity
	{
		private boolean isLoaded;
		private int     sampleId;
		private int     streamId;

		public SoundSampleEntity(int sampleId, boolean isLoaded)
		{
			this.isLoaded = isLoaded;
			this.sampleId = sampleId;
		}

		public int getSampleId()
		{
			return sampleId;
		}

		public void setSampleId(int sampleId)
		{
			this.sampleId = sampleId;
		}

		public int getStreamId()
		{
			return streamId;
		}

		public void setStreamId(int streamId)
		{
			this.streamId = streamId;
		}

		public boolean isLoaded()
		{
			return isLoaded;
		}

		public void setLoaded(boolean loaded)
		{
			isLoaded = loaded;
		}
	}
}
