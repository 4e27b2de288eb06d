/*
 * Hosts the SDK's container views in one activity, keeps them on a stack, and lets a web view
 * upload a picture taken with the camera or picked from the gallery. On creation it sets the
 * orientation, registers itself with the controller manager as the activity container, and shows a
 * float web view when the launching intent asks for one. UI commands either go back through the
 * view stack or are passed to the controller manager, which calls back into initView and
 * updateView. An upload broadcast stores the target url and json, then opens a source chooser. The
 * chosen image is downscaled, rewritten to a fixed file and uploaded, and the result goes back to
 * the float web view.
 */
package com.bridetra.platform.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.bridetra.platform.DKPlatformInternal;
import com.bridetra.platform.controllermanager.BridgeInterface;
import com.bridetra.platform.controllermanager.EventType;
import com.bridetra.platform.controllermanager.ViewType;
import com.bridetra.platform.floatview.DKFloatWebView;
import com.bridetra.platform.net.INetListener;
import com.bridetra.platform.net.NetManager;
import com.bridetra.platform.netresponse.BaseResult;
import com.bridetra.platform.netresponse.UploadResult;
import com.bridetra.platform.util.Constants;
import com.bridetra.platform.util.MyLogger;
import com.bridetra.platform.util.ResourceUtil;
import com.bridetra.platform.util.ToastFactory;
import com.bridetra.platform.util.Utils;
import com.bridetra.platform.view.DKBaseView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONException;

/**
 * Suppresses the lint warning for the SimpleDateFormat built without a locale in getPhotoFileName.
 */
