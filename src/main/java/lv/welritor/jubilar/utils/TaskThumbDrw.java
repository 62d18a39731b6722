/*
 * Builds a bitmap for an ImageView in doInBackground and sets it in onPostExecute, holding the
 * view only through a weak reference. A custom photo name is tried first under the app's pictures
 * directory on external storage, then as a path on its own. Without a custom photo, a drawable is
 * looked up by the image name and scaled. The noPhoto bitmap is the fallback. Rounding and an
 * animated swap are optional flags.
 */
package lv.welritor.jubilar.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import lv.welritor.jubilar.App;

/**
 * Loads an event image, a custom picture file or else a drawable by name, off the UI thread. The
 * view's tag is captured at construction and compared again before the bitmap is set.
 */
public class TaskThumbDrw extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Starting value of the result. It stays the result whenever no source loads or loading
     * throws.
     */
    public Bitmap mNoPhoto = null;
    private String mImageName;
    private String mCustomPhoto;
    private String imageTag;
    private boolean enableAnimation = true;
    private boolean roundImage = false;
    private WeakReference<ImageView> imageViewReference;

    /**
     * If the view has no tag, getTag().toString() throws and the exception is swallowed. The
     * fields after it, including imageViewReference, then stay unset, so onPostExecute sets
     * nothing.
     */
    public TaskThumbDrw(ImageView imageView, String imageName, String customPhoto, Activity activity, Bitmap noPhoto, boolean enableAnimation, boolean roundImage){
        try {
            this.mImageName = imageName;
            mCustomPhoto = customPhoto;
            imageTag = imageView.getTag().toString();
            mNoPhoto = noPhoto;

            imageViewReference = new WeakReference<ImageView>(imageView);

            this.enableAnimation = enableAnimation;
            this.roundImage = roundImage;

        } catch (Exception e) {
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    protected Bitmap doInBackground(Void... voids) {
        int intDrawableResource;
        Bitmap bitmap = mNoPhoto;
        try {
            // A null name, caught as an exception, and a blank or whitespace-only name both mean
            // no custom photo.
            if (mCustomPhoto.trim().equals("") || mCustomPhoto.trim().equals(" ")) {
                mCustomPhoto = null;
            }
        } catch (Exception e) {
            mCustomPhoto = null;
        }

        if (mCustomPhoto != null) {
            try {
                String root = Environment.getExternalStorageDirectory().toString();
                File myDir = new File(root + File.separator + Configs.mAppDirectory + File.separator + Configs.mAppPicturesDirectory);
                // The name is tried first relative to the app pictures directory; file2 treats the
                // same string as a path on its own.
                File file = new File(myDir.getAbsolutePath() + File.separator + mCustomPhoto);
                File file2 = new File(mCustomPhoto);

                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (roundImage) {
                        bitmap = MediaUtils.getRoundedCornerBitmap(bitmap);
                    }
                } else if (file2.exists()) {
                    bitmap = BitmapFactory.decodeFile(file2.getAbsolutePath());
                    if (roundImage) {
                        bitmap = MediaUtils.getRoundedCornerBitmap(bitmap);
                    }
                }
            } catch (Exception e) {
            }
        } else if (mImageName !=null) {
            try {
                // The drawable is found by name, converted to a bitmap, and then scaled down with
                // 300 as the target size before the optional rounding.
                intDrawableResource = MediaUtils.getDrawableResource(mImageName);
                bitmap = MediaUtils.drawableToBitmap(App.getContext().getResources().getDrawable(intDrawableResource));

                bitmap = MediaUtils.scaleDownBitmap(bitmap, 300, App.getContext());
                if (roundImage) {
                    bitmap = MediaUtils.getRoundedCornerBitmap(bitmap);
                }

            } catch (Exception e) {
            }
        } else {
            // Reached only when there is neither a custom photo nor an image name.
            bitmap = mNoPhoto;
        }

        return bitmap;
    }

    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        try {
            // A null bitmap leaves the view unchanged. This happens when noPhoto was null and
            // nothing loaded.
            if (imageViewReference != null && bitmap != null) {

                final ImageView imageView = imageViewReference.get();
                // Skip if the view has been recycled for another item
                if (!imageView.getTag().toString().equals(imageTag)) {
                    return;
                }
                if (imageView != null) {
                    if (enableAnimation) {
                        // The animated change is used only on API 21 and later; older versions, or
                        // disabled animation, set the bitmap directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            MediaUtils.ImageViewAnimatedChange(App.getContext(), imageView, bitmap);

                        } else {
                            imageView.setImageBitmap(bitmap);
                        }
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
