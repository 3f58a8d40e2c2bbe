/*
 * Shows an update prompt in a dialog-sized activity and offers three actions: download the APK in
 * the app, open the link in a browser, or leave. The in-app path runs DownloadFileAsync. Its
 * onPreExecute shows the managed progress dialog that onCreateDialog builds, doInBackground
 * streams the file to disk and launches the package installer, and onProgressUpdate and
 * onPostExecute update and close that dialog on the UI thread. The link and the mode come from the
 * launching intent in onCreate, so the buttons depend on onCreate having run first. In "force"
 * mode, leaving the screen also finishes the activities below it that share its task affinity.
 */
package garvidor.companyapp.training.Base_Partion.Main.Dialog;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import garvidor.companyapp.training.Base_Partion.Act_ShowPic_adpter;
import garvidor.companyapp.training.Base_Partion.Act_VideoPlayer;
import garvidor.companyapp.training.Component.ClsSharedPreference;
import garvidor.companyapp.training.Component.Global;
import garvidor.companyapp.training.Component.RichText;
import garvidor.companyapp.training.R;

public class Dialog_NewVersion extends AppCompatActivity {

    /**
     * Id passed to showDialog and dismissDialog. onCreateDialog builds the progress dialog only
     * for this value and returns null for any other id.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0; //set a integer to define what type of dialog i want to show later.
    /**
     * Holds this activity itself, set in onCreate. The nested task and the rich-text listener read
     * it through getContInst.
     */
    private Context contInst;
    /**
     * link_app is the download address from the intent extra, and the browser button may rewrite
     * it by adding a scheme. updatetext is the rich text shown in tvUpdate.
     */
    private String link_app, version_app, updatetext;
    @BindView(R.id.tvUpdate)
    public RichText tvUpdate;
    /**
     * Assigned by onCreateDialog when the progress dialog is first shown. onProgressUpdate reads
     * it, so it stays null until onPreExecute has run.
     */
    private ProgressDialog mProgressDialog;
    private ClsSharedPreference sharedPreferences;
    /**
     * Update mode from the "type" extra. It is never null after onCreate because a missing extra
     * becomes an empty string, and only "force" changes what back does.
     */
    private String type;

    /**
     * Opens the system installer for filepath and file_name joined with a slash. It is reached
     * through the static installApk.
     */
    private void doInstall(String filepath, String file_name) {
        Intent intent;
        Uri uri;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            intent = new Intent(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(contInst, "garvidor.companyapp.akhavan.provider", new File(filepath + "/" + file_name));
        } else {
            intent = new Intent(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(new File(filepath + "/" + file_name));
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        contInst.startActivity(intent);
    }

    /**
     * Returns false at the first permission that is not granted. Below API 23 (M), or when context
     * or permissions is null, it returns true without checking, since runtime grants exist only
     * from M on.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Downloads from the URL given to execute. It returns null on success or the exception text on
     * failure, and onPostExecute uses that value as the failure flag.
     */
    public class DownloadFileAsync extends AsyncTask<String, String, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        /* downloading the apk into the app's storage directory and opening the installer */
        @Override
        public String doInBackground(String... aurl) {
            int count;
            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // Length from the response header, which is the divisor for the percentage
                // computed in the loop.
                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                // The target folder comes from Global's provider. mkdirs creates any missing
                // parent folders and does no harm if they already exist.
                String filePath = Global.getProviderFindFile().getPathEnviroment().toString();
                File newFile = new File(filePath);
                newFile.mkdirs();
                File file = new File(newFile, "akhavan.apk");

                // Every download reuses the same fixed file name, so an earlier copy is removed
                // before writing.
                if (file.exists()) file.delete();

                //create a new file, specifying the path, and the filename which we want to save the file as.
                FileOutputStream fos = new FileOutputStream(file);
                InputStream is = conexion.getInputStream();
                // Reads in 1024-byte chunks. count is the number of bytes actually filled, which
                // can be fewer than 1024.
                byte data[] = new byte[1024];
                long total = 0;

                while ((count = is.read(data)) != -1) {
                    total += count;

                    // Percentage so far, computed in long before narrowing to int: 512000 of
                    // 2048000 bytes gives 51200000 / 2048000 = 25. Because total is a long,
                    // total*100 does not overflow int for files above about 21 MB.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    fos.write(data, 0, count);
                }

                // Both streams are closed before the installer is launched, so the file is
                // complete on disk.
                fos.flush();
                fos.close();
                is.close();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Same URI choice as in doInstall. setFlags replaces all flags, so from N on only
                // the read grant is set, and below N only NEW_TASK is set.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(FileProvider.getUriForFile(getContInst(Dialog_NewVersion.this), "garvidor.companyapp.akhavan.provider", file), "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(intent);
            } catch (Exception e) {
                // Any exception from connecting, writing or building the URI ends up here as the
                // returned error text.
                return e.toString();
            }
            return null;
        }

        //change the value of the progress dialog
        @Override
        public void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            // Runs on the UI thread and parses back the percentage string built in doInBackground
            // for the bar's default 0 to 100 range.
            getProgressDialog(Dialog_NewVersion.this).setProgress(Integer.parseInt(progress[0]));
        }

