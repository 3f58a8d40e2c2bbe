/*
 * Plays the video whose URI string comes in the Intent extra file_name, in a VideoView with the
 * standard play, pause and seek controls. Playback is asked for as soon as the screen is created.
 */
package garvidor.companyapp.training.Base_Partion;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import garvidor.companyapp.training.R;

/* plays the video of the extra file_name, streamed from its URL */
public class Act_VideoPlayer extends AppCompatActivity {

    @BindView(R.id.vvVideo)
    public VideoView vvVideo;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_player);
        ButterKnife.bind(this);

        // The MediaController attaches its controls to the video view.
        vvVideo.setMediaController(new MediaController(this));
        vvVideo.setVideoURI(Uri.parse(getIntent().getStringExtra("file_name")));
        // Playback is requested right away; the VideoView begins once the stream is prepared.
        vvVideo.start();
    }
}
