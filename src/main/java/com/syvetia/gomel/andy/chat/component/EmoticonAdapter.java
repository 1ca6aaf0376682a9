/*
 * Feeds a fixed set of emoticon drawables to an AdapterView, one ImageView per entry, reusing
 * recycled views. The array order sets each emoticon's position, and getItem maps a position back
 * to its drawable resource id.
 */
package com.syvetia.gomel.andy.chat.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syvetia.gomel.andy.chat.R;

/**
 * Adapter that supplies the emoticon images.
 */
public class EmoticonAdapter extends BaseAdapter {
    /**
     * Emoticons holder
     */
    private final Integer[] emotions = new Integer[]{
            R.drawable.st_smile,
            R.drawable.st_bigsmile,
            R.drawable.st_wink,
            R.drawable.st_grin,
            R.drawable.st_cool,
            R.drawable.st_angry,
            R.drawable.st_half,
            R.drawable.st_eyebrow,
            R.drawable.st_frown,
            R.drawable.st_shy,
            R.drawable.st_goofy,
            R.drawable.st_oops,
            R.drawable.st_tongue,
            R.drawable.st_idea,
            R.drawable.st_yes,
            R.drawable.st_no,
            R.drawable.st_angel,
            R.drawable.st_cry,
            R.drawable.st_rofl,
    };

    /**
     * Context used to create the image views
     */
    private final Context context;

    public EmoticonAdapter(Context c) {
        context = c;
    }

    @Override
    public int getCount() {
        return emotions.length;
    }

    @Override
    public Integer getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        return emotions.length > position ? emotions[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so emoticons can only be told apart by position or by getItem.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // New views get centred scaling and extra bottom padding once; a recycled view keeps these
        // and only gets its image swapped.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setPadding(1, 1, 1, 6);
        } else {
            imageView = (ImageView) convertView;
        }

        imageView.setImageResource(emotions[position]);

        return imageView;
    }
}
