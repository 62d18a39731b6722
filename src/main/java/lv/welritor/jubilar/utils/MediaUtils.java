/*
 * Bitmap and drawable-resource helpers. Resource lookups go by name, through
 * Resources.getIdentifier or reflection on R.drawable, and yield 0 when nothing matches, which
 * getScaledAndRoundedBitmap(String) turns into null. saveBitmapImageLocally writes a JPEG named
 * after the hash of the image name, either straight into external storage or through MediaStore on
 * newer releases, and getLocalImageBitmap reads images back by a name relative to the app pictures
 * folder or by an absolute path. Many helpers catch exceptions and return null or 0 rather than
 * throw.
 */
package lv.welritor.jubilar.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Objects;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.helpers.PrefManager;

public class MediaUtils
{
    // Returns the bitmap unchanged
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap)
    {
        return bitmap;
    }

    /**
     * Produces a copy of the bitmap clipped to a rounded rectangle of radius 25 px with a 3 px
     * border in a fixed colour. If creating the output bitmap throws, null is returned; a failure
     * after that returns the partly drawn bitmap.
     */
    public static Bitmap getRoundedCornerBitmapForWidget(Bitmap bitmap)
    {
        Bitmap output = null;
        try
        {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            int color = Color.parseColor("#878585");
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = 25;

            paint.setAntiAlias(true);
            // Clears the canvas to transparent so the area outside the rounded shape stays
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // SRC_IN keeps source pixels only where the rounded shape was drawn, which cuts the
            // corners off the photo; the stroke afterwards draws the border over the edge.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        }
        catch(Exception ex)
        {

        }
        return output;
    }



    /**
     * A BitmapDrawable hands back its own bitmap rather than a new one; any other drawable is
     * rendered onto a new bitmap at its intrinsic size, so a drawable without one (size -1) makes
     * createBitmap throw.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        System.gc();
        if (drawable instanceof BitmapDrawable)
        {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap getNoPhotoBitmap()
    {
        return drawableToBitmap(App.getContext().getResources().getDrawable(R.drawable.nophoto));
    }

    /**
     * Resolves the drawable named noimage by reflection and returns it unscaled, or null if no
     * such field exists.
     */
    public static Bitmap getNoImageBitmap()
    {
        return getScaledAndRoundedBitmap("noimage");
    }

    /**
     * Builds a resource name from the phase, e.g. 3 gives mn3; getIdentifier returns 0 when no
     * drawable has that name.
     */
    public static int getMoonPhaseDrawable(int moonPhase)
    {
        return App.getContext().getResources().getIdentifier("mn" + moonPhase, "drawable", App.getContext().getPackageName());
    }

    /**
     * Swaps the bitmap at once and then plays the platform fade-in over 1000 ms, so the new image
     * appears to fade in.
     */
    public static void ImageViewAnimatedChange(Context c, final ImageView v, final Bitmap new_image) {
        final Animation anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
        anim_out.setDuration(10);
        anim_in.setDuration(1000);
        v.setImageBitmap(new_image);
        v.startAnimation(anim_in);
    }

    /**
     * Trims and lower-cases the code before prefixing it, so ' LV ' looks up flag_lv; a null
     * country throws inside the try and gives 0.
     */
    public static int getFlagDrawable(String country)
    {
        int resource =0;
        try
        {
            resource = App.getContext().getResources().getIdentifier("flag_" + country.trim().toLowerCase(), "drawable", App.getContext().getPackageName());
        }
        catch(Exception ex)
        {ex.printStackTrace();}
        return resource;
    }


    /**
     * Scales to a target height in pixels and keeps the aspect ratio. Example: dpHeight 300 at
     * density 2.0 gives h 600; an 800x400 bitmap then gets w 600*800/400 = 1200. A null bitmap, or
     * any failure, returns null.
     */
    public static Bitmap scaleDownBitmap(Bitmap bitmap, int dpHeight, Context context)
    {
        Bitmap resizedBitmap = null;
        if (bitmap != null)
        {
            try
            {
                final float densityMultiplier = context.getResources().getDisplayMetrics().density;
                int h = (int) (dpHeight * densityMultiplier);
                int w = (int) (h * bitmap.getWidth() / ((double) bitmap.getHeight()));

                resizedBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return resizedBitmap;
    }

    /**
     * Reads the static int field of R.drawable with the trimmed name; a missing field, or a null
     * name, is swallowed and gives 0.
     */
    public static int getDrawableResource(String drawableName)
    {
        int resID = 0;
        try
        {
            Class<R.drawable> resourceClass = R.drawable.class;
            Field idField = resourceClass.getField(drawableName.trim());
            resID = idField.getInt(null);
        }
        catch(Exception ex)
        {

        }
        return resID;
    }

    public static Bitmap getLocalImageBitmap(String path, boolean formatRounded)
    {
        Bitmap bitmap = null;

        if(path == null) return null;
        // Empty and single-space paths are treated as no image.
        if(path.equals("") || path.equals(" ")) return null;

        String fullPath = Environment.getExternalStorageDirectory().toString();
        File outputDir = new File(fullPath + File.separator + Configs.mAppDirectory + File.separator + Configs.mAppPicturesDirectory);
        File outputFile = new File(outputDir.getAbsolutePath() + File.separator + path);
        File outputFileFullPath = new File(path);

        // A name relative to the app pictures folder is tried first, then the path as given, which
        // covers both the short name and the full path that saveBitmapImageLocally can return. If
        // neither file exists the result is null.
        if(outputFile.exists())
        {
            bitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
            if (formatRounded) bitmap = getScaledAndRoundedBitmap(bitmap);
        }
        else if(outputFileFullPath.exists())
        {
            bitmap = BitmapFactory.decodeFile(outputFileFullPath.getAbsolutePath());
            if (formatRounded) bitmap = getScaledAndRoundedBitmap(bitmap);
        }
        return bitmap;
    }


    /**
     * The file name is imageName's hashCode plus .jpg, so the same name always maps to the same
     * file and a negative hash keeps its minus sign, e.g. -123.jpg. Returns a bare file name on
     * the direct-write branch, a full path on the MediaStore branch, and null on failure.
     */
    public static String saveBitmapImageLocally(Bitmap bitmap, String imageName, Activity activity, String directoryFolder, String directorySubFolder)
    {
        String fullPath = null;
        String fullFilePath = null;

        Integer stringHash = imageName.hashCode();
        fullPath = Environment.getExternalStorageDirectory().toString();

        // mkdirs also creates the folder and subfolder above tmp, which is where the direct-write
        // branch saves; only an exception here returns null, since mkdirs reports failure by
        // returning false.
        File checkDir = new File(fullPath + File.separator + directoryFolder+  File.separator + directorySubFolder+  File.separator + "tmp");
        if(!checkDir.exists())
        {
            try
            {
                checkDir.mkdirs();
                checkDir.setExecutable(true);
                checkDir.setReadable(true);
                checkDir.setWritable(true);

                Intent intentScanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intentScanner.setData(Uri.fromFile(checkDir));
                activity.sendBroadcast(intentScanner);

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return null;
            }
        }

        // Q itself still takes the direct-write branch; only later releases go through MediaStore.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q)
        {
            File outputDirPath = new File(fullPath + File.separator + directoryFolder +  File.separator + directorySubFolder);
            File outputFile = new File(outputDirPath.getAbsolutePath() + File.separator + stringHash.toString() + ".jpg");

            // A null bitmap skips writing and leaves the result null.
            if (bitmap != null)
            {
                try
                {

                    FileOutputStream outStream = new FileOutputStream(outputFile);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                    outStream.flush();
                    outStream.close();
                    MediaScannerConnection.scanFile(activity, new String[]{outputFile.toString()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });


                    // Only the file name is returned; a caller has to resolve it against the same
                    // folder and subfolder.
                    fullFilePath = stringHash.toString() + ".jpg";
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    return null;
                }
            }
        }
        else
        {
            // Inserts a MediaStore entry under Pictures/Jubilar, writes the JPEG at quality 100
            // into it, and returns the absolute path read back from the DATA column. A failure is
            // logged and the method returns null.
            try
            {
                ContentResolver resolver = App.getContext().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, stringHash.toString() + ".jpg");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES+ File.separator + "Jubilar");

                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                contentValues.clear();
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);

                OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                Objects.requireNonNull(fos).close();
                fullFilePath = getFilePathFromContentUri(imageUri, resolver);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return fullFilePath;
    }

    /**
     * Reads the DATA column of the first row; the query has to return a non-null cursor with at
     * least one row, or this throws.
     */
    public static String getFilePathFromContentUri(Uri contentUri, ContentResolver contentResolver) {
        String filePath;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        Cursor cursor = contentResolver.query(contentUri, filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        filePath = cursor.getString(columnIndex);
        cursor.close();


        return filePath;
    }

    /**
     * Any failure, such as resource id 0, gives null.
     */
    public static Bitmap convertDrawableResourceToBitmap(int drawable)
    {
        Bitmap bitmap = null;
        try
        {
            bitmap = drawableToBitmap(App.getContext().getResources().getDrawable(drawable));
        }
        catch (Exception ex)
        {

        }
        return bitmap;
    }

    /**
     * Resolves the drawable by name and converts it without scaling; returns null when the name
     * matches no drawable.
     */
    public static Bitmap getScaledAndRoundedBitmap(String imageName)
    {
        int resourceImage = getDrawableResource(imageName);
        Bitmap bitmap = null;
        if(resourceImage==0) return null;

        try
        {
            bitmap = convertDrawableResourceToBitmap(resourceImage);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Scales to 300 dp high keeping the aspect ratio, then passes the result through
     * getRoundedCornerBitmap; a null input gives null.
     */
    public static Bitmap getScaledAndRoundedBitmap(Bitmap bitmap)
    {
        Bitmap scaledImage = null;
        try
        {
            scaledImage = scaleDownBitmap(bitmap, 300, App.getContext());
            scaledImage = getRoundedCornerBitmap(scaledImage);

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return scaledImage;
    }

    /**
     * Doubles the sample size while both half dimensions still exceed the request after division.
     * Example: 2000x1500 with a 300x300 request gives halves 1000 and 750; 1000/1 and 750/1 pass,
     * so 2; 500 and 375 pass, so 4; 250 fails, so 4 is returned.
     */
    public static int calculateInSampleSize( BitmapFactory.Options options,  int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * theme2 to theme6 map to their own backgrounds; theme1, the default, and any other stored
     * value keep the base background.
     */
    public static int getWidgetBackground()
    {
        String widgetBackgroundTheme = PrefManager.getInstance().getPreferenceByName(PrefManager.WIDGET_BACKGROUND, "theme1");
        int widgetBackground = R.drawable.widgetlist_background;
        try
        {
            if (widgetBackgroundTheme.equals("theme2")) widgetBackground = R.drawable.widgetlist_background_theme2;
            else if (widgetBackgroundTheme.equals("theme3")) widgetBackground = R.drawable.widgetlist_background_theme3;
            else if (widgetBackgroundTheme.equals("theme4")) widgetBackground = R.drawable.widgetlist_background_theme4;
            else if (widgetBackgroundTheme.equals("theme5")) widgetBackground = R.drawable.widgetlist_background_theme5;
            else if (widgetBackgroundTheme.equals("theme6")) widgetBackground = R.drawable.widgetlist_background_theme6;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return widgetBackground;
    }

}
