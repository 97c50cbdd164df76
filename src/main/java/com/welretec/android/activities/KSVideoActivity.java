/*
 * Plays a video file full screen in a VideoView with a media controller. The KSFile comes from the
 * launching intent's "file" extra on first creation and from saved state afterwards. It is written
 * back in onSaveInstanceState, so the same file loads again after recreation. If the player
 * reports an error, the URL is handed to an external viewer and this screen closes.
 */
package com.welretec.android.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.welretec.android.R;
import com.welretec.android.models.KSFile;
import com.welretec.android.utils.KSUtils;

public class KSVideoActivity extends KSSherlockFragmentActivity {
    public KSFile file;
    public VideoView videoView;
    public MediaController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_video);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (savedInstanceState == null) {
            // The intent must carry extras here; if the "file" key is absent, file stays null and
            // no player is set up.
            file = extras.getParcelable("file");
        } else {
            file = savedInstanceState.getParcelable("file");
        }

        if (file != null) {
            videoView = (VideoView)findViewById(R.id.video_view);
            // The same getVideoWatchMobile URL feeds both this player and the external fallback.
            videoView.setVideoURI(Uri.parse(file.getVideoWatchMobile()));
            controller = new MediaController(this);
            controller.setMediaPlayer(videoView);
            videoView.setMediaController(controller);
            videoView.requestFocus();
            videoView.start();
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Fall back to an external viewer when playback fails
                    Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(file.getVideoWatchMobile()));
                    startActivity(videoIntent);
                    KSVideoActivity.this.finish();
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own and does not fall through to a completion listener.
                    return true;
                }
            });
        }
        // Recorded on every creation, including recreation and the case where file is null and
        // nothing plays.
        KSUtils.recordEvent(R.string.km_play_video, getApplicationContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("file", file);
        super.onSaveInstanceState(outState);
    }
}
