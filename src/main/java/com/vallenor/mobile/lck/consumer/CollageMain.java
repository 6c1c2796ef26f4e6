/*
 * Shows the photos in the application's print-order list in a PictureCardView collage and lets the
 * user change its background template, its layout, each photo's position and rotation, and each
 * photo's content through EditActivity. The template list is read from assets on a worker thread,
 * which then sends INIT_VIEW to mHandler; the main thread builds the template strip, selects the
 * first template and dismisses the progress dialog. Each change is first recorded in undoUtil, and
 * undoing a background change re-highlights that template in the strip. Printing renders the
 * collage to a JPEG, replaces the whole print-order list with that single image and hands it to
 * UploadPhotos.
 */
package com.vallenor.mobile.lck.consumer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.adapter.CollageTemplateAdapter;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.lck.view.MyHorizontialListView;
import com.vallenor.mobile.util.images.CLCollageUndoUtil;
import com.vallenor.mobile.util.images.EditPictureFeedBack;
import com.vallenor.mobile.util.images.PictureCardView;
import com.vallenor.mobile.util.images.PictureLayer;
import com.vallenor.mobile.util.images.PictureLayerData;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.layout.TempLates;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 拼贴制作: lays out the 1 to 5 photos picked in FolderList/ImageList (the print-order list of
 * ConsumerApplication) in a PictureCardView, on a collage template, and prints the rendered collage.
 */
