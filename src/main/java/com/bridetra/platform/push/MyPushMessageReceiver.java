/*
 * Receives callbacks from the push service library. On a successful bind, it stores the channel
 * and user ids in preferences and registers tags made from a fixed string plus the saved app id. A
 * pass-through message is parsed from JSON into a PushBean, and if it has an icon URL, Picasso
 * loads the icon; the notification is shown only once a bitmap arrives. Notification arrivals and
 * clicks are logged and recorded in DKClickStatistic, and click text is also appended to
 * PushUtils.logStringCache. The tag and unbind callbacks only log their results.
 */
package com.bridetra.platform.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.bridetra.platform.statistic.DKClickStatistic;
import com.bridetra.platform.util.SharePreferenceUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends PushMessageReceiver {

    public static final String TAG = MyPushMessageReceiver.class.getSimpleName();

    /** Picasso holds a Target weakly, so each is kept here until its icon loads or fails. */
    private static final Set<Target> pendingTargets = new HashSet<>();

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        // Only error code zero stores the ids and sets tags; any other code leaves the stored
        // values untouched.
        if (errorCode == 0) {
            SharePreferenceUtil.getInstance(context).saveString("push_channelid", channelId);
            SharePreferenceUtil.getInstance(context).saveString("push_userid", userId);
            List<String> tags = new ArrayList<>();
            tags.add("4.2.1");
            String savedAppid = SharePreferenceUtil.getInstance(context).getString("mAppid");
            // Only the exact empty string is left out of the tag list; any other stored value is
            // added as a second tag.
            if (!"".equals(savedAppid)) {
                tags.add(savedAppid);
            }
            PushManager.setTags(context, tags);
        }
    }

    @Override
    public void onMessage(final Context context, String message, String customContentString) {
        String messageString = "透传消息 message=\"" + message + "\" customContentString=" + customContentString;
        Log.d("push", messageString);
        // Null or empty messages are dropped before any JSON parsing.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        final PushBean bean = parsePushMessage(message);
        // optString returns "" for a missing key, so a message without "iconurl" shows no
        // notification.
        if (bean != null && !TextUtils.isEmpty(bean.getIconurl())) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    // Each callback removes its target from the set so it can be collected;
                    // onPrepareLoad keeps it because the load is still pending.
                    pendingTargets.remove(this);
                    if (bitmap != null) {
                        DkNotificationHelper.getInstatnce(context).show(context, bitmap, bean);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    pendingTargets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // Added before the load starts, because Picasso can call onBitmapLoaded synchronously
            // on a memory-cache hit, and the removal there must find the target.
            pendingTargets.add(target);
            Picasso.with(context).load(bean.getIconurl()).into(target);
        }
    }

    private PushBean parsePushMessage(String jsonStr) {
        PushBean bean = null;
        try {
            // The bean is created before parsing, so malformed JSON returns a non-null bean with
            // no fields set instead of null.
            bean = new PushBean();
            JSONObject jsonObject = new JSONObject(jsonStr);
            bean.setContent(jsonObject.optString("content"));
            bean.setIconurl(jsonObject.optString("iconurl"));
            bean.setId(jsonObject.optString("id"));
            bean.setPkgName(jsonObject.optString("pkgname"));
            bean.setTitle(jsonObject.optString("title"));
            bean.setUrl(jsonObject.optString("url"));
            bean.setType(jsonObject.optString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        String notifyString = "通知点击 title=\"" + title + "\" description=\"" + description + "\" customContent=" + customContentString;
        Log.d(TAG, notifyString);
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                if (!customJson.isNull("mykey")) {
                    customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updateContent(context, notifyString);
        DKClickStatistic.getInstance().addStatstic("33", title, description);
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        Log.d(TAG, responseString);
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        Log.d(TAG, responseString);
    }

    /**
     * Appends one timestamped line to the shared log cache. Example: an empty cache becomes
     * "09-30-15: text", and a non-empty cache gets a newline before the new line.
     */
    private void updateContent(Context context, String content) {
        Log.d(TAG, "updateContent");
        String logText = "" + PushUtils.logStringCache;
        if (!logText.equals("")) {
            logText += "\n";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
        logText += sdf.format(new Date()) + ": ";
        logText += content;
        PushUtils.logStringCache = logText;
    }

    @Override
    public void onNotificationArrived(Context context, String title, String content, String customContent) {
        Log.i("onNotificationArrived", title + content + customContent);
        // Arrivals are recorded under "32" and clicks under "33", with the title and text passed
        // along each time.
        DKClickStatistic.getInstance().addStatstic("32", title, content);
    }
}
