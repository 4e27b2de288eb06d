/*
 * Rebuilds a full apk from a downloaded patch. applyDiff runs JarPatcher over the installed apk
 * and the patch, and checks the result's md5 when one is stored. It then points both the stored
 * entity and the task's entity at the merged file, or gives both state 7 on any failure. Either
 * way it saves the entity and notifies the task.
 */
package com.bridetra.sdk.download.diff;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.util.CheckUtil;

import at.spardat.xma.xdelta.JarPatcher;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Merges a downloaded patch with the installed apk into a new apk.
 */
public class JarDeltaDiff {
	private final Context context;
	private final DownloadEntity entity;

	public JarDeltaDiff(Context context, DownloadEntity entity) {
		this.context = context;
		this.entity = entity;
	}

	/** Points the entity at the merged apk and notifies the task; a failure marks it failed (7). */
	public void applyDiff(DownloadTask task) {
		// For example, a patch at /sdcard/g.patch is merged into /sdcard/g.patch.merged.apk.
		String merged = entity.getDownloadPath() + ".merged.apk";
		try {
			String installed = context.getPackageManager().getApplicationInfo(entity.getPackageName(), 0).sourceDir;
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(merged));
			try {
				new JarPatcher().applyDelta(new ZipFile(installed), new ZipFile(entity.getDownloadPath()), out);
			} finally {
				// Closes the output even when patching throws, before the md5 of the merged file
				// is read.
				out.close();
			}
			if (!entity.getMd5().equals("") && !CheckUtil.getMD5(merged).equals(entity.getMd5())) {
				throw new IOException("md5 of the merged apk differs");
			}
			entity.setDownloadPath(merged);
			task.getDownloadEntity().setDownloadPath(merged);
		} catch (Exception e) {
			entity.setState(7);
			task.getDownloadEntity().setState(7);
		}
		entity.update();
		task.notifyDownloadStateChanged();
	}
}
