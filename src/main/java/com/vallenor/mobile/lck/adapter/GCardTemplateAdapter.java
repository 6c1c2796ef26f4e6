/*
 * Feeds the greeting-card template list, where each row shows a template's thumbnail and a
 * localized print-size label. Rows are inflated once and reused through a ViewHolder kept in the
 * view tag. The thumbnail is handed to MyImageView as a path built from an AssetsSaver folder plus
 * the template's thumbnail name.
 */
package com.vallenor.mobile.lck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.view.MyImageView;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;

import java.util.ArrayList;

public class GCardTemplateAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<PhotoLayout> mTemplateList;
    private String resDirectory = AssetsSaver.getInstance().getFolder(0);

    public GCardTemplateAdapter() {

    }

    /**
     * The context is kept for the string lookups in getView as well as for creating the inflater.
     */
    public GCardTemplateAdapter(Context pContext, ArrayList<PhotoLayout> templates) {
        this.mTemplateList = templates;
        this.mInflater = LayoutInflater.from(pContext);
        this.mContext = pContext;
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
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.greetingcard_template_item, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.tvTemplateitem_text);
            holder.img = (MyImageView) convertView.findViewById(R.id.imgTemplateitem_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the last underscore-separated part of getSize is compared: for "card_6x8" it is
        // "6x8", which maps to print_size_68. An unmatched value such as "A4" sets an empty label,
        // so a recycled row does not keep its old text.
        String[] strs = mTemplateList.get(position).getSize().split("_");

        String strSize = "";
        String size = strs[strs.length - 1];

        if (size.equals("6x8")) {
            strSize = mContext.getResources().getString(R.string.print_size_68);
        } else if (size.equals("4x6")) {
            strSize = mContext.getResources().getString(R.string.print_size_46);
        } else if (size.equals("5x7")) {
            strSize = mContext.getResources().getString(R.string.print_size_57);
        }
        holder.text.setText(strSize);

        String path = resDirectory + mTemplateList.get(position).getThumbnail();
        // The full file path goes to MyImageView, which does its own loading.
        holder.img.setImageUrl(path);

        return convertView;
    }

}
