package com.dorvolio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer 
{
    /**Audio播放器*/
	public static Player player;
	public static boolean enabled = true;
	
	/**音频文件的播放次数，-1表示循环播放*/
	private int loopCount = 0;
	
	private static String tag="Audio";
	/**即将和正在播放的音乐文件或含音频的视频路径名*/
	private String path="";
	
	/**
	 * 缓存音频数据。每放一首音乐，就在缓存中建立一项。
	 * Key为音乐的资源文件路径名，value是二进制数组，代表音乐数据。
	 */
	private Hashtable cache=new Hashtable();

	/**以指定次数播放指定的音频文件，-1表示循环播放。*/
	public final void play(final String fileName,final int count)
	{
		if(!enabled)
		{
			return;
		}
		// Only one static player exists, so the previous one is closed before starting another.
		release();
		this.path=fileName;
		this.loopCount=count;
		// Realize and prefetch can block, so they run on a separate thread. One such thread at a
		// time builds the static player, first closing one that an earlier play's thread left.
		new Thread()
		{
			public final void run()
			{
				synchronized(SoundPlayer.class)
				{
					try
					{
						release();
						createPlayer(fileName);
						player.realize();
						player.prefetch();
						player.setLoopCount(count);
						player.start();
					}
					catch(Exception e)
					{
						// A media failure, or a player that a later play closed meanwhile, clears
						// the path.
						path="";
					}
				}
			}
		}
		.start();
	}

	final void createPlayer( String resource) throws MediaException
	{
		try 
		{
			// Each resource is read only once. Later plays reuse the cached bytes.
			if(cache.get(resource)==null)			
			{
			   try 
			   {
				InputStream is=getClass().getResourceAsStream(resource);
				ByteArrayOutputStream data=new ByteArrayOutputStream();
				byte[] buffer=new byte[1024];
				int len=0;
				// The stream is read to its end and closed. If it is empty, nothing is cached, and
				// the stream built below fails and is logged by the outer catch.
				try
				{
					while( (len=is.read(buffer))!=-1)
					{
						data.write(buffer, 0, len);
					}
				}
				finally
				{
					is.close();
				}
				if(data.size()>0)
				{
					cache.put(resource, data.toByteArray());
				}
			   } 
			   catch (Exception e) 
			   {
				ErrorLogger.logError();
			   }
			}
			
			DataInputStream dis=new DataInputStream(new ByteArrayInputStream((byte[])cache.get(resource)));
			
			String ext = "";
			String mimeType = "";
			int i;
			// The extension is the text after the last dot, lowercased, so "/a.MID" gives "mid"
			// and then audio/midi. Unknown extensions leave the type empty.
			if ((i = resource.lastIndexOf('.')) >= 0) 
			{
			    ext = resource.substring(i + 1).toLowerCase();
			}
			if (ext.equals("mpg") || ext.equals("avi")) 
			{
			    mimeType="video/mpeg";
			} 
			else if (ext.equals("mid") || ext.equals("kar")) 
			{
			    mimeType="audio/midi";
			} 
			else if (ext.equals("wav")) 
			{
			    mimeType ="audio/x-wav";
			} 
			else if (ext.equals("jts")) 
			{
			    mimeType ="audio/x-tone-seq";
			} 
			else if (ext.equals("txt")) 
			{
			    mimeType ="audio/x-txt";
			} 
			else if (ext.equals("amr")) 
			{
			    mimeType ="audio/amr";
			} 
			else if (ext.equals("awb")) 
			{
			    mimeType ="audio/amr-wb";
			} 
			else if (ext.equals("gif")) 
			{
			    mimeType = "image/gif";
			}

			player=Manager.createPlayer(dis,mimeType);
		} 
		catch (Exception e) 
		{
			ErrorLogger.logError();
			ErrorLogger.logException(e);
			// The caller gets no player, so it hears of the failure.
			throw new MediaException(e.toString());
		}
	}

	/**停止一直在播放的声音*/
	public final void stop()
	{
		if(player!=null)
		{
			try 
			{
				player.stop();
				release();
			} 
			catch (MediaException e) 
			{
				ErrorLogger.logError();
			}
		}
	}
	
	private void release()
	{
		if(player!=null)
		{
			player.close();
			player=null;
		}
		path="";
	}
}
