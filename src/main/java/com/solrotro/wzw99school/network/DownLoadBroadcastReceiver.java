/*
 * Hands an APK download off to the Android package installer and reports its progress to React
 * Native JavaScript. onReceive matches the finished download against the id saved in the
 * "99cj_download" preferences, then opens the installer and writes an "is_download_apk" flag. fun
 * polls the same download on a background thread and emits "downloadFinish" events until it sees
 * that flag. fun needs myContext set before it is called.
 */
package com.solrotro.wzw99school.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;

public class DownLoadBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Shared static context that fun and sendEvent use; the receiver's own onReceive context is
	 * separate.
	 */
	public static ReactContext myContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		//得到下载完毕的id  
		long myDownloadID = intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID, -1 );
		
		SharedPreferences sPreferences = context.getSharedPreferences("99cj_download",context.MODE_PRIVATE);
		// A stored id of 0 (nothing saved) never matches a real completion, so every broadcast is
		// ignored.
		long reference = sPreferences.getLong("99cj_download_apk", 0);

		// Completion broadcasts for any other download are ignored.
		if (reference==myDownloadID) {   

			DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

			//获取下载完毕时的临时文件名
			Intent install = new Intent(Intent.ACTION_VIEW);

			DownloadManager.Query querybyId = new DownloadManager.Query();
			querybyId.setFilterById( myDownloadID );
			Cursor myDownload = dManager.query( querybyId );

			String fileName = null;
			if( myDownload.moveToFirst() )
			{
				int status = myDownload.getInt( myDownload.getColumnIndex( DownloadManager.COLUMN_STATUS ) );
				// An unsuccessful download is removed from DownloadManager and nothing is
				// installed.
				if( status != DownloadManager.STATUS_SUCCESSFUL )
				{
					dManager.remove( myDownloadID );
					myDownload.close();
					return;
				}
				// If reading the path fails, fileName stays null and the install step below is
				// skipped.
				try {
					int fileNameIdx = myDownload.getColumnIndex( DownloadManager.COLUMN_LOCAL_FILENAME );
					fileName = myDownload.getString( fileNameIdx );
				} catch (Exception e) {
				}
			}
			myDownload.close();
			
			if (fileName!=null) {
				File file =new File(fileName);
				install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// This "1" flag is what makes the polling loop in fun send its final event and
				// stop.
				SharedPreferences apkPreferences = context.getSharedPreferences("download_apk",context.MODE_PRIVATE);
				SharedPreferences.Editor preferences = apkPreferences.edit();
				preferences.putString("is_download_apk", "1");
				preferences.commit();

				// The application context is used together with FLAG_ACTIVITY_NEW_TASK so the
				// activity can start from outside an activity.
				context.getApplicationContext().startActivity(install);
			}
		}
	}
	
	/**
	 * 下载进度发送给js代码
	 * @param reactContext
	 * @param eventName
	 * @param params
	 */
	public void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
		System.out.println("reactContext="+reactContext);
		// Delivers the map to JavaScript listeners registered under eventName.
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
		.emit(eventName, params);
	}
	
	public void fun()
	{
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				boolean downloadApk = true;
				SharedPreferences apkPreferences = myContext.getSharedPreferences("download_apk",myContext.MODE_PRIVATE);
				DownloadManager dManager = (DownloadManager) myContext.getSystemService( Context.DOWNLOAD_SERVICE );
				SharedPreferences sPreferences = myContext.getSharedPreferences("99cj_download",myContext.MODE_PRIVATE);
				long myDownloadID = sPreferences.getLong("99cj_download_apk", 0);
				DownloadManager.Query querybyId = new DownloadManager.Query();
				querybyId.setFilterById(myDownloadID);
				
				// Each pass re-queries the row and sends progress. The loop ends once the "1" flag
				// is read or the row is gone.
				while(downloadApk){
					Cursor myDownload = dManager.query( querybyId );
					String isDownloadApk = apkPreferences.getString("is_download_apk", null);
					WritableMap et = Arguments.createMap();
					if( myDownload.moveToFirst() )
					{
						float myDownloadSize = myDownload.getInt(myDownload.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						float myDownloadStatus = myDownload.getInt(myDownload.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						
						// For example, 2500000 of 10000000 bytes gives 25. A size of zero or
						// below, which means unknown, gives 0.
						int downloadProgress = myDownloadSize > 0 ? (int) (myDownloadStatus / myDownloadSize * 100) : 0;
						if ("1".equals(isDownloadApk)) {
							et.putInt("isFinish", 1);
							et.putString("downloadProgress", downloadProgress+"");
							sendEvent(myContext, "downloadFinish", et);
							downloadApk = false;
							if (myDownload!=null) 
							{
								myDownload.close();
							}
							// The cursor is already closed here, and downloadApk is false, so
							// continue ends the loop without reaching the second close.
							continue;
						}
						
						et.putString("downloadProgress",downloadProgress+"");						
						sendEvent(myContext, "downloadFinish", et);
					} else {
						// A missing row, for example after onReceive removed a failed download,
						// also stops polling.
						downloadApk = false;
					}
					myDownload.close();
				}
			}
		} ).start();
	}
}
