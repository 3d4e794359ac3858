/*
 * Shows a full-screen, title-less about page. Its about_us view gets a background image through
 * ImageUtil.loadSyncBackground, and a back button dismisses the dialog; touching outside also
 * dismisses it.
 */
package com.ixvalio.gamecenter.userinfo;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.ImageUtil;

public class AboutUsDialog extends DialogFragment{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_NoTitleBar);
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_about_us, null);
		
		View aboutUs=view.findViewById(R.id.about_us);
		ImageUtil.loadSyncBackground(R.drawable.about_us, aboutUs);
		
		View back = view.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		dialog.getWindow().setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
	}
}
