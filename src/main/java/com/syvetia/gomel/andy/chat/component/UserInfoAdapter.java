/*
 * Backs a list of section headers and detail rows, where each CategoryItem carries its view type
 * and ChildItem adds a value, an optional icon and an optional action. The two types use separate
 * layouts, and only detail rows with a callback are clickable. More items can be merged in later:
 * business card items go to the front and location items to the end, each followed by a refresh.
 */
package com.syvetia.gomel.andy.chat.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.R;

import java.util.List;

public class UserInfoAdapter extends BaseAdapter {


    /**
     * Action attached to a detail row; the adapter only stores it, and whether one is present
     * decides if the row is enabled.
     */
    public interface Callback {
        void perform();
    }

    private final Context context;

    private final List<CategoryItem> data;

    public UserInfoAdapter(Context context, List<CategoryItem> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for headers and 1 for detail rows, matching the two view types reported by
        // getViewTypeCount.
        return data.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are never enabled; any non-header entry is cast to ChildItem and is enabled only
        // if it was given a callback.
        return getItemViewType(position) != CategoryItem.TYPE_CATEGORY && ((ChildItem) getItem(position)).callback != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        int type = getItemViewType(position);
        // A view is inflated only when none is passed for reuse; the layout is chosen by the row's
        // type.
        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            view = vi.inflate(type == CategoryItem.TYPE_CATEGORY ? R.layout.category : R.layout.person_info_item, parent, false);
        }

        if (type == CategoryItem.TYPE_CATEGORY) {
            // The category layout's root view is itself the TextView.
            CategoryItem item = (CategoryItem) getItem(position);
            ((TextView) view).setText(item.title);
        } else {
            ChildItem p = (ChildItem) getItem(position);

            ((TextView) view.findViewById(R.id.title)).setText(p.title);
            ((TextView) view.findViewById(R.id.value)).setText(p.value);
            final ImageView icon = (ImageView) view.findViewById(R.id.icon);
            // Without a drawable id the icon is hidden, so a recycled row does not show a stale
            // image.
            if (p.drawable != null) {
                icon.setImageResource(p.drawable);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }

        return view;
    }

    public void setBusinessCardData(List<CategoryItem> businessCardData) {
        // Locks on the list itself and refreshes inside the lock; example: with two location rows
        // present, adding three business card items puts them at positions 0 to 2 and moves the
        // others to 3 and 4.
        synchronized (data) {
            data.addAll(0, businessCardData);
            notifyDataSetChanged();
        }
    }

    public void setLocationData(List<CategoryItem> locationData) {
        synchronized (data) {
            data.addAll(locationData);
            notifyDataSetChanged();
        }
    }

    public static class CategoryItem {
        public static final int TYPE_CATEGORY = 0;
        public static final int TYPE_ITEM = 1;

        /**
         * Fixed per item: the public constructor makes headers, and ChildItem makes detail rows.
         */
        private final int type;
        final String title;

        CategoryItem(int type, String title) {
            this.type = type;
            this.title = title;
        }

        public CategoryItem(String title) {
            this(TYPE_CATEGORY, title);
        }
    }

    public static class ChildItem extends CategoryItem {
        private final String value;
        private final Integer drawable;
        private final Callback callback;

        public ChildItem(String title, String value, Integer drawable, Callback callback) {
            super(TYPE_ITEM, title);
            this.value = value;
            this.drawable = drawable;
            this.callback = callback;
        }

        public ChildItem(String title, String value) {
            this(title, value, null, null);
        }

        public Callback getCallback() {
            return callback;
        }
    }
}
