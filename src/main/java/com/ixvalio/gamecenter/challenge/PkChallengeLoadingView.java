/*
 * A TipView that shows its loading state at once, with a white progress indicator on a transparent
 * background.
 */
package com.ixvalio.gamecenter.challenge;

import android.content.Context;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.view.TipView;

/**
 * 挑战列表重新加载时的唯一一行
 */
public class PkChallengeLoadingView extends TipView {

    public PkChallengeLoadingView(Context context) {
        super(context, null);
        setWhiteProgress();
        setBackgroundColor(getResources().getColor(R.color.transparence));
        showLoading();
    }
}
