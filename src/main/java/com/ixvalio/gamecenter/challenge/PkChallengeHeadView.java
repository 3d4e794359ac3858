/*
 * A vertical header inflated into itself, holding a tag group of game types and a check box for
 * similar strength. Callers attach their own listeners through the two setters and feed the tags
 * from TypeModel lists.
 */
package com.ixvalio.gamecenter.challenge;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.TypeModel;
import com.ixvalio.gamecenter.view.TagGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 挑战列表的头部：游戏类型筛选标签和“实力相近”选项
 */
public class PkChallengeHeadView extends LinearLayout {
    private TagGroup mTagGroup;
    private CheckBox mCheckSimilar;

    public PkChallengeHeadView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_pk_challenge_headview, this);
        mTagGroup = (TagGroup) findViewById(R.id.tag_group_large);
        mCheckSimilar = (CheckBox) findViewById(R.id.chbox_challenge_similar);
    }

    public void setCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckSimilar.setOnCheckedChangeListener(listener);
    }

    public void setTagClick(TagGroup.OnTagClickListener listener) {
        mTagGroup.setOnTagClickListener(listener);
    }

    /**
     * Builds two parallel lists, tag text and type id at the same index, so a tag's position maps
     * to its id. A null list leaves the current tags untouched, while an empty list passes two
     * empty lists on.
     */
    public void setTags(List<TypeModel> typeModels) {
        if (typeModels == null) {
            return;
        }
        List<String> tags = new ArrayList<String>();
        List<String> typeIds = new ArrayList<String>();
        for (TypeModel typeModel : typeModels) {
            tags.add(typeModel.getTypeName());
            typeIds.add(typeModel.getTypeId());
        }
        mTagGroup.setTags(tags, typeIds);
    }
}
