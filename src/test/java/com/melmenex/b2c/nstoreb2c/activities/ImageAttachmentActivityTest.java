/*
 * Robolectric tests that drive ImageAttachmentActivity through its add-photo dialog, the camera
 * with its permission request, the gallery picker, the size limit, Done and Cancel. Each test
 * starts from setUp, which resets the static pictureIndex, registers the fake media provider and
 * opens a fresh screen. The helpers click dialog items by their text, answer the
 * activity-for-result the screen started and then run the main looper. Gallery picks pass through
 * the fake provider, so the screen reads a real file from the cache folder by its path.
 */
package com.melmenex.b2c.nstoreb2c.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;

import com.melmenex.b2c.dosth.R;
import com.melmenex.b2c.nstoreb2c.preferences.SizeLimits;
import com.melmenex.b2c.nstoreb2c.storage.ImageStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ImageAttachmentActivityTest {

    /** Stands in for the media provider: answers a content Uri with its file's _data path and contents. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }
        /**
         * Opens that same path read-only, so the picture's bytes come from the file that
         * pickFromGallery wrote.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * getType answers null, so the screen cannot learn the picture's type from the provider.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Application app;
    private ImageAttachmentActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // pictureIndex is static, so it is reset here so that each test starts from index 0
        // whatever an earlier test left.
        ImageAttachmentActivity.pictureIndex = 0;
        // Registers the provider under the authority media.test, which pickFromGallery puts in its
        // content Uris.
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        activity = start();
    }

    private ImageAttachmentActivity start() {
        // These extras are read by the screen; doneSavesTheJpegAndFinishes expects holder shop12
        // to appear in the saved file name.
        Intent intent = new Intent(app, ImageAttachmentActivity.class)
                .putExtra("imageHolderName", "shop12").putExtra("position", 3);
        // setup() carries the activity through create, start and resume, so the add-photo dialog
        // is already showing when this returns.
        return Robolectric.buildActivity(ImageAttachmentActivity.class, intent).setup().get();
    }

    private String label() {
        return ((Button) activity.findViewById(R.id.takePhoto)).getText().toString();
    }

    private ImageView preview() {
        return activity.findViewById(R.id.imageView);
    }

    /** A picture of noise, 60 pixels square, so that its JPEG is more than a kilobyte. */
    private static Bitmap noise() {
        int size = 60;
        // The fixed seed gives the same pixels on every run, so sizes and results repeat from one
        // run to the next.
        Random random = new Random(1);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                // The OR sets alpha to 0xff and the random value fills the 24 colour bits, so each
                // pixel is opaque with a random colour.
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        return bitmap;
    }

    private void pickFromDialog(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // indexOf finds the item's position by its text; an item that is not in the list gives -1.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
    }

    /** Answers the started activity for result, then lets the delayed size check run. */
    private void answer(IntentForResult request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void takePhoto() {
        // Granting first lets the screen start the camera at once, with no permission request in
        // between.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        pickFromDialog("Take Photo");
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The bitmap goes in the data extra, where the camera puts its small picture.
        answer(request, Activity.RESULT_OK, new Intent().putExtra("data", noise()));
    }

    private void pickFromGallery(String fileName) throws Exception {
        File file = new File(app.getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are always PNG, even for picked.gif, so only the name the provider reports
            // tells the two picks apart.
            noise().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickFromDialog("Choose from Gallery");
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        // The screen starts a chooser, and the real pick request is wrapped inside it as
        // EXTRA_INTENT.
        Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/jpeg", pick.getType());
        assertArrayEquals(new String[]{"image/jpeg", "image/png"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        answer(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test" + file.getPath())));
    }

    @Test
    public void opensWithTheAddPhotoDialog() {
        assertEquals("Add New Picture", label());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Add Photo!", shadowOf(dialog).getTitle());
        assertArrayEquals(new CharSequence[]{"Take Photo", "Choose from Gallery", "Cancel"}, shadowOf(dialog).getItems());

        pickFromDialog("Cancel");
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void galleryAcceptsJpegAndPngOnly() throws Exception {
        pickFromGallery("picked.png");
        assertNotNull(preview().getDrawable());
        assertEquals("Done", label());

        // Starts a fresh screen, so the second pick does not see the first pick's preview or
        // label.
        activity = start();
        pickFromGallery("picked.gif");
        assertNull(preview().getDrawable());
        assertEquals("Select someother image", ShadowToast.getTextOfLatestToast());
        assertEquals("Add New Picture", label());
    }

    @Test
    public void cameraAsksForThePermissionFirst() {
        pickFromDialog("Take Photo");
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission dialog
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // Calls the permission callback directly with request code 5, once denied and then
        // granted.
        activity.onRequestPermissionsResult(5, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The grant is also set on the app, so a permission check after the callback agrees with
        // the GRANTED result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(5, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(0, camera.requestCode);
        answer(camera, Activity.RESULT_OK, new Intent().putExtra("data", noise()));
        // 60 is noise()'s width, so the preview holds the camera's bitmap at its own size.
        assertEquals(60, preview().getDrawable().getIntrinsicWidth());
        assertEquals("Done", label());
    }

    @Test
    public void rejectsAPictureOverTheSizeLimit() {
        // A limit of 0 MB makes any picture too large; it is written before start() so that the
        // new screen sees it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat(SizeLimits.MAX_IMAGE_SIZE_MB, 0f).apply();
        activity = start();
        takePhoto();
        assertEquals("Image is too large", ShadowToast.getTextOfLatestToast());
        assertEquals("Add New Picture", label());
    }

    @Test
    public void doneSavesTheJpegAndFinishes() throws Exception {
        takePhoto();
        // Once a picture is loaded the button reads Done, and clicking it saves and finishes.
        activity.findViewById(R.id.takePhoto).performClick();
        File saved = new File(ImageStore.getInstance(app).getFolder(), "shop121.jpg");
        assertEquals(60, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        byte[] bytes = Files.readAllBytes(saved.toPath());
        assertEquals((byte) 0xff, bytes[0]); // JPEG's start of image
        assertEquals((byte) 0xd8, bytes[1]);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // With index 98, the last of the 99 ids in ImageIdRegistry, the test expects the number in
        // the file name to wrap back to 0.
        ImageAttachmentActivity.pictureIndex = 98;
        activity = start();
        takePhoto();
        activity.findViewById(R.id.takePhoto).performClick();
        assertTrue(new File(ImageStore.getInstance(app).getFolder(), "shop120.jpg").exists());
    }

    @Test
    public void cancelClearsThePreviewAndAddOpensTheDialogAgain() throws Exception {
        takePhoto();
        activity.findViewById(R.id.cancelPhoto).performClick();
        assertNull(preview().getDrawable());
        assertEquals("Add New Picture", label());

        // With the label back to Add New Picture, the same button reopens the add-photo dialog.
        activity.findViewById(R.id.takePhoto).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Add Photo!", shadowOf(dialog).getTitle());

        pickFromGallery("picked.gif"); // the cancelled picture must not come back as Done
        assertEquals("Add New Picture", label());
    }

    @Test
    public void aCancelledResultLoadsNothing() {
        pickFromDialog("Choose from Gallery");
        // A cancelled result carries no data, so the intent is null.
        answer(shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
        assertNull(preview().getDrawable());
        // Checks every dialog shown so far, so neither the add-photo dialog nor the chooser stays
        // open after the cancel.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertEquals("Add New Picture", label());
    }
}
