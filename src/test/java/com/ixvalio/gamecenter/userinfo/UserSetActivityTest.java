/*
 * Drives UserSetActivity, opened from the user tab, through its profile editor, its feedback form
 * and app sharing. Every check is made against the test server. Each test begins in openSettings
 * from a saved login, and the helpers read whichever fragment currently fills set_content. save
 * and dialog settle first so pending fragment transactions are applied before views are looked up.
 * post sends requests as the user so the test can confirm what the server kept, apart from what
 * the screen shows.
 */
package com.ixvalio.gamecenter.userinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.ServerTest;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.util.Util;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The settings screen opened from the user tab's head, against the stand-in backend. */
public class UserSetActivityTest extends ServerTest {

    /**
     * Set fresh by openSettings before every test; all helpers read fragments and dialogs from
     * this activity.
     */
    private UserSetActivity set;

    @Before
    public void openSettings() throws Exception {
        savedLogin(10001, "token-10001", "小明");
        DataManager.firstLogin = false;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ibtn_main_userinfo).performClick();
        home.findViewById(R.id.user_set).performClick();
        set = next(home, UserSetActivity.class);
    }

    /**
     * Loads the profile, edits nickname, signature, gender and birthday in turn, then checks both
     * the page and the server.
     */
    @Test
    public void profileFieldsLoadAndEachEditIsKeptByTheServer() throws Exception {
        openProfile();
        assertEquals("男", text(R.id.set_gender));
        assertEquals("1995-05-01", text(R.id.set_birth));
        assertEquals("天天向上", text(R.id.set_signature));

        // Each area opens an edit fragment; once save has run, the profile page must be on top
        // again, because the next area is found through top().
        top().getView().findViewById(R.id.set_nickname_area).performClick();
        save(R.id.modify_nickname, "大明");
        top().getView().findViewById(R.id.set_sign_area).performClick();
        save(R.id.modify_signature, "好好学习");
        top().getView().findViewById(R.id.set_gender_area).performClick();
        // The gender choice has no confirm step: tapping the option applies it.
        dialog("gender").findViewById(R.id.female).performClick();
        top().getView().findViewById(R.id.set_birth_area).performClick();
        AlertDialog picker = (AlertDialog) dialog("slideDateTimePicker");
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2000, 1, 29);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals("大明 女 2000-02-29 好好学习", text(R.id.set_nickname) + " " + text(R.id.set_gender) + " "
                + text(R.id.set_birth) + " " + text(R.id.set_signature));

        // The page could update before the server stores the edits, so poll the server's copy;
        // female comes back as sex 2.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject info = post("user/getinfobyuid", "token", "token-10001").getJSONObject("data");
                return info.getString("name").equals("大明") && info.getInt("sex") == 2
                        && info.getString("birthday").equals("2000-02-29") && info.getString("signature").equals("好好学习");
            }
        });
    }

    @Test
    public void anEditTheServerDidNotKeepShowsTheOldValueAgain() throws Exception {
        openProfile();
        // A server started on any free port and stopped at once leaves a URL that nothing answers,
        // and the gamecenter.server property points the app's requests there.
        StubServer gone = StubServer.start(0);
        gone.stop();
        System.setProperty("gamecenter.server", gone.url());
        top().getView().findViewById(R.id.set_nickname_area).performClick();
        save(R.id.modify_nickname, "大明");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The nickname field must fall back to the value the server still holds once the
                // save fails.
                return "小明".equals(text(R.id.set_nickname));
            }
        });
        assertEquals(set.getString(R.string.api_error_default), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackOfTheChosenTypeReachesTheServer() throws Exception {
        set.findViewById(R.id.set_feedback_area).performClick();
        settle(100);
        // The problem category is the one the server records as type 2.
        top().getView().findViewById(R.id.problem_feedback).performClick();
        ((EditText) top().getView().findViewById(R.id.feedback_content)).setText("排行榜打不开");
        top().getView().findViewById(R.id.set_bottom).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // server.suggestions collects each feedback the server receives; exactly one means
                // the send was not repeated.
                return server.suggestions.size() == 1;
            }
        });
        JsonObject kept = server.suggestions.get(0);
        assertEquals(10001, kept.get("uid").getAsInt());
        assertEquals(2, kept.get("type").getAsInt());
        assertEquals("排行榜打不开", kept.get("content").getAsString());
        settle(100);
        // After sending, the settings main fragment is back in set_content.
        assertTrue(top() instanceof UsersetMainFragment);
    }

    @Test
    public void shareTheAppSendsTheInvitePageWithTheUsersCode() throws Exception {
        // The shares list is static, so entries from an earlier test are cleared first.
        UMSocialService.shares.clear();
        final View tip = set.findViewById(R.id.tipview);
        // The share tap is made only after the screen's tipview has gone.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tip.getVisibility() == View.GONE;
            }
        });
        set.findViewById(R.id.set_share_area).performClick();
        dialog("share").findViewById(R.id.wechat).performClick();
        assertEquals(1, UMSocialService.shares.size());
        UMSocialService.Share share = UMSocialService.shares.get(0);
        assertEquals(SHARE_MEDIA.WEIXIN, share.platform);
        assertEquals("一起来玩小游戏", share.title);
        // The invite code is asked for again with the same request, and the link must be the
        // server's invite page with that code appended as code=.
        assertEquals(server.url() + "/files/invite.html?code=" + post("user/openinvitepage").getJSONObject("data")
                .getString("inviteCode"), share.targetUrl);
    }

    /** the profile page, its fields loaded */
    private void openProfile() throws Exception {
        set.findViewById(R.id.set_user_info_area).performClick();
        settle(100);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "小明".equals(text(R.id.set_nickname));
            }
        });
    }

    /**
     * Whatever fragment currently fills set_content; edit pages and the profile page replace each
     * other there.
     */
    private Fragment top() {
        return set.getSupportFragmentManager().findFragmentById(R.id.set_content);
    }

    /**
     * Reads a text view from the fragment on top, so it fails if the fragment has no view yet.
     */
    private String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    /** types the text into the edit page that is showing and saves it */
    private void save(int edit, String value) throws Exception {
        // Settling before and after lets the edit page attach first and the return to the profile
        // page complete afterwards.
        settle(100);
        ((EditText) top().getView().findViewById(edit)).setText(value);
        top().getView().findViewById(R.id.set_bottom).performClick();
        settle(100);
    }

    /**
     * The fragment manager adds a dialog fragment only once its transaction runs, so settle before
     * looking it up by tag.
     */
    private Dialog dialog(String tag) throws Exception {
        settle(100);
        return ((DialogFragment) set.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** the user's request to the stand-in backend, as the app sends it */
    private static JSONObject post(String path, String... params) {
        // The user's uid always goes first; the rest come as name, value pairs, so params must
        // have an even length or params[i + 1] overruns the array.
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("uid", "10001"));
        for (int i = 0; i < params.length; i += 2) {
            list.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        return Util.HttpRequest("http://host/app/" + path, list, null);
    }
}
