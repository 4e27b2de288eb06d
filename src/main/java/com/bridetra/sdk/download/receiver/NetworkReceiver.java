/*
 * Pauses or resumes Aria downloads when connectivity changes, choosing tasks by entity state and
 * the manual-pause flag. On connected WIFI it restarts failed (7) and interrupted (6) entities not
 * paused by hand and closes any prompt. On connected mobile, when DKDownloadPlatform.mDownloadFlag
 * is set, it pauses running (2) tasks into state 6 and, if any interrupted task is not manual,
 * pauses waiting and failed ones and shows a dialog offering to resume. With no network it warns
 * and pauses waiting and failed tasks; each batch ends with a pauseChange broadcast.
 */
package com.bridetra.sdk.download.receiver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.DKDownloadPlatform;
import com.bridetra.sdk.download.DownloadWapper;
import com.bridetra.sdk.download.utils.ResourceUtil;

import java.util.List;

/**
 * 监听网络变化，规则： WIFI:恢复非人为暂停的下载
 * 移动网络：暂停所有下载，提示是否继续下载 无网络：暂停等待中的下载，提示检查网络
 */
public class NetworkReceiver extends BroadcastReceiver {

	public static final String TAG = "NetworkReceiver";

	/**
	 * Static so a dialog opened while handling one broadcast can be found and dismissed while
	 * handling a later one, whatever receiver instance runs.
	 */
	public static Dialog confirmDialog = null;