public class CollageMain extends Activity {
	/**
	 * The only message code mHandler handles; the loader thread sends it once templateList is
	 * filled.
	 */
	private final int INIT_VIEW = 8; // Initializer Main View
	private final int MAX_PICTURES = 5;
	/**
	 * Request code for EditActivity; onActivityResult acts only on results that carry it.
	 */
	private final int EDIT_PICTURE = 1; // Edit the clicked photo
	private ProgressDialog progressDialog;
	private ConsumerApplication conSumerApp;
	private SharedPreferences settings;
	private PictureCardView collageView;
	private CLCollageUndoUtil undoUtil;
	private MyHorizontialListView hlvTemplateCatelog;
	private CollageTemplateAdapter templateAdapter;
	private ArrayList<PhotoLayout> templateList;
	/**
	 * Stays -1 until the first template is selected, and printCollage does nothing while it is -1.
	 */
	private int templateIndex = -1;
	private PopupWindow popLayouts;
	/**
	 * The path returned by CMD_EDIT, kept so that onActivityResult can find the layer showing the
	 * same file.
	 */
	private String editingPath;
	private Handler mHandler;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collage_main);
		conSumerApp = ((ConsumerApplication) getApplication());
		settings = getSharedPreferences("default_settings", Context.MODE_PRIVATE);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		// The dialog cannot be cancelled; it stays up until INIT_VIEW is handled or the activity
		// pauses.
		progressDialog.show();

		collageView = (PictureCardView) findViewById(R.id.collageLayoutView);
		collageView.setIconsOnPic(new int[5], new PictureCardView.OnItem_PasetIconsClickListener() {
			@Override
			public boolean onIconCliced(PictureLayer layer, int mid) {
				return false;
			}
		}, 0);
		// The bar is inflated without a parent and passed to the collage view as its popup; both
		// of its buttons go to onControlBarClick.
		View controlBar = LayoutInflater.from(this).inflate(R.layout.edit_collage_controle_bar, null);
		controlBar.findViewById(R.id.edit_collage_edit).setOnClickListener(onControlBarClick);
		controlBar.findViewById(R.id.edit_collage_rotate).setOnClickListener(onControlBarClick);
		collageView.setPopUpView(controlBar);

		undoUtil = new CLCollageUndoUtil(collageView);
		// The undo history is bound to this collage view and capped at the count in the
		// collage_undo_maximum resource.
		undoUtil.setMaximum(getResources().getInteger(R.integer.collage_undo_maximum));
		undoUtil.setUndoCallBack(new CLCollageUndoUtil.IUndoCallBack() {
			@Override
			public void onUndo(int undo_id, Object ob) {
				// Only background changes need the strip updated here; the recorded object is
				// looked up in templateList, so indexOf gives its strip position, or -1 if it is
				// not in the list.
				if (undo_id == CLCollageUndoUtil.UNDO_BG) {
					selectTemplate(templateList.indexOf(ob));
				}
			}
		});
		collageView.setSwapStart(new PictureCardView.SwapStart() {
			@Override
			public void onSwapStart(int a, int b, boolean undo) {
				// Swaps replayed by an undo are not recorded again; otherwise each undo would push
				// a fresh entry.
				if (!undo) {
					undoUtil.changeSwap(collageView.getPictureData(a), collageView.getPictureData(b));
				}
			}
		});
		collageView.setRollBack(new PictureCardView.Rollback() {
			@Override
			public void onSaveData(PictureLayerData data, PictureCardView view) {
				// Each saved move or rotation of a layer stores that layer's data as an undo step.
				undoUtil.changeMoveRotate(data);
			}
		});

		// The photo paths are passed in the order of the print-order list, so onResume can treat
		// any entries past the current picture count as new picks.
		List<PrintOrderInfo> infos = conSumerApp.getPrintOrderInfos();
		String[] pics = new String[infos.size()];
		for (int i = 0; i < pics.length; i++) {
			pics[i] = infos.get(i).getPrintOrder().path;
		}
		collageView.setPictures(pics);

		hlvTemplateCatelog = (MyHorizontialListView) findViewById(R.id.hlvTemplateCatelog);
		// The handler is created on the main thread, so both INIT_VIEW handling and the upload
		// posted by printCollage run on the UI thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case INIT_VIEW:
					templateAdapter = new CollageTemplateAdapter(CollageMain.this, templateList);
					hlvTemplateCatelog.setAdapter(templateAdapter);
					hlvTemplateCatelog.setOnItemClickListener(templateItemClick);
					// With no templates, nothing is selected, templateIndex stays -1 and printing
					// stays disabled, but the dialog is still dismissed.
					if (templateList.size() > 0) {
						selectTemplate(0);
						collageView.setTemplate(templateList.get(0));
					}
					progressDialog.dismiss();
					break;
				}
			}
		};
		// Asset reading runs off the UI thread; templateList is assigned before the message is
		// sent, so the handler sees the full list.
		new Thread() {
			public void run() {
				// 拼贴的背景模板 (template group 3)
				ArrayList<PhotoLayout> list = new ArrayList<PhotoLayout>();
				TempLates lyts = AssetsSaver.getInstance().getPhotoLayouts(CollageMain.this,
						AssetsSaver.FOLDER_GALLAGE);
				// All template groups are flattened into one list, so a strip position is an index
				// into templateList.
				for (int i = 0; i < lyts.getSize(); i++) {
					list.addAll(lyts.get(i).layouts);
				}
				templateList = list;
				mHandler.sendEmptyMessage(INIT_VIEW);
			}
		}.start();
	}

	/**
	 * Only the index and the strip highlight change; callers that also need the collage redrawn
	 * call setTemplate themselves.
	 */
	private void selectTemplate(int position) {
		templateIndex = position;
		templateAdapter.setSelectedItem(position);
		templateAdapter.notifyDataSetChanged();
	}

	private OnItemClickListener templateItemClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Tapping the template that is already selected adds no undo step and changes nothing.
			if (position == templateIndex) {
				return;
			}
			// Records the outgoing template, every picture's data and the old index before
			// switching, so an undo can restore the previous look.
			undoUtil.changeTemplate(templateList.get(templateIndex), collageView.getAllPictureData(), templateIndex);
			selectTemplate(position);
			collageView.setTemplate(templateList.get(position));
		}
	};

	/**
	 * Layout models for the current number of photos
	 */
	private OnItemClickListener layoutItemClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			popLayouts.dismiss();
			// Picking the layout already in use is ignored, so it adds no undo step.
			if (position != collageView.getCurrentLayoutIndex()) {
				undoUtil.changeLayout(collageView.getCurrentLayoutIndex(), collageView.getAllPictureData());
				collageView.resetLayout(position, false, true);
			}
		}
	};

	private View.OnClickListener onControlBarClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.edit_collage_rotate:
				collageView.cmd(PictureCardView.CMD_ROTATE);
				break;
			case R.id.edit_collage_edit:
				// CMD_EDIT returns the path of the photo that has focus; the action bar is closed
				// before EditActivity opens over it.
				editingPath = (String) collageView.cmd(PictureCardView.CMD_EDIT);
				collageView.dismissActionBar();
				Intent iEdit = new Intent(CollageMain.this, EditActivity.class);
				iEdit.putExtra("EDIT_PICTURE_PATH_KEY", editingPath);
				startActivityForResult(iEdit, EDIT_PICTURE);
				break;
			}
		}
	};

	/**
	 * Dispatches this screen's buttons by their view id.
	 */
	public void imageButtonClick(View v) {
		switch (v.getId()) {
		case R.id.ibtnHome:
			onBackPressed();
			break;
		case R.id.ibtnUndo:
			undoUtil.undo();
			break;
		case R.id.ibtnAddImages:
			// More photos can be added only while fewer than five are shown; the make flag set
			// here is cleared again in onResume.
			if (collageView.getPictureAmount() >= MAX_PICTURES) {
				Toast.makeText(this, R.string.at_most_5, Toast.LENGTH_SHORT).show();
			} else {
				conSumerApp.setIsMake(true);
				startActivity(new Intent(this, FolderList.class));
			}
			break;
		case R.id.btnChange:
			showLayouts();
			break;
		case R.id.rChangeBackground:
			hlvTemplateCatelog.setVisibility(hlvTemplateCatelog.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			break;
		case R.id.ibtnPrint:
			printCollage();
			break;
		}
	}

	private void showLayouts() {
		int[] models = collageView.getLayoutModel();
		// When the view offers no layout models, no popup is shown.
		if (models == null) {
			return;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.collage_menu_list, null);
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// Each model is stored as an Integer, which SimpleAdapter binds to the item's ImageView as
		// an image resource.
		for (int model : models) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", model);
			data.add(map);
		}
		GridView gvList = (GridView) view.findViewById(R.id.gcMenuList);
		gvList.setAdapter(new SimpleAdapter(this, data, R.layout.collage_menu_item,
				new String[] { "itemImage" }, new int[] { R.id.gcMenuitem_image }));
		gvList.setOnItemClickListener(layoutItemClick);
		// The focusable popup, sized full width by content height, appears at the bottom of the
		// collage view, and layoutItemClick dismisses it.
		popLayouts = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popLayouts.showAtLocation(collageView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * The view renders the collage; the image goes to UploadPhotos as one order
	 */
	private void printCollage() {
		// Printing needs a selected template and a collage that has finished loading.
		if (templateIndex == -1 || collageView.isLoading()) {
			return;
		}
		File f = new File(conSumerApp.getTmpFolder());
		if (!f.exists()) {
			f.mkdirs();
		}
		// Each print uses a new file named with the current time in milliseconds, so older renders
		// are not overwritten.
		final String bmpPath = f.getAbsolutePath() + "/collage_" + System.currentTimeMillis() + ".jpg";
		collageView.dismissActionBar();
		collageView.saveBitmap(bmpPath, new EditPictureFeedBack() {
			@Override
			public boolean onSaveFinished(String path, String msg) {
				// A null message is treated as a failed render: the failure is logged and nothing
				// is uploaded.
				if (msg == null) {
					Log.e("CollageMain", "collage not rendered");
					return false;
				}
				// Posting to mHandler runs the upload on the main thread, whatever thread delivers
				// the callback.
				mHandler.post(new Runnable() {
					public void run() {
						uploadCollage(bmpPath);
					}
				});
				return true;
			}
		});
	}

	private void uploadCollage(String bmpPath) {
		// The cart is emptied so that UploadPhotos receives the rendered collage as its only
		// order.
		conSumerApp.getPrintOrderInfos().clear();
		final PrintOrder po = new PrintOrder(bmpPath, collageView.getPrintSizeType(),
				settings.getInt("print_surface", 1));
		po.isSet = true;
		po.setAmount(settings.getInt("print_copies", 1));
		conSumerApp.addPrintOrderInfo(new PrintOrderInfo(po));
		Intent iUploadPhotos = new Intent(this, UploadPhotos.class);
		iUploadPhotos.putExtra("JOB_TYPE", PrintOrderWrapper.JOB_TYPE_COLLAGE);
		startActivity(iUploadPhotos);
		// Finishing here means going back from UploadPhotos does not return to this collage.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful edit with returned data changes a photo; the first layer whose path
		// matches editingPath is recorded for undo and then replaced by the edited file.
		if (requestCode == EDIT_PICTURE && resultCode == RESULT_OK && data != null) {
			for (int i = 0; i < collageView.getPictureAmount(); i++) {
				if (editingPath != null && editingPath.equals(collageView.getLayer(i).getPath())) {
					undoUtil.changePic(collageView.getPictureData(i));
					collageView.changePicture(i, data.getData().getPath());
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the flag that was set before opening FolderList.
		conSumerApp.setIsMake(false);
		// 从 FolderList/ImageList 添加回来的照片
		List<PrintOrderInfo> infos = conSumerApp.getPrintOrderInfos();
		int amount = collageView.getPictureAmount();
		// Entries past the current picture count are photos added in FolderList or ImageList. For
		// example, with 3 shown and 5 in the list, items 3 and 4 are added. The undo history is
		// cleared before they are added.
		if (amount > 0 && infos.size() > amount) {
			String[] pics = new String[infos.size() - amount];
			for (int i = 0; i < pics.length; i++) {
				pics[i] = infos.get(amount + i).getPrintOrder().path;
			}
			undoUtil.clear();
			collageView.setPictures(pics);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.collage_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears the application's collage flag as the user leaves this screen.
		conSumerApp.setIsCollage(false);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is dismissed on pause so it is not left showing while the activity is in the
		// background.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		collageView.dismissActionBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the collage view's resources when the activity is destroyed.
		collageView.recycle();
	}
}
