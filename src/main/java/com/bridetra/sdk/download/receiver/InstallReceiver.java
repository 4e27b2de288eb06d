/*
 * Keeps download records in step with package installs and removals, using the package name from
 * the broadcast's data URI to find the stored DownloadEntity. An install marks a tracked entity
 * installed with state 5, persists it and updates Notifier, and reports finishinstall even for
 * untracked packages; a removal clears the installed flag, sets state 8, persists it and cancels
 * its Aria task.
 */
package com.bridetra.sdk.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.util.CommonUtil;
import com.bridetra.sdk.download.utils.DownloadAnalyticsRequest;
import com.bridetra.sdk.download.utils.Notifier;

/**
 * 安装监听
 */
public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(AriaManager.APP != null){
			
			String packageName = intent.getData().getSchemeSpecificPart();
			DownloadEntity entity = Aria.download(context).getEntity(packageName);
			// Stays 0 for packages with no stored entity, so their finishinstall event reports a
			// zero size.
			long fileSize = 0;
			if(entity != null){
				fileSize = entity.getFileSize();
			}
			Log.d("intentData:", intent.getData().toString());
			
			
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				
				if(entity != null){
					Toast.makeText(context, "安装成功", Toast.LENGTH_LONG).show();
					entity.setInstalled(true);
					entity.setState(5);
					entity.update();
					Notifier.stateChangedCallback(entity);
					Notifier.showInstalledNotification(context, entity);
				}
				DownloadAnalyticsRequest.doAnalytics(context, "finishinstall", packageName,CommonUtil.formatFileSize(fileSize));
				
			} else if (intent.getAction()
					.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				//如果是卸载则重置该apk记录并取消下载任务
				if(entity != null){
					entity.setInstalled(false);
					entity.setState(8);
					entity.update();
					Aria.download(context).load(entity).cancel();
					Log.e("xxxxuninstall", ""+entity.isInstalled());
				}
			}
		}
	}
}
