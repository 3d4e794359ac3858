/*
 * Runs the PK tab. Once the views are found it wires the title buttons to the history, invite and
 * send screens, and the segment group to showSegment. The challenge list is created only on lazy
 * load and the talent list only on the first switch to it. Both then stay in pk_content and are
 * swapped with show and hide. Whenever the page is entered or resumed, refresh asks for unread
 * counts through mUnreadHandler. Once the challenge list has a view, refresh also has it add new
 * items and update its PK info.
 */
package com.ixvalio.gamecenter.challenge;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.main.BaseFragment;
import com.ixvalio.gamecenter.util.PreferencesUtil;

/**
 * PK标签页：标题栏（战绩、邀请、发起挑战）和分段按钮，切换PkChallengeFragment与PkTalentFragment。
 * 两个子页面加在Activity的FragmentManager里，容器是本页的pk_content。
 */
public class PkFragment extends BaseFragment {
    private PkChallengeFragment mChallengeFragment;
    private PkTalentFragment mTalentFragment;
    private RelativeLayout mLayoutHistory;
    private RelativeLayout mLayoutSend;
    private TextView mUnreadHistory;
    private TextView mUnreadInvite;
    private TextView mUnreadPk;

    // arg1: 未读的挑战结果数, arg2: 未读的邀请数
    private Handler mUnreadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 0 are handled. The null check drops counts that arrive
            // before onActivityCreatedAfter has found the views. The tab badge shows the sum, e.g.
            // 2 results and 3 invites give 5.
            if (msg.what == 0 && mUnreadPk != null) {
                showUnread(mUnreadHistory, msg.arg1);
                showUnread(mUnreadInvite, msg.arg2);
                showUnread(mUnreadPk, msg.arg1 + msg.arg2);
            }
        }
    };

    @Override
    protected void setName() {
        name = "PK";
    }

    @Override
    protected View setContentView() {
        // The base class's title row is hidden because this page's layout carries its own title
        // buttons.
        mLayoutTitle.setVisibility(View.GONE);
        return inflaterViewByResId(R.layout.fragment_pk);
    }

    @Override
    protected void onActivityCreatedAfter() {
        mLayoutHistory = (RelativeLayout) findContentViewById(R.id.pk_history);
        mLayoutSend = (RelativeLayout) findContentViewById(R.id.pk_send);
        mUnreadHistory = (TextView) findContentViewById(R.id.unread_history_num);
        mUnreadInvite = (TextView) findContentViewById(R.id.unread_invite_num);
        mUnreadPk = (TextView) findContentViewById(R.id.tv_unread_pk);

        mLayoutHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChallengeHistoryActivity.class));
            }
        });
        findContentViewById(R.id.challenge_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChallengeInviteActivity.class));
            }
        });
        mLayoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChallengeSendActivity.class));
            }
        });
        ((RadioGroup) findContentViewById(R.id.segment_group)).setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Any checked id other than rbtn_pk_talent shows the challenge list.
                        showSegment(checkedId == R.id.rbtn_pk_talent);
                    }
                });
    }

    /**
     * 第一次显示时才创建挑战列表，标题栏的左右按钮要在它布局之前交给它
     */
    @Override
    protected void handleLazyLoad() {
        mChallengeFragment = new PkChallengeFragment();
        mChallengeFragment.setTitleLeft(mLayoutHistory);
        mChallengeFragment.setTitleRight(mLayoutSend);
        // The fragment is added through the activity's fragment manager into this page's
        // pk_content. commitAllowingStateLoss does not throw if the activity has already saved its
        // state.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.pk_content, mChallengeFragment).commitAllowingStateLoss();
    }

    private void showSegment(boolean talent) {
        // Until the lazy load has created the challenge list the switch does nothing, so the
        // talent list can never be created first.
        if (mChallengeFragment == null) {
            return;
        }
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        if (talent) {
            // The talent fragment is added on its first display and only shown afterwards, so it
            // keeps its state across switches instead of being created again.
            if (mTalentFragment == null) {
                mTalentFragment = new PkTalentFragment();
                ft.add(R.id.pk_content, mTalentFragment);
            } else {
                ft.show(mTalentFragment);
            }
            ft.hide(mChallengeFragment);
        } else {
            ft.show(mChallengeFragment);
            if (mTalentFragment != null) {
                ft.hide(mTalentFragment);
            }
        }
        ft.commitAllowingStateLoss();
    }

    private void refreshUnread() {
        // Skipped until the views exist, so no request is made before onActivityCreatedAfter.
        if (mUnreadPk != null) {
            // Passes the stored UID and mUnreadHandler, which shows the counts from messages with
            // what 0.
            PkChallengeFragment.getUnreadMessage(PreferencesUtil.getInstance().getUID(), mUnreadHandler);
        }
    }

    private void showUnread(TextView view, int num) {
        view.setText(String.valueOf(num));
        // A count of zero or less hides the badge, though its text is still set.
        view.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void enterFragment() {
        refresh();
    }

    @Override
    protected void mockResume() {
        super.mockResume();
        refresh();
    }

    /**
     * 显示本页时（切换到PK、从游戏、战绩、邀请回来）：刷新未读数、PK信息，加入刚发起的挑战
     */
    private void refresh() {
        refreshUnread();
        // getView() is null until the challenge fragment has built its view, so before that only
        // the unread counts refresh.
        if (mChallengeFragment != null && mChallengeFragment.getView() != null) {
            mChallengeFragment.addItem();
            mChallengeFragment.updatePkInfo();
        }
    }
}
