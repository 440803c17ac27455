/*
 * Shows the text of one of three sections and plays its audio. The Aarti track is bundled as a raw
 * resource. The Stuti and Thal tracks are downloaded from Firebase Storage into the cache
 * directory and found again through a name saved in SharedPreferences. The menu sets acton and
 * filename, then Prepare rebuilds the text, title, buttons and MediaPlayer; the play button, a
 * finished download and a finished track all route back through Prepare. A handler task ticks each
 * second to move the seek bar and scroll the text, and MarshMallowPermission sends runtime storage
 * requests whose answers come back to onRequestPermissionsResult.
 */
package com.evviria.iaarti.instantaarti;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;

public class MainActivity extends AppCompatActivity
{
    /**
     * Private preferences file PREFS_NAME; each downloaded track's generated file name is stored
     * under the section's enum name.
     */
    SharedPreferences settings;
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Owned by this activity: Prepare and the stop branch release it before replacing it, and
     * onDestroy releases it last.
     */
    public MediaPlayer genericMediaPlayer = null;
    private StorageReference storageRef;
    private StorageReference islandRef;
    /**
     * Static, so the chosen section and its file name are kept across instances of this activity
     * in one process.
     */
    private static Act acton = Act.Aarti;
    MarshMallowPermission mmPerm = new MarshMallowPermission(this);
    public static final int PERMISSIONS_MULTIPLE_REQUEST = 123;

    private TextViewGC textViewGC;
    private SeekBar mSeekBar;
    private ImageButton ibPlay, ibDownload, ibRate;
    private ScrollView scrollView;
    /**
     * Text size in pixels, read back from the view before each change, so it always starts from
     * the current size.
     */
    private float fontSize = 0;
    /**
     * Pixels to scroll per step, set by getScroll from the text height and track length.
     */
    private double scroll = 0;
    private Handler mHandler = new Handler();
    /**
     * Base name, without .mp3, of the cached file for the current Stuti or Thal section; the menu
     * loads it from preferences.
     */
    private static String filename = "";
    TextView textView;
    private double toScroll = 0;
    /**
     * Seconds counted by the tick task while playing; getScroll sets it to -60 so the first scroll
     * comes later than the ones after it.
     */
    private int scrollSec = 0;
    /**
     * Track duration in milliseconds; the seek bar works in whole seconds.
     */
    private int maxPlayback = 0;

