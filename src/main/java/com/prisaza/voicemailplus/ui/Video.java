package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.and.R;

/**
 * Plays the video message whose file LargePlayer put in AppConfig.video.
 */
public final class Video extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		VideoView vv = (VideoView) findViewById(R.id.videoview);
		vv.setMediaController(new MediaController(this));
		vv.setVideoPath(AppConfig.video);
		vv.start();
	}
}
