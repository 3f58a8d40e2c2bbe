/*
 * Entry screen that, when its Intent carries an update link, stores the release notes and opens
 * one of two update screens, passing on the link, version and type. Without link_app it only
 * records itself as the current instance.
 */
package garvidor.companyapp.training.Base_Partion.Main.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import garvidor.companyapp.training.Base_Partion.Main.Dialog.Dialog_NewVersion;
import garvidor.companyapp.training.Base_Partion.Main.Dialog.Dialog_UpdateApp;
import garvidor.companyapp.training.Component.ClsSharedPreference;

public class Act_Main extends AppCompatActivity {

    /**
     * Set in every onCreate, so getInstance hands out the most recently created Act_Main.
     */
    private static Act_Main instance;

    public static Act_Main getInstance() {
        return instance;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /* opened with an update in its Intent, it keeps the notes and opens the update screen */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before the early return, so a plain start also becomes the instance.
        instance = this;
        Intent intent = getIntent();
        if (intent.getStringExtra("link_app") == null)
            return;
        new ClsSharedPreference(this).setVERSION_TEXT(intent.getStringExtra("version_text"));
        // Only whether the type extra exists matters here: any value, the empty string included,
        // opens Dialog_NewVersion, and no extra opens Dialog_UpdateApp.
        Intent intentUpdate = new Intent(this, intent.hasExtra("type") ? Dialog_NewVersion.class : Dialog_UpdateApp.class);
        intentUpdate.putExtra("link_app", intent.getStringExtra("link_app"));
        intentUpdate.putExtra("version_app", intent.getStringExtra("version_app"));
        // The type extra is forwarded even when absent, as a null value.
        intentUpdate.putExtra("type", intent.getStringExtra("type"));
        startActivity(intentUpdate);
    }
}
