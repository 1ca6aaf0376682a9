/*
 * Adapts an array of STObject entries to rows that show each entry's name and, when it has one,
 * its description. Rows are inflated from search_group_item only when the list supplies no view to
 * reuse.
 */
package com.syvetia.gomel.andy.chat.component;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.R;
import com.pelrara.sametime.core.types.STObject;

public class SearchListAdapter extends BaseAdapter {
    /**
     * Typed as Object, but getView casts every element to STObject.
     */
    private final Object[] items;
    private final LayoutInflater mInflater;

    public SearchListAdapter(Object[] items, LayoutInflater inflater) {
        this.items = items;
        this.mInflater = inflater;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        STObject group = (STObject) items[position];
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.search_group_item, parent, false);
        }
        TextView groupName = (TextView)view.findViewById(R.id.group);
        groupName.setText(group.getName());
        TextView description = (TextView)view.findViewById(R.id.description);
        // Visibility is set on both branches because a recycled row may still have the previous
        // entry's state.
        if (TextUtils.isEmpty(group.getDesc())) {
            description.setVisibility(TextView.GONE);
        }
        else {
            description.setVisibility(TextView.VISIBLE);
            description.setText(group.getDesc());
        }

        return view;
    }

}
