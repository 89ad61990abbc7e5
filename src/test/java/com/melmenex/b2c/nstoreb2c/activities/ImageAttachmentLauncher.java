package com.melmenex.b2c.nstoreb2c.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import com.melmenex.b2c.dosth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the attach screen as the app's other screens do and prints what it shows. Robolectric is
 * the Android host here; surefire runs this only when it is named:
 * mvn -q test -Dtest=ImageAttachmentLauncher [-DimageHolderName=shop12]
 */
@RunWith(RobolectricTestRunner.class)
public class ImageAttachmentLauncher {

    @Test
    public void launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageAttachmentActivity.class)
                .putExtra("imageHolderName", System.getProperty("imageHolderName", "item01"))
                .putExtra("position", 0);
        ImageAttachmentActivity activity = Robolectric.buildActivity(ImageAttachmentActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        for (CharSequence item : shadowOf(dialog).getItems()) {
            System.out.println("  " + item);
        }
        System.out.println("Button: " + ((Button) activity.findViewById(R.id.takePhoto)).getText());
    }
}
