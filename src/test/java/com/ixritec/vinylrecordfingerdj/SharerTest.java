/*
 * Checks each share route of Sharer against Robolectric's package manager. Text shares fall back
 * to a web intent when no matching app is registered. Image shares write a JPEG into the public
 * Pictures folder and send it, while a null bitmap starts nothing. VK shares either ask for
 * authorisation or show the share dialog, depending on whether VKSdk holds a session. install
 * simulates an app by registering a SEND activity, optionally limited to a MIME type.
 */
package com.ixritec.vinylrecordfingerdj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SharerTest {
  /**
   * The title, text, hashtag and link joined by single spaces, which is how every caption extra is
   * expected to read.
   */
  private static final String CAPTION = "title text #hash http://x";

  private SceneControllerActivity a;
  private Sharer mSharer;
  private final Bitmap mBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

  @Before
  public void launch() {
    a = SceneControllerActivityTest.launch().get();
    mSharer = a.mSharer;
  }

  @After
  public void endVkSession() {
    // The session is static and would otherwise carry into the next test.
    VKSdk.sAccessToken = null;
  }

  private void install(String pkg, String type) throws Exception {
    ShadowPackageManager pm = shadowOf(a.getPackageManager());
    ComponentName sender = new ComponentName(pkg, pkg + ".Send");
    pm.addActivityIfNotPresent(sender);
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    // With no data type, the filter only matches sends that carry no MIME type.
    if (type != null) filter.addDataType(type);
    pm.addIntentFilterForActivity(sender, filter);
  }

  private Intent sent() {
    return shadowOf(a).getNextStartedActivity();
  }

  /** The picture that an image share sent: a JPEG in Pictures/<app_name>/. */
  private void assertJpegSent(Intent send) throws IOException {
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(CAPTION, send.getStringExtra(Intent.EXTRA_TEXT));
    // The stream URI's path must name the written file inside Pictures/<app_name>.
    File jpeg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
      a.getString(R.string.app_name));
    assertEquals(folder, jpeg.getParentFile());
    try (InputStream in = new FileInputStream(jpeg)) {
      // The file must start with the two bytes that every JPEG file begins with.
      assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, in.readNBytes(2));
    }
  }

  @Test
  public void shareTwitterTextOpensWebIntentOrTwitterApp() throws Exception {
    mSharer.shareTwitter("title", "text", "#hash", "http://x");
    Intent web = sent();
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    // The words are joined by spaces, and '#' is escaped as %23 so it stays part of the text
    // instead of starting a URI fragment.
    assertEquals("https://twitter.com/intent/tweet?text=title text %23hash http://x", web.getDataString());

    // Registering the app with an untyped SEND filter turns the text share into a direct send to
    // that package.
    install("com.twitter.android", null);
    mSharer.shareTwitter("title", "text", "#hash", "http://x");
    Intent send = sent();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("com.twitter.android", send.getPackage());
    assertEquals(CAPTION, send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void shareBitmapWritesJpegAndSendsIt() throws Exception {
    mSharer.shareImage("title", "text", "#hash", "http://x", mBitmap);
    assertJpegSent(sent());

    mSharer.shareInstagram("title", "text", "#hash", "http://x", mBitmap);
    // No app takes images, so the send goes out wrapped in a chooser.
    Intent chooser = sent();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertJpegSent((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));

    install("com.instagram.android", "image/*");
    mSharer.shareInstagram("title", "text", "#hash", "http://x", mBitmap);
    Intent instagram = sent();
    assertEquals("com.instagram.android", instagram.getPackage());
    assertJpegSent(instagram);

    // No image-capable app of that package is registered yet, so the image share falls back to the
    // text-only web intent.
    mSharer.shareTwitter("title", "text", "#hash", "http://x", mBitmap);
    assertTrue(sent().getDataString().startsWith("https://twitter.com/intent/tweet?text=title"));
    install("com.twitter.android", "image/*");
    mSharer.shareTwitter("title", "text", "#hash", "http://x", mBitmap);
    Intent twitter = sent();
    assertEquals("com.twitter.android", twitter.getPackage());
    assertJpegSent(twitter);
  }

  @Test
  public void shareNullBitmapWritesAndSendsNothing() {
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
      a.getString(R.string.app_name));
    mSharer.shareImage("title", "text", "#hash", "http://x", null);
    mSharer.shareTwitter("title", "text", "#hash", "http://x", null);
    mSharer.shareInstagram("title", "text", "#hash", "http://x", null);
    assertNull(sent());
    // Nothing is written either: the Pictures subfolder is never created.
    assertFalse(folder.exists());
  }

  @Test
  public void shareVkAuthorizesWithoutSessionAndShowsDialogWithOne() {
    mSharer.shareVk("title", "text", "#hash", "http://x", mBitmap);
    // Without a session, authorisation is requested with exactly these three scopes;
    // VKSdk.authorize records them and reports access denied at once.
    assertEquals(Arrays.asList("wall", "photos", "nohttps"), Arrays.asList(VKSdk.sLastScope));

    VKSdk.sAccessToken = new VKAccessToken();
    mSharer.shareVk("title", "text", "#hash", "http://x", mBitmap);
    // Fragment commits run later on the main looper, so it is idled before the dialog is looked
    // up.
    shadowOf(Looper.getMainLooper()).idle();
    VKShareDialog dialog = (VKShareDialog) a.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
    assertSame(mBitmap, dialog.mAttachmentImages[0].mImageData);
    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shown.isShowing());
    // The message puts text, hashtag and link on its first line and title and link on its second.
    assertEquals("text #hash http://x\ntitle http://x", shadowOf(shown).getMessage().toString());

    // Passing a drawable resource instead of a bitmap must attach a new bitmap decoded from that
    // resource.
    mSharer.shareVk("title", "text", "#hash", "http://x", android.R.drawable.ic_menu_share);
    shadowOf(Looper.getMainLooper()).idle();
    dialog = (VKShareDialog) a.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
    assertNotNull(dialog.mAttachmentImages[0].mImageData);
    assertNotSame(mBitmap, dialog.mAttachmentImages[0].mImageData);
  }
}
