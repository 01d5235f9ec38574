/*
 * Opens the start screen and lets the user pick a photo, which is then sent to CropActivity.
 * Tapping the choose button checks write access to storage. With access, it opens a system picker
 * for any image type. Without it, it asks for the permission and opens the picker only once access
 * is granted. A picker result with request code 1 and a non-null URI starts CropActivity through
 * CropActivity.createIntent. Request code 1 is used both for the picker and for the permission
 * request. The two never collide because their results arrive through different callbacks.
 */
package com.dorrinor.swapstyle;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

public class MainActivity extends BaseActivity {

    private void launchPicker() {
        Intent picIntent = new Intent();
        picIntent.setType("image/*");
        picIntent.setAction(Intent.ACTION_GET_CONTENT);
        // onActivityResult checks for this request code 1.
        startActivityForResult(Intent.createChooser(picIntent, "Select Picture"), 1);
    }

    private boolean hasStoragePermission() {
        // Before Marshmallow, permissions are granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This is true only after an earlier denial that was not marked permanent, so the
            // explanation toast appears on repeat requests only.
            boolean shouldShowRequestRationale = this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestRationale) {
                Toast.makeText(this, "We need access to your photos in order to process them", Toast.LENGTH_LONG).show();
            }

            // The answer comes back in onRequestPermissionsResult with request code 1.
            this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or a result with no URI leaves the user on this screen.
        if (requestCode == 1 && resultCode == MainActivity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri selectedImageUri = data.getData();
                Intent cropIntent = CropActivity.createIntent(this, selectedImageUri);
                startActivity(cropIntent);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Style loading starts here as well as in CropActivity, since either can be the first
        // screen opened.
        StyleActivity.preloadStyles(getAssets());

        // draw the layout behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.translucent));

        setContentView(R.layout.main_activity);

        View chooseButton = findViewById(R.id.btn_choose);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasStoragePermission()) {
                    launchPicker();
                } else {
                    requestStoragePermission();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    launchPicker();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // permission denied, ask again with the reason, unless it was refused for good
                    requestStoragePermission();
                }
                break;
            }
        }
    }
}
