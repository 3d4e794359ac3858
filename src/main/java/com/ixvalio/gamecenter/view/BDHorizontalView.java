/*
 * Shows a titled row of up to eight games and a "display all" text. Each game goes into an
 * existing BDHorizontalViewItem child of the inflated view_horizontal layout. update writes the
 * tab name and each game's name and icon into those children and makes each child open that game's
 * info page. It also makes the right-hand text open ClassifyDisplayActivity with the whole game
 * list.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.classify.ClassifyDisplayActivity;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.TabData;
import com.ixvalio.gamecenter.util.Util;

import java.io.Serializable;

/**
 * 以水平方式分布展示一组游戏的组件
 *
 */
public class BDHorizontalView extends LinearLayout
{

	private LinearLayout mLayoutHorizontal;

	private TextView mTvRight;

	private TextView mContent;
	
	private ImageView dividericon;
	private TextView content;

	public BDHorizontalView(Context context)
	{
		this(context, null, 0);
	}

	public BDHorizontalView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public BDHorizontalView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		// Inflated with a null parent and then added, so the layout root's own layout attributes
		// are not applied.
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_horizontal, null);
		mLayoutHorizontal = (LinearLayout) view
				.findViewById(R.id.layout_horizontal);
		mTvRight = (TextView) view.findViewById(R.id.tv_right);
		
		dividericon = (ImageView)view.findViewById(R.id.divider_icon);
		mContent = (TextView)view.findViewById(R.id.content);

		addView(view);

		mTvRight.setText(getResources().getString(R.string.display_all));
	}

	public void update(final Context context, final TabData tabData)
	{
		mContent.setText(tabData.getTabName());
		// Fills at most eight children, e.g. 12 games fill children 0 to 7. With fewer games, the
		// remaining children keep what they showed before. Each child up to the count must exist
		// and be a BDHorizontalViewItem.
		for (int i = 0; i < tabData.getGameData().size() && i < 8; i++)
		{

			BDHorizontalViewItem bdHorizontalViewItem = (BDHorizontalViewItem) mLayoutHorizontal
					.getChildAt(i);

			final GameData gameData = tabData.getGameData().get(i);
			String name = gameData.getName();
			String url = gameData.getGiconUrl();
			bdHorizontalViewItem.update(name, url);

			bdHorizontalViewItem.setClickable(true);
			bdHorizontalViewItem.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Util.gotoGameInfo(context, gameData.getId(), tabData.getTabName());

				}
			});

			// Set again on every pass with the same effect, and with an empty game list the loop
			// never runs, so this listener is not attached. The whole list is passed, not just the
			// first eight games, and it must be Serializable at runtime.
			mTvRight.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(context,
							ClassifyDisplayActivity.class);
					intent.putExtra("name", tabData.getTabName());
					intent.putExtra("gamelist", (Serializable) tabData.getGameData());
					context.startActivity(intent);
				}
			});

		}

	}
}
