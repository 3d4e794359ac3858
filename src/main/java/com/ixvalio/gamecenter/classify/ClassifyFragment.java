/*
 * Shows the server's category tabs in a grid, and a tap opens ClassifyDisplayActivity for that
 * tab. onActivityCreatedAfter builds the handler, the adapter and a TipView that serves as the
 * grid's empty view. handleLazyLoad then calls the static requestList, which fetches the tab list
 * on ServerData.executorService. requestList posts what 0 with the JSON text, or what -1, to
 * ClassHandler. ClassHandler deserializes the text with Gson and replaces the adapter's contents,
 * or shows a no-network tip with a retry button or an error text. requestList needs a non-null
 * handler, and handleLazyLoad passes mHandler, which onActivityCreatedAfter sets.
 */
package com.ixvalio.gamecenter.classify;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.ClassifyData;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.main.BaseFragment;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.LogUtils;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.TipView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class ClassifyFragment extends BaseFragment {

    /**
     * This is an inner class so that it can reach mAdapter and mTipView of the fragment. It
     * handles only what 0 and what -1, and ignores any other message.
     */
    class ClassHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // A new Gson is built for every reply, with CommonDeserializer registered for
                // ClassifyData.
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(ClassifyData.class,
                                new CommonDeserializer<ClassifyData>())
                        .create();
                ClassifyData classifyData = gson.fromJson(
                        String.valueOf(msg.obj), ClassifyData.class);
                // A null result or a missing tab list leaves the grid as it was. The mAdapter
                // check covers a reply that arrives before onActivityCreatedAfter has set the
                // adapter.
                if (classifyData != null && classifyData.getTabList() != null) {
                    if (mAdapter != null) {
                        mAdapter.addAll(classifyData.getTabList());
                    }
                }
            } else if (msg.what == -1) {
                // Only the no-network branch sets a click listener here. Tapping the refresh
                // button sends the same tab-list request again to mHandler.
                if (!NetWorkTypeUtils.isNetAvailable(getContext())) {
                    mTipView.showNoInternet();
                    TextView mButtonView = mTipView.getRefreshButton();
                    mButtonView
                            .setBackgroundResource(R.drawable.login_button_background_black);
                    mButtonView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            requestList(mHandler);
                        }
                    });
                } else {
                    mTipView.showErrorTextView();
                }
            }
        }
    }

    /**
     * The adapter keeps the list it is given and changes that list in place. getList returns the
     * same object, so the click listener's position indexes exactly the rows shown.
     */
    class ClassifyAdapter extends BaseAdapter {

        List<ClassifyData.TabListEntity> list;

        public ClassifyAdapter(List<ClassifyData.TabListEntity> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row view stores its ViewHolder as its tag, and a recycled row reads the holder
            // back. This only works because every row view is created in this branch.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_classify_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.img_classify_icon);
                holder.name = (TextView) convertView.findViewById(R.id.img_classify_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(list.get(position).getName());

            if (list.get(position).getPic() != null &&
                    !TextUtils.isEmpty(list.get(position).getPic())) {
                ImageUtil.load(getContext(), list.get(position).getPic(), holder.icon);
            } else {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.game_error,holder.icon);
            }
            return convertView;
        }

        /**
         * This replaces the contents rather than appending to them, so a repeated request, such as
         * one from the retry button, does not duplicate the tabs.
         */
        public void addAll(List<ClassifyData.TabListEntity> list) {
            this.list.clear();
            this.list.addAll(list);
            notifyDataSetChanged();
        }

        public List<ClassifyData.TabListEntity> getList() {
            return list;
        }
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;
    }

    private GridView gvclassify;
    private TipView mTipView;
    private boolean isExit;
    private ClassHandler mHandler;
    private ClassifyAdapter mAdapter;

    private static volatile ClassifyFragment sInstance = null;

    @Override
    protected void setName() {
        name = "分类";
    }

    @Override
    protected View setContentView() {
        setTitle("分类");
        return inflaterViewByResId(R.layout.activity_gameclassify);
    }

    @Override
    protected void onActivityCreatedAfter() {
        hideBackButton();
        mHandler = new ClassHandler();
        gvclassify = (GridView) findContentViewById(R.id.gv_classify);
        List<ClassifyData.TabListEntity> ll = new ArrayList<ClassifyData.TabListEntity>();
        mAdapter = new ClassifyAdapter(ll);
        // The TipView is added beside the grid and set as its empty view. The grid therefore shows
        // the tip while the adapter has no items and hides it once tabs arrive.
        mTipView = new TipView(getContext(), null);
        ((ViewGroup) gvclassify.getParent()).addView(mTipView);
        gvclassify.setEmptyView(mTipView);
        gvclassify.setAdapter(mAdapter);
        gvclassify.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tab's name becomes the "name" extra. ClassifyDisplayActivity reads it and
                // sends it as the "gtab" parameter.
                String name = mAdapter.getList().get(position).getName();
                Intent intent = new Intent(getActivity(), ClassifyDisplayActivity.class);
                intent.putExtra("name",name);
                getActivity().startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 第一次可见的时候加载数据
     */
    @Override
    protected void handleLazyLoad() {
        super.handleLazyLoad();
        // A null context is only logged, and the request is still sent. The failure branch of
        // ClassHandler later calls getContext again.
        if(getContext() == null){
            LogUtils.d("demo", "getContext is null");
        }
        requestList(mHandler);
    }

    /**
     * This method is static, so the worker task reaches the fragment only through the handler. It
     * sends an empty parameter list and also passes the handler to Util.HttpRequest.
     */
    public static void requestList(final Handler handler) {
        ServerData.executorService.submit(new Runnable() {
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The message is obtained before the request so that the catch block can still
                // send it. Any exception during the request or the toString call becomes what -1.
                Message msg = handler.obtainMessage();
                try {
                    JSONObject json = Util.HttpRequest("https://www.gamecenter.example/app/game/gettablistv2", params, handler);
                    if (json == null) {
                        msg.what = -1;
                    } else {
                        msg.what = 0;
                        msg.obj = json.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                }
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    protected void enterFragment() {
        // Reports a "classify" tab click whenever the fragment is entered.
        Util.sendTabClickInfo("classify");
    }

}
