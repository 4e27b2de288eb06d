/*
 * Turns download-state broadcasts into analytics events, notification updates and post-download
 * actions. Each broadcast carries an int "state" and a DownloadEntity "entity", and onReceive
 * switches on the state. A finished download is installed only after its path and APK pass checks.
 * State 12 either hands the file to JarDeltaDiff on a worker thread or verifies the APK and MD5,
 * retrying once and otherwise marking the task failed through signTaskAsFail.
 */
package com.bridetra.sdk.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.core.download.DownloadTaskEntity;
import com.arialyy.aria.core.queue.DownloadTaskQueue;
import com.arialyy.aria.util.CheckUtil;
import com.arialyy.aria.util.CommonUtil;
import com.bridetra.sdk.download.DownloadWapper;
import com.bridetra.sdk.download.diff.JarDeltaDiff;
import com.bridetra.sdk.download.utils.DownloadAnalyticsRequest;
import com.bridetra.sdk.download.utils.Notifier;
import com.bridetra.sdk.download.utils.PackageUtil;

/**
 * 下载状态监听
 */
public class DownloadStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		
		// AriaManager.APP 为空时不处理
		if(AriaManager.APP != null){
			
			int state = intent.getExtras().getInt("state");
	
			final DownloadEntity entity = (DownloadEntity) intent.getExtras().get("entity");
	
			switch (state) {
	
			case 0:
			case 10:
				Notifier.updateNotificationForFailedDownload(context);
				break;

			// 开始下载
			case 2:
				DownloadAnalyticsRequest.doAnalytics(context,"begindownload", entity.getPackageName(),entity.getErrCode(),CommonUtil.formatFileSize(entity.getFileSize()));
				break;
	
			// 暂停
			case 3:
				DownloadAnalyticsRequest.doAnalytics(context,"pausedownload", entity.getPackageName(),entity.getErrCode(),CommonUtil.formatFileSize(entity.getFileSize()));
				Notifier.updateNotificationForFailedDownload(context);
				break;
				
			// 下载出错
			case 4:
				int error_code;
				// Error 404 is reported as 102 and any other code as 101, so a 500 becomes 101;
				// the entity's own code is not sent for this event.
				if(entity.getErrCode() == 404){
					error_code = 102;
				}else{
					error_code = 101;
				}
				DownloadAnalyticsRequest.doAnalytics(context,"faildownload", entity.getPackageName(),error_code,CommonUtil.formatFileSize(entity.getFileSize()));
				Notifier.updateNotificationForFailedDownload(context);
				break;
	
			// 取消
			case 5:
				// Only a cancel before the whole file arrived is reported: at 500 of 1000 bytes
				// the event is sent, while progress equal to size produces no event or
				// notification change.
				if(entity.getCurrentProgress() != entity.getFileSize()){
					DownloadAnalyticsRequest.doAnalytics(context,"canceldownload", entity.getPackageName(),entity.getErrCode(),CommonUtil.formatFileSize(entity.getFileSize()));
					Notifier.updateNotificationForFailedDownload(context);
					Notifier.updateDownloadFinishedNotification(context);
				}
				break;
	
			// 下载完成
			case 6:
				Notifier.updateDownloadFinishedNotification(context);
				DownloadEntity storedEntity = Aria.download(context).getEntity(entity.getPackageName());
				String apkPath = storedEntity != null ? storedEntity.getDownloadPath() : null;
				// Install needs a stored entity for this package whose path matches the broadcast
				// entity and a file that passes PackageUtil.isApkValid; any failed check reports
				// failinstall with code 204.
				if(apkPath != null && apkPath.equals(entity.getDownloadPath()) && PackageUtil.isApkValid(context, apkPath)){
					DownloadAnalyticsRequest.doAnalytics(context,"finishdownload", entity.getPackageName(),entity.getErrCode(),CommonUtil.formatFileSize(entity.getFileSize()));
					DownloadAnalyticsRequest.doAnalytics(context,"begininstall", entity.getPackageName(),CommonUtil.formatFileSize(entity.getFileSize()));
					PackageUtil.installApk(context, apkPath);
				}else{
					DownloadAnalyticsRequest.doAnalytics(context,"failinstall", entity.getPackageName(),204,CommonUtil.formatFileSize(entity.getFileSize()));
				}
				
				break;
	
			// 继续下载
			case 8:
				DownloadAnalyticsRequest.doAnalytics(context,"continuedownload", entity.getPackageName(),entity.getErrCode(),CommonUtil.formatFileSize(entity.getFileSize()));
				break;
			case 11:
				Notifier.updateNotificationForFailedDownload(context);
				break;
				//大包apk回调
			case 12:
				// Reuses the queued task for this entity, creating one under Notifier's class name
				// when the queue has none, so the code below always has a task.
				DownloadTask task = DownloadTaskQueue.getInstance().getTask(entity);
				if(task == null){
					task = DownloadTaskQueue.getInstance().createTask(Notifier.class.getName(), new DownloadTaskEntity(entity), false);
				}
				final DownloadTask tempTask = task;
				
				
				//在此判断是否是补丁包化包
				if(!task.getDownloadEntity().getOrignalUrl().equals("")){
					new Thread(){

						@Override
						public void run() {
							JarDeltaDiff jdd = new JarDeltaDiff(context, entity);
							jdd.applyDiff(tempTask);
						}
						
					}.start();
					
				}else{//普通apk下载处理
					if(PackageUtil.isApkValid(context, entity.getDownloadPath())){
						if(!entity.getMd5().equals("")){
							if(!CheckUtil.getMD5(entity.getDownloadPath()).equals(entity.getMd5())){//md5验证失败
								  
								// Trace: a first mismatch with failNum 0 sets it to 1 on both
								// entities, persists it and restarts; a second mismatch finds 1
								// and fails the task. The break skips notifyDownloadStateChanged.
								if(entity.getFailNum()<1){//md5校验失败后最多重新下载1次
									entity.setFailNum(entity.getFailNum()+1);
									task.getDownloadEntity().setFailNum(entity.getFailNum());
									entity.update();
									DownloadWapper.reStartDownLoad(context, entity);
									break;
								}else{
									signTaskAsFail(entity, task);
								}
							}
						}
					}else{//校验安装包出错
						signTaskAsFail(entity, task);
					}
					
					task.notifyDownloadStateChanged();
				}
				
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * 此方法为设置任务标记为失败
	 * @param entity
	 * @param task
	 */
	private void signTaskAsFail(final DownloadEntity entity, final DownloadTask task){
		// Sets manual pause and state 7 on the broadcast entity and the task's entity; the
		// manual-pause flag keeps NetworkReceiver's WIFI branch from restarting the task.
		entity.setManualPause(true);
		entity.setState(7);
		task.getDownloadEntity().setState(7);
		entity.update();
	}
	
}
