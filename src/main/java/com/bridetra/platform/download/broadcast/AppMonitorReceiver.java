/*
 * Reacts to system broadcasts about storage, connectivity and package changes. When the network is
 * available on a connectivity change, it starts a thread that resubmits unfinished download work
 * and calls the client update check. It also keeps the last connected network type in the static
 * netType, so it can warn when the app is in the foreground and the device moves from Wi-Fi to
 * another network. Package add, remove and replace intents go to a worker thread that updates
 * installed-app and download records through AppManager, refreshes AppCache and notifies listeners
 * through BroadcaseSender. mContext is overwritten on each onReceive and read later by those
 * threads, and any exception thrown inside onReceive is swallowed.
 */
package com.bridetra.platform.download.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bridetra.platform.db.AppDao;
import com.bridetra.platform.db.DbManager;
import com.bridetra.platform.download.DownloadConfiguration;
import com.bridetra.platform.download.DownloadUtil;
import com.bridetra.platform.download.PackageMode;
import com.bridetra.platform.download.mode.DownloadAppInfo;
import com.bridetra.platform.download.mode.InstalledAppInfo;
import com.bridetra.platform.download.mode.QueryInput;
import com.bridetra.platform.download.utils.AppCache;
import com.bridetra.platform.download.utils.AppManager;
import com.bridetra.platform.download.utils.AppUtil;
import com.bridetra.platform.download.utils.BackAppListener;
import com.bridetra.platform.download.utils.BroadcaseSender;
import com.bridetra.platform.download.utils.CustomToast;
import com.bridetra.platform.download.utils.DeviceUtil;
import com.bridetra.platform.download.utils.DownloadTasks;
import com.bridetra.platform.download.utils.PackageHelper;
import com.bridetra.platform.download.work.FutureTaskManager;
import com.bridetra.platform.util.Constants;
import com.bridetra.platform.util.ResourceUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class AppMonitorReceiver extends BroadcastReceiver {

    /**
     * Static, so the value outlives a single receiver instance for as long as the class stays
     * loaded; -1 means no connected network has been recorded yet.
     */
    static int netType = -1;

    /**
     * Set on every broadcast and read later by the background threads, so a thread sees whichever
     * context the most recent broadcast stored.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            mContext = context;

            String action = intent.getAction();

            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                CustomToast.showToast(context.getString(
                        ResourceUtil.getStringId(context, "dk_sdcard_unmounted"))
                );
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Only these two calls depend on availability; the toasts below are decided
                // separately from the active NetworkInfo.
                if (DeviceUtil.isNetworkAvailable(context)) {
                    submitIncompleteTasks();
                    AppUtil.checkClientUpdate();
                }
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    // A null active network means nothing is connected, so the unavailable-network
                    // toast is shown.
                    if (networkInfo == null) {
                        CustomToast.showToast(context.getString(ResourceUtil.getStringId(context, "dk_alert_network_inavailble")));
                    } else if (networkInfo.isConnected()) {
                        // Example: netType holds TYPE_WIFI from an earlier broadcast, and a mobile
                        // network now connects while the app is in the foreground, so the toast
                        // shows. In the background no toast shows, but netType still changes
                        // below, so a later non-Wi-Fi change will not warn.
                        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                            if (AppUtil.isAppForeground() && netType == ConnectivityManager.TYPE_WIFI) {
                                CustomToast.showToast(context.getString(ResourceUtil.getStringId(context, "dk_network_changed_to_mobile")));
                            }
                        }
                        // Recorded for every connected network, Wi-Fi included; a non-null but
                        // disconnected NetworkInfo leaves the previous value unchanged.
                        netType = networkInfo.getType();
                    }
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REMOVED) || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                // The record update runs on its own thread, so sendPreBroadcast on the next line
                // can run before that update is finished.
                updateDataIfNecessary(intent);
                BroadcaseSender.getInstance(context).sendPreBroadcast(intent);
            } else if (action.equals(BroadcaseSender.ACTION_DOWNLOAD_COMPLETE)) {
            } else if (action.equals(BroadcaseSender.ACTION_DOWNLOAD_PAUSE)) {
            } else if (action.equals(BroadcaseSender.ACTION_DOWNLOAD_PAUSE_BY_USER)) {
            } else if (action.equals(BroadcaseSender.ACTION_DOWNLOAD_START)) {
            } else if (action.equals(BroadcaseSender.ACTION_DOWNLOAD_CANCLE)) {
            }
            if (Constants.DEBUG) {
                Log.v("MyReceiver", "Received broadcast intent for " + action);
            }
        } catch (Exception e) {
        }
    }

    private DownloadConfiguration.DownloadItemOutput queryDownload(Intent intent) {
        DownloadConfiguration.DownloadItemOutput downloadItemOutput = null;
        try {
            String url = intent.getStringExtra("url");
            long id = intent.getLongExtra("id", -1);
            if (id > 0 && !TextUtils.isEmpty(url)) {
                downloadItemOutput = DownloadUtil.getDownloadInfo(DownloadTasks.instance(), id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloadItemOutput;
    }

    private void initIfNessary() {
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                AppManager.getInstance(mContext).init();
                return DeviceUtil.getUsableSpace();
            }

            @Override
            protected void onPostExecute(Long usableSpace) {
                // warn when less than 20 MB is usable
                if (usableSpace < 20971520L) {
                    CustomToast.showToast(mContext.getString(
                            ResourceUtil.getStringId(mContext, "dk_sdcard_lack_space")));
                }
            }
        }.execute();
    }

    /**
     * Each connectivity broadcast that finds the network available starts a new plain thread.
     */
    private void submitIncompleteTasks() {
        new Thread() {
            @Override
            public void run() {
                FutureTaskManager.getInstance().submitIncompleteIfNecessary();
            }
        }.start();
    }

    /**
     * A null intent or action does nothing; a replace runs only onPackageReplaced and sends no
     * listener notification.
     */
    private void updateDataIfNecessary(final Intent intent) {
        new Thread() {
            @Override
            public void run() {
                BroadcaseSender sender = BroadcaseSender.getInstance(mContext);
                if (intent == null || intent.getAction() == null) {
                } else {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                        onPackageAdded(mContext, intent);
                        sender.notifyPackageAdded(intent);
                    } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                        onPackageRemoved(mContext, intent);
                        sender.notifyPackageRemoved(intent);
                    } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                        onPackageReplaced(mContext, intent);
                    }
                }
            }
        }.start();
    }

    private void onPackageReplaced(Context context, Intent intent) {
    }

    private void onPackageAdded(Context context, Intent intent) {
        try {
            // The package name is the scheme-specific part of the data URI, so
            // "package:com.example.app" gives "com.example.app".
            String pkg = intent.getData().getSchemeSpecificPart();
            Boolean isSystem = AppUtil.isSystemPackage(context.getPackageManager(), pkg);
            // A null result means the system status could not be decided, and it is skipped the
            // same way as a system package.
            if (isSystem == null) {
                return;
            }

            if (isSystem) {
                return;
            }
            AppManager appManager = AppManager.getInstance(context);
            InstalledAppInfo appInfo = AppUtil.loadAppInfo(context.getPackageManager(), pkg);
            // The app's own package and packages whose info cannot be loaded get no installed
            // record.
            if (pkg.equals(context.getPackageName()) || null == appInfo) {
                return;
            }
            appManager.addInstalledAppRecord(appInfo);

            checkAnother(pkg);

            // Refreshed only after the record changes above, so the caches reflect the newly
            // installed package.
            AppCache cache = AppCache.getInstance();
            cache.refreshDownload(context);
            cache.refreshInstall(context);
            cache.refreshUpdatable(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the download record only when exactly one download entry has this package. Example:
     * two entries for "com.a" give count 2, so both stay; a null list skips the check.
     */
    private void checkAnother(String pkg) {
        AppManager appManager = AppManager.getInstance(mContext);
        List<DownloadAppInfo> downloadAppInfos =
                appManager.getAndCheckDownloadGames();
        if (downloadAppInfos != null) {
            int count = 0;
            DownloadAppInfo apkInPushInfo = null;

            for (DownloadAppInfo d : downloadAppInfos) {
                if (pkg.equals(d.getPackageName())) {
                    count++;
                    apkInPushInfo = d;
                }
            }
            if (count == 1 && apkInPushInfo != null) {
                appManager.removeDownloadRecordIfNecessary(pkg);
            }
        }
    }

    /**
     * The installed record goes first. The app-removed notice fires only if such a record existed.
     * The removal that comes before an app update's add changes nothing.
     */
    private void onPackageRemoved(Context context, Intent intent) {
        try {
            // EXTRA_REPLACING is set on the removal that comes before an update's add, so those
            // records are kept.
            if (isApkReplaced(intent)) {
                return;
            }
            String pkg = intent.getData().getSchemeSpecificPart();
            AppManager appManager = AppManager.getInstance(context);
            InstalledAppInfo installedAppInfo = appManager.removeInstallAppRecord(pkg);
            // Runs even when no installed record existed, so download records are updated for
            // every real removal.
            appManager.updateDownloadRecordIfNecessary(pkg);
            if (installedAppInfo != null) {
                appManager.notifyForAppRemoved(installedAppInfo);
            }
            try {
                List<DownloadAppInfo> downloadAppInfos = appManager
                        .getAndCheckDownloadGames();
                if (downloadAppInfos != null) {
                    int count = 0;
                    DownloadAppInfo apkInPushInfo = null;
                    for (DownloadAppInfo d : downloadAppInfos) {
                        if (pkg.equals(d.getPackageName())) {
                            count++;
                            apkInPushInfo = d;
                            // A null saveDest always counts as missing. Otherwise only a
                            // successful download whose file no longer exists counts, so
                            // unfinished downloads with a destination are kept.
                            boolean fileMissed = false;
                            String saveDest = d.getSaveDest();
                            if (saveDest == null) {
                                fileMissed = true;
                            } else {
                                if (d.getStatus() == DownloadConfiguration.DownloadItemOutput
                                        .DownloadStatus.STATUS_SUCCESSFUL) {
                                    Uri uri = Uri.parse(saveDest);
                                    File file = new File(uri.getPath());
                                    if (!file.exists()) {
                                        fileMissed = true;
                                    }
                                }
                            }
                            if (fileMissed) {
                                removeApp(d);
                            }
                        }
                    }
                    // The notification is cancelled only when exactly one entry matched, and it is
                    // cancelled for that entry.
                    if (count == 1 && apkInPushInfo != null) {
                        BackAppListener.getInstance().cancleNotification(apkInPushInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppCache cache = AppCache.getInstance();
            cache.refreshDownload(context);
            cache.refreshInstall(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The download manager entry is removed only for a positive id, but the database removal,
     * change broadcast, merge removal and status notice run in every case.
     */
    private void removeApp(DownloadAppInfo d) {
        AppDao appDao = DbManager.getAppDbHandler();
        if (d.getDownloadId() > 0) {
            DownloadUtil.removeDownload(mContext, true, d.getDownloadId());
        }
        appDao.removeDownloadGame(true, d.getDownloadId());
        BroadcaseSender.getInstance(AppUtil.getApplicationContext())
                .notifyDownloadChanged(false, d.getPackageName());
        PackageHelper.removeMergeGame(d.getGameId(), d.getDownloadUrl(), d.getDownloadId());
        notifyForFileMissed(d);
    }

    /**
     * The status is queried after the removal steps, so the notice carries the package's status as
     * it is after removal.
     */
    private void notifyForFileMissed(DownloadAppInfo d) {
        QueryInput queryInput = new QueryInput(d.getPackageName(), d.getVersion(),
                d.getVersionInt(), d.getDownloadUrl(), d.getGameId());
        Map<QueryInput, ?> result = PackageHelper.queryPackageStatus(queryInput);
        PackageMode packageMode = (PackageMode) result.get(queryInput);
        PackageHelper.notifyPackageStatusChanged(d.getGameId(), d.getDownloadUrl(),
                d.getSaveDest(), d.getPackageName(), d.getName(), d.getVersion(),
                d.getVersionInt(), d.getDownloadId(), packageMode.status, null, Long.valueOf(-1),
                Long.valueOf(0));
    }

    /**
     * Defaults to false when the extra is absent, so a plain uninstall goes on to remove records.
     */
    private boolean isApkReplaced(Intent intent) {
        return intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
    }
}
