/*
 * Plays one sound after an AsyncTask run. The background step only stores the two string
 * arguments. The sound is chosen and started on the UI thread in onPostExecute: a raw resource
 * named by the first argument when its length exceeds one, otherwise the second argument parsed as
 * a URI. Each player releases itself when playback completes.
 */
package lv.welritor.jubilar.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

public class PlayRingtone extends AsyncTask<String, String, String> {
    private Context mCtx;
    private String local_ringtone_name;
    private String android_ringtone_path;

    public PlayRingtone(Context ctx) {
        this.mCtx = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        // Needs at least two arguments; with fewer, reading strings[1] throws and nothing plays.
        local_ringtone_name = strings[0];
        android_ringtone_path = strings[1];
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // A name of length 0 or 1 counts as absent, so "" or "a" falls through to the path branch.
        if (local_ringtone_name.length() > 1) {
            try {
                int resourceID = mCtx.getResources().getIdentifier(local_ringtone_name,  "raw", mCtx.getPackageName());
                MediaPlayer mp = MediaPlayer.create(mCtx, resourceID);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (android_ringtone_path.length() > 1) {
            try {
                Uri uri = Uri.parse(android_ringtone_path);
                MediaPlayer mediaPlayer = MediaPlayer.create(mCtx.getApplicationContext(), uri);
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values) { }
}
