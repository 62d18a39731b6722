/*
 * Loads a contact thumbnail off the UI thread and sets it on an ImageView, unless that view has
 * since been given a different tag. The view's tag is captured as a string at construction and
 * compared again on the UI thread in onPostExecute, while a weak reference lets the view be
 * collected in the meantime. When there is no photo URI the supplied placeholder bitmap is shown
 * instead.
 */
package lv.welritor.jubilar.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import lv.welritor.jubilar.App;

public class LoadImageAsyncByTag extends AsyncTask<Void, Void, Bitmap>
{
    public Bitmap mNoPhoto;
    private String mPhotoURI;
    private String imageTag;
    private ContentResolver cr;
    private WeakReference<ImageView> imageViewReference;
    private boolean enableAnimation = true;
    private boolean roundImage = true;


    public LoadImageAsyncByTag(ImageView imageView, String photoUri,ContentResolver cr, Bitmap noPhoto, boolean enableAnimation, boolean roundImage) {
        this.cr = cr;
        this.mPhotoURI=photoUri;
        // The view must already carry a non-null tag, since toString is called on it here.
        imageTag = imageView.getTag().toString();
        mNoPhoto = noPhoto;
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.enableAnimation = enableAnimation;
        this.roundImage = roundImage;
    }


    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(Void... params)
    {
        // The placeholder is the result when the URI is null or the lookup throws.
        Bitmap photo = mNoPhoto;
        try
        {
            if (mPhotoURI != null)
            {
                photo = ContactsUtils.getContactPhotoThumbnail(cr, mPhotoURI);
                if(roundImage)
                photo = MediaUtils.getRoundedCornerBitmap(photo);
            }
        }
        catch(Exception ex)
        {
                ex.printStackTrace();
        }
        return photo;
    }

    @Override
    protected void onPostExecute(Bitmap photo)
    {
        super.onPostExecute(photo);
        try
        {
            // A null photo leaves the view as it is.
            if (imageViewReference != null && photo != null)
            {
                final ImageView imageView = imageViewReference.get();
                // The view may have been recycled for another item meanwhile
                if(imageView == null || !imageTag.equals(String.valueOf(imageView.getTag()))) return;

                if (imageView != null)
                {
                  if (enableAnimation)
                    {
                        // The animated change is used only on Lollipop and later; older releases
                        // set the bitmap directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            MediaUtils.ImageViewAnimatedChange(App.getContext(), imageView, photo);
                        else
                            imageView.setImageBitmap(photo);
                    }
                    else
                        imageView.setImageBitmap(photo);

                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
