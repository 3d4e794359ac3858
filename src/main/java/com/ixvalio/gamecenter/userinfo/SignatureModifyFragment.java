/*
 * Page for editing the signature. The bottom button sends the trimmed text to the listener and
 * pops the page; back pops it without sending. The current signature is shown only as a hint, so
 * the field starts empty.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;

public class SignatureModifyFragment extends UserSetBaseFragment{

	private EditText signature;

	private String currentSignature;

	private onConfirmModifyListener listener;
	@Override
	protected void setName() {

	}

	@Override
	protected View setContentView() {

		return inflaterViewByResId(R.layout.fragment_modify_signature);
	}
	private Context mContext;
	@Override
	protected void onActivityCreatedAfter() {
		mContext = getContext();
		signature = (EditText) findContentViewById(R.id.modify_signature);
		// Shown as a hint, not as text: saving without typing yields an empty string, nothing is
		// reported, and the old signature is kept.
		signature.setHint(currentSignature);
		signature.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager)
							getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(signature.getWindowToken(), 0);
				}
			}
		});
		signature.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// && binds tighter than ||, so this is SEND, or a non-null event whose key is
				// Enter. Such actions hide the keyboard and are consumed by returning true; all
				// others fall through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND || event != null
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager)
							getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(signature.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		setBottomOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming first makes a text of only spaces count as empty; the page closes
				// either way.
				String keyword = signature.getText().toString().trim();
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
		currentSignature = str;
	}
}
