/*
 * A TipView that starts in its empty state, drawn as white text on a transparent background so the
 * list behind it shows through.
 */
package com.ixvalio.gamecenter.challenge;

import android.content.Context;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.view.TipView;

/**
 * 挑战列表为空时的唯一一行
 */
public class PkChallengeEmptyView extends TipView {

    public PkChallengeEmptyView(Context context) {
        super(context, null);
        setBackgroundColor(getResources().getColor(R.color.transparence));
        setTextColor(getResources().getColor(R.color.white));
        showEmptyTextView();
    }
}