        //dismiss the dialog when the file has been downloaded, or tell the user that the download failed
        @Override
        public void onPostExecute(String error) {
            // Closes the dialog whether the download succeeded or not. A non-null error also shows
            // a toast.
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);

            if (error != null)
                Toast.makeText(contInst, "دانلود انجام نشد", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes this activity. In force mode, finishAffinity also finishes
        // the activities beneath it in the task that share its affinity.
        if (type.equals("force"))
            finishAffinity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_app);
        // The width fills the screen and the height wraps the content, which gives a dialog-like
        // window. The next call keeps outside touches from closing it.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setFinishOnTouchOutside(false);
        // Binds tvUpdate and the click handlers. It must run after setContentView and before
        // tvUpdate is used.
        ButterKnife.bind(this);

        contInst = this;
        link_app = getIntent().getStringExtra("link_app");
        version_app = getIntent().getStringExtra("version_app");
        type = getIntent().getStringExtra("type");
        // This default keeps the equals call in onBackPressed from running on null.
        if (type == null)
            type = "";
        sharedPreferences = new ClsSharedPreference(contInst);
        updatetext = sharedPreferences.getVERSION_TEXT();

        // The clicked entry i picks the target. An entry containing the video marker opens the
        // player with the marker removed, so "ThisIsVideoclip.mp4" becomes "clip.mp4". Any other
        // entry opens the image viewer at position i with the whole list.
        tvUpdate.setRichText(updatetext, new RichText.OnRichTextImageClickListener() {
            @Override
            public void imageClicked(List<String> imageUrls, int i) {
                // Copied into an ArrayList because putStringArrayListExtra accepts only that type.
                ArrayList<String> img_urls = new ArrayList<>();
                for (int j = 0; j < imageUrls.size(); j++) {
                    img_urls.add(imageUrls.get(j));
                }
                if (imageUrls.get(i).contains("ThisIsVideo")) {
                    Intent intentVideo = new Intent(getContInst(Dialog_NewVersion.this), Act_VideoPlayer.class);
                    intentVideo.putExtra("file_name", imageUrls.get(i).replace("ThisIsVideo", ""));
                    intentVideo.putExtra("type", "online");
                    startActivity(intentVideo);
                } else {
                    Intent intentImg = new Intent(getContInst(Dialog_NewVersion.this), Act_ShowPic_adpter.class);
                    intentImg.putExtra("img_count", imageUrls.size());
                    intentImg.putExtra("img_position", i);
                    intentImg.putStringArrayListExtra("img_url", img_urls);
                    startActivity(intentImg);
                }
            }
        });
        String[] REQUIRED_PERMISSIONS = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.REQUEST_INSTALL_PACKAGES};

        // If any one permission is missing, all four are requested together with request code 1.
        if (!hasPermissions(this, REQUIRED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 1);
        }
        // The portrait lock is applied only below Android 8.0 (O).
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * This static accessor and the next let the inner task and the listener reach instance state
     * through an explicit instance.
     */
    public static Context getContInst(Dialog_NewVersion instance) {
        return instance.contInst;
    }

    public static ProgressDialog getProgressDialog(Dialog_NewVersion instance) {
        return instance.mProgressDialog;
    }

    public static void installApk(Dialog_NewVersion i, String filepath, String file_name) {
        i.doInstall(filepath, file_name);
    }

    @Override
    /* creating the downloading progress dialog */
    public Dialog onCreateDialog(int id) {
        // Activity.showDialog calls this only the first time for an id and reuses the result
        // afterwards, so later downloads keep the same mProgressDialog. Because it is not
        // cancelable, the back key cannot dismiss it during a download.
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("در حال دانلود ...");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    @OnClick(R.id.tvGetApp)
    public void tvGetApp() {
        // Each click starts a new task, and its result is handled in onPostExecute.
        new DownloadFileAsync().execute(link_app);
    }

    @OnClick(R.id.tvGetApp_explorer)
    public void tvGetApp_explorer() {
        if (!(link_app.startsWith("http://") || link_app.startsWith("https://")))
            link_app = "http://" + link_app;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link_app));
        startActivity(i);
    }

    @OnClick(R.id.tvNotdl)
    public void tvNotdl() {
        // Goes through onBackPressed so that force mode also clears the task from this button.
        onBackPressed();
    }

}
