/*
 * Lists StatePojo items by their name, one TextView per row. A row view is inflated only when none
 * can be recycled, and its TextView is cached in a Holder stored as the view's tag. A null list is
 * treated as empty.
 */
package com.britevio.professional.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britevio.professional.Pojo.StatePojo;
import com.britevio.professional.R;

import java.util.ArrayList;

public class StateAdapter extends BaseAdapter {
    private ArrayList<StatePojo> alList;
    private Activity activity;
    private LayoutInflater layoutInflator;

    public StateAdapter(Activity a, ArrayList<StatePojo> al) {
        activity = a;
        alList = al;
        if (alList == null)
            alList = new ArrayList<StatePojo>();
    }

    @Override
    public int getCount() {
        return alList.size();
    }

    @Override
    public StatePojo getItem(int position) {
        return alList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            layoutInflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflator.inflate(R.layout.row_sstate, null);
            holder = new Holder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_row_state_name);
        } else
            holder = (Holder) convertView.getTag();
        // Tagging the new view lets a later call reuse its holder instead of looking the TextView
        // up again.
        convertView.setTag(holder);
        // Each bind overwrites the text, so a recycled row never keeps the previous state's name.
        holder.tvTitle.setText(alList.get(position).getName());
        return convertView;
    }

    public static class Holder {
       TextView tvTitle;
    }
}
