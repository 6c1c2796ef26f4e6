/*
 * Lets the user deal with prints in the shared order whose size the printer cannot produce, either
 * by changing each unsupported size to a supported one or by removing those prints. onCreate
 * builds one ItemChange row per unsupported size, and each row has a collapsible list of supported
 * sizes. buttonClick reads the Change/Remove flags and the rows' chosen sizes, edits the
 * application's print order list in place, then opens the upload screen or the home dialog. In
 * collage mode only a hint is shown and the OK button is hidden, so nothing in the order is
 * changed.
 */
package com.vallenor.mobile.lck.consumer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.util.image.tool.KAUtil;
import com.vallenor.mobile.util.lck.api.PrintHubWrapper;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderSummaryValidationActivity extends Activity {
	ImageButton ibtnChange;
	ImageButton ibtnRemove;
	/**
	 * The two flags are always kept opposite by activateChange, and buttonClick uses them to
	 * choose between resizing and removing.
	 */
	private boolean ibtnChangeActivated;
	private boolean ibtnRemoveActivated;
	LinearLayout llytChangeContainer;
	TextView tv_order_summary_validation, tvSupportSize;
	private ConsumerApplication conSumerApp;

	public boolean getIbtnChangeActivated() {
		return ibtnChangeActivated;
	}

	public void setIbtnChangeActivated(boolean ibtnChangeActivated) {
		this.ibtnChangeActivated = ibtnChangeActivated;
	}

	public boolean getIbtnRemoveActivated() {
		return ibtnRemoveActivated;
	}

	public void setIbtnRemoveActivated(boolean ibtnRemoveActivated) {
		this.ibtnRemoveActivated = ibtnRemoveActivated;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_summary_validation);

		conSumerApp = (ConsumerApplication) getApplication();
		tv_order_summary_validation = (TextView) findViewById(R.id.tv_order_summary_validation);
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		// The summary text is fitted to 70% of the display width. For example, a 1080 px display
		// gives 756 px.
		int factWidth = (int) (width * 0.7);
		PrintsHelper.getInstance(this).fitTextView(tv_order_summary_validation, factWidth);

		ibtnChange = (ImageButton) findViewById(R.id.iv_choose_change);
		ibtnRemove = (ImageButton) findViewById(R.id.iv_choose_change_remove);
		// Change is preselected, so pressing OK without touching either option resizes prints
		// rather than removing them.
		activateChange(true);

		tvSupportSize = (TextView) findViewById(R.id.tvSupportedSize);
		// The supported sizes are joined with commas and no spaces, so ["A","B"] is shown as
		// "A,B". The same array later fills every row's drop-down list.
		String[] supSize = PrintOrderWrapper.getInstance().getPrinterInfo(this).getSurportSize();
		StringBuilder sizes = new StringBuilder();
		for (String str : supSize) {
			if (sizes.length() > 0) {
				sizes.append(",");
			}
			sizes.append(str);
		}
		tvSupportSize.setText(sizes.toString());

		if (conSumerApp.getIsCollage()) {
			TextView tvFirst = (TextView) findViewById(R.id.tvFirstLine);
			tvFirst.setText(R.string.txt_psm_recreate_hint);
			// Every child of the first line's parent from index 3 onward is hidden, and the OK
			// button is hidden too, so no resize or removal can be applied in collage mode.
			ViewGroup vgParent = (ViewGroup) tvFirst.getParent();
			for (int i = 3; i < vgParent.getChildCount(); i++) {
				View v = vgParent.getChildAt(i);
				v.setVisibility(View.GONE);
			}
			findViewById(R.id.ibtnOkValidation).setVisibility(View.GONE);
		} else {
			llytChangeContainer = (LinearLayout) findViewById(R.id.llytChangeContainer);
			// The container is emptied first so that addItem's separator check starts from zero
			// children.
			llytChangeContainer.removeAllViews();
			PrintOrderWrapper wrapper = PrintOrderWrapper.getInstance();
			List<String> unSupSizes = new ArrayList<String>();
			// The flag stays true only if no print in the order has a supported size. In that case
			// Remove is hidden, because removing every unsupported print would leave an empty
			// list.
			boolean isAllUnsupported = true;
			for (int i = 0; i < conSumerApp.getPrintOrderInfos().size(); i++) {
				PrintOrder po = ((PrintOrderInfo) conSumerApp.getPrintOrderInfos().get(i)).getPrintOrder();
				if (PrintHubWrapper.getInstance().isPrinterSupportSize(po.getPrintSizeType(), this)) {
					isAllUnsupported = false;
				} else {
					if (!unSupSizes.contains(po.getPrintSizeType())) {
						unSupSizes.add(po.getPrintSizeType());
					}
				}
			}
			if (isAllUnsupported) {
				findViewById(R.id.llytRemove).setVisibility(View.GONE);
			} else {
				findViewById(R.id.llytRemove).setVisibility(View.VISIBLE);
			}
			// Rows are added in the fixed order 3R, 4R, 5R, 6R. An unsupported size that is none
			// of these four gets no row and so cannot be remapped.
			if (unSupSizes.contains(wrapper.get3RString())) {
				addItem(supSize, wrapper, unSupSizes, wrapper.get3RString());
			}
			if (unSupSizes.contains(wrapper.get4RString())) {
				addItem(supSize, wrapper, unSupSizes, wrapper.get4RString());
			}
			if (unSupSizes.contains(wrapper.get5RString())) {
				addItem(supSize, wrapper, unSupSizes, wrapper.get5RString());
			}
			if (unSupSizes.contains(wrapper.get6RString())) {
				addItem(supSize, wrapper, unSupSizes, wrapper.get6RString());
			}
		}
	}

	/**
	 * Sets both flags to opposite values and swaps the radio drawables to match. It runs on create
	 * and from the llytChange and llytRemove clicks.
	 */
	void activateChange(boolean isChange) {
		setIbtnChangeActivated(isChange);
		setIbtnRemoveActivated(!isChange);
		if (isChange) {
			ibtnChange.setBackgroundResource(R.drawable.radio_selected);
			ibtnRemove.setBackgroundResource(R.drawable.radio_blank);
		} else {
			ibtnChange.setBackgroundResource(R.drawable.radio_blank);
			ibtnRemove.setBackgroundResource(R.drawable.radio_selected);
		}
	}

	private void addItem(String[] supSize, PrintOrderWrapper wrapper, List<String> unSupSizes, String str) {
		// A 1 px line goes before every row except the first. Three rows give five children: row,
		// line, row, line, row. getSizeMap skips the lines with its instanceof check.
		if (llytChangeContainer.getChildCount() > 0) {
			View line = new View(this);
			line.setBackgroundColor(getResources().getColor(R.color.order_summary_line0));
			llytChangeContainer.addView(line, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}

		ItemChange item = new ItemChange(this, str, supSize);
		unSupSizes.remove(str);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llytChangeContainer.setPadding(0, 0, 0, 0);
		llytChangeContainer.addView(item, lp);
	}

	public void buttonClick(View v) {
		switch (v.getId()) {
			case R.id.btnStartOver:
				startHomeActivtiy();
				break;
			case R.id.ibtnOkValidation:
				// If the map is empty, the click ends here and the screen stays open without
				// changing the order or navigating.
				if (getIbtnChangeActivated()) {
					HashMap<String, String> maps = getSizeMap();
					if (maps.size() == 0) {
						break;
					}
					// The loop walks backwards so that remove(i) only shifts entries that have
					// already been visited.
					for (int i = conSumerApp.getPrintOrderInfos().size() - 1; i > -1; i--) {
						PrintOrder po = ((PrintOrderInfo) conSumerApp.getPrintOrderInfos().get(i)).getPrintOrder();
						// A print is kept when it is of type TYPE_PRINTS or its current size is
						// supported. Otherwise it is dropped. A kept print is looked up by its
						// print size type, the same parsed form used as the map's keys.
						if (po.getType() == PrintOrder.TYPE_PRINTS || PrintHubWrapper.getInstance().isPrinterSupportSize(po.getSize(), this)) {
							if (maps.containsKey(po.getPrintSizeType())) {
								po.isSet = true;
								po.setSize(maps.get(po.getPrintSizeType()));
								// The old crop rectangle is cleared together with the size change,
								// and isSet is raised on the order.
								po.setCropRect(null);
							}
						} else {
							conSumerApp.getPrintOrderInfos().remove(i);
						}
					}
				} else if (getIbtnRemoveActivated()) {
					for (int i = conSumerApp.getPrintOrderInfos().size() - 1; i > -1; i--) {
						PrintOrder po = ((PrintOrderInfo) conSumerApp.getPrintOrderInfos().get(i)).getPrintOrder();
						// In Remove mode, every print whose size type is unsupported is dropped,
						// again walking backwards.
						if (!PrintHubWrapper.getInstance().isPrinterSupportSize(po.getPrintSizeType(), this)) {
							conSumerApp.getPrintOrderInfos().remove(i);
						}
					}
				}
				// Upload opens and this screen finishes only if prints remain. With an empty list,
				// the home dialog is shown and this activity is not finished here.
				if (conSumerApp.getPrintOrderInfos().size() > 0) {
					startUploadActivtiy();
				} else {
					startHomeActivtiy();
				}
				break;

			case R.id.llytChange:
				activateChange(true);
				break;

			case R.id.llytRemove:
				activateChange(false);
				break;
		}
	}

	private void startUploadActivtiy() {
		Intent i = new Intent(this, UploadPhotos.class);
		startActivity(i);
		finish();
	}

	private void startHomeActivtiy() {
		PrintsHelper.getInstance(this).startHomeActivityDialog(this, null);
	}

	/**
	 * Maps each row's parsed original size to its parsed chosen size, skipping rows whose choice
	 * equals the original. toSize starts as the first supported size while fromSize is an
	 * unsupported one, so each row normally adds an entry even if its list was never opened.
	 */
	private HashMap<String, String> getSizeMap() {
		HashMap<String, String> rel = new HashMap<String, String>();
		for (int i = 0; i < llytChangeContainer.getChildCount(); i++) {
			View v = llytChangeContainer.getChildAt(i);
			if (v instanceof ItemChange) {
				ItemChange ic = (ItemChange) v;
				if ((ic.toSize != null) && (!ic.toSize.equals(ic.fromSize))) {
					String fromSize = KAUtil.getInstance().parsePrintSize(ic.fromSize, this);
					String toSize = KAUtil.getInstance().parsePrintSize(ic.toSize, this);
					rel.put(fromSize, toSize);
				}
			}
		}
		return rel;
	}

	/**
	 * Child 0 is the inflated header: its text child 0 names the original size, child 1 shows the
	 * chosen size, and child 2 is the arrow. Child 1 is the hidden list of supported sizes. The
	 * click handlers below and updateSupportSizeListVisibility depend on these indexes.
	 */
	class ItemChange extends LinearLayout {
		String fromSize, toSize;
		/**
		 * True only while the first list entry is being built, and it decides that entry's
		 * highlight colour.
		 */
		private boolean tvActivated;

		public boolean getTvActivated() {
			return tvActivated;
		}

		public void setTvActivated(boolean tvActivated) {
			this.tvActivated = tvActivated;
		}

		public ItemChange(Context context, String fSize, String[] supSize) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(0, 0, 0, 0);

			ViewGroup v1 = (ViewGroup) View.inflate(context, R.layout.odersum_validation_item, null);
			// fromSize and toSize hold display strings, which getSizeMap turns back into size
			// values with parsePrintSize.
			fromSize = KAUtil.getInstance().getPrintSizeResourceString(fSize, context);
			((TextView) v1.getChildAt(0)).setText(String.format(context.getString(R.string.txt_psm_change_option), fromSize));
			toSize = KAUtil.getInstance().getPrintSizeResourceString(supSize[0], context);
			((TextView) v1.getChildAt(1)).setText(toSize);
			addView(v1);

			// Tapping the header opens or closes this row's size list.
			v1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					updateSupportSizeListVisibility(v);
				}
			});
			// drop-down list of the sizes the printer supports
			float density = context.getResources().getDisplayMetrics().density;
			LinearLayout l2 = new LinearLayout(context);
			l2.setOrientation(LinearLayout.VERTICAL);
			l2.setBackgroundColor(Color.BLACK);
			for (String str : supSize) {
				LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Each entry gets 10 dp margins above and below. At density 2.0 that is 20 px
				// each.
				rp.topMargin = rp.bottomMargin = (int) (10 * density);
				TextView tv = new TextView(context);
				// Only the first entry starts highlighted, which matches the default toSize of
				// supSize[0]. Every later entry is preceded by a 1 px gray divider, so TextViews
				// and dividers alternate in the list.
				if (l2.getChildCount() == 0) {
					setTvActivated(true);
				} else {
					setTvActivated(false);
					View lv = new View(context);
					lv.setBackgroundColor(Color.GRAY);
					l2.addView(lv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
				}
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
				tv.setText(KAUtil.getInstance().getPrintSizeResourceString(str, context));
				tv.setGravity(Gravity.CENTER);
				l2.addView(tv, rp);
				if (getTvActivated()) {
					tv.setTextColor(context.getResources().getColor(R.color.kodak_yellow));
				} else {
					tv.setTextColor(context.getResources().getColor(R.color.gray));
				}
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						ViewGroup vg = (ViewGroup) view.getParent();
						// The tapped entry is highlighted and every other TextView turns gray.
						// Dividers are plain Views, so the instanceof check skips them.
						for (int i = 0; i < vg.getChildCount(); i++) {
							View cv = vg.getChildAt(i);
							if (view.equals(cv)) {
								((TextView) cv).setTextColor(getResources().getColor(R.color.kodak_yellow));
							} else if (cv instanceof TextView) {
								((TextView) cv).setTextColor(getResources().getColor(R.color.gray));
							}
						}

						// The path goes up from the entry to the list and then to the ItemChange,
						// then down to the header (child 0) and its chosen-size text (child 1).
						TextView tvChangeToSize = (TextView) ((ViewGroup) ((ViewGroup) view.getParent().getParent()).getChildAt(0)).getChildAt(1);
						toSize = ((TextView) view).getText().toString();
						tvChangeToSize.setText(toSize);
						// Passing the list, whose parent is the ItemChange, collapses it after a
						// choice is made.
						updateSupportSizeListVisibility(vg);
					}
				});
			}
			addView(l2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Each row's size list starts collapsed.
			l2.setVisibility(View.GONE);
		}
	}

	/**
	 * v must be a direct child of an ItemChange, either the header or the list. The method toggles
	 * the list (child 1) and switches the header's arrow (child 2) to match.
	 */
	private void updateSupportSizeListVisibility(View v) {
		ViewGroup vg = (ViewGroup) v.getParent();
		View c1 = vg.getChildAt(0);
		View arrow = ((ViewGroup) c1).getChildAt(2);
		View c2 = vg.getChildAt(1);
		if (c2.getVisibility() == View.VISIBLE) {
			c2.setVisibility(View.GONE);
			arrow.setBackgroundResource(R.drawable.arrow_right_2);
		} else {
			c2.setVisibility(View.VISIBLE);
			arrow.setBackgroundResource(R.drawable.arrow_down_1);
		}
	}
}
