/*
 * Wraps DownloadManager for the download records: reads one download's status and file, removes a
 * download with its file, and queues a record's url. enqueue is where a record gets its
 * DownloadManager id, destination and pending status, and it keeps AppDao in step by swapping the
 * old row for the new one.
 */
package com.bridetra.platform.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.bridetra.platform.db.DbManager;
import com.bridetra.platform.download.mode.DownloadAppInfo;

import java.io.File;

public class DownloadUtil {

	/** What DownloadManager reports for the id, or null when it doesn't know it. */
	public static DownloadConfiguration.DownloadItemOutput getDownloadInfo(DownloadManager manager, long id) {
		// Filtering by a single id yields at most one row.
		Cursor c = manager.query(new DownloadManager.Query().setFilterById(id));
		DownloadConfiguration.DownloadItemOutput output = null;
		if (c != null && c.moveToFirst()) {
			output = new DownloadConfiguration.DownloadItemOutput();
			output.id = id;
			output.status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			output.localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		}
		// The cursor is closed on both the found and the not-found path.
		if (c != null) {
			c.close();
		}
		return output;
	}

	/** Removes the download from DownloadManager, and with deleteFile the file it wrote. */
	public static void removeDownload(Context context, boolean deleteFile, long id) {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The file location is read before remove, which drops DownloadManager's entry for it.
		DownloadConfiguration.DownloadItemOutput info = getDownloadInfo(manager, id);
		manager.remove(id);
		if (deleteFile && info != null && info.localUri != null) {
			new File(Uri.parse(info.localUri).getPath()).delete();
		}
	}

	/** Queues the record's url with DownloadManager and saves the record under the new id. */
	public static void enqueue(Context context, DownloadAppInfo d) {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// Each package downloads to its package name plus .apk in the app's external downloads
		// folder, so a second download of the same package targets the same file.
		File dest = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), d.getPackageName() + ".apk");
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(d.getDownloadUrl()))
				.setTitle(d.getName()).setDestinationUri(Uri.fromFile(dest));
		// The old row goes first because rows are keyed by download id and the id changes below; a
		// new record with id -1 matches no row.
		DbManager.getAppDbHandler().removeDownloadGame(false, d.getDownloadId());
		// The id enqueue returns becomes the record's key in AppDao.
		d.setDownloadId(manager.enqueue(request));
		d.setSaveDest(Uri.fromFile(dest).toString());
		d.setStatus(DownloadManager.STATUS_PENDING);
		// Saved only after id, destination and status are all set, so the stored row matches the
		// queued download.
		DbManager.getAppDbHandler().saveDownload(d);
	}
}
