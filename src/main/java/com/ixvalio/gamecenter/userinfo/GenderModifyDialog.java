package com.ixvalio.gamecenter.userinfo;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;

/**
 * 修改性别的底部选择框，选中后把“男”或“女”交给监听器
 */
public class GenderModifyDialog extends DialogFragment implements View.OnClickListener {

	private onConfirmModifyListener listener;

	public void setListener(onConfirmModifyListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_modify_gender, null);

		view.findViewById(R.id.male).setOnClickListener(this);
		view.findViewById(R.id.female).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);

		WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
		attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
		attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		attributes.gravity = Gravity.BOTTOM;
		attributes.windowAnimations = R.style.dialogAnimation;

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.cancel && listener != null) {
			listener.onModifyText(((TextView) v).getText().toString());
		}
		dismiss();
	}
}
