/*
 * Shows and updates one status-bar notification that tracks a download, using a single fixed id so
 * each post replaces the previous entry. sendDownloadNotify builds the entry with a custom
 * progress layout and stores it. The nested Handler then receives messages whose obj is a
 * DownloadHandler and, by its state, refreshes the progress or switches the entry to error or
 * completion text. The stored notification is shared state: handler messages are dropped while it
 * is null, and cancelDownloadNotify clears it. Progress refreshes are throttled to at most one
 * every three seconds.
 */
package com.tencent.dbdj.baidu.duoku;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

public class NotiryManager
{
	/**
	 * Every notify and cancel call uses this id, so each post overwrites the single entry on
	 * screen.
	 */
	private static final int DOWNLOAD_NOTIFI_ID = 1114112;

	private DownLoadApp app = null;

	/**
	 * Set by sendDownloadNotify and cleared by cancelDownloadNotify; while it is null, no download
	 * entry is live and handler messages are ignored.
	 */
	private Notification notification = null;
	
	private NotificationManager mNotificationManager = null;

	private DownloadHandlerCallBack handler = null;

	/**
	 * Time in milliseconds of the last progress refresh; starting at 0 lets the first update
	 * through immediately.
	 */
	private long updatetime = 0;

	public NotiryManager(DownLoadApp downloadApp)
	{
		this.app = downloadApp;
		this.mNotificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The Handler is created here, so it binds to the looper of the thread that builds this
		// manager, and handleMessage runs on that thread.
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
		// A tap removes it. Assigning rather than or-ing drops the no-clear flag set during
		// download. Requires sendDownloadNotify to have run first.
		this.notification.flags = Notification.FLAG_AUTO_CANCEL;
		this.notification.defaults |= Notification.DEFAULT_SOUND;
		this.notification.contentView = null;
		this.notification.setLatestEventInfo(this.app, this.app.getText(R.string.aegis_name), this.app.getText(R.string.notify_complete), this.notification.contentIntent);
		this.mNotificationManager.notify(DOWNLOAD_NOTIFI_ID, this.notification);
	}

	/**
	 * Follows the same steps as the completion notice but with error text; it also needs
	 * sendDownloadNotify to have run first.
	 */
	public void sendDownloadErrorNotify()
	{
		this.notification.flags = Notification.FLAG_AUTO_CANCEL;
		this.notification.defaults |= Notification.DEFAULT_SOUND;
		// Dropping the custom view lets the standard title-and-text layout from setLatestEventInfo
		// replace the progress bar.
		this.notification.contentView = null;
		this.notification.setLatestEventInfo(this.app, this.app.getText(R.string.aegis_name), this.app.getText(R.string.notify_error), this.notification.contentIntent);
		this.mNotificationManager.notify(DOWNLOAD_NOTIFI_ID, this.notification);
	}

	public void sendDownloadNotify(DownloadHandler dhandler)
	{
		RemoteViews remoteViews = new RemoteViews(this.app.getPackageName(), R.layout.notification_view_download);
		remoteViews.setTextViewText(R.id.title, this.app.getText(R.string.aegis_name));
		remoteViews.setTextViewText(R.id.percent, dhandler.getPercent() + "%");
		// Both lengths are cast to int and the bar is determinate; for example, current 512 of
		// total 2048 fills a quarter.
		remoteViews.setProgressBar(R.id.progressBar, (int) dhandler.getTotalLength(), (int) dhandler.getCurrentLength(), false);
		remoteViews.setImageViewResource(R.id.icon, android.R.drawable.stat_sys_download);

		Intent intent = new Intent(this.app, Aegis.class);
		// One pending intent is kept and its extras refreshed.
		PendingIntent pendingIntent = PendingIntent.getActivity(this.app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		this.notification = new Notification(android.R.drawable.stat_sys_download, this.app.getText(R.string.notify_download), System.currentTimeMillis());
		this.notification.defaults |= Notification.DEFAULT_SOUND;
	
		// The progress entry cannot be swiped away.
		this.notification.flags |= Notification.FLAG_NO_CLEAR;
	
		this.notification.contentView = remoteViews;
		this.notification.contentIntent = pendingIntent;
		this.mNotificationManager.notify(DOWNLOAD_NOTIFI_ID, this.notification);
	}

	public void updateDownloadNotify(DownloadHandler dhandler)
	{
		// Example: a call 1200 ms after the last refresh is skipped, and one 3000 ms or more after
		// it goes through.
		if ((this.notification != null)
				&& (System.currentTimeMillis() - this.updatetime >= 3000L))
		{
			this.updatetime = System.currentTimeMillis();
			// Edits the stored RemoteViews in place and re-posts the same notification object.
			RemoteViews remoteViews = this.notification.contentView;
			remoteViews.setTextViewText(R.id.percent, dhandler.getPercent() + "%");
			remoteViews.setProgressBar(R.id.progressBar, (int) dhandler.getTotalLength(), (int) dhandler.getCurrentLength(), false);
			// Clearing defaults stops the sound set at download start from replaying on every
			// refresh.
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
			// Messages arriving before sendDownloadNotify or after a cancel have no entry to
			// update.
			if (NotiryManager.this.notification != null)
			{
				DownloadHandler dhandler = (DownloadHandler)msg.obj;
				// Any state other than the three listed is ignored.
				switch (dhandler.getState())
				{
				case DownloadHandler.STATE_DEFAULT:
					NotiryManager.this.updateDownloadNotify(dhandler);
					break;
				case DownloadHandler.STATE_ERROR:
					NotiryManager.this.sendDownloadErrorNotify();
					break;
				case DownloadHandler.STATE_COMPLETE:
					NotiryManager.this.sendDownloadCompleteNotify();
					break;
				default:
					break;
				}
			}
		}
	}
}
