/*
 * Backs a list of call-history rows. Each row shows the customer name, category, a formatted
 * duration and the start time of one CallHistory item. Tapping a row opens RateCallActivity, with
 * that item's fields as intent extras. A row view is inflated only when the list has none to
 * recycle, and its widgets are cached in a ViewHolder stored as the view's tag. Duration and start
 * time are parsed again on every bind, and a parse failure blanks that field instead of failing
 * the row. The formatted start time is kept in the holder so the click handler can send it.
 */
package com.britevio.professional.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.professional.Pojo.CallHistory;
import com.britevio.professional.R;
import com.britevio.professional.RateCallActivity;
import com.britevio.professional.util.AppBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallHistoryAdapter extends BaseAdapter {
    private ArrayList<CallHistory> alCallHistory;
    private Activity activity;
    private LayoutInflater layoutInflator;
    private AppBase base;

    /**
     * A null list becomes an empty one, so getCount returns 0 instead of throwing.
     */
    public CallHistoryAdapter(Activity a, ArrayList<CallHistory> al) {
        activity = a;
        alCallHistory = al;
        if (alCallHistory == null)
            alCallHistory = new ArrayList<CallHistory>();
    }

    @Override
    public int getCount() {
        return alCallHistory.size();
    }

    @Override
    public CallHistory getItem(int position) {
        return alCallHistory.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The inflater and AppBase are fetched only for a new view; recycled views reuse the
            // cached holder.
            layoutInflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflator.inflate(R.layout.row_call_history, null);
            base = new AppBase(activity, convertView);
            holder.tvTitle = base.getTextView(R.id.tv_row_call_history_title);
            holder.tvCategory = base.getTextView(R.id.tv_row_call_history_category);
            holder.tvTime = base.getTextView(R.id.tv_row_call_history_time);
            holder.tvDuration = base.getTextView(R.id.tv_row_call_history_duration);
            holder.llArrow = (LinearLayout) convertView.findViewById(R.id.ll_history_arrow);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convertView.setTag(holder);
        // The title is shown only for a real name; null, empty and "null" in any letter case all
        // hide it.
        if (alCallHistory.get(position).getCustomerName() != null) {
            if (!(alCallHistory.get(position).getCustomerName().length() == 0) && !alCallHistory.get(position).getCustomerName().equalsIgnoreCase("null")) {
                holder.tvTitle.setVisibility(View.VISIBLE);

            } else {
                holder.tvTitle.setVisibility(View.GONE);
            }
        } else {
            holder.tvTitle.setVisibility(View.GONE);
        }
        holder.tvTitle.setText(alCallHistory.get(position).getCustomerName());
        holder.tvCategory.setText("Category:" + alCallHistory.get(position).getCategoryName());
        // A null duration throws NullPointerException and a non-numeric one throws
        // NumberFormatException; the broad catch handles both.
        try {
            // Duration is stored as fractional minutes
            double minutes = Double.parseDouble(alCallHistory.get(position).getCallDuration());
            // Example: 2.5 gives mins 2 and secs 30, shown as "02:30 mins". Both get a leading zero.
            int mins = (int) Math.floor(minutes);
            // Seconds are truncated, not rounded: 1.999 gives mins 1 and secs 59 (0.999 * 60 =
            // 59.94). A value of 100 or more minutes prints three digits before the colon.
            int secs = (int) ((minutes - mins) * 60);
            holder.tvDuration.setText("Call Duration: " + (mins < 10 ? "0" + mins : mins) + ":" + (secs < 10 ? "0" + secs : secs) + " mins");
        } catch (Exception e) {
            holder.tvDuration.setText("");
            e.printStackTrace();
        }


        String strCurrentDate = alCallHistory.get(position).getCallStartTime();

        // Reformats from "yyyy-MM-dd HH:mm:ss" to "MM/dd/yyyy hh:mm a".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date newDate = null;
        try {
            // DateFormat.parse accepts a valid leading part, so extra text after the seconds is
            // ignored. An hour of 14:07 is shown as 02:07 PM.
            newDate = formatter.parse(strCurrentDate);
            formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
            holder.date = formatter.format(newDate);
            holder.tvTime.setText(holder.date);
        } catch (ParseException e) {
            // Clearing the date means a click on this row sends a null "lastcall" extra.
            holder.date = null;
            holder.tvTime.setText("");
            e.printStackTrace();
        }


        // The listener is set again on every bind, so a recycled view captures the current
        // position and holder, not those of the row it last showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, RateCallActivity.class);
                // The duration goes out as the raw fractional-minute string, while "lastcall"
                // carries the formatted date, not the stored one.
                i.putExtra("callduration", alCallHistory.get(position).getCallDuration());
                i.putExtra("lastcall", holder.date);
                i.putExtra("otSessionId", alCallHistory.get(position).getOtSessionId());
                i.putExtra("rated", alCallHistory.get(position).getProRated());
                i.putExtra("title", alCallHistory.get(position).getCustomerName());
                i.putExtra("category", alCallHistory.get(position).getCategoryName());
                i.putExtra("calllog", alCallHistory.get(position).getCallLogId());
                activity.startActivity(i);
            }
        });
        return convertView;
    }


    /**
     * Caches a row's widgets; date holds the last formatted start time bound to this view, for the
     * click handler to read.
     */
    static class ViewHolder {
        TextView tvTitle;
        TextView tvCategory;
        TextView tvTime;
        TextView tvDuration;
        LinearLayout llArrow;
        String date;
    }
}
