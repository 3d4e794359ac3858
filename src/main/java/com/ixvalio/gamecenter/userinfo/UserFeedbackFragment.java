/*
 * Page for sending feedback. The user picks a kind, function or problem, types text and presses
 * the bottom button, which posts the text on the shared executor and closes the page at once. The
 * kind lives in type and is read at the moment of sending. postFeedback reports the outcome
 * through a Handler made on the main thread, which shows a toast only on failure.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserFeedbackFragment extends UserSetBaseFragment implements View.OnClickListener {

    private ImageView function;
    private ImageView problem;

    private EditText feedback;

    /**
     * 1 for function feedback, 2 for problem; starts at 1 to match the function choice and is
     * changed only by onClick.
     */
    private int type = 1;

    @Override
    protected void setName() {
        name = "UserFeedbackFragment";
    }

    @Override
    protected View setContentView() {
        return inflaterViewByResId(R.layout.fragment_user_feedback);
    }

    @Override
    protected void onActivityCreatedAfter() {
        findContentViewById(R.id.function_feedback).setOnClickListener(this);
        findContentViewById(R.id.problem_feedback).setOnClickListener(this);

        function = (ImageView) findContentViewById(R.id.function_image);
        problem = (ImageView) findContentViewById(R.id.problem_image);

        feedback = (EditText) findContentViewById(R.id.feedback_content);
        feedback.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field hides the soft keyboard.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)
                            getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(feedback.getWindowToken(), 0);
                }
            }
        });
        feedback.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send on the keyboard, or an Enter key event, hides the keyboard and consumes the
                // action; other actions return false and keep default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager)
                            getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(feedback.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        setTitle(getContext().getString(R.string.feedback));
        setBottom(getContext().getString(R.string.comfirmfeedback));
        setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        setBottomOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = feedback.getText().toString().trim();
                // Empty or space-only text sends nothing; the page is popped in both cases, so any
                // request finishes after the page is gone.
                if (keyword.length() > 0) {
                    // type is turned into a string now, so toggling the choice later cannot change
                    // a request already submitted.
                    postFeedback(String.valueOf(type), keyword, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // the page has closed: only a feedback that did not arrive is told
                            if (msg.what == -1) {
                                Toast.makeText(getContext(), getContext().getString(R.string.api_error_default),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each choice stores its code and swaps both icons, so exactly one of the two shows as
        // selected.
        switch (v.getId()) {
            case R.id.function_feedback:
                type = 1;
                function.setImageResource(R.drawable.ic_feedback_function_selected);
                problem.setImageResource(R.drawable.ic_feedback_problem);
                break;
            case R.id.problem_feedback:
                type = 2;
                function.setImageResource(R.drawable.ic_feedback_function);
                problem.setImageResource(R.drawable.ic_feedback_problem_selected);
                break;
            default:
                break;
        }
    }

    /**
     * The type parameter shadows the field, so the code sent is the one captured at click time.
     */
    private void postFeedback(final String type, final String content, final Handler handler) {
        ServerData.executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                // uid and token come from PreferencesUtil when the task runs, not when it was
                // queued.
                BasicNameValuePair pair = new BasicNameValuePair("uid", String.valueOf(PreferencesUtil.getInstance().getUID()));
                params.add(pair);
                pair = new BasicNameValuePair("token", String.valueOf(PreferencesUtil.getInstance().getToken()));
                params.add(pair);
                pair = new BasicNameValuePair("type", type);
                params.add(pair);
                pair = new BasicNameValuePair("content", content);
                params.add(pair);
                // The handler is handed to Util.HttpRequest as well; a null result makes
                // getJSONObject below throw a NullPointerException, which the catch takes.
                JSONObject jsonObject = Util.HttpRequest("https://www.medalgames.example/app/user/suggestion", params, handler);
                try {
                    // Success means the reply has a "data" object; its value is unused, and the
                    // what 0 sent next is ignored by the caller's handler. A missing or non-object
                    // "data" throws and is handled below.
                    jsonObject.getJSONObject("data");
                    Message msg = Message.obtain();
                    msg.what = 0;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed request has sent -1 already (Util.HttpRequest).
                    if (jsonObject != null) {
                        Message msg = Message.obtain();
                        msg.what = -1;
                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }
}
