/*
 * Shares a caption and an image from an Android activity to VK, Instagram, Twitter or any app that
 * accepts an image. The VK path stores the post's title, text, link and image in fields.
 * postVKWall then either shows the VK share dialog or starts authorization, and when the SDK
 * listener gets a new token it reposts through a handler 200 ms later using those same fields. The
 * other paths write the bitmap as a JPEG under the public Pictures folder and pass its file URI to
 * a send intent, aimed at the target app when that app is installed. The host activity must
 * forward onResume, onDestroy and onActivityResult so the VK UI helper follows its lifecycle.
 */
package com.ixritec.vinylrecordfingerdj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class Sharer {
	/**
	 * Host used for intents, resources and the VK dialog; the constructor casts it to Activity and
	 * postVKWall casts it to ActionBarActivity, so it must be an ActionBarActivity.
	 */
	Context context = null;
	String text;
	String title;
	String url;
	/**
	 * Pending VK image; when null, postVKWall decodes the drawable id in resource instead. These
	 * fields outlive the share call so the delayed retry after authorization posts the same
	 * content.
	 */
	Bitmap bitmap = null;
	int resource;
	/**
	 * Subfolder under the public Pictures directory where shared JPEGs are written.
	 */
	String folder = "";
	/**
	 * Permissions requested from VK whenever there is no live session or the token expires.
	 */
	static private final String[] sMyScope = new String[] {"wall", "photos", "nohttps"};
	
	/**
	 * The context must be an Activity because VKUIHelper.onCreate casts it; sdkListener is a field
	 * initializer, so it already exists when it is passed to VKSdk.initialize here.
	 */
	public Sharer(Context ctx,String vk_app_id, String folder_name){
		this.folder = folder_name;
		context = ctx;
		VKUIHelper.onCreate((Activity)ctx);
		VKSdk.initialize(sdkListener, vk_app_id);
	}
	
	/**
	 * Does nothing when bitmap is null. The posted text joins text, hash and url with spaces, so
	 * "New mix", "#dj" and "u" give "New mix #dj u"; url is also attached as the link under title.
	 */
	public void shareVk(String title,String text,String hash,String url,Bitmap bitmap){
		if(bitmap != null){
			this.bitmap = bitmap;
			this.text = text + " " + hash + " " + url;
			this.title = title;
			this.url = url;
			postVKWall();
		}
	}
	/**
	 * Drawable variant: clearing bitmap makes postVKWall decode resource instead of reusing an
	 * image left from an earlier share.
	 */
	public void shareVk(String title,String text,String hash,String url,int resource){
		this.bitmap = null;
		this.resource = resource;
		this.text = text + " " + hash + " " + url;
		this.title = title;
		this.url = url;
		postVKWall();
	}
	/**
	 * Writes the bitmap to a new JPEG and hands it to Instagram; a null bitmap does nothing.
	 * Errors while writing are printed and no intent is sent.
	 */
	public void shareInstagram(String title,String text,String hash,String url,Bitmap bitmap){
		
		if(bitmap != null){
		File wallpaperDirectory = new File(
		        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/"+folder+"/");
		    // have the object build the directory structure, if needed.
		    wallpaperDirectory.mkdirs();
		    // create a File object for the output file
		    String mPath = "s_" + String.valueOf(System.currentTimeMillis())+".jpg";
		    // The name comes from the current time in milliseconds, e.g. s_12345.jpg, so each
		    // share makes a new file rather than overwriting the last one.
		    File outputFile = new File(wallpaperDirectory, mPath);
		    OutputStream fout = null;
		        try {
					fout = new FileOutputStream(outputFile);
					// Quality 80 of 100; the stream is flushed and closed before the URI is shared
					// so the receiving app reads a complete file.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
						fout.flush();
						fout.close();
						// The caption puts the title first, then text, hash and url, each
						// separated by one space.
						createInstagramIntent(Uri.fromFile(outputFile),title +" "+text+" "+hash+" "+url);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	/**
	 * Same file flow as shareInstagram, but the URI goes to the Twitter app, or when that app is
	 * absent, to the web tweet page with only the caption.
	 */
	public void shareTwitter(String title,String text,String hash,String url,Bitmap bitmap){
		
		if(bitmap != null){
		File wallpaperDirectory = new File(
		        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/"+folder+"/");
		    // have the object build the directory structure, if needed.
		    wallpaperDirectory.mkdirs();
		    // create a File object for the output file
		    String mPath = "s_" + String.valueOf(System.currentTimeMillis())+".jpg";
		    File outputFile = new File(wallpaperDirectory, mPath);
		    OutputStream fout = null;
		        try {
					fout = new FileOutputStream(outputFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
						fout.flush();
						fout.close();
						createTwitterIntent(Uri.fromFile(outputFile),title +" "+text+" "+hash+" "+url);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	/**
	 * Text-only tweet: no file is written, and the caption is built as in the image variants.
	 */
	public void shareTwitter(String title,String text,String hash,String url){
		String str = title +" "+text+" "+hash+" "+url;
		createTwitterIntentText(str);
	}
	/**
	 * Writes the JPEG as above and starts the send intent with no target app chosen.
	 */
	public void shareImage(String title,String text,String hash,String url,Bitmap bitmap){
		if(bitmap != null){
			File wallpaperDirectory = new File(
			        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/"+folder+"/");
			    // have the object build the directory structure, if needed.
			    wallpaperDirectory.mkdirs();
			    // create a File object for the output file
			    String mPath = "s_" + String.valueOf(System.currentTimeMillis())+".jpg";
			    File outputFile = new File(wallpaperDirectory, mPath);
			    OutputStream fout = null;
			        try {
						fout = new FileOutputStream(outputFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
							fout.flush();
							fout.close();
							createShareIntent(Uri.fromFile(outputFile),title +" "+text+" "+hash+" "+url);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	
	/**
	 * Needs a live VK session: wakeUpSession restores a saved session if it can. Otherwise
	 * authorization starts, and the listener calls back into this method once a token arrives.
	 */
	private void postVKWall(){
		
		if(VKSdk.wakeUpSession()){
			VKShareDialog sh = new VKShareDialog();
			if(bitmap != null){
				// The image is uploaded in PNG form whichever source it comes from.
				sh.setAttachmentImages(new VKUploadImage[] {new VKUploadImage(bitmap, VKImageParameters.pngImage())});
			}else{
				sh.setAttachmentImages(new VKUploadImage[] {new VKUploadImage(BitmapFactory.decodeResource(context.getResources(),resource), VKImageParameters.pngImage())});
			}
			// Both dialog listener callbacks are empty, so the result of the dialog is not
			// reported back.
			sh.setText(text).setAttachmentLink(title, url)
			.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
			    public void onVkShareComplete(int postId) {
			    }
			    public void onVkShareCancel() {
			    }
			}).show(((ActionBarActivity)context).getSupportFragmentManager(), "VK_SHARE_DIALOG");
		}else{
			VKSdk.authorize(sMyScope);
		}
	
	
	}
	
	/**
	 * Queries the activities that can take this image intent and picks the first whose lowercased
	 * package name starts with the Instagram package. Setting the package sends the intent
	 * straight there; otherwise a chooser titled "Share to" lets the user pick.
	 */
	private void createInstagramIntent(Uri uri, String caption) {

	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("image/*");
	    share.putExtra(Intent.EXTRA_STREAM, uri);
	    share.putExtra(Intent.EXTRA_TEXT, caption);

	    // Find Instagram in the application list.
	    boolean sel = false;
	    List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
	    for (ResolveInfo info : resInfo) {

	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
	            share.setPackage(info.activityInfo.packageName);
	            sel = true;
	            break;
	        } 
	    }

	    if (!sel) {
	    	context.startActivity(Intent.createChooser(share, "Share to"));

	    } else {
	    	context.startActivity(share);
	    }

	}
	/**
	 * Same lookup for the Twitter package. Without that app, the caption goes into the text
	 * parameter of the web tweet address instead, and the image is left out.
	 */
	private void createTwitterIntent(Uri uri, String caption) {

	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("image/*");
	    share.putExtra(Intent.EXTRA_STREAM, uri);
	    share.putExtra(Intent.EXTRA_TEXT, caption);

	    // Find Twitter in the application list.
	    boolean sel = false;
	    List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
	    for (ResolveInfo info : resInfo) {

	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
	            share.setPackage(info.activityInfo.packageName);
	            sel = true;
	            break;
	        } 
	    }

	    if (!sel) {
	    	// A raw '#' would start the URL fragment and cut the caption off there, so it becomes
	    	// %23; for example "mix #dj" becomes "mix %23dj".
	    	String st = "https://twitter.com/intent/tweet?text=" + caption.replace("#", "%23");
	    	Uri tweetUri=Uri.parse(st);
	    	// No Twitter app installed: open the web intent instead
	        context.startActivity(new Intent(Intent.ACTION_VIEW,
	                    tweetUri));

	    } else {
	    	context.startActivity(share);
	    }

	}
	/**
	 * Like createTwitterIntent but carries only EXTRA_TEXT, with the same web fallback.
	 */
	private void createTwitterIntentText(String caption) {

	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.putExtra(Intent.EXTRA_TEXT, caption);

	    // Find Twitter in the application list.
	    boolean sel = false;
	    List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
	    for (ResolveInfo info : resInfo) {

	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
	            share.setPackage(info.activityInfo.packageName);
	            sel = true;
	            break;
	        } 
	    }

	    if (!sel) {
	    	String st = "https://twitter.com/intent/tweet?text=" + caption.replace("#", "%23");
	    	Uri tweetUri=Uri.parse(st);
	    	// No Twitter app installed: open the web intent instead
	        context.startActivity(new Intent(Intent.ACTION_VIEW,
	                    tweetUri));

	    } else {
	    	context.startActivity(share);
	    }

	}
	/**
	 * No lookup: the intent starts directly, leaving the choice of app to the system.
	 */
	private void createShareIntent(Uri uri, String caption) {

	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("image/*");
	    share.putExtra(Intent.EXTRA_STREAM, uri);
	    share.putExtra(Intent.EXTRA_TEXT, caption);
		context.startActivity(share);
	}
	/**
	 * Lifecycle hooks forward to VKUIHelper; the null check skips the call when no context is set.
	 */
	public void onResume(){
		if(context!=null){
			VKUIHelper.onResume((Activity)context);
		}
	}
	public void onPause(){
		if(context!=null){
			VKUIHelper.onResume((Activity)context);
		}
	}
	public void onDestroy(){
		if(context!=null){
			VKUIHelper.onDestroy((Activity)context);
		}
	}
	/**
	 * Forwards results so the VK SDK can finish an authorization started by VKSdk.authorize.
	 */
	public void onActivityResult(int requestCode,int resultCode, Intent data){
		VKUIHelper.onActivityResult(requestCode, resultCode, data);
	}
	private final VKSdkListener sdkListener = new VKSdkListener(){
		@Override
        public void onCaptchaError(VKError captchaError) {
        }
        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            // An expired token triggers a new authorization with the same scope.
            VKSdk.authorize(sMyScope);
        }
        @Override
        public void onAccessDenied(VKError authorizationError) {
        }
		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			// A fresh token means authorization succeeded, so the pending share is retried after
			// 200 ms through vkHandler rather than from inside the callback.
			vkHandler.postDelayed(vkRunnable, 200);
		}
		@Override
		public void onAcceptUserToken(VKAccessToken token) {
			
		}
		
	};
	
	/**
	 * Bound to the looper of the thread that creates the Sharer, so the retry runs on that thread.
	 */
	private Handler vkHandler = new Handler();
	private Runnable vkRunnable = new Runnable(){
		@Override
		public void run() {
			postVKWall();
		}
		
	};
}