@SuppressLint("SimpleDateFormat")
public class DKContainerActivity extends FragmentActivity implements
		BridgeInterface, INetListener {
	
	private static final String TAG = "DKContainerActivity";

	private static MyLogger mLogger = MyLogger
			.getLogger(DKContainerActivity.class.getName());

	/**
	 * Holds the most recently created instance; it is assigned at the end of onCreate.
	 */
	public static Context dkContainerContext;

	private RelativeLayout mViewContainer;

	/**
	 * The top of the stack is the view currently attached to mViewContainer; lower entries are
	 * kept so back navigation can re-attach them.
	 */
	private Stack<DKBaseView> mViewStack;

	/**
	 * Set only by initView, so it is the last view created there; the lifecycle callbacks and the
	 * back key act on this view, not on the stack top.
	 */
	private DKBaseView mBaseView = null;

	private int mViewId;

	private CloseReceiver closeReceiver;
	private UploadBroadcastReceiver uploadReceiver;

	/**
	 * Broadcast action that finishes this activity through CloseReceiver.
	 */
	private static String action = "com.bridetra.close";
	/**
	 * Broadcast action that starts the image upload flow through UploadBroadcastReceiver.
	 */
	private static String uploadAction = "com.bridetra.uploadimg";


	/**
	 * Filled from the upload broadcast extras and read later by uploadImg once the image has been
	 * processed.
	 */
	private String url, json;

	private boolean isRegist = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLogger.getLogger("DKContainerActivity").e("onCreate");
		// Orientation is forced only when the brand is unknown or does not start with "motorola";
		// landscape needs both the platform's horizontal setting and screen_landscape_flag equal
		// to 1.
		if (null == Build.BRAND || !Build.BRAND.startsWith("motorola")) {
			if (!DKPlatformInternal.getInstance().isHorizontalScreen()
					|| Constants.screen_landscape_flag != 1) { // 设置横竖屏
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}

		setContentView(ResourceUtil.getLayoutId(this, "dk_container"));

		mViewContainer = findViewById(ResourceUtil.getId(
				this, "dk_viewcontainer"));

		mViewStack = new Stack<DKBaseView>();

		// Registered before any view is built so the controller manager can call initView and
		// updateView on this activity.
		DKPlatformInternal.getInstance().getControllerManager()
				.setActivityContainer(this);

		// Only the float-view id builds a view here; any other id, including the default 0, leaves
		// the container empty.
		int stype = getIntent().getIntExtra("sdk_view_id", 0);

		getIntent().getIntExtra("auto_login_state", 0);

		if (ViewType.VT_FloatView.getValue() == stype) {
			String url = getIntent().getStringExtra("dk_operate_url");
			initView(ViewType.VT_FloatView, url);
		}

		// Both receivers are unregistered together in onDestroy through unRegistUploadReceiver.
		registCloseReceiver();
		registUploadReceiver();
		
		dkContainerContext = this;

	}

	@Override
	public void onUICommand(ViewType viewType, EventType eType, Object uidata, int viewid) {
		if (EventType.ET_BackToLastView == eType) {
			mLogger.d(mViewStack.toString());
			// The view below the top is attached first and the top is popped afterwards; with
			// fewer than two views nothing changes.
			DKBaseView tempView = findPenultView();
			if (tempView != null) {
				mViewContainer.removeAllViews();
				mViewContainer.addView(tempView.getView());
				popView();
			}

			mLogger.d(mViewStack.toString());

		} else {
			// Every event except back navigation goes to the controller manager, which may call
			// back into initView or updateView.
			mViewId = viewid;
			DKPlatformInternal.getInstance().getControllerManager()
					.onUICommand(viewType, eType, uidata, viewid);
		}

	}

	@Override
	public void initView(ViewType viewType, Object data) {

		// Only VT_FloatView builds a view; for other types mBaseView keeps its previous value, and
		// that view is added again.
		switch (viewType) {
		case VT_FloatView:
			mBaseView = new DKFloatWebView(this);
			break;

		default:
			break;
		}

		if (mBaseView != null) {
			addView(data, mBaseView);
		}

	}

	/**
	 * Replaces whatever is shown with the new view and pushes it, so the stack top always matches
	 * the attached view.
	 */
	public void addView(Object data, DKBaseView view) {
		view.initWithData(data);
		mViewContainer.removeAllViews();
		mViewContainer.addView(view.getView());
		pushView(view);
	}

	@Override
	public void updateView(EventType eType, Object uidata, int viewId) {
		DKBaseView refreshedView = null;

		// Ids of zero or less are ignored; otherwise the id is matched against each stacked view's
		// hashCode.
		if (viewId > 0) {
			refreshedView = findCachedViewById(viewId);
			if (refreshedView != null) {
				refreshedView.updateWithData(eType, uidata);
			} else {
				mLogger.d("update view failed because couldn't find view by viewid");
			}
		}

	}

	@Override
	public void onError(EventType eType, int errCode, int viewId) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregisters both receivers before the views are destroyed and the container is detached
		// from the controller manager.
		unRegistUploadReceiver();

		if (mBaseView != null) {
			mBaseView.onDestroy();
		}

		mLogger.d("onDestroy");
		clearViewStack();
		DKPlatformInternal.getInstance().getControllerManager()
				.setActivityContainer(null);

	}

	@Override
	protected void onPause() {
		super.onPause();

		hideKeyBoard();
		if (mBaseView != null) {
			mBaseView.onPause();
		}

		mLogger.d("onPause");

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (mBaseView != null) {
			mBaseView.onRestart();
		}

		mLogger.d("onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mBaseView != null) {
			mBaseView.onResume();
		}

		mLogger.d("onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (mBaseView != null) {
			mBaseView.onStart();
		}

		mLogger.d("onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mBaseView != null) {
			mBaseView.onStop();
		}

		hideKeyBoard();

		mLogger.d("onStop");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A float web view takes every back press, so the stack-based back navigation below is
			// reached only for other views.
			if (mBaseView instanceof DKFloatWebView) {
				((DKFloatWebView) mBaseView).back();
				return true;
			}
			// With one view or none, the press goes to the default handler, which normally
			// finishes the activity.
			if (mViewStack.size() > 1) {
				DKBaseView lastView = findLastView();
				onUICommand(lastView.getViewType(),
						EventType.ET_BackToLastView, null,
						lastView.getViewId());
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Linear search from the bottom of the stack; returns null when no view's hashCode equals
	 * viewId.
	 */
	private DKBaseView findCachedViewById(int viewId) {
		DKBaseView result = null;

		Iterator<DKBaseView> iter = mViewStack.iterator();
		while (iter.hasNext()) {
			DKBaseView cacheView = iter.next();
			if (cacheView.hashCode() == viewId) {
				result = cacheView;
				break;
			}
		}
		return result;
	}

	private void popView() {
		mViewStack.pop();
	}

	private void pushView(DKBaseView view) {
		mViewStack.push(view);
	}

	public void clearViewStack() {
		while (!mViewStack.isEmpty()) {
			mViewStack.pop();
		}
	}

	/**
	 * 获取Window数量
	 * 
	 * @return Window数量
	 */
	public int getViewCount() {
		return mViewStack.size();
	}

	/**
	 * Returns the view just below the top; for example, with three views, size 3 gives index 1.
	 * Returns null when fewer than two views are stacked.
	 */
	private DKBaseView findPenultView() {
		DKBaseView penultView = null;

		int size = mViewStack.size();
		if (size > 1) {
			penultView = mViewStack.get(size - 1 - 1);
		}

		return penultView;
	}

	private DKBaseView findLastView() {
		DKBaseView topView = null;

		int size = mViewStack.size();
		if (size > 0) {
			topView = mViewStack.get(size - 1);// Z变坐标是递增的,所以取出最后一个Window
		}

		return topView;
	}

	/** 隐藏软键盘 */

	public void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			View view = getCurrentFocus();
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
			}
		}
	}
	
	
	
	private void registUploadReceiver(){
		uploadReceiver = new UploadBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(uploadAction);		
		// From Android 13, a receiver registered at runtime must state whether it is exported, so
		// the not-exported flag is passed there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(uploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(uploadReceiver, filter);
		}
		
		
	}
	
	private void unRegistUploadReceiver(){
		if(uploadReceiver != null){
			unregisterReceiver(uploadReceiver);
		}
		
		// The close receiver is also unregistered here, so this one call releases both receivers.
		if(closeReceiver != null){
			unregisterReceiver(closeReceiver);
		}
	
	}

	
	private void registCloseReceiver(){
		closeReceiver = new CloseReceiver();		
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		registerReceiver(closeReceiver, filter);
		
		
	}
	
	public class CloseReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			DKContainerActivity.this.finish();
		}
	}
	
	public class UploadBroadcastReceiver extends BroadcastReceiver{
		/**
		 * These labels are resolved when the receiver is constructed, which happens in
		 * registUploadReceiver during onCreate.
		 */
		String select_image = getResources().getString(ResourceUtil.getStringId(DKContainerActivity.this, "dk_upload_select_image"));
		String from_camera = getResources().getString(ResourceUtil.getStringId(DKContainerActivity.this, "dk_upload_from_camera"));
		String from_photo = getResources().getString(ResourceUtil.getStringId(DKContainerActivity.this, "dk_upload_from_photo"));
		String dk_cancel = getResources().getString(ResourceUtil.getStringId(DKContainerActivity.this, "dk_cancel"));
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The url and json from each broadcast replace the stored ones; without extras the
			// previous values stay and the chooser still appears.
			if(intent != null){
				url = intent.getStringExtra("upload_url");
				json = intent.getStringExtra("json");
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(DKContainerActivity.this);
			builder.setTitle(select_image);

		    //定义选择框的子项
		    String[] items = new String[]{from_camera, from_photo};
		    builder.setItems(items, new DialogInterface.OnClickListener(){
				// Item positions follow the items array: 0 is the camera and 1 is the gallery.
				public void onClick(DialogInterface dialog, int item) {
					switch(item){
					case 0: 
						getPicFromCamera();
						break;
					case 1: 
						getPicFromPhoto();
						break;
					}
					
				}
		    });
		    builder.setNegativeButton(dk_cancel, null);
		    builder.show(); 
		}
	}
	
	
	
	private static final File PHOTO_DIR = new File(Utils.UPLOAD_DIR);
	/**
	 * First the camera's output file, then the re-encoded tmp.jpg written by zoomPic, which is the
	 * file uploaded.
	 */
	private File mCurrentPhotoFile;
	private Bitmap mBitmap;
		
	@Override  
	protected void onSaveInstanceState(Bundle outState) {  
	    super.onSaveInstanceState(outState);  
	}
	
	
	private void getPicFromCamera() {
		String status=Environment.getExternalStorageState();
		// Without mounted external storage the camera is not launched and nothing is reported to
		// the user.
		if(status.equals(Environment.MEDIA_MOUNTED)){ // 判断是否有内存卡
			// mkdir creates only the last directory level; if a parent is missing the camera is
			// still started with that path.
			PHOTO_DIR.mkdir(); 
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    Log.i("gp", Uri.fromFile(mCurrentPhotoFile).toString());
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
			// Request code 0 marks a camera result in onActivityResult.
			startActivityForResult(intent, 0);
		}
	}
	
	private void getPicFromPhoto(){
		  try {
	            Intent intent = new Intent(Intent.ACTION_PICK,
	            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	            // Request code 1 marks a gallery result; a launch exception is swallowed, so
	            // nothing happens.
	            startActivityForResult(intent, 1);
	        } catch (Exception e) {
	        }
	}
	
	/**
	 * Builds a name from a literal "tmp" prefix, then the date and the time to the second, then
	 * ".jpg"; two captures within the same second get the same name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'tmp'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so no upload starts.
		if(resultCode == RESULT_OK){
			switch(requestCode) {
			case 0:
				if(mCurrentPhotoFile!=null){
					zoomPic(Uri.fromFile(mCurrentPhotoFile));
				}
				break;
			case 1:
				Uri originalUri = data.getData();
				if(originalUri!=null){ 
					zoomPic(originalUri);
				}
				break;
			}	
		}		
	}
	
	@Override
	public void finish() {
		super.finish();
		// Every finish, including one triggered by CloseReceiver, also broadcasts the H5 close
		// action.
		sendBroadcast(new Intent("com.bridetra.ACTION_H5_CLOSE"));
	}
	
	private void uploadImg(){
		
		// Uploads only when both values came from a broadcast; a json parse failure is only
		// printed, and the upload still runs.
		if(url!=null&&json!=null){
			try {
				Utils.jsonToMap(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Sends mCurrentPhotoFile under the form field "Filedata" with request tag 105;
			// results arrive in onNetResponse or onNetResponseErr.
			NetManager.getHttpConnect().uploadRequest(url, 105, json, "Filedata", mCurrentPhotoFile, this);
		}
	}
	
	
	@Override
	public void onNetResponse(int requestTag, BaseResult resultMsg,int requestId) {
		// The response is cast to UploadResult and sent to the float web view only when its error
		// string is non-null.
		UploadResult uploadResult = (UploadResult) resultMsg;
		String errStr = uploadResult.getErrorString();
		if (errStr!=null) {
			((DKFloatWebView) mBaseView).uploadCallback(errStr);												
		}
	}
	
	@Override
	public void onDownLoadStatus(INetListener.DownLoadStatus downLoadStatus,
			int requestTag) {
		
	}

	@Override
	public void onDownLoadProgressCurSize(long curSize, long totalSize,
			int requestTag) {
		
	}

	@Override
	public void onNetResponseErr(int requestTag, int resultCode,
			int requestCode, String errorString) {
		ToastFactory.showToast(this, "图片上传失败！");
	}	
	
	private void zoomPic(Uri uri){
	    try {	        	        
	        // The first pass reads only the image size; it allocates no pixels.
	        BitmapFactory.Options optionsTest = new BitmapFactory.Options();
	        optionsTest.inJustDecodeBounds = true;
	        InputStream in = getContentResolver().openInputStream(uri);
	        BitmapFactory.decodeStream(in, null, optionsTest);
	        in.close();	        	        
	        int inWidth = optionsTest.outWidth;
	        int inHeight = optionsTest.outHeight;
	        Display display = getWindowManager().getDefaultDisplay();
	        int outWidth = display.getWidth();  
	        int outHeight = display.getHeight();
	      
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inSampleSize = 1;	        
	        // Pixel count in thousands; for example, 800 by 1200 gives 960, which is above the 500
	        // threshold.
	        int size = inWidth * inHeight / 1000;
	        // For example, a 4000 by 3000 image on a 1080-wide display gives 4000 / 1080 = 3 by
	        // integer division, times 4, so the sample size is 12; a portrait 800 by 1200 image on
	        // a 1920-high display is not taller, but its size of 960 gives 4.
	        if(inWidth > inHeight){
	        	if(inWidth > outWidth){	        		
	        		options.inSampleSize = inWidth / outWidth * 4;
	        	}else if(size > 500){
	        		options.inSampleSize = 4;
	        	}	        	
	        }else if(inWidth < inHeight){
	        	if(inHeight > outHeight){
	        		options.inSampleSize = inHeight / outHeight * 4;
	        	}else if(size > 500){
	        		options.inSampleSize = 4;
	        	}
	        }	        
	        // A square image skips both branches above and is decoded at full size.
	        options.inJustDecodeBounds = false;
	        in = getContentResolver().openInputStream(uri);
	        mBitmap = BitmapFactory.decodeStream(in, null, options);
	        in.close();
	        System.gc();
	        
	        if (mBitmap != null) {
	            PHOTO_DIR.mkdir();
				// Always the same file name, so each upload overwrites the previous one; it is
				// written as PNG despite the .jpg name, and PNG ignores the quality value of 50.
				mCurrentPhotoFile = new File(PHOTO_DIR, "tmp.jpg");
				if(mCurrentPhotoFile.exists()){
					mCurrentPhotoFile.delete();
				}				
				try (FileOutputStream fos = new FileOutputStream(mCurrentPhotoFile)) {
					mBitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
					fos.flush();
				}
				
				
				
				// The upload starts only after the stream is flushed and closed, so the whole file
				// is sent.
				uploadImg();
	        }        
		}catch (Exception e){
			// Any failure while reading, decoding or writing shows the upload-failed toast and
			// starts no upload.
			ToastFactory.showToast(this, "图片上传失败！");
		}  	         
	}
	
}
