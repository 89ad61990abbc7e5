/*
 * Lets the user attach one picture, taken with the camera or picked from the gallery, to the
 * holder named by the launching intent. onCreate opens a chooser dialog at once. The choice leads
 * through a permission request or straight to a camera or gallery activity, and onActivityResult
 * loads the returned image into bitmap and the preview. After a short delay the compressed size of
 * the image is checked against SizeLimits. The main button's label then switches between "Add New
 * Picture" and "Done", and that label is the state its click handler reads. On "Done" the bitmap
 * is saved under the holder name plus an id taken from ImageIdRegistry at the static pictureIndex,
 * and the activity finishes with RESULT_OK.
 */
package com.melmenex.b2c.nstoreb2c.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.melmenex.b2c.dosth.R;
import com.melmenex.b2c.nstoreb2c.preferences.SizeLimits;
import com.melmenex.b2c.nstoreb2c.storage.ImageStore;
import com.melmenex.b2c.nstoreb2c.utils.ImageIdRegistry;
import com.melmenex.b2c.nstoreb2c.utils.ImageSaver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAttachmentActivity extends AppCompatActivity {
    int position;
    private Button takePhotoButton,cancelPhotoButton;
    private EditText pictureDetails;
    private ImageView previewImage;
    /**
     * Request code passed to the permission request and matched in onRequestPermissionsResult; it
     * is separate from captureRequestCode, which tags the camera activity itself.
     */
    static  final int cameraRequestCode =5;
    /**
     * Static, so it carries over between instances of this activity; each showPhotoDialog call
     * raises it, and the Done handler wraps it to 0 from 99 before using it as an index into
     * ImageIdRegistry.imageIds.
     */
    public static int pictureIndex = 0;
    private ProgressDialog progressDialog;
    /**
     * The image currently shown in the preview; it is null after Cancel, and the Done handler
     * saves whatever it holds.
     */
    private Bitmap bitmap;
    private ArrayAdapter<CharSequence> spinnerAdapter;
    private ImageStore imageStore;
    private SizeLimits sizeLimits;
    private String selectedOption;
    private List<String> imageNames = new ArrayList<>();
    private ArrayList<Boolean> checkedStates = new ArrayList<>();
    /**
     * Prefix of the saved file name, read from the launching intent.
     */
    String imageHolderName;
    /**
     * Created on the main thread and used to run the size check 100 ms after a result arrives.
     */
    private Handler handler = new Handler();
    /**
     * Request code for the camera activity; gallery results use the literal 101.
     */
    private int captureRequestCode = 0;
    private int spareCode = 1;
    Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagecapture_attach);
        context = this;
        // Views must be bound before the dialog is shown, since the dialog's choices lead to
        // results that touch previewImage and progressDialog.
        initViews();
        showPhotoDialog();
    }
    private void initViews() {
        imageStore = ImageStore.getInstance(this);
        sizeLimits = new SizeLimits(this);
        imageHolderName = getIntent().getStringExtra("imageHolderName");
        position = getIntent().getIntExtra("position", 0);
        progressDialog = new ProgressDialog(this);
        takePhotoButton = findViewById(R.id.takePhoto);
        cancelPhotoButton = findViewById(R.id.cancelPhoto);
        pictureDetails = findViewById(R.id.picdetails);
        takePhotoButton.setText("Add New Picture");
        previewImage = findViewById(R.id.imageView);

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label doubles as state: "Add New Picture" reopens the chooser, and "Done" is
                // set only after an image has passed the size check.
                if (takePhotoButton.getText().equals("Add New Picture")) {
                    showPhotoDialog();
                } else if (takePhotoButton.getText().equals("Done")) {
                    // Wrapping before the lookup keeps the index between 0 and 98, so a value of
                    // 99 becomes 0.
                    if(pictureIndex>=99){
                        pictureIndex = 0;
                    }
                    int imageId = ImageIdRegistry.imageIds.get(pictureIndex);
                    // The file name is the holder name, then the id, then ".jpg"; holder "shelf"
                    // with id 7 gives "shelf7.jpg".
                    ImageSaver.saveBitmap(bitmap, imageHolderName + imageId + ".jpg");

                    imageHolderName.substring(imageHolderName.length()-2,imageHolderName.length());
                    // The result intent carries no extras, only the RESULT_OK code.
                    setResult(RESULT_OK,new Intent());
                    finish();


                }

            }
        });
        cancelPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discards the current image and resets the label so the next click reopens the
                // chooser instead of saving.
                previewImage.setImageDrawable(null);
                bitmap = null;
                takePhotoButton.setText("Add New Picture");
            }
        });

        spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.imageIdsToAttach, android.R.layout.simple_spinner_dropdown_item);
        spinnerAdapter.setDropDownViewResource(R.layout.picpickertype);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled result only dismisses the progress dialog and leaves the button label as it was.
    if(resultCode==RESULT_OK) {
        progressDialog.setMessage("Please wait Image is uploading!!");
        progressDialog.show();

        try {
            if (requestCode == captureRequestCode) {


                // The camera branch takes the small preview bitmap from the "data" extra of the
                // capture result, and does so only when getImagePath yields a path.
                if (getImagePath(data) != null) {
                    bitmap = (Bitmap) data.getExtras().get("data");
                    previewImage.setImageBitmap(bitmap);
                }
            } else if (requestCode == 101) {
                try {
                    if (data == null) {
                        Toast.makeText(this, "Select some other image", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Uri uri = data.getData();
                        String[] projection = {MediaStore.Images.Media.DATA};

                        // Reads the file path behind the gallery URI from the MediaStore DATA
                        // column so its extension can be checked; the cursor is closed even if
                        // reading fails.
                        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                        String imagePath;
                        try {
                            cursor.moveToFirst();

                            imagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                        } finally {
                            cursor.close();
                        }

                        // Only .jpeg, .jpg and .png paths are decoded; any other extension leaves
                        // bitmap as it was, and the delayed check then judges that value.
                        if (imagePath.endsWith(".jpeg") || imagePath.endsWith(".jpg") || imagePath.endsWith(".png")) {
                            bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                            previewImage.setImageBitmap(bitmap);
                        } else {
                            Log.d("wrong format", imagePath);
                            Toast.makeText(this, "Select someother image", Toast.LENGTH_SHORT).show();

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs after either branch and decides the label from bitmap: a null bitmap shows the
            // retry toast, and a too-large one keeps "Add New Picture".
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        float length = getImageSizeMb(bitmap);
                        Log.d("TAG" ,"length"+length);
                        progressDialog.dismiss();
                        if (length > sizeLimits.getMaxImageSizeMb()) {
                            Toast.makeText(ImageAttachmentActivity.this, "Image is too large", Toast.LENGTH_SHORT).show();
                            takePhotoButton.setText("Add New Picture");
                        } else {
                            takePhotoButton.setText("Done");
                        }
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(ImageAttachmentActivity.this, "Select someother image", Toast.LENGTH_SHORT).show();
                        takePhotoButton.setText("Add New Picture");
                    }
                }
            }, 100);

            
        } catch (Exception e) {
            // An exception while loading dismisses the dialog and shows a failure toast; the
            // delayed check is not scheduled when the exception comes before it.
            e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
        }

    } else if (resultCode == RESULT_CANCELED) {
        progressDialog.dismiss();

    }
    }

    private float getImageSizeMb(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Measures the size as a JPEG at quality 70, not the size of the source file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] bitmapData = baos.toByteArray();
        // Divides by 1024 as integers to whole kilobytes first, then as floats: 1,572,864 bytes
        // gives 1536 KB and 1.5 MB, while 1,048,575 bytes gives 1023 KB and about 0.999 MB.
        return (bitmapData.length/1024L)/1024.0F;
    }

    private Uri getTempImageUri() {
        // App-specific external files directory; it is null when that storage is unavailable, and
        // then no URI is returned.
        File file = getExternalFilesDir("");

        if (file != null) {
            File image = new File(file.getPath(), "profile.png");
            return Uri.fromFile(image);
        }
        return null;
    }
    public String getImagePath(Intent data) {
        return resolveImagePath(data);
    }

    /**
     * Returns the path behind the intent's content URI, or the fixed temp file path when the
     * intent or its URI is null.
     */
    private String resolveImagePath(Intent data) {
        boolean isDataNull = true;

        if (data != null) {
            if (data.getData() != null) {
                isDataNull = false;
            }
        }

        if (isDataNull) {
            // No content URI: fall back to the temporary file path
            return getTempImageUri().getPath();
        } else {
            return getPathFromUri(data.getData());
        }
    }

    private String getPathFromUri(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };

        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        try {
            // Throws if the provider has no DATA column.
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
    }
    private void showPhotoDialog(){

        // Raised each time the chooser opens, even if the user then cancels, so pictureIndex
        // counts dialogs shown rather than pictures saved.
        pictureIndex++;
        final CharSequence[] items = {"Take Photo", "Choose from Gallery","Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    selectedOption = "Take Photo";
                    // The camera goes through the permission check; the gallery path requests no
                    // permission here.
                    requestCameraPermission(Manifest.permission.CAMERA,cameraRequestCode);
                } else if (items[item].equals("Choose from Gallery")) {
                    selectedOption = "Choose from Gallery";
                    openGallery();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();

    }

    private void openGallery() {
        String[] mimeTypes = {"image/jpeg", "image/png"};
        Intent intent = new Intent();
        // The type is set to JPEG, and EXTRA_MIME_TYPES widens the accepted types to JPEG and PNG
        // for pickers that honour it.
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 101);
    }
    private void openCamera(){
        //camerause
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), captureRequestCode);

    }

    /**
     * Opens the camera at once when permission is already granted; otherwise both branches issue
     * the same request, and the camera opens later from onRequestPermissionsResult.
     */
    private void requestCameraPermission(String permission,int cameraRequestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, cameraRequestCode);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, cameraRequestCode);

            }
        } else {
            openCamera();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the current grant state of the first requested permission rather than reading
        // grantResults; on denial a toast is shown and nothing opens.
        if (permissions.length > 0 && ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case cameraRequestCode:
                    openCamera();
                    break;

            }

        } else {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();

            // Permission Denied
        }
    }
}
