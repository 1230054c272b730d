/*
 * Parses one PNG map chunk into the map model, then tells the calling activity to redraw. Since it
 * implements ThreadedAsyncTask, performOperation does the model update, and handleOperationResult
 * closes the stream and sends the refresh.
 */
package com.brimevio.valor;

import ar.com.hjg.pngj.PngReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MapImageParserTask implements ThreadedAsyncTask {

	Coordinate imageOrigin;
	PngReader imageData;
	InputStream stream;
	PMActivity callingActivity;
	long time;
	
	public MapImageParserTask(Coordinate origin, InputStream image, long imageTime, PMActivity callingActivity) {
		imageOrigin = origin;
		stream = image;
		// The PNG reader is opened on the stream here, so the stream must stay open until
		// handleOperationResult closes it.
		imageData = new PngReader(image, null);
		time = imageTime;
		this.callingActivity = callingActivity;
	}
	
	@Override
	public Priority priority() {
		return Priority.HIGH;
	}

	@Override
	public String taskId() {
		// The hash code keeps the id distinct for two tasks with the same origin.
		return hashCode() + imageOrigin.toString();
	}

	@Override
	public void performOperation() {
		ValorApplication.getApplication().getDataSource().mMapModel
			.updateModelsForImageChunk(imageOrigin, imageData, time);

	}

	@Override
	public void handleOperationResult() {
		try {
			stream.close();

		} catch(IOException ex) {
			ex.printStackTrace();
		}
		// Builds a fake connection result whose REFRESH_SCREEN body makes the activity redraw
		// without any network call.
		HashMap<String, Object> spoofResult = new HashMap<String, Object>();
		HashMap<String, Object> body = new HashMap<String, Object>();
		
		body.put("REFRESH_SCREEN", true);
		
		spoofResult.put("body", body);
		
		callingActivity.connectionAction(spoofResult, true);

	}
}
