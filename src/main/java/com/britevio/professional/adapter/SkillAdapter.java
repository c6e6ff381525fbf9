/*
 * Shows a list of Skills as checkboxes. A box is checked when the skill's category code is in the
 * selection list, and a click toggles that code in the list. A non-null selection list passed in
 * is changed in place, so the caller holding it sees each choice. After every toggle the whole
 * list is redrawn, so each box follows the list. Row views are recycled, with the checkbox cached
 * in a Holder stored as the view's tag.
 */
package com.britevio.professional.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.britevio.professional.Pojo.Skills;
import com.britevio.professional.R;
import com.britevio.professional.util.AppBase;

import java.util.ArrayList;

public class SkillAdapter extends BaseAdapter {
    private ArrayList<Skills> alList;
    private Activity activity;
    private LayoutInflater layoutInflator;
    private final ArrayList<String> alSelectedSlills;

    public SkillAdapter(Activity a, ArrayList<Skills> al, ArrayList<String> alSelectedSlills) {
        activity = a;
        alList = al;
        // A null selection becomes a new list that only this adapter holds, so the caller sees
        // none of the choices.
        this.alSelectedSlills = alSelectedSlills != null ? alSelectedSlills : new ArrayList<String>();
        if (alList == null)
            alList = new ArrayList<Skills>();
    }

    @Override
    public int getCount() {
        return alList.size();
    }

    @Override
    public Skills getItem(int position) {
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
            convertView = layoutInflator.inflate(R.layout.row_multiple_check, null);
            AppBase base = new AppBase(activity, convertView);
            holder = new Holder();
            holder.cbSelect = base.getCheckBox(R.id.cb_row_multiple_check);
        } else
            holder = (Holder) convertView.getTag();
        convertView.setTag(holder);

        // contains compares codes with equals, so the selection must hold codes in the same form
        // as getCategoryCode returns.
        if (alSelectedSlills.contains(alList.get(position).getCategoryCode())){
            holder.cbSelect.setChecked(true);
        }else{
            holder.cbSelect.setChecked(false);
        }

        holder.cbSelect.setText(alList.get(position).getCategoryName());
        // The checkbox carries its Skills item, so the click handler reads the code from the
        // clicked view.
        holder.cbSelect.setTag(alList.get(position));
        // The listener is replaced on every bind, so a recycled checkbox acts on its current
        // position.
        holder.cbSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!alSelectedSlills.contains(alList.get(position).getCategoryCode())){
                    alSelectedSlills.add(((Skills) v.getTag()).getCategoryCode());

                }else {
                    // remove drops only the first match, so a code listed twice in the initial
                    // selection stays checked after one click.
                    alSelectedSlills.remove(((Skills) v.getTag()).getCategoryCode());
                }
                // Redraws the rows so each checked state matches the list again.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    public static class Holder {
        CheckBox cbSelect;
    }
}
