/*
 * Shows one store item and lets the user place an exchange order for it. onCreate reads goodId
 * from the intent, binds the views, then fetches the item on ServerData.executorService. The
 * response string is posted to a Handler made on the main thread, which parses it with Gson. The
 * handler fills in the name, price, picture and the step and note lines, and sets currentType,
 * which decides which input areas are visible. Tapping the exchange image checks the fields that
 * currentType needs and sends them in a second background request. The server code comes back as a
 * message that the click handler turns into a dialog or a toast.
 */
package com.ixvalio.gamecenter.discover;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.GoodsDetailData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.TipView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailActivity extends Activity{
	private TextView mTitle;			// 顶部标题
	private ImageView mBack;			// 返回按钮
	private ImageView mExchange;		// 兑换按钮
	private TextView mGoodsName;		// 商品名
	private TextView mGoodsDesc;		// 商品描述
	private TextView mGoodsPrice;		// 商品价格
	private ImageView mGoodsPic;		// 商品图片
	private TextView mProcess1;			// 兑换步骤1
	private TextView mProcess2;			// 兑换步骤2
	private TextView mProcess3;			// 兑换步骤3
	private TextView mNote1;			// 兑换说明1
	private TextView mNote2;			// 兑换说明2
	private TipView mTipView;			// 提示信息显示框
	/**
	 * Loaded once in initViews. loadGoodsPic swaps the bitmap into its goods_pic layer, so later
	 * loads reuse the same drawable.
	 */
	private LayerDrawable ld;			// 用于填充商品图片背景
	/**
	 * Order matters: indices 0 to 2 hold the exchange steps and indices 3 to 4 hold the notes, as
	 * initExchangeProcess and initNotes expect.
	 */
	private ArrayList<TextView> textList;	// 存放需要显示过程和说明的TextView
	private GoodsDetailActivity mContext;	// Activity的Context
	private String mExchangeTip;		// 兑换成功的提示语
	
	private TextView mConsigneeText;	// 是"收件人"还是"真实姓名"
	private EditText mConsigneeEditText;	// 收件人输入框/真实姓名
	private EditText mPhoneEditText;	// 联系电话输入框
	private EditText mAlipayEditText;	// 支付宝输入框
	private EditText mPostcodeEditText;	// 邮编输入框
	private EditText mAddressEditText;	// 地址输入框
	
	private View mConsigneeArea;		// 收件人区域
	private View mGoodsArea;			// 实物兑换输入区域
	private View mAlipayArea;			// 支付宝区域
	private View mPhoneArea;			// 联系电话区域
	
	private int goodId;					// 商品id
	/**
	 * Stays 1 until the detail response arrives, so a tap before that checks only the phone field.
	 */
	private int currentType = 1;		// 兑换类型，1-话费，2-现金，3-实物，默认话费
	
	/**
	 * These values must match the numeric type string that the server sends in the item detail.
	 */
	private static final int billType = 1;
	private static final int cashType = 2;
	private static final int goodsType = 3;
	
	
	/**
	 * 收集用户输入信息
	 */
	class UserExchangeInfo {
		public String mConsignee;	// 收件人
		public String mPhone;		// 电话
		public String mAlipay;		// 支付宝
		public String mAddress;		// 地址
		public String mPostcode;	// 邮编
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_good_detail);
		
		// A missing extra gives -1, which is still sent as the goodId parameter.
		goodId = getIntent().getIntExtra("goodId", -1);
		
		initViews();
		initAction();
		mContext = this;
		
		// The no-argument Handler binds to the looper of the thread running onCreate, which is the
		// main thread. That lets handleMessage touch views even though the request runs on a
		// worker thread.
		requestGoodsDetail(goodId, new Handler() {
			public void handleMessage(android.os.Message msg) {
				// An empty or null body shows the error state and leaves every field blank.
				if(msg.obj == null || msg.obj.equals("")) {
					mTipView.showErrorTextView();
				}else {
					
					Gson gson = new GsonBuilder()
					.registerTypeAdapter(GoodsDetailData.class, new CommonDeserializer<GoodsDetailData>())
					.create();
					
					GoodsDetailData good = gson.fromJson(String.valueOf(msg.obj), GoodsDetailData.class);
					
					// A response with no goodList entry is treated the same as an empty body.
					if(good != null && good.getGoodList() != null) {
						mTipView.setVisibility(View.GONE);
						
						GoodsDetailData.GoodListEntity goodsDetail = good.getGoodList();
						loadGoodsPic(goodsDetail.getImage());
						mGoodsName.setText(goodsDetail.getName());
						mGoodsDesc.setText(goodsDetail.getDescription());
						mGoodsPrice.setText(
								String.format(getString(R.string.goodPrice), goodsDetail.getPrice()));
						
						initExchangeProcess(goodsDetail.getExchange());
						initNotes(goodsDetail.getNotice());
						// The type arrives as a string and is turned into the int that
						// initEditText and the click handler compare against the three constants.
						currentType = Integer.valueOf(goodsDetail.getType());
						initEditText(currentType);
						
						// This is read later by the success dialog, and stays null if the details
						// never loaded.
						mExchangeTip = good.getWords();
					}else {
						mTipView.showErrorTextView();
					}
				}
			}
		});
	}
	
	/**
	 * 初始化view
	 */
	private void initViews() {
		mTitle = (TextView)findViewById(R.id.tv_title);
		mBack = (ImageView)findViewById(R.id.img_back);
		mGoodsPic = (ImageView)findViewById(R.id.goods_detail_pic);
		mExchange = (ImageView)findViewById(R.id.exchange);
		mGoodsName = (TextView)findViewById(R.id.goods_name);
		mGoodsDesc = (TextView)findViewById(R.id.goods_desc);
		mGoodsPrice = (TextView)findViewById(R.id.goods_price);
		mProcess1 = (TextView)findViewById(R.id.process1);
		mProcess2 = (TextView)findViewById(R.id.process2);
		mProcess3 = (TextView)findViewById(R.id.process3);
		mNote1 = (TextView)findViewById(R.id.note1);
		mNote2 = (TextView)findViewById(R.id.note2);
		mTipView = (TipView)findViewById(R.id.loading);
		
		mConsigneeText = (TextView)findViewById(R.id.consignee);
		mConsigneeEditText = (EditText)findViewById(R.id.set_consignee);
		mPhoneEditText = (EditText)findViewById(R.id.set_phone_num);
		mAlipayEditText = (EditText)findViewById(R.id.set_alipay);
		mPostcodeEditText = (EditText)findViewById(R.id.set_postcode);
		mAddressEditText = (EditText)findViewById(R.id.set_address);
		
		mConsigneeArea = findViewById(R.id.set_consignee_area);
		mGoodsArea = findViewById(R.id.set_goods_area);
		mAlipayArea = findViewById(R.id.set_alipay_area);
		mPhoneArea = findViewById(R.id.set_phone_area);
		
		ld = (LayerDrawable) getResources().getDrawable(R.drawable.mall_img_background);
	}
	
	/**
	 * 加载商品图片
	 */
	private void loadGoodsPic(String url) {
		ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener(){

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				ld.setDrawableByLayerId(R.id.goods_pic, new BitmapDrawable(loadedImage));
				// View.setBackground exists from API 16. Older devices need the
				// setBackgroundDrawable call.
				if(Build.VERSION.SDK_INT >= 16) {
					mGoodsPic.setBackground(ld);
				}else {
					mGoodsPic.setBackgroundDrawable(ld);
				}
			}
		});
	}

	/**
	 * 事件处理
	 */
	private void initAction() {
		mTitle.setText(getString(R.string.goodDetail));
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoodsDetailActivity.this.finish();
			}
		});
		
		textList = new ArrayList<TextView>();
		textList.add(mProcess1);
		textList.add(mProcess2);
		textList.add(mProcess3);
		textList.add(mNote1);
		textList.add(mNote2);
		
		mExchange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only one of the three checks can match. Any other currentType leaves userInfo
				// null, so the tap does nothing.
				UserExchangeInfo userInfo = null;
				
				if(currentType == billType) {
					userInfo = getPhoneBillTypeData();
				}
				if(currentType == cashType) {
					userInfo = getCashTypeData();
				}
				if(currentType == goodsType) {
					userInfo = getGoodsTypeData();
				}
				
				// A null here means a field check failed, and its toast has already been shown.
				if(userInfo != null) {
					sendExchangeInfo(goodId, userInfo, new Handler() {
						public void handleMessage(android.os.Message msg) {
							// Only what 0 and 2 give feedback; -1 and 1 show nothing.
							// A screen the user has left shows no dialog.
							if(msg.what == 0 && !isFinishing()) {
								new AlertDialog.Builder(mContext)
								      .setTitle("兑换成功")
								      .setMessage(mExchangeTip)
								      .setPositiveButton("确定", null)
								      .create()
								      .show();
							}
							if(msg.what == 2) {
								Toast.makeText(mContext, 
								getString(R.string.noCornTip), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * 获取用户输入的话费兑换信息
	 */
	private UserExchangeInfo getPhoneBillTypeData() {
		UserExchangeInfo info = new UserExchangeInfo();
		info.mPhone = mPhoneEditText.getText().toString().trim();
		// The check runs after trim, so input made only of spaces counts as empty.
		if(info.mPhone.length() < 1) {
			Toast.makeText(this, getString(R.string.phoneTip), Toast.LENGTH_SHORT).show();
			info = null;
		}
		return info;
	}
	
	/**
	 * 收集用户现金兑换信息
	 */
	private UserExchangeInfo getCashTypeData() {
		UserExchangeInfo info = new UserExchangeInfo();
		info.mConsignee = mConsigneeEditText.getText().toString().trim();
		info.mPhone = mPhoneEditText.getText().toString().trim();
		info.mAlipay = mAlipayEditText.getText().toString().trim();
		// Fields are checked in order, and only the first empty one gets a toast. For example, if
		// both the name and the Alipay field are blank, only realNameTip is shown.
		if(info.mConsignee.length() < 1) {
			Toast.makeText(this, getString(R.string.realNameTip), Toast.LENGTH_SHORT).show();
			info = null;
		}else if(info.mPhone.length() < 1) {
			Toast.makeText(this, getString(R.string.phoneTip), Toast.LENGTH_SHORT).show();
			info = null;
		}else if(info.mAlipay.length() < 1) {
			Toast.makeText(this, getString(R.string.alipayTip), Toast.LENGTH_SHORT).show();
			info = null;
		}
		return info;
	}
	
	/**
	 * 收集用户实物兑换信息
	 */
	private UserExchangeInfo getGoodsTypeData() {
		// Leaves mAlipay null, so sendExchangeInfo sends no alipay parameter for physical goods.
		UserExchangeInfo info = new UserExchangeInfo();
		info.mConsignee = mConsigneeEditText.getText().toString().trim();
		info.mPhone = mPhoneEditText.getText().toString().trim();
		info.mPostcode = mPostcodeEditText.getText().toString().trim();
		info.mAddress = mAddressEditText.getText().toString().trim();
		if(info.mConsignee.length() < 1) {
			Toast.makeText(this, getString(R.string.consigneeTip), Toast.LENGTH_SHORT).show();
			info = null;
		}else if(info.mPhone.length() < 1) {
			Toast.makeText(this, getString(R.string.phoneTip), Toast.LENGTH_SHORT).show();
			info = null;
		}else if(info.mPostcode.length() < 1) {
			Toast.makeText(this, getString(R.string.postcodeTip), Toast.LENGTH_SHORT).show();
			info = null;
		}else if(info.mAddress.length() < 1) {
			Toast.makeText(this, getString(R.string.addressTip), Toast.LENGTH_SHORT).show();
			info = null;
		}
		return info;
	}
	
	/**
	 * 按行拆分兑换步骤并加载，多余的TextView隐藏
	 */
	private void initExchangeProcess(String exchangeStr) {
		// Lines are split on CRLF only. For example, "a\r\nb" fills process1 and process2 and
		// hides process3. An empty string still yields one empty element, so process1 stays
		// visible with no text.
		String[] str = exchangeStr.split("\\r\\n");
		
		for(int i=0; i<3; i++) {
			if(i < str.length) {
				textList.get(i).setText(str[i]);
			}else {
				textList.get(i).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 按行拆分兑换说明并加载，多余的TextView隐藏
	 */
	private void initNotes(String notesStr) {
		String[] str = notesStr.split("\\r\\n");
		
		// Offsets 3 and 4 pick out the note views in textList. At most two note lines are shown,
		// and any further lines are dropped.
		for(int i=0; i<2; i++) {
			if(i < str.length) {
				textList.get(i+3).setText(str[i]);
			}else {
				textList.get(i+3).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 根据兑换类型设置输入区域和输入框提示
	 */
	private void initEditText(int type) {
		// Only the visibility of the areas changes here. Areas a case does not touch keep their
		// layout defaults, and the phone area is never hidden.
		switch (type) {
		case billType:
			mConsigneeArea.setVisibility(View.GONE);
			mAlipayArea.setVisibility(View.GONE);
			mGoodsArea.setVisibility(View.GONE);
			break;
		case cashType:
			mConsigneeText.setText("真实姓名");
			mConsigneeEditText.setHint(getString(R.string.realNameTip));
			mAlipayArea.setVisibility(View.VISIBLE);
			mGoodsArea.setVisibility(View.GONE);
			break;
		case goodsType:
			mAlipayArea.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取商品详细信息
	 */
	private void requestGoodsDetail(final int goodId, final Handler handler) {
		// The work runs on the shared executor. The Handler is the only path back to the UI
		// thread.
		ServerData.executorService.submit(new Runnable() {
			
			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				BasicNameValuePair param = new BasicNameValuePair("goodId", String.valueOf(goodId));
				paramList.add(param);
				JSONObject json = Util.HttpRequest("https://www.shop-api.example/app/store/getgoodsdetail", paramList, handler);
				
				Message msg = Message.obtain();
				// On failure, msg.obj holds the string form of whatever JSON came back. The
				// receiver then decides between success and error by the goodList field.
				msg.obj = json.toString();
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * 兑换商品
	 */
	private void sendExchangeInfo(final int goodId, final UserExchangeInfo info, final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				// 构造请求参数
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				
				// goodId, uid and token are always sent. The optional fields below are added only
				// when the matching collector set them.
				BasicNameValuePair param = new BasicNameValuePair("goodId", String.valueOf(goodId));
				paramList.add(param);
				
				BasicNameValuePair param1 = new BasicNameValuePair("uid", String.valueOf(PreferencesUtil.getInstance().getUID()));
				paramList.add(param1);
				
				BasicNameValuePair param2 = new BasicNameValuePair("token", String.valueOf(PreferencesUtil.getInstance().getToken()));
				paramList.add(param2);
				
				// A null field means its collector never read that input. For example, the
				// phone-bill type sends only phone, while the cash type sends realName, alipay and
				// phone.
				if(info.mAddress != null) {
					BasicNameValuePair param3 = new BasicNameValuePair("address", info.mAddress);
					paramList.add(param3);
				}
				if(info.mConsignee != null) {
					BasicNameValuePair param3 = new BasicNameValuePair("realName", info.mConsignee);
					paramList.add(param3);
				}
				if(info.mAlipay != null) {
					BasicNameValuePair param3 = new BasicNameValuePair("alipay", info.mAlipay);
					paramList.add(param3);
				}
				if(info.mPhone != null) {
					BasicNameValuePair param3 = new BasicNameValuePair("phone", info.mPhone);
					paramList.add(param3);
				}
				if(info.mPostcode != null) {
					BasicNameValuePair param3 = new BasicNameValuePair("postCode", info.mPostcode);
					paramList.add(param3);
				}
				
				// 发送兑换信息给服务器
				JSONObject object = Util.HttpRequest(
						"https://www.shop-api.example/app/store/neworder", paramList, handler);
				
				// Each server code is reduced to a what value: 0 means success, 2 maps from 2040,
				// -1 maps from 2001, and 1 covers every other code.
				try {
					int code = object.getInt("code");
					Message msg = Message.obtain();
					switch (code) {
					case 0:
						msg.what = 0;
						break;
					case 2040:	// 余额不足
						msg.what = 2;
						break;
					case 2001:	// token错误
						msg.what = -1;
						break;
					default:
						// 其他错误码不能当作兑换成功
						msg.what = 1;
						break;
					}
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 销毁Activity时调用，并再次调用finish()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics SDK can measure the time spent on this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
