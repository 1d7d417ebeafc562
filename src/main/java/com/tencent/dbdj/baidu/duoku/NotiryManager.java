package com.tencent.dbdj.baidu.duoku;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

/**
 * Shows one download notification: a progress view while downloading, then replaced by a
 * completion or error message.
 */
public class NotiryManager
{
	/**
	 * Every notify and cancel uses this single id, so each call replaces the same notification.
	 */
	private static final int DOWNLOAD_NOTIFI_ID = 1114112;

	private DownLoadApp app = null;

	private Notification notification = null;
	
	private NotificationManager mNotificationManager = null;

	private DownloadHandlerCallBack handler = null;

	private long updatetime = 0;

	public NotiryManager(DownLoadApp downloadApp)
	{
		this.app = downloadApp;
		this.mNotificationManager = (NotificationManager)app.getSystemService("notification");
		this.handler = new DownloadHandlerCallBack();
	}

	public void cancelDownloadNotify()
	{
		this.mNotificationManager.cancel(DOWNLOAD_NOTIFI_ID);
		this.notification = null;
	}
	
	public Handler getDownloadHandlerCallBack()
	{
		return this.handler;
	}
	
	public void sendDownloadCompleteNotify()
	{
		// 16 is FLAG_AUTO_CANCEL, so a tap removes it. Assigning rather than or-ing drops the
		// no-clear flag set during download. Requires sendDownloadNotify to have run first.
		this.notification.flags = 16;
		this.notification.defaults |= 1;
		// Clearing the custom view lets the standard layout from setLatestEventInfo show.
		this.notification.contentView = null;
		this.notification.setLatestEventInfo(this.app, this.app.getText(R.string.aegis_name), this.app.getText(R.string.notify_complete), this.notification.contentIntent);
		this.mNotificationManager.notify(DOWNLOAD_NOTIFI_ID, this.notification);
	}

	public void sendDownloadErrorNotify()
	{
		// Same steps as the completion path, with the error text.
		this.notification.flags = 16;
		this.notification.defaults |= 1;
		this.notification.contentView = null;
		this.notification.setLatestEventInfo(this.app, this.app.getText(R.string.aegis_name), this.app.getText(R.string.notify_error), this.notification.contentIntent);
		this.mNotificationManager.notify(DOWNLOAD_NOTIFI_ID, this.notification);
	}

	public void sendDownloadNotify(DownloadHandler dhandler)
	{
		RemoteViews RemoteViews = new RemoteViews(this.app.getPackageName(), R.layout.notification_view_download);
		RemoteViews.setTextViewText(R.id.title, this.app.getText(R.string.aegis_name));
		RemoteViews.setTextViewText(R.id.percent, dhandler.getPercent() + "%");
		RemoteViews.setProgressBar(R.id.progressBar, (int) dhandler.getTotalLength(), (int) dhandler.getCurrentLength(), false);
		RemoteViews.setImageViewResource(R.id.icon, android.R.drawable.stat_sys_download);

		Intent Intent = new Intent(this.app, Aegis.class);
		// 134217728 is FLAG_UPDATE_CURRENT, so one pending intent is kept and its extras
		// refreshed.
		PendingIntent pendingIntent = PendingIntent.getActivity(this.app, 0, Intent, 134217728);
	
		this.notification = new Notification(android.R.drawable.stat_sys_download, this.app.getText(R.string.notify_download), System.currentTimeMillis());
		// 1 is DEFAULT_SOUND.
		this.notification.defaults |= 1;
	
		// 32 is FLAG_NO_CLEAR, so the progress entry cannot be swiped away.
		this.notification.flags |= 32;
	
		this.notification.contentView = RemoteViews;
		this.notification.contentIntent = pendingIntent;
		this.mNotificationManager.notify(DOWNLOAD_NOTIFI_ID, this.notification);
	}

	public void updateDownloadNotify(DownloadHandler dhandler)
	{
		// At most one refresh per 3000 ms. After a refresh at 10000 ms, calls before 13000 are
		// dropped. Nothing happens before sendDownloadNotify or after cancel.
		if ((this.notification != null)
				&& (System.currentTimeMillis() - this.updatetime >= 3000L))
		{
			this.updatetime = System.currentTimeMillis();
			RemoteViews RemoteViews = this.notification.contentView;
			RemoteViews.setTextViewText(R.id.percent, dhandler.getPercent() + "%");
			RemoteViews.setProgressBar(R.id.progressBar, (int) dhandler.getTotalLength(), (int) dhandler.getCurrentLength(), false);
			// Zeroing defaults stops each progress refresh from replaying the sound.
			this.notification.defaults = 0;
			this.mNotificationManager.notify(DOWNLOAD_NOTIFI_ID, this.notification);
		}
	}


	private class DownloadHandlerCallBack extends Handler
	{
		private DownloadHandlerCallBack()
		{
		}

		public void handleMessage(Message msg)
		{
			// msg.obj must be a DownloadHandler. Messages that arrive while no notification exists
			// are ignored.
			if (NotiryManager.this.notification != null)
			{
				DownloadHandler dhandler = (DownloadHandler)msg.obj;
				// download states: 0 progress, 1 error, 5 complete
				switch (dhandler.getState())
				{
				case 0:
					NotiryManager.this.updateDownloadNotify(dhandler);
					break;
				case 1:
					NotiryManager.this.sendDownloadErrorNotify();
					break;
				case 5:
					NotiryManager.this.sendDownloadCompleteNotify();
					break;
				default:
					break;
				}
			}
		}
	}
}
