package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.StationInfoModel;

public class SollavoApplication extends Application
{
	private static Context appContext;

	public static Context getAppContext()
	{
		return appContext;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first, before anything below that may call getAppContext.
		appContext = getApplicationContext();
		// No native image library ships with the app, so images are pooled in Java memory and
		// resized by the Java transcoder.
		ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
				.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
				.build();
		// Must run before any drawee view, such as RatioImageView, is inflated.
		Fresco.initialize(this, config);
		ConnectionListener.getInstatnce(this).start(1000);
		// The app plays its own station.
		SollavoDataStore.getInstance().setCurrentStationName(getString(R.string.app_name));
		SollavoDataStore.getInstance().setCurrentStationInfo(
				new StationInfoModel(R.drawable.ic_launcher, getString(R.string.station_strapline)));
	}
}