    /**
     * The name() of each value doubles as the preference key for that section's file name.
     */
    enum Act
    {
        Aarti,
        Stuti,
        Thal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try
        {
            Toolbar myToolbar = findViewById(R.id.my_toolbar);
            setSupportActionBar(myToolbar);
            settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            textViewGC = findViewById(R.id.tvAarti);

            // The seek bar shows download progress in thousands of bytes while downloading, and
            // playback position in seconds otherwise.
            mSeekBar = findViewById(R.id.seekBar);
            scrollView = findViewById(R.id.scrollView);

            ibPlay = findViewById(R.id.ibPlay);
            ibPlay.setImageResource(R.drawable.ic_play_circle_outline_black_48dp);
            ibPlay.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Stopping releases the player and Prepare builds a fresh one, so the
                        // next press starts from the beginning.
                        if (genericMediaPlayer != null && genericMediaPlayer.isPlaying())
                        {
                            genericMediaPlayer.stop();
                            genericMediaPlayer.release();
                            genericMediaPlayer = null;
                            ibPlay.setImageResource(R.drawable.ic_play_circle_outline_black_48dp);
                            Prepare();
                        }
                        else
                        {
                            Prepare();
                            // Prepare leaves a new, unstarted player at position zero, so start
                            // always plays from the beginning.
                            genericMediaPlayer.start();
                            ibPlay.setImageResource(R.drawable.ic_stop_black_48dp);
                        }
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(getApplicationContext(), "Oops something goes wrong. " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            ibDownload = findViewById(R.id.ibDownload);
            ibDownload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The answer arrives in onRequestPermissionsResult. The download below goes
                    // ahead without waiting for it.
                    if ((!mmPerm.checkPermissionForExternalStorage()))
                        mmPerm.requestPermissionForExternalStorage(MarshMallowPermission.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BY_LOAD_PROFILE);
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    // Remote path mp3/stuti_96.mp3 or mp3/thaal_96.mp3, also when a download
                    // before this one left its generated name in filename.
                    StorageReference storageRef = storage.getReference().child("mp3/" + (acton == Act.Thal ? "thaal_96" : "stuti_96") + ".mp3");
                    try
                    {
                        // createTempFile adds generated digits between prefix and suffix, e.g.
                        // prefix stuti_96 may give stuti_96123456.mp3, so each download gets a new
                        // name.
                        File localFile = File.createTempFile(filename, ".mp3", getCacheDir());

                        SharedPreferences.Editor editor = settings.edit();
                        // The generated name, without .mp3, is saved under the section's name so
                        // Prepare and later launches look for this file. It is stored before the
                        // transfer finishes; a failed transfer deletes the file. The next download
                        // uses it as its prefix.
                        filename = localFile.getName().replace(".mp3", "");
                        editor.putString(acton.name(), filename);
                        editor.apply();

                        // The transfer is asynchronous; the listeners below run on the main
                        // thread, so they can touch views directly.
                        FileDownloadTask fileDownloadTask = storageRef.getFile(localFile);

                        fileDownloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>()
                        {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot)
                            {
                                mSeekBar.setProgress(0);
                                ibDownload.setImageResource(R.drawable.ic_file_download_black_48dp);
                                ibDownload.setEnabled(true);
                                // Download is hidden and play shown; the Prepare call after it
                                // rebuilds the player from the new file.
                                ibDownload.setVisibility(View.GONE);
                                ibPlay.setVisibility(View.VISIBLE);
                                Prepare();
                            }
                        }).addOnFailureListener(new OnFailureListener()
                        {
                            @Override
                            public void onFailure(@NonNull Exception exception)
                            {
                                Toast.makeText(getApplicationContext(), "Oops things were not proper, Please try again." + exception.getMessage(), Toast.LENGTH_LONG).show();
                                // Without the partial file, Prepare offers download again for the
                                // saved name.
                                localFile.delete();
                                mSeekBar.setProgress(0);
                                ibDownload.setImageResource(R.drawable.ic_file_download_black_48dp);
                                ibDownload.setEnabled(true);
                                exception.printStackTrace();
                            }
                        }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>()
                        {
                            @Override
                            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot)
                            {
                                // The cast applies before the division, so both values are in
                                // thousands of bytes, e.g. 4,500,000 bytes gives a max of 4500.
                                // The button stays disabled until success or failure re-enables
                                // it.
                                mSeekBar.setMax((int) taskSnapshot.getTotalByteCount() / 1000);
                                ibDownload.setImageResource(R.drawable.ic_stop_black_48dp);
                                ibDownload.setEnabled(false);
                                mSeekBar.setProgress((int) taskSnapshot.getBytesTransferred() / 1000);
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        Toast.makeText(getApplicationContext(), "Oops some thing goes wrong, Please try again. " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                }

            });

            textView = findViewById(R.id.tvMessage);
            textView.setVisibility(View.GONE);

            Button ibFont = findViewById(R.id.ibFontMax);
            ibFont.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // getTextSize returns pixels, so the new size is set in pixels too. A size of
                    // 220 still grows to 225, while 222 stays as it is.
                    fontSize = textViewGC.getTextSize();
                    if (fontSize > 220)
                        return;
                    else
                    {
                        fontSize += 5;
                        textViewGC.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                        // A taller text changes how far each scroll step must move, so the step is
                        // recomputed.
                        getScroll();
                    }
                }
            });
            Button ibFontMin = findViewById(R.id.ibFontMin);
            ibFontMin.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    fontSize = textViewGC.getTextSize();
                    // The size goes down to 20 at least: 25 becomes 20, while 24 is left
                    // unchanged.
                    if (fontSize < 25)
                        return;
                    else
                    {
                        fontSize -= 5;
                        textViewGC.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                        getScroll();
                    }
                }
            });

            // Posted so getScroll runs after layout, when the scroll view and its child have
            // measured heights.
            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    getScroll();
                }
            });

            // Called from onCreate on the UI thread, so it runs at once and then reposts itself
            // every second until onDestroy. It acts only while the player is playing.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (genericMediaPlayer != null && genericMediaPlayer.isPlaying())
                    {
                        // Position in seconds, matching the seek bar's max set in Prepare.
                        int mCurrentPosition = genericMediaPlayer.getCurrentPosition() / 1000;
                        mSeekBar.setProgress(mCurrentPosition);
                        // When the counter has passed 60, the text moves one step; after that, a
                        // step comes every 61 playing seconds.
                        if (scrollSec > 60)
                        {
                            scrollSec = 0;
                            scrollView.scrollBy(0, (int) scroll);
                        }
                        scrollSec++;
                        // Fills the message view, which onCreate hides.
                        textView.setText(scrollSec + " / " + scroll);
                    }
                    mHandler.postDelayed(this, 1000);
                }
            });
            ibRate = findViewById(R.id.ibRate);
            ibRate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    launchMarket();
                }
            });

            // Runs after every view above is found, since Prepare sets their visibility and text.
            Prepare();
            checkAndRequestPermissions();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, "Oops something goes wrong. " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Removes the per-second tick and any pending completion rebuild, so neither runs on a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        if (genericMediaPlayer != null)
            genericMediaPlayer.release();
        genericMediaPlayer = null;
        super.onDestroy();
    }

    /**
     * Brings the screen to the current acton: text, title, play or download button, and a fresh
     * player whose length sets the seek bar max. It then recomputes the scroll step. Any error is
     * only shown as a toast.
     */
    private void Prepare()
    {
        try
        {
            boolean isFileExist = true;
            // For Stuti and Thal, isFileExist is set false when the cached file named filename is
            // missing.
            switch (acton)
            {
                case Aarti:
                {
                    textViewGC.setText(R.string.aarti);
                    ibPlay.setVisibility(View.VISIBLE);
                    isFileExist = true;
                    getSupportActionBar().setTitle(R.string.app_name);
                }
                break;
                case Stuti:
                {
                    textViewGC.setText(R.string.stuti);
                    // With filename empty or still a default name that was never downloaded, the
                    // file is missing and download is offered.
                    File file = new File(this.getApplication().getCacheDir(), filename + ".mp3");
                    if (file.exists())
                    {
                        ibPlay.setVisibility(View.VISIBLE);
                        ibDownload.setVisibility(View.GONE);
                    }
                    else
                    {
                        isFileExist = false;
                        ibPlay.setVisibility(View.GONE);
                        ibDownload.setVisibility(View.VISIBLE);

                    }
                    getSupportActionBar().setTitle(R.string.app_name_stuti);
                }
                break;
                case Thal:
                {
                    textViewGC.setText(R.string.thaal);
                    ibPlay.setVisibility(View.INVISIBLE);
                    File file = new File(this.getApplication().getCacheDir(), filename + ".mp3");
                    if (file.exists())
                    {
                        ibPlay.setVisibility(View.VISIBLE);
                        ibDownload.setVisibility(View.GONE);
                    }
                    else
                    {
                        isFileExist = false;
                        ibPlay.setVisibility(View.GONE);
                        ibDownload.setVisibility(View.VISIBLE);
                    }
                    getSupportActionBar().setTitle(R.string.app_name_thal);
                }
                break;
            }

            // The old player is released. After this block genericMediaPlayer is always null, so
            // a new player is built below whenever the file exists.
            if (genericMediaPlayer != null)
            {
                if (genericMediaPlayer.isPlaying())
                    genericMediaPlayer.stop();
                genericMediaPlayer.release();
                genericMediaPlayer = null;
            }

            if (genericMediaPlayer == null)
            {
                if (!isFileExist)
                {
                    ibPlay.setVisibility(View.GONE);
                    ibDownload.setVisibility(View.VISIBLE);
                    getScroll();
                    return;
                }

                // The Stuti and Thal branches do the same thing; only the bundled Aarti track
                // takes the else path.
                if (acton == Act.Thal)
                {
                    genericMediaPlayer = new MediaPlayer();
                    FileInputStream stream = new FileInputStream(new File(this.getApplication().getCacheDir().getPath() + "/" + filename + ".mp3"));
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // so the stream is closed before prepare.
                    genericMediaPlayer.setDataSource(stream.getFD());
                    stream.close();
                    genericMediaPlayer.prepare();
                }
                else if (acton == Act.Stuti)
                {
                    genericMediaPlayer = new MediaPlayer();
                    FileInputStream stream = new FileInputStream(new File(this.getApplication().getCacheDir().getPath() + "/" + filename + ".mp3"));
                    genericMediaPlayer.setDataSource(stream.getFD());
                    stream.close();
                    genericMediaPlayer.prepare();
                }
                else
                {
                    // create returns an already prepared player for the raw resource, so prepare
                    // is not called here.
                    genericMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.aarti_96);
                }
                ibPlay.setVisibility(View.VISIBLE);
                ibDownload.setVisibility(View.GONE);

                genericMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer)
                    {
                        // After a one-second pause the finished player is replaced by a fresh one
                        // at position zero, with the play icon back.
                        mHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Skipped when play or the menu built a new player in the pause.
                                if (genericMediaPlayer == mediaPlayer)
                                    Prepare();
                            }
                        }, 1000);
                    }
                });

                ibPlay.setImageResource(R.drawable.ic_play_circle_outline_black_48dp);
                genericMediaPlayer.setScreenOnWhilePlaying(true);
                mSeekBar.setProgress(0);
                // A duration of 200,000 ms gives a seek bar max of 200 seconds.
                maxPlayback = genericMediaPlayer.getDuration();
                mSeekBar.setMax(maxPlayback/1000);
            }
            else
            {
                if (genericMediaPlayer.isPlaying())
                    genericMediaPlayer.stop();
                genericMediaPlayer.release();
                genericMediaPlayer = null;
                ibPlay.setImageResource(R.drawable.ic_play_circle_outline_black_48dp);
                mSeekBar.setProgress(0);
            }
            getScroll();
        }
        catch (Exception e)
        {
            Toast.makeText(this, "Oops something goes wrong. " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Derives the pixels per scroll step: the text height beyond the visible area, divided by the
     * track length in whole minutes from the seek bar max. For example, a 3000 px text in a 1000
     * px view with a 300 s track gives 2000 / 5 = 400 px per step. It resets the tick counter.
     */
    private void getScroll()
    {
        double tobeScroll = scrollView.getChildAt(0).getHeight();
        // mSeekBar.getMax() / 60 is integer division, so a 150 s track counts as 2 minutes.
        scroll = (tobeScroll - scrollView.getHeight()) / (mSeekBar.getMax() / 60);
        scrollSec = -60;
    }

    /**
     * Opens the store page for this package through a market: link, and shows a toast when no app
     * can handle it.
     */
    private void launchMarket()
    {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(myAppLinkToMarket);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // action with ID action_aartis was selected
            case R.id.action_aartis:
                // filename is left unchanged here, since the Aarti track comes from resources.
                acton = Act.Aarti;
                Prepare();
                break;
            // action with ID action_stutis was selected
            case R.id.action_stutis:
                acton = Act.Stuti;
                // The file name saved by the last download, or the default base name when there
                // was none.
                filename = settings.getString(acton.name(), "stuti_96");
                Prepare();
                break;
            case R.id.action_thals:
                acton = Act.Thal;
                filename = settings.getString(acton.name(), "thaal_96");
                Prepare();
                break;
            // Other items, such as home, set the section back to Aarti without calling Prepare,
            // then go to the default handling.
            default:
                acton = Act.Aarti;
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Only asks on Android 6.0 and up, where storage permission is granted at run time; the answer
     * comes to onRequestPermissionsResult. It always returns true.
     */
    private boolean checkAndRequestPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if ((!mmPerm.checkReadStoragePermission()))
                mmPerm.requestPermissionForReadStorage();
        return true;
    }

    /**
     * Each granted answer is ignored and each denial only shows a toast. The download case also
     * calls an internet check whose result is not used.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {

        switch (requestCode)
        {
            // This code comes from the download button. On denial only a toast is shown; nothing is
            // asked again here.
            case MarshMallowPermission.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BY_LOAD_PROFILE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                }
                else
                {
                    Toast.makeText(this, "To download content internet and storage permission needed." +
                            " Please enable it on settings.", Toast.LENGTH_SHORT).show();
                    mmPerm.checkPermissionForINTERNET();
                }
            }
            break;
            case MarshMallowPermission.ReadStorage_PERMISSION_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                }
                else
                {
                    Toast.makeText(this, "To download content internet and storage permission needed." +
                            " Please enable it on settings.", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case MarshMallowPermission.INTERNET_PERMISSION_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                }
                else
                {
                    Toast.makeText(this, "To download content internet and storage permission needed." +
                            " Please enable it on settings.", Toast.LENGTH_SHORT).show();
                }
            }
            break;

        }
    }

}