	@Override
	public void onReceive(final Context context, Intent intent) {
		
		if(AriaManager.APP != null){
			
			final ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
	
			// A null active network means no connectivity and falls to the final else; a network
			// that is neither connected WIFI nor connected mobile is ignored.
			if (networkInfo != null) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
						&& networkInfo.getState() == NetworkInfo.State.CONNECTED) { // WIFI网络
	
					// 失败的任务若非人为暂停则重新下载
					List<DownloadEntity> failEntitys = Aria.download(context)
							.getEntityByState(7);
					if (failEntitys != null) {
						for (DownloadEntity entity : failEntitys) {
							Log.d(TAG, entity.getFileName() + "start");
							// Tasks failed by DownloadStateReceiver.signTaskAsFail carry the
							// manual-pause flag and are skipped, so MD5 or package-check failures
							// are not retried here.
							if (!entity.isManualPause()) {
								 DownloadWapper.startDown(context,
										 entity.getPackageName(),
										 entity.getDownloadPath(),
										 entity.getIconUrl(),
										 entity.getGameID(),
										 entity.getFileName(),
										 entity.getDownloadUrl(),
										 entity.getVersionCode(),
										 entity.getMd5(),null);
							}
	
						}
					}
	
					// 重新开始被中断的任务
					List<DownloadEntity> stopEntitys = Aria.download(context).getEntityByState(6);
					if (stopEntitys != null) {
						for (DownloadEntity entity : stopEntitys) {
							if (!entity.isManualPause()) {
								DownloadWapper.startDown(context,
										 entity.getPackageName(),
										 entity.getDownloadPath(),
										 entity.getIconUrl(),
										 entity.getGameID(),
										 entity.getFileName(),
										 entity.getDownloadUrl(),
										 entity.getVersionCode(),
										 entity.getMd5(),null);
							}
						}
						// Sent whenever the stopped list is non-null, even if nothing was
						// restarted, so listeners refresh after the batch.
						Intent mIntent = new Intent();
						mIntent.setAction("com.arialyy.simple.baiduui.pauseChange");
						context.sendBroadcast(mIntent);
					}
	
					if (confirmDialog != null && confirmDialog.isShowing()) {
						confirmDialog.dismiss();
					}
	
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
						&& networkInfo.getState() == NetworkInfo.State.CONNECTED) {
	
					if (DKDownloadPlatform.mDownloadFlag) {
						// 切换到3g网络暂停所有下载
						//先将正在下载列表的全部暂停
						List<DownloadEntity> runningEntities = Aria
								.download(context).getEntityByState(2);
						if (runningEntities != null) {
							for (DownloadEntity entity : runningEntities) {
								// Forcing state 6 after the pause puts these entities in the
								// state-6 list that the WIFI branch and the resume button scan.
								Aria.download(context).load(entity.getDownloadUrl()).pause();
								//注意pause和stop状态的区别这里改为非人为暂停
								entity.setState(6);
								entity.update();
							}
							Intent mIntent = new Intent();
							mIntent.setAction("com.arialyy.simple.baiduui.pauseChange");
							context.sendBroadcast(mIntent);
						}
						
						// 判断当前停止列表是否有非人为暂停的
						List<DownloadEntity> stopEntitys = Aria.download(context).getEntityByState(6);
						
						if (stopEntitys != null && stopEntitys.size() > 0) {
							if(stopEntitys != null){
								// Counts interrupted entities not paused by hand; two stopped
								// entities both paused manually give 0, and the return then skips
								// pausing waiting and failed tasks and the dialog.
								int autoStop = 0;
								for (DownloadEntity entity : stopEntitys) {
									if (!entity.isManualPause()) {
										autoStop++;
									}
								}
								if(autoStop <1){
									return;
								}
							}
							// 暂停等待状态的任务
							List<DownloadEntity> waitEntitys = Aria
									.download(context).getEntityByState(1);
							if (waitEntitys != null) {
								for (DownloadEntity entity : waitEntitys) {
									Aria.download(context).load(entity.getDownloadUrl()).pause();
									//注意pause和stop状态的区别
									entity.setState(6);
									entity.update();
								}
	
								Intent mIntent = new Intent();
								mIntent.setAction("com.arialyy.simple.baiduui.pauseChange");
								context.sendBroadcast(mIntent);
							}
	
							// 暂停失败状态的任务
							List<DownloadEntity> failEntitys = Aria
									.download(context).getEntityByState(7);
							if (failEntitys != null) {
								// Failed entities are paused but keep state 7, so the WIFI branch
								// finds them in the failed list again.
								for (DownloadEntity entity : failEntitys) {
									Aria.download(context).load(entity.getDownloadUrl()).pause();
								}
	
								Intent mIntent = new Intent();
								mIntent.setAction("com.arialyy.simple.baiduui.pauseChange");
								context.sendBroadcast(mIntent);
							}
	
							// A new dialog is built only when none is showing, so repeated mobile
							// broadcasts do not stack prompts.
							if (confirmDialog == null
									|| !confirmDialog.isShowing()) {
								confirmDialog = new Dialog(
										context,
										ResourceUtil
												.getStyleId(
														context,
														"dk_dl_style_dialog_style_zoom"));
								confirmDialog.setCancelable(true);
	
								View contentView = View.inflate(
										context,
										ResourceUtil
												.getLayoutId(
														context,
														"dk_dl_delete_confirm_dialog_layout"),
										null);
	
								TextView title = contentView
										.findViewById(ResourceUtil.getId(
												context, "progress_message_body"));
								title.setText(ResourceUtil.getStringId(context,
										"dk_dl_no_network_dialog_hint"));
	
								TextView stopTv = contentView
										.findViewById(ResourceUtil.getId(
												context, "dialog_button_left"));
								TextView resumeTv = contentView
										.findViewById(ResourceUtil.getId(
												context, "dialog_button_right"));
	
								stopTv.setText(ResourceUtil.getStringId(context,
										"dk_dl_label_stop"));
								// Stop only closes the dialog and shows a toast; the tasks were
								// already paused above.
								stopTv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										confirmDialog.dismiss();
										Toast.makeText(
												context,
												ResourceUtil.getStringId(context,
														"dk_dl_label_stop_all"),
												Toast.LENGTH_SHORT).show();
									}
								});
								resumeTv.setText(ResourceUtil.getStringId(
										context, "dk_dl_label_resume"));
								resumeTv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										confirmDialog.dismiss();
	
										Toast.makeText(
												context,
												ResourceUtil
														.getStringId(context,
																"dk_dl_label_resume_mobile"),
												Toast.LENGTH_SHORT).show();
	
										// The stopped list is queried at click time, so tasks
										// paused after the dialog appeared are included, while
										// manually paused ones stay paused.
										List<DownloadEntity> stopEntitys = Aria
												.download(context)
												.getEntityByState(6);
										if (stopEntitys != null) {
											for (DownloadEntity entity : stopEntitys) {
												if (!entity.isManualPause()) {
													DownloadWapper.startDown(
															context,
															entity.getPackageName(),
															entity.getDownloadPath(),
															entity.getIconUrl(),
															entity.getGameID(),
															entity.getFileName(),
															entity.getDownloadUrl(),
															entity.getVersionCode(),
															entity.getMd5(),
															null);
												}
											}
										}
									}
								});
	
								confirmDialog.addContentView(
										contentView,
										new ViewGroup.LayoutParams(
												ViewGroup.LayoutParams.WRAP_CONTENT,
												ViewGroup.LayoutParams.WRAP_CONTENT));
	
								// The receiver's Context is not an Activity, so the dialog gets
								// the TYPE_TOAST window type to show without an activity window.
								confirmDialog.getWindow().setType(
										WindowManager.LayoutParams.TYPE_TOAST);
	
								
								if (confirmDialog != null
										&& confirmDialog.isShowing()) {
									confirmDialog.dismiss();
								}
	
								// If show throws, the exception is swallowed: tasks stay paused
								// and no prompt appears, and since the held dialog is not showing,
								// the next mobile broadcast builds a new one.
								try {
									confirmDialog.show();
								} catch (Exception e) {
								}
	
							}
	
						}
					}
				}
			} else {
				// With no network, running tasks are left alone; only waiting and failed tasks are
				// paused, and only waiting ones move to state 6.
				Toast.makeText(
						context,
						ResourceUtil.getStringId(context,
								"dk_dl_label_check_network"), Toast.LENGTH_SHORT)
						.show();
	
				// 暂停等待状态的任务
				List<DownloadEntity> waitEntitys = Aria.download(context)
						.getEntityByState(1);
				if (waitEntitys != null) {
					for (DownloadEntity entity : waitEntitys) {
						Aria.download(context).load(entity.getDownloadUrl())
								.pause();
						entity.setState(6);// 注意pause和stop状态的区别
						entity.update();
					}
	
					Intent mIntent = new Intent();
					mIntent.setAction("com.arialyy.simple.baiduui.pauseChange");
					context.sendBroadcast(mIntent);
				}
	
				List<DownloadEntity> failEntitys = Aria.download(context)
						.getEntityByState(7);
				if (failEntitys != null) {
					for (DownloadEntity entity : failEntitys) {
						Aria.download(context).load(entity.getDownloadUrl())
								.pause();
					}
	
					Intent mIntent = new Intent();
					mIntent.setAction("com.arialyy.simple.baiduui.pauseChange");
					context.sendBroadcast(mIntent);
				}
			}
		
		}

	}

}
