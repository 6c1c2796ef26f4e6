/*
 * Hosts an EditPictureView for cropping and rotating one picture. The picture path and paper type
 * come from intent extras, and the rate defaults to "4x6" when no type is given. The cut, done and
 * rotate buttons drive the view. When the view reports a finished save, the activity returns the
 * saved file as a file URI with RESULT_OK, or returns RESULT_CANCELED if there is no path, and
 * then finishes. onCreate also starts a background HandlerThread, which onDestroy stops.
 */
package com.vallenor.mobile.lck.consumer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.util.images.BaseRect;
import com.vallenor.mobile.util.images.EditPictureFeedBack;
import com.vallenor.mobile.util.images.EditPictureView;
import com.vallenor.mobile.util.images.PictureEditData;
import com.vallenor.mobile.util.images.PictureEditTool;

import java.io.File;

public class EditActivity extends Activity implements View.OnClickListener{

	/**
	 * Bound to the looper of the HandlerThread started in setHandler.
	 */
	public Handler workinghandler;

	public Handler han;
	/**
	 * Intent extra keys that ini reads for the picture path and paper type.
	 */
	final String EDIT_PICTURE_PATH_KEY= "EDIT_PICTURE_PATH_KEY";
	final String EDIT_PICTURE_PAPER_TYPE_KEY= "EDIT_PICTURE_PAPER_TYPE_KEY";
	final String EDIT_PICTURE_PAPER_SAVE_PATH_KEY= "EDIT_PICTURE_PAPER_SAVE_PATH_KEY";

	/**
	 * Set to true only when the intent carries a picture path.
	 */
	boolean needResulte;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The working thread and handlers are created before the layout is inflated.
		setHandler();
		setContentView(R.layout.activity_edit_picture);

		ini();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Quitting the looper ends the HandlerThread.
		workinghandler.getLooper().quit();
		workinghandler = null;
	}

	EditPictureView editView ;
	private void ini(){
		editView = (EditPictureView) findViewById(R.id.edit_panel);
		editView.setFeedBack(new EditPictureFeedBack() {

			// A null path means the save produced nothing, so the caller gets RESULT_CANCELED;
			// either way the activity finishes.
			public void onSaveFinished(String path) {
				if(path == null ){
					EditActivity.this.setResult(RESULT_CANCELED);
				}
				else{
					Intent result = new Intent();
					Uri uri = Uri.fromFile(new File(path));
					result.setData(uri);
					EditActivity.this.setResult(RESULT_OK,result);
				}
				EditActivity.this.finish();
			}

			@Override
			public boolean onSaveFinished(String orig, String path) {
				if(path == null ){
					EditActivity.this.setResult(RESULT_CANCELED);
					EditActivity.this.finish();
					return false;
				}else{
					Intent result = new Intent();
					Uri uri = Uri.fromFile(new File(path));
					result.setData(uri);
					EditActivity.this.setResult(RESULT_OK,result);
					EditActivity.this.finish();
					return true;
				}

			}
		}
		);

		Intent in = getIntent();
		String path = in.getStringExtra(EDIT_PICTURE_PATH_KEY);
		String rate = in.getStringExtra(EDIT_PICTURE_PAPER_TYPE_KEY);
		if(rate == null){
			editView.setRate("4x6");
		}
		else{
			editView.setRate(rate);
		}

        if( path != null){
        	needResulte = true;
        }

        // setContent is called even when the path extra is null.
        editView.setContent(path);


		findViewById(R.id.edit_cut).setOnClickListener(this);
		findViewById(R.id.edit_done).setOnClickListener(this);
		findViewById(R.id.edit_rotate).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.edit_done:
			// When isInDomain holds, the display is first set to the computed cutting rect (with
			// false, where the cut button passes true) before saving; the result arrives through
			// the feedback callbacks.
			if(editView.isInDomain()){
				PictureEditTool editT =  new PictureEditTool();
				PictureEditData editD = editView.getPictureEditData();
				BaseRect rect = editT.getCuttingRect(editD);
				editView.setDisplayRect(rect, false);
			}
			editView.savePicture();
			break;
		case R.id.edit_cut:
			// Sets the display to the cutting rect derived from the current edit data.
			PictureEditTool editTool =  new PictureEditTool();
			PictureEditData editData = editView.getPictureEditData();
			BaseRect rect = editTool.getCuttingRect(editData);
			editView.setDisplayRect(rect, true);
			break;
		case R.id.edit_rotate:
			editView.rotate();
			break;
		}
	}


	/**
	 * Builds a GET_CONTENT crop request for the image with aspect 2:1 and 400x800 output, written
	 * back to the same URI as JPEG, and started with request code 0.
	 */
	private void sysCrop(String path){
		Uri uri = Uri.parse(path);
		//for crop
		Intent intent = new Intent("android.intent.action.GET_CONTENT",null);
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 800);
		intent.putExtra("scale", true);
		intent.putExtra("output", uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, 0);
	}

	/**
	 * Starts the named HandlerThread, binds workinghandler to its looper, and creates han on the
	 * calling thread's looper.
	 */
	private void setHandler(){
		HandlerThread workingThread = new HandlerThread("EditActivityWorkingThread");
	    workingThread.start();
	    workinghandler = new Handler(workingThread.getLooper());

	    han = new Handler(){
			@Override
			public void handleMessage(Message msg){
				int what = msg.what;
			}
		};

	}





}
