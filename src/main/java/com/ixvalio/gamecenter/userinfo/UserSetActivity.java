/*
 * Settings screen that holds a stack of fragments in set_content, starting from
 * UsersetMainFragment. replaceFragment swaps the shown page, and addFragment stacks a new page
 * over the hidden current one; both go on the back stack. The back key walks that stack until the
 * main page closes the activity. Results from social sign-in are passed on to the matching SSO
 * handler.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.social.SocialLogin;
import com.umeng.socialize.sso.UMSsoHandler;

public class UserSetActivity extends FragmentActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userset);
		
		// Recreated, the activity has its pages back from the fragment manager.
		if (savedInstanceState == null) {
			UsersetMainFragment mainFragment = new UsersetMainFragment();
			replaceFragment(mainFragment);
		}
	}
	
	public void replaceFragment(Fragment fragment){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.set_content, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * The current fragment is only hidden, not removed, so its views and state remain when the
	 * stack is popped back to it.
	 */
	public void addFragment(Fragment current, Fragment fragment){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.set_content, fragment);
		transaction.hide(current);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		FragmentManager fm = getSupportFragmentManager();
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// When the main page is showing, back finishes the activity; the stack is popped in
			// every case.
			if(fm.findFragmentById(R.id.set_content) instanceof UsersetMainFragment){
				finish();
			}
			fm.popBackStack();			
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// The SSO handler matching requestCode gets the result; codes with no handler go straight
		// to super.
		UMSsoHandler ssoHandler = SocialLogin.constantLoginController
				.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
        super.onActivityResult(requestCode, resultCode, data); 
	}
	
}
