/*
 * Shows one gallery photo passed in through the launching intent, with its author and source page,
 * and lets the user share it. onCreate binds the views, wires the click handlers, reads the photo
 * record from the extras, hides the share button and calls loadData. loadData starts two image
 * requests for the same large-image URL. One draws into the image view. The other decodes a Bitmap
 * into mPhotoBitmap and reveals the share button when it arrives. sharePhoto writes that bitmap to
 * the media store, using the API path that matches the device's Android version, and sends the
 * resulting URI through a chooser.
 */
package lv.welritor.jubilar.ui.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.OutputStream;
import java.util.Objects;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.api.retrofit.PixabayPhoto;
import lv.welritor.jubilar.helpers.GlideApp;
import lv.welritor.jubilar.helpers.LocaleManager;
import lv.welritor.jubilar.ui.fragments.PhotoGalleryFragment;

public class PhotoActivity extends AppCompatActivity {

    /**
     * Intent extra keys that the launching screen must use: an int gallery position and a
     * Serializable PixabayPhoto.
     */
    public static final String EXTRA_POS_ID = "EXTRA_POS_ID";
    public static final String EXTRA_PHOTO = "EXTRA_PHOTO";

    AppCompatImageView mPhoto;
    AppCompatTextView txtSourceLink;
    AppCompatTextView txtAuthor;
    AppCompatButton shareBtn;

    /**
     * Bundle.getInt returns 0 when the extra is absent, so the value is 0 both by default and when
     * the extra is missing.
     */
    private int mGalleryItemPosition = 0;
    private PixabayPhoto sourcePhotoData;
    /**
     * Stays null until the bitmap request delivers. Until then, sharePhoto only shows the
     * read-error toast.
     */
    private Bitmap mPhotoBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleManager.refreshLocale(this);
        setContentView(R.layout.activity_photo);
        shareBtn        = findViewById(R.id.ap_send_photo_btn);
        txtSourceLink   = findViewById(R.id.ap_sourcelink);
        txtAuthor       = findViewById(R.id.ap_author);
        mPhoto          = findViewById(R.id.ap_photo);
        setOnClickListeners();
        Bundle extras = getIntent().getExtras();
        // With no extras there is no photo to show: the activity finishes and returns before
        // loadData, which reads sourcePhotoData.
        if (extras != null) {
            mGalleryItemPosition = extras.getInt(EXTRA_POS_ID);
            sourcePhotoData = (PixabayPhoto) extras.getSerializable(EXTRA_PHOTO);
        } else {
            finish();
            return;
        }
        //Photo must be loaded first
        shareBtn.setVisibility(View.GONE);
        loadData();
    }

    /**
     * Two cases give the same read-error toast: no bitmap yet, or a failed write that leaves the
     * URI null.
     */
    private void sharePhoto() {
        if (mPhotoBitmap != null) {
            Uri uri;
            // Android 10 (Q) and later save through MediaStore content values with a relative
            // path. Older versions use the single-call insertImage helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = shareImageInQ(mPhotoBitmap);
            } else {
                uri = shareImageInLegacy(mPhotoBitmap);
            }
            if(uri != null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                // note that we share uri, not bitmap
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "Share"));
            } else {
                Toast.makeText(PhotoActivity.this, getResources().getString(R.string.photo_error_read), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(PhotoActivity.this, getResources().getString(R.string.photo_error_read), Toast.LENGTH_SHORT).show();
        }
    }

    private Uri shareImageInQ(Bitmap bitmap){
        Uri uri = null;
        // The display name comes from the author's lower-cased user name. For example, user "Foo"
        // is saved as jubilar-foo.jpg under Pictures/JubilarShared.
        String fileName = "jubilar-"+sourcePhotoData.getUser().toLowerCase();
        ContentResolver resolver = getApplicationContext().getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName+".jpg");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "JubilarShared");
        // insert may return null. requireNonNull inside the try turns that into an exception, so
        // the method returns null instead of writing.
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        contentValues.clear();

        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
        try {
            Objects.requireNonNull(imageUri);
            OutputStream stream = resolver.openOutputStream(imageUri);
            // Compresses as JPEG at full quality (100) straight into the media-store stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,stream);
            Objects.requireNonNull(stream);
            stream.close();
            uri = imageUri; // return content://..uri
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

        return uri;
    }


    /**
     * Any exception, including a failed insert, makes this return null. sharePhoto then shows the
     * error toast.
     */
    private Uri shareImageInLegacy(Bitmap bitmap){
        try {
            String imagePath = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "title", null);
            return Uri.parse(imagePath); //return file:/path...uri
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    private void loadData() {
        txtAuthor.setText(sourcePhotoData.getUser());
        txtSourceLink.setText(sourcePhotoData.getPageURL());
        this.setTitle(getResources().getString(R.string.photo_activity));
        // Both requests below use this URL. thumbnail(0.5f) first shows a half-size version while
        // the full image loads.
        String loadedPhotoURL = sourcePhotoData.getLargeImageURL();
        GlideApp.with(this)
                .load(loadedPhotoURL)
                .thumbnail(0.5f)
                .error(R.drawable.placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .skipMemoryCache(false)
                .into(mPhoto);
        // This second request exists only to get a Bitmap for sharing. The displayed image comes
        // from the request above.
        try {
            GlideApp.with(this)
                    .asBitmap()
                    .load(loadedPhotoURL)
                    .thumbnail(0.5f)
                    .error(R.drawable.placeholder)
                    .skipMemoryCache(false)
                    .listener(new RequestListener<Bitmap>() {
                        @Override public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // loading failed: make the gallery reload its data
                            PhotoGalleryFragment.forceRefresh = true;
                            // Returning false lets Glide go on to apply the error placeholder.
                            return false;
                        }

                        @Override public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // picture loaded: sharing becomes possible
                            shareBtn.setVisibility(View.VISIBLE);
                            // Returning false lets the SimpleTarget below receive the bitmap too,
                            // which stores it for sharing.
                            return false;
                        }
                    })
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            mPhotoBitmap = resource;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The toolbar home button closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The photo and the share button both trigger sharePhoto. Tapping the photo before the bitmap
     * arrives shows the read-error toast.
     */
    private void setOnClickListeners() {
        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePhoto();
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePhoto();
            }
        });

        txtAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the author's profile path from the lower-cased, trimmed user name and the
                // trimmed user id. For example, user "Foo" with id "123" gives a path ending in
                // users/foo-123/.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pixabay.com/en/users/" + sourcePhotoData.getUser().toLowerCase().trim() + "-" + sourcePhotoData.getUser_id().trim() + "/"));
                startActivity(intent);
            }
        });

        txtSourceLink.setOnClickListener(v -> {
            // Opens whatever text the view shows, which loadData set from the photo's page URL.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(txtSourceLink.getText().toString().trim()));
            startActivity(intent);
        });
    }

    /**
     * Wraps the base context with the app's chosen locale before any resources are read.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

}
