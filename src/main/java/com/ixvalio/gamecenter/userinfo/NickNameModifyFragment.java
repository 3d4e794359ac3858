/*
 * Page for editing the nickname. The current name, given by setContent before the page is built,
 * fills the field. The bottom button reports the trimmed new name to the listener and leaves the
 * page; the back button leaves without reporting.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ixvalio.gamecenter.R;

public class NickNameModifyFragment extends UserSetBaseFragment{

	private EditText nickName;

	private String currentName;

	private onConfirmModifyListener listener;
	@Override
	protected void setName() {

	}

	@Override
	protected View setContentView() {

		return inflaterViewByResId(R.layout.fragment_modify_nickname);
	}
	private Context mContext;
	@Override
	protected void onActivityCreatedAfter() {
		mContext = getContext();
		nickName = (EditText) findContentViewById(R.id.modify_nickname);
		// currentName is read once here, so setContent must be called before this method runs to
		// have any effect.
		nickName.setText(currentName);
		findContentViewById(R.id.wipe_content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nickName.setText("");
			}
		});
		nickName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the soft keyboard.
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager)
							getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nickName.getWindowToken(), 0);
				}
			}
		});

		setBottomOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank or space-only input is not reported, yet the page still closes, so the old
				// name stays.
				String keyword = nickName.getText().toString().trim();
				// a page restored after a recreation has no listener
				if (keyword.length() > 0 && listener != null) {
					listener.onModifyText(keyword);
				}
				getFragmentManager().popBackStack();
			}
		});
		setBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		setTitle(mContext.getString(R.string.myInfo));
		setBottom(mContext.getString(R.string.save));
	}

	public void setListener(onConfirmModifyListener listener){
		this.listener = listener;
	}
	public void setContent(String str){
		currentName = str;
	}
}
