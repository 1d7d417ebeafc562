/*
 * Plays one background track at a time through a single MediaPlayer. It prefers a file returned by
 * AegisUtils.GetFileResource and otherwise opens an asset by its base name. The constructor
 * publishes itself as music_instance, which IsMusicPlaying reads, so an instance must exist before
 * playback is requested. Pause, resume, stop and volume act on the current player and do nothing
 * when there is none.
 */
package com.tencent.dbdj.baidu.duoku;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;

class MusicManager
{
	public static MusicManager music_instance = null;
	/**
	 * Set by CheckMusicPlaying from AudioManager.isMusicActive; PlayMp3Music reads it through
	 * IsMusicPlaying.
	 */
	public boolean m_isMusicPlaying = false;
	//当前音乐播放器
	private MediaPlayer m_CurrrentMusic = null;
	//暂停标志
	private boolean m_mp3IsPaused = false;
	
	public AudioManager m_audioManager = null;
	
	//最后一次播放的音乐
	private String m_lastMusicPlayed = null;
	
	MusicManager()
	{
		music_instance = this;
	}
	
	//检测音乐播放情况
	private void CheckMusicPlaying()
	{
		// Fetches the audio service the first time a check runs.
		if(m_audioManager == null)
		{
			m_audioManager = (AudioManager)Aegis.activity_instance.getSystemService(Context.AUDIO_SERVICE);
		}
		//是否正在播放
		m_isMusicPlaying = music_instance.m_audioManager.isMusicActive();
	}
	
	//静态类获取播放标志
	public static boolean IsMusicPlaying()
	{
		return music_instance.m_isMusicPlaying;
	}
		
	//停止当前播放
	public void StopCurrentMusic()
	{
		if (m_CurrrentMusic != null)
		{			
			m_CurrrentMusic.stop();
			// The player is released after stopping and the field nulled, so later pause, resume
			// and volume calls skip it.
			m_CurrrentMusic.release();
			m_CurrrentMusic = null;
		}
	}
	

	//暂停mp3音乐
	public void PauseMp3Music()
	{
		if (m_CurrrentMusic != null)
		{
			m_CurrrentMusic.pause();
			m_mp3IsPaused = true;
		}
	}
	
	//重新播放mp3音乐
	public void ResumeMp3Music()
	{
		if(m_CurrrentMusic != null)
		{
			// Playback restarts only if a pause was recorded by PauseMp3Music.
			if(m_mp3IsPaused == true)
			{
				m_CurrrentMusic.start();
			}
		}
		
	}
	
	//播放mp3
	public void PlayMp3Music(String file, boolean isloop)
	{
		//停止当前播放，将新的音乐开始播放
		if (!IsMusicPlaying())
		{
			// Reached only when no music is reported playing; otherwise the request is dropped and
			// the current track continues.
			StopCurrentMusic();
			//优先播放更新的文件
			File music = AegisUtils.GetFileResource(file);
			if (music == null)
			{
				try
				{
					AssetManager am = Aegis.activity_instance.getAssets();
					// Assets are looked up by base name: "music/bg.mp3" becomes "bg.mp3". Since
					// pos must be above 0, a name like "/bg.mp3" with the slash at index 0 is kept
					// whole.
					int pos = file.lastIndexOf('/');
					if (pos > 0)
					{
						file = file.substring(pos + 1);
					}
					AssetFileDescriptor afd = am.openFd(file);
					m_CurrrentMusic = new MediaPlayer();
					// The offset and length are needed because an asset descriptor can point into
					// a larger packed file.
					m_CurrrentMusic.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					m_CurrrentMusic.prepare();
					m_CurrrentMusic.setLooping(isloop);
					m_CurrrentMusic.start();
					m_lastMusicPlayed = file;
				}
				catch (Exception e)
				{
					// On any failure, a partly built player is released and both fields are
					// cleared, so no track counts as current.
					if (m_CurrrentMusic != null) m_CurrrentMusic.release();
					m_CurrrentMusic = null;
					m_lastMusicPlayed = null;
				}
			}
			else
			{
				try
				{
					FileInputStream fis = new FileInputStream(music);
					m_CurrrentMusic = new MediaPlayer();
					m_CurrrentMusic.setDataSource(fis.getFD());
					fis.close();
					m_CurrrentMusic.prepare();
					m_CurrrentMusic.setLooping(isloop);
					m_CurrrentMusic.start();
					// In this branch the full requested path is stored, whereas the asset branch
					// stores only the base name.
					m_lastMusicPlayed = file;
				}
				catch (Exception e)
				{
					if (m_CurrrentMusic != null) m_CurrrentMusic.release();
					m_CurrrentMusic = null;
					m_lastMusicPlayed = null;
				}
			}
		}
	}
	
	//设置音乐声音大小
	public void SetVolume(float percent)
	{
		// Out-of-range levels are clamped: 1.5 becomes 1.0 and -0.2 becomes 0, then the same level
		// is applied to both channels.
		if(percent < 0)
		{
			percent = 0.0f;
		}
		else if(percent > 1.0f)
		{
			percent = 1.0f;
		}
		
		if(m_CurrrentMusic != null)
		{
			m_CurrrentMusic.setVolume(percent, percent);
		}
	}
}
