/*
 * Backs a list of challenge rows. Each position becomes a ChallengeItem set to the adapter's
 * single ChallengeItemType, and it is filled with text and images only when the element is an
 * InviteData.InviteListEntity. The row's left and right click areas report the element and its
 * position to the listener. The list passed in is kept as the same reference, so addAll and remove
 * change the caller's list in place and then redraw.
 */
package com.ixvalio.gamecenter.challenge;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.InviteData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.Util;

import java.util.List;

/**
 * 挑战列表的适配器，每行是一个ChallengeItem，左右两个按钮回调给OnChallengeCallbackListener
 */
public class ChallengeAdapter<T> extends BaseAdapter {
    private Context mContext;
    private List<T> mList;
    private ChallengeItem.ChallengeItemType mType;
    private OnChallengeCallbackListener mListener;

    public interface OnChallengeCallbackListener {
        void onLeftClicked(Object item, int position);

        void onRightClicked(Object item, int position);
    }

    public ChallengeAdapter(Context context, List<T> list, ChallengeItem.ChallengeItemType type,
                            OnChallengeCallbackListener listener) {
        mContext = context;
        mList = list;
        mType = type;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChallengeItem item;
        // A recycled row is reused only if it is a ChallengeItem; any other convertView is dropped
        // and a new item is made.
        if (convertView instanceof ChallengeItem) {
            item = (ChallengeItem) convertView;
        } else {
            item = new ChallengeItem(mContext);
        }
        item.setType(mType);
        final T data = mList.get(position);
        if (data instanceof InviteData.InviteListEntity) {
            InviteData.InviteListEntity invite = (InviteData.InviteListEntity) data;
            // The score shown comes from the raw score and its divider rather than the raw value.
            // The invite's game name and that score fill the challenge_invite_content format in
            // that order.
            String score = Util.getRealScore(Integer.valueOf(invite.getScoreA()), Integer.valueOf(invite.getDivider()));
            item.name.setText(invite.getUserNameA());
            item.content.setText(String.format(mContext.getString(R.string.challenge_invite_content),
                    invite.getGname(), score));
            ImageUtil.load(mContext, invite.getAvatar(), item.usericon);
            ImageUtil.load(mContext, invite.getGicon(), item.gameicon);
        }
        // Listeners are replaced on every bind, so a recycled item reports the data and position
        // of the row it now shows, not the row it showed before.
        item.layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLeftClicked(data, position);
            }
        });
        item.layoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRightClicked(data, position);
            }
        });
        return item;
    }

    /**
     * New elements go at the end, so rows already bound keep their positions; the redraw binds the
     * new rows.
     */
    public void addAll(List<T> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The position must be within 0 to getCount()-1, or List.remove throws. Later rows shift up by
     * one and get their new positions when notifyDataSetChanged rebinds them.
     */
    public void remove(int position) {
        mList.remove(position);
        notifyDataSetChanged();
    }
}
