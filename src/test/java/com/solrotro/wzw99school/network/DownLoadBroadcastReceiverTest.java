/*
 * Checks that DownLoadBroadcastReceiver acts on a finished download only when its id matches the
 * one stored in shared preferences and the download succeeded, and that fun() keeps reporting
 * progress to JavaScript on another thread until the download completes. A shadow DownloadManager
 * answers queries from the requests the test enqueued. download() enqueues a request and stores
 * its id, and complete() broadcasts completion and then runs the main looper.
 */
package com.solrotro.wzw99school.network;

import static android.app.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import com.facebook.react.bridge.ReactContext;
import java.io.File;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownLoadBroadcastReceiverTest.DeviceDownloadManager.class)
public class DownLoadBroadcastReceiverTest {

	@Implements(android.app.DownloadManager.class)
	public static class DeviceDownloadManager extends ShadowDownloadManager {
		@Implementation
		protected Cursor query(Query query) {
			MatrixCursor device = new MatrixCursor(new String[] { COLUMN_STATUS, COLUMN_LOCAL_FILENAME,
					COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR });
			for (long id : shadowOf(query).getIds()) {
				// An id whose request was removed gives no row, so a removed download reads as an
				// empty cursor.
				if (getRequest(id) != null) {
					ShadowRequest request = shadowOf(getRequest(id));
					device.addRow(new Object[] { request.getStatus(), request.getDestination().getPath(),
							request.getTotalSize(), request.getBytesSoFar() });
				}
			}
			return device;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Uri apk = Uri.fromFile(new File(app.getCacheDir(), "update.apk"));

	private long download(int status) {
		Request request = new Request(Uri.parse("http://localhost/update.apk")).setDestinationUri(apk);
		long id = ((android.app.DownloadManager) app.getSystemService("download")).enqueue(request);
		shadowOf(request).setStatus(status);
		// 50 of 200 bytes makes the progress "25" asserted later.
		shadowOf(request).setTotalSize(200);
		shadowOf(request).setBytesSoFar(50);
		app.getSharedPreferences("99cj_download", 0).edit().putLong("99cj_download_apk", id).commit();
		return id;
	}

	private void complete(long id) {
		app.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id));
		// Idling the main looper delivers the broadcast before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void completedDownloadIsInstalledOnlyWhenStoredAndSuccessful() {
		long failed = download(STATUS_FAILED);
		complete(failed);
		assertNull(shadowOf(app).getNextStartedActivity());
		// A failed download is expected to be removed from the manager.
		assertNull(new DeviceDownloadManager().getRequest(failed));

		long done = download(STATUS_SUCCESSFUL);
		// An id other than the stored one must not start an install.
		complete(done + 1);
		assertNull(shadowOf(app).getNextStartedActivity());
		complete(done);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk, install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
		assertEquals("1", app.getSharedPreferences("download_apk", 0).getString("is_download_apk", null));
	}

	@Test
	public void progressIsSentToJavaScriptUntilTheApkIsMarkedOrTheDownloadIsGone() throws Exception {
		// A one-slot array lets the anonymous subclass record which thread emits.
		Thread[] emitter = new Thread[1];
		ReactContext react = new ReactContext(app) {
			@Override
			public <T> T getJSModule(Class<T> jsInterface) {
				emitter[0] = Thread.currentThread();
				return super.getJSModule(jsInterface);
			}
		};
		DownLoadBroadcastReceiver.myContext = react;
		for (int status : new int[] { STATUS_FAILED, STATUS_SUCCESSFUL }) {
			long id = download(status);
			// Clearing makes events.get(0) come from this round only.
			react.events.clear();
			new DownLoadBroadcastReceiver().fun();
			// Polls for up to 500 × 10 ms = 5 s for the first event.
			for (int i = 0; i < 500 && react.events.isEmpty(); i++) {
				Thread.sleep(10);
			}
			assertEquals(Map.entry("downloadFinish", Map.of("downloadProgress", "25")), react.events.get(0));

			complete(id);
			// Whether the download failed or succeeded, completion must stop the emitting thread
			// within 10 s.
			emitter[0].join(10000);
			assertFalse(emitter[0].isAlive());
		}
		// The final event adds isFinish 1 to the last progress.
		assertEquals(Map.of("downloadProgress", "25", "isFinish", 1), react.events.get(react.events.size() - 1).getValue());
	}
}
