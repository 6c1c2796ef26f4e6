/*
 * Supplies the grid cells for picking a collage template from a list of PhotoLayout entries. Each
 * cell shows a square thumbnail, a print-size label and a selection mark. The constructor fixes
 * the cell width from the screen width once. getView reuses inflated rows through a ViewHolder
 * kept in the view tag and decodes each thumbnail synchronously from a file under a folder
 * obtained from AssetsSaver. The marked cell is whichever position was last passed to
 * setSelectedItem.
 */
package com.vallenor.mobile.lck.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.view.MyImageView;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class CollageTemplateAdapter extends BaseAdapter {

    /**
     * Position whose selection mark is shown; -1 matches no position, so no mark shows until
     * setSelectedItem is called.
     */
    private int selectedIndex = -1;

    public CollageTemplateAdapter() {

    }

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<PhotoLayout> mTemplateList;
    /**
     * Prefix joined directly to each template's thumbnail name to form a file path, evaluated once
     * when the adapter is created.
     */
    private String resDirectory = AssetsSaver.getInstance().getFolder(0);

    private int itemWidth;

    public CollageTemplateAdapter(Context pContext, ArrayList<PhotoLayout> templates) {
        this.mContext = pContext;
        this.mTemplateList = templates;
        this.mInflater = LayoutInflater.from(mContext);
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // About 3.3 cells fit across the screen; on a 1080 px wide screen this gives (int)(1080 /
        // 3.3) = 327 px per cell.
        itemWidth = (int) (metrics.widthPixels / 3.3);
    }

    /**
     * Only stores the index; the list shows the change once the caller triggers a redraw, for
     * example through notifyDataSetChanged.
     */
    public void setSelectedItem(int selectedPos) {
        selectedIndex = selectedPos;
    }

    public int getCount() {
        return mTemplateList.size();
    }

    public Object getItem(int position) {
        return mTemplateList.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder {
        TextView text;
        MyImageView img;
        ImageView ivSelected;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.greetingcard_template_item, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.tvTemplateitem_text);
            holder.img = (MyImageView) convertView.findViewById(R.id.imgTemplateitem_image);

            holder.ivSelected = (ImageView) convertView.findViewById(R.id.ivSelected);

            // need to be square
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.img.getLayoutParams();
            // Set only at inflation, since a recycled row keeps the layout params it already has.
            rlp.height = rlp.width = itemWidth;
            holder.img.setLayoutParams(rlp);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String path = resDirectory + mTemplateList.get(position).getThumbnail();
        if (!path.equals("")) {
            // Decoded on the calling thread at full size; a file that cannot be decoded yields
            // null, which leaves the image view empty.
            Bitmap thum = BitmapFactory.decodeFile(path);
            String[] strs = mTemplateList.get(position).getSize().split("_");
            String strSize = "";
            // The print size is the text after the last underscore in getSize, e.g. "x_4x6" gives
            // "4x6"; any other value leaves the label blank.
            String size = strs[strs.length - 1];
            if (size.equals("6x8")) {
                strSize = mContext.getResources().getString(R.string.print_size_68);
            } else if (size.equals("4x6")) {
                strSize = mContext.getResources().getString(R.string.print_size_46);
            } else if (size.equals("5x7")) {
                strSize = mContext.getResources().getString(R.string.print_size_57);
            }
            holder.text.setText(strSize);
            SoftReference<Bitmap> sBmp = new SoftReference<Bitmap>(thum);
            holder.img.setImageBitmap(sBmp.get());
        } else {
            holder.img.setBackgroundColor(Color.parseColor(resDirectory + mTemplateList.get(position).getBgcolor()));
        }

        // Visibility is set for every row because a recycled view may still show the mark from its
        // previous position.
        holder.ivSelected.setImageResource(R.drawable.select);
        if (position == selectedIndex) {
            holder.ivSelected.setVisibility(View.VISIBLE);
        } else {
            holder.ivSelected.setVisibility(View.GONE);
        }

        return convertView;
    }

}
