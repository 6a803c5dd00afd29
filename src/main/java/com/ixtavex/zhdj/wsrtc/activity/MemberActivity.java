/*
 * Fetches a meeting's participants from the backend and lists them with each person's status.
 * onCreate reads the meeting extras and starts the request. On a good reply, showMembers merges
 * the fetched members into the status JSON that was passed in, so that every member has an entry.
 * It then hands the merged status and the member list to the adapter.
 */
package com.ixtavex.zhdj.wsrtc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.utils.T;
import com.ixtavex.zhdj.wsrtc.UrlConstant;
import com.ixtavex.zhdj.wsrtc.manager.MemberStatusObj;
import com.ixtavex.zhdj.wsrtc.object.MemberInfo;
import com.tencent.qcloud.uikit.L;
import com.tencent.qcloud.uikit.http.HttpClient;
import com.tencent.qcloud.uikit.http.HttpResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Request;

/**
 * The members of a meeting (extras recordId, Token, SiteId and, optionally, status: the JSON of a
 * MemberStatusObj data with masterUserId and users[userId, web_status]).
 */
public class MemberActivity extends AppCompatActivity {
    private static final String TAG = MemberActivity.class.getSimpleName();

    private final List<MemberInfo> mMemberList = new ArrayList<>();
    private MemberAdapter mAdapter;
    private String mStatusJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        Intent intent = getIntent();
        String recordId = intent.getStringExtra("recordId");
        String token = intent.getStringExtra("Token");
        // SiteId falls back to 2 when the extra is absent.
        int siteId = intent.getIntExtra("SiteId", 2);
        mStatusJson = intent.getStringExtra("status");

        RecyclerView list = findViewById(R.id.member_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives this list; showMembers refills it in place rather than replacing
        // it.
        mAdapter = new MemberAdapter(mMemberList, this);
        list.setAdapter(mAdapter);
        loadMembers(token, siteId, recordId);
    }

    private void loadMembers(String token, int siteId, String recordId) {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        // The Token extra is sent as a bearer token.
        header.put("Authorization", "Bearer " + token);
        Map<String, String> param = new HashMap<>();
        // siteId and recordId travel in the query string; the param map stays empty.
        HttpClient.getJson(UrlConstant.GET_MEET_USER_LIST + "?siteId=" + siteId + "&recordId=" + recordId, param, header, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                super.onSuccess(statusCode, headers, response);
                L.d(TAG, response);
                // Drops the reply once the screen is closing, so no toast or list update reaches a
                // finished activity.
                if (isFinishing()) {
                    return;
                }
                // Both HTTP 200 and a body StateCode of 200 are required; any other reply shows
                // the failure toast.
                JSONObject jsonObject = statusCode == 200 ? JSON.parseObject(response) : null;
                if (jsonObject == null || jsonObject.getIntValue("StateCode") != 200) {
                    T.showShort(MemberActivity.this, "获取参会人员信息失败，请重试");
                    return;
                }
                // Data is serialised again and parsed as a list of MemberInfo.
                List<MemberInfo> members = JSON.parseArray(jsonObject.getJSONArray("Data").toJSONString(), MemberInfo.class);
                showMembers(members);
            }

            @Override
            public void onFailure(Request request, IOException exception) {
                super.onFailure(request, exception);
                L.e(TAG, "获取参会人员信息失败" + exception.getMessage());
                T.showShort(MemberActivity.this, "获取参会人员信息失败，请重试");
            }
        });
    }

    /**
     * Each member without a status in the status JSON (or with no JSON at all) gets 0, waiting, as
     * MemberAdapter also shows a member with no status.
     */
    private void showMembers(List<MemberInfo> members) {
        // A missing or empty status extra starts from an empty object.
        JSONObject status = TextUtils.isEmpty(mStatusJson) ? new JSONObject() : JSON.parseObject(mStatusJson);
        JSONArray users = status.getJSONArray("users");
        if (users == null) {
            users = new JSONArray();
            status.put("users", users);
        }
        // userIds already in the status keep their existing web_status.
        Set<String> known = new HashSet<>();
        for (int i = 0; i < users.size(); i++) {
            known.add(users.getJSONObject(i).getString("userId"));
        }
        for (MemberInfo info : members) {
            // Set.add returns false for a known id, so an id listed twice gets one entry. With
            // users [{userId:a, web_status:1}] and members a and b, a stays at 1 and b is added
            // with 0.
            if (known.add(info.getUserId())) {
                JSONObject user = new JSONObject();
                user.put("userId", info.getUserId());
                user.put("web_status", 0);
                users.add(user);
            }
        }
        // Goes through a JSON string to turn the merged object into the typed status bean.
        mAdapter.setStatusBean(JSON.parseObject(status.toJSONString(), MemberStatusObj.ContentBean.DataBean.class));
        mMemberList.clear();
        mMemberList.addAll(members);
        mAdapter.notifyDataSetChanged();
    }
}
