/*
 * Shows the signed-in user's profile and lets the user edit the avatar, nickname, gender, birthday
 * and signature. On creation it fetches the profile on the shared executor and returns a
 * PersonalData through a Handler, which fills the views. Each edit opens a sub-fragment, dialog or
 * date picker, puts the new text in its view at once, and sends that one field to the server.
 * restoreOnFailure captures the old text first, so a -1 reply puts it back. A new avatar comes
 * back through onActivityResult, and the cropped image is uploaded in an AsyncTask.
 */
package com.ixvalio.gamecenter.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.AvatarData;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.PersonalData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.DateUtil;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.PhotoUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.SelectPicPopupWindow;
import com.ixvalio.gamecenter.view.slidedatetimepicker.SlideDateTimeListener;
import com.ixvalio.gamecenter.view.slidedatetimepicker.SlideDateTimePicker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 用户信息修改fragment
 */
public class UserinfoModifyFragment extends UserSetBaseFragment implements
		View.OnClickListener {
	private ImageView avatar;
	private TextView nickname;
	private TextView birth;
	private TextView signature;
	private TextView gender;
	/**
	 * Starting date for the birthday picker, parsed once in onActivityCreatedAfter; it stays null
	 * if parsing fails.
	 */
	private Date initDate;
	private UserSetActivity activity;
	/**
	 * The chooser's listener dismisses the window first, then starts takePhoto or pickPhoto by
	 * button id; any other id only dismisses it.
	 */
	private SelectPicPopupWindow selectPicPopupWindow;
	private boolean isChange = false;

	@Override
	protected void setName() {
		name = "UserinfoModifyFragment";
	}

	@Override
	protected View setContentView() {
		return inflaterViewByResId(R.layout.fragment_modify_userinfo);
	}

	@Override
	protected void onActivityCreatedAfter() {
		// All five rows share this fragment as listener, and onClick tells them apart by view id.
		findContentViewById(R.id.set_birth_area).setOnClickListener(this);
		findContentViewById(R.id.set_avatar_area).setOnClickListener(this);
		findContentViewById(R.id.set_nickname_area).setOnClickListener(this);
		findContentViewById(R.id.set_sign_area).setOnClickListener(this);
		findContentViewById(R.id.set_gender_area).setOnClickListener(this);
		nickname = (TextView) findContentViewById(R.id.set_nickname);
		birth = (TextView) findContentViewById(R.id.set_birth);
		signature = (TextView) findContentViewById(R.id.set_signature);
		gender = (TextView) findContentViewById(R.id.set_gender);
		avatar = (ImageView) findContentViewById(R.id.set_avatar);
		// The cast requires the host to be a UserSetActivity, otherwise it throws
		// ClassCastException; onClick relies on it for addFragment.
		activity = (UserSetActivity) getActivity();
		selectPicPopupWindow = new SelectPicPopupWindow(getContext(),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectPicPopupWindow.dismiss();
						if (v.getId() == R.id.takePhotoBtn) {
							PhotoUtil.takePhoto(UserinfoModifyFragment.this);
						} else if (v.getId() == R.id.pickPhotoBtn) {
							PhotoUtil.pickPhoto(UserinfoModifyFragment.this);
						}
					}
				});

		setTitle(getString(R.string.myInfo));
		setBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		setBottomVision(View.GONE);
		// A parse failure is only logged, which leaves initDate null for the picker.
		try {
			initDate = DateUtil.midFormat.parse("1990-01-01");
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The Handler is built on the thread running this method, so initView runs there rather
		// than on the executor thread. Only what 0 is acted on, so a failure message leaves the
		// views as laid out.
		requestUserData(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					initView((PersonalData) msg.obj);
				}
			}
		});

	}

	@Override
	protected void handleLazyLoad() {
		super.handleLazyLoad();

	}

	/**
	 * Gender 1 and 2 each pick a label; any other value leaves the gender text unchanged. An empty
	 * or null signature first gets set, then is replaced by the default signature string.
	 */
	private void initView(PersonalData data) {
		ImageUtil.load(getContext(), data.getUserPicUrl(), avatar);
		nickname.setText(data.getUserName());
		if(data.getGender() == 1){
			gender.setText("男");
		}else if (data.getGender() == 2) {
			gender.setText("女");
		}
		birth.setText(data.getBirth());
		signature.setText(data.getSignature());
		if(data.getSignature()==null || data.getSignature().length()==0){
			signature.setText(getContext().getString(R.string.defaultSignature));
		}

		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_nickname_area:
			NickNameModifyFragment fragment = new NickNameModifyFragment();
			// The current nickname, trimmed, is preloaded into the editor.
			fragment.setContent(nickname.getText().toString().trim());
			fragment.setListener(new onConfirmModifyListener(){
				@Override
				public void onModifyText(String result) {
					// restore must be created before setText so it captures the old text; if the
					// two lines were swapped, a failure would restore the new text.
					Handler restore = restoreOnFailure(nickname);
					nickname.setText(result);
					updateUserData("username", result, restore);
					// The refresh flag is set as soon as the request is queued, before any reply,
					// so it is set even if the update fails.
					PreferencesUtil.getInstance().setFlagToFreshUserinfo(true);
				}
			});
			activity.addFragment(this, fragment);
			break;
		case R.id.set_avatar_area:
			// Only the avatar row checks the network first; the other edits send without this
			// check.
			if (!NetWorkTypeUtils.isNetAvailable(getContext())) {
				Toast.makeText(getContext(),
						getContext().getString(R.string.avatarModifyTip),
						Toast.LENGTH_SHORT).show();
				break;
			}
			selectPicPopupWindow.showAtLocation(
					findContentViewById(R.id.modify_root), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.set_gender_area:
			GenderModifyDialog genderModifyDialog = new GenderModifyDialog();
			genderModifyDialog.setListener(new onConfirmModifyListener() {
				
				@Override
				public void onModifyText(String result) {
					Handler restore = restoreOnFailure(gender);
					gender.setText(result);
					// Whatever string the dialog returns is sent as the gender info unchanged.
					updateUserData("gender", result, restore);
					
				}
			});
			genderModifyDialog.show(getFragmentManager(), "gender");
			
			break;
		case R.id.set_birth_area:
			SlideDateTimeListener listener = new SlideDateTimeListener() {

				@Override
				public void onDateTimeSet(Date date) {
					// Uses the same midFormat that parsed "1990-01-01" above, so the picked date
					// is sent in that pattern.
					String birthday = DateUtil.midFormat.format(date);
					Handler restore = restoreOnFailure(birth);
					birth.setText(birthday);
					updateUserData("birth", birthday, restore);
				}

				@Override
				public void onDateTimeCancel() {
				}
			};
			new SlideDateTimePicker.Builder(getFragmentManager())
					.setListener(listener).setInitialDate(new Date())
					.setInitialDate(initDate)
					.build().show();
			break;
		case R.id.set_sign_area:
			SignatureModifyFragment signatureModifyFragment = new SignatureModifyFragment();
			signatureModifyFragment.setContent(signature.getText().toString().trim());
			signatureModifyFragment.setListener(new onConfirmModifyListener(){
				@Override
				public void onModifyText(String result){
					Handler restore = restoreOnFailure(signature);
					signature.setText(result);
					updateUserData("signature", result, restore);
				}
			});
			activity.addFragment(this, signatureModifyFragment);
			break;
		default:
			break;
		}
	}
	/**
	 * Runs on ServerData.executorService and sends uid and token from PreferencesUtil. The handler
	 * is also given to Util.HttpRequest. Any exception here, including a null reply or a missing
	 * "data" object, is only logged, and no what-0 message is sent.
	 */
	private void requestUserData(final Handler handler){
		ServerData.executorService.submit(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				BasicNameValuePair params = new BasicNameValuePair("uid", String
						.valueOf(PreferencesUtil.getInstance().getUID()));
				paramList.add(params);
				BasicNameValuePair params2 = new BasicNameValuePair("token", String
						.valueOf(PreferencesUtil.getInstance().getToken()));
				paramList.add(params2);
				JSONObject object = Util.HttpRequest(
						"https://www.gamehub.example/app/user/getinfobyuid", paramList, handler);
				try {
						JSONObject data = object.getJSONObject("data");
						PersonalData personalData = new PersonalData();
						// The user id comes from DataManager.UID, not from the uid sent in the
						// request.
						personalData.setUserID(DataManager.UID);
						// Each field is copied only when present and non-null; otherwise
						// PersonalData keeps its default for that field.
						if (!data.isNull("name")) {
							personalData.setUserName(data.getString("name"));
						}
						if (!data.isNull("avatar")) {
							// The avatar URL is trimmed before ImageUtil loads it in initView.
							personalData.setUserPicUrl(data.getString("avatar")
									.trim());
						}
						if (!data.isNull("lvName")) {
							personalData.setLevelName(data.getString("lvName"));
						}
						if (!data.isNull("lvPic")) {
							personalData.setLevelPic(data.getString("lvPic"));
						}
						if (!data.isNull("birthday")) {
							personalData.setBirth(data.getString("birthday"));
						}
						if (!data.isNull("signature")) {
							personalData.setSignature(data.getString("signature"));
						}
						if(!data.isNull("sex")){
							personalData.setGender(data.getInt("sex"));
						}
						Message msg = Message.obtain();
						msg.what = 0;
						msg.obj = personalData;
						handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Sends the key as "type" and the value as "info", along with uid and token. A reply with a
	 * "data" object counts as success and sends what 0. A non-null reply without it makes
	 * getJSONObject throw, which sends what -1 so that restoreOnFailure rolls the view back.
	 */
	private void updateUserData(final String key, final String value,
			final Handler handler) {
		ServerData.executorService.submit(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				BasicNameValuePair params = new BasicNameValuePair("uid", String
						.valueOf(PreferencesUtil.getInstance().getUID()));
				paramList.add(params);
				BasicNameValuePair params2 = new BasicNameValuePair("token", String
						.valueOf(PreferencesUtil.getInstance().getToken()));
				paramList.add(params2);
				BasicNameValuePair params3 = new BasicNameValuePair("type", key);
				paramList.add(params3);
				BasicNameValuePair params4 = new BasicNameValuePair("info", value);
				paramList.add(params4);
				JSONObject object = Util.HttpRequest(
						"https://www.gamehub.example/app/user/updatepeopleinfo", paramList, handler);
				try {
						// The result is discarded; the call only serves as a check that throws
						// when "data" is missing.
						object.getJSONObject("data");
						// callers may pass no handler
						if (handler != null) {
							Message msg = Message.obtain();
							msg.what = 0;
							handler.sendMessage(msg);
						}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed request has sent -1 already (Util.HttpRequest).
					if (object != null && handler != null) {
						Message msg = Message.obtain();
						msg.what = -1;
						handler.sendMessage(msg);
					}
				}
			}
		});
	}

	/**
	 * The handler of an edit shown in view: if the server does not keep it (what -1), view shows
	 * its text from before the edit again.
	 */
	private Handler restoreOnFailure(final TextView view) {
		// The text is captured when the handler is created, before the caller writes the new
		// value.
		final CharSequence before = view.getText();
		// The Handler binds to the calling thread, the UI thread for the click callbacks, so
		// setText and the Toast run there.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A what-0 success needs nothing, because the view already shows the new text.
				if (msg.what == -1) {
					view.setText(before);
					Toast.makeText(getContext(), getContext().getString(R.string.api_error_default),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 with RESULT_OK goes on to the default-icon zoom step; code 2 handles the cropped
		// result; code 3 passes the returned URI to startPhotoZoom.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			PhotoUtil.startPhotoZoomDefaultUserIcon(this);
		} else if (requestCode == 2) {
			if (data != null) {
				// 处理截取后图片结果
				PhotoUtil.handlePhoto(data, avatar,
						new AsyncTask<String, String, String>() {
							@Override
							protected String doInBackground(String... params) {
								// params[0] is sent as "file_base64" with the uid only; no token
								// is added here.
								ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair(
										"file_base64", params[0]));
								nameValuePairs.add(new BasicNameValuePair("uid",
										String.valueOf(PreferencesUtil.getInstance()
												.getUID())));
								JSONObject obj = Util
										.HttpRequest(
												"https://www.gamehub.example/app/user/updateavatar",
												nameValuePairs, null);
								if (obj == null) // the upload failed: the toast below
									return null;
								return obj.toString();
							}

							@Override
							protected void onPostExecute(String s) {
								super.onPostExecute(s);
								// onPostExecute runs on the UI thread. A null s makes Gson's
								// fromJson return null, which leads to the failure toast below.
								Gson gson = new GsonBuilder()
										.registerTypeAdapter(
												AvatarData.class,
												new CommonDeserializer<AvatarData>())
										.create();
								AvatarData data = gson.fromJson(s,
										AvatarData.class);
								// The refresh flag is set whether or not the upload succeeded.
								PreferencesUtil.getInstance()
										.setFlagToFreshUserinfo(true);
								// An empty avatar string in the reply also counts as a failed
								// upload.
								if (data == null
										|| data.getAvatar().equals("")) {
									Toast.makeText(getContext(), "上传失败",
											Toast.LENGTH_SHORT).show();
								}

							}
						});
			}
		} else if (requestCode == 3) {
			// Without data there is no URI to crop, so nothing happens.
			if (data != null)
				PhotoUtil.startPhotoZoom(this, data.getData());
		}

		// super is called last, for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
