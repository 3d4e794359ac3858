/*
 * setTags rebuilds the children from two parallel lists, inflating one TextView per entry. Each
 * view gets a click listener that holds its own index. A click marks only that child selected and
 * reports the index together with the entries at that index in the two lists.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;

import java.util.List;

/**
 * A row of tags that wraps onto new lines, laid out by the gujun TagGroup library (its spacing
 * attrs and styles apply). Each tag here carries a type id, and one tag at a time is selected: a
 * tap selects it and tells the OnTagClickListener its index, text and type id.
 */
public class TagGroup extends me.gujun.android.taggroup.TagGroup {

    public interface OnTagClickListener {
        void onTagClick(View v, int index, String tag, String typeId);
    }

    private OnTagClickListener mTagClickListener;

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library saves its own tag views' state; the tags here are plain TextViews.
        setSaveEnabled(false);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mTagClickListener = listener;
    }

    /**
     * Shows one tag per name; typeIds.get(i) is the type id of tags.get(i). None starts selected.
     */
    public void setTags(final List<String> tags, final List<String> typeIds) {
        // Old tags go first, so child indexes start at 0 and match the list positions.
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // typeIds must be at least as long as tags; a shorter list fails only when a tag beyond
        // its end is tapped.
        for (int i = 0; i < tags.size(); i++) {
            final int index = i;
            // The group is given as parent only for layout params; the view is attached by addView
            // below.
            TextView tagView = (TextView) inflater.inflate(R.layout.view_tag_item, this, false);
            tagView.setText(tags.get(i));
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int j = 0; j < getChildCount(); j++) {
                        // Every other child is cleared, so only one stays selected: a tap on child
                        // 2 deselects 0, 1, 3 and the rest.
                        getChildAt(j).setSelected(j == index);
                    }
                    if (mTagClickListener != null) {
                        // The lists are read at click time, so changes made to them after setTags
                        // show up in the callback.
                        mTagClickListener.onTagClick(v, index, tags.get(index), typeIds.get(index));
                    }
                }
            });
            addView(tagView);
        }
    }
}
