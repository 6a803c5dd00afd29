/*
 * Shows a list of meeting members as RecyclerView rows, each with a circular avatar, a name, a
 * phone number and a coloured status label. setStatusBean turns a status snapshot into the host's
 * user id plus a map from user id to a web status code. onBindViewHolder looks up each row's
 * member in that map when the row is drawn. setStatusBean does not notify the adapter itself, so
 * rows that are already bound keep their old status until the caller refreshes them.
 */
package com.ixtavex.zhdj.wsrtc.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.wsrtc.manager.MemberStatusObj;
import com.ixtavex.zhdj.wsrtc.object.MemberInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberInfoViewHolder> {


    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list reference, so later changes
     * the caller makes to that list show up at the next refresh.
     */
    private List<MemberInfo> memberInfoList = new ArrayList<>();
    /**
     * Stays empty until the first snapshot, so no row is labelled as host before then.
     */
    String masterUserId="";
    /**
     * Cleared and rebuilt on each snapshot. If a user id appears twice, the later entry's status
     * is kept.
     */
    Map<String,Integer> memberStatusMap = new HashMap<>();


    private MemberStatusObj.ContentBean.DataBean statusBean;
    public MemberAdapter(List<MemberInfo> memberInfoList, Context context) {
        this.memberInfoList = memberInfoList;
        this.context = context;
    }
    public void setStatusBean(MemberStatusObj.ContentBean.DataBean statusBean){
        this.statusBean = statusBean;
        memberStatusMap.clear();
        // If this id is null, the host check in onBindViewHolder matches no one, because
        // String.equals(null) is false.
        masterUserId = statusBean.getMasterUserId();
        for (MemberStatusObj.ContentBean.DataBean.UsersBean bean:statusBean.getUsers()){
            memberStatusMap.put(bean.getUserId(),bean.getWeb_status());
        }
    }

    @NonNull
    @Override
    public MemberAdapter.MemberInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies the layout params.
        View v = LayoutInflater.from(context).inflate(R.layout.rtc_member_item, parent, false);
        return new MemberInfoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberAdapter.MemberInfoViewHolder holder, int position) {
        MemberInfo memberInfo = memberInfoList.get(position);
        // Shows the placeholder while the photo loads and the error drawable if loading fails,
        // each cropped to a circle.
        Glide.with(context)
                .load(memberInfo.getUserPhoto())
                .apply(RequestOptions.bitmapTransform(new CircleCrop())
                        .placeholder(R.drawable.head_me)
                        .error(R.drawable.head_other))
                .into(holder.imageView);
        holder.name.setText(memberInfo.getUserName());
        String status = "";
        // A member without a status (none in the snapshot, or no snapshot yet) is waiting, 0.
        int memberState = memberStatusMap.containsKey(memberInfo.getUserId()) ? memberStatusMap.get(memberInfo.getUserId()) : 0;
        // Any other code, for example 2, sets the text to empty but leaves whatever colour the
        // recycled view had from its previous binding.
        switch (memberState){
            case 0://0待加入
                status = "待加入";
                holder.status.setTextColor(context.getResources().getColor(R.color.rtc_member_status0));
                break;
            case 1://1已加入
                status = "已加入";
                holder.status.setTextColor(context.getResources().getColor(R.color.rtc_member_status1));
                break;
            case -1://-1已退出
                status = "已退出";
                holder.status.setTextColor(context.getResources().getColor(R.color.rtc_member_status2));
                break;
            case 3://3发言中
                status = "发言中";
                holder.status.setTextColor(context.getResources().getColor(R.color.rtc_member_status1));
                break;
        }
        holder.status.setText(status);
        // The host's label replaces any status
        if (memberInfo.getUserId().equals(masterUserId)){
            holder.status.setTextColor(context.getResources().getColor(R.color.rtc_member_status1));
            holder.status.setText("主持人");
        }
        String phone = memberInfo.getUserPhone();
        // The phone is shown only when it is non-empty and not the literal text "null", else the
        // view is cleared for a recycled row. It is written into the department view, not the phone view.
        if (!TextUtils.isEmpty(phone)&&!phone.equals("null")){
            holder.department.setText(memberInfo.getUserPhone());
        } else {
            holder.department.setText("");
        }

    }

    @Override
    public int getItemCount() {
        // Always reads the current size of the shared list, so the row count tracks that list.
        return memberInfoList.size();
    }


    /**
     * Looks up each row's views once, when the holder is created, so binding only sets their
     * contents.
     */
    public class MemberInfoViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView name;
        TextView phone;
        TextView department;
        TextView status;

        public MemberInfoViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            phone = itemView.findViewById(R.id.phone);
            department = itemView.findViewById(R.id.department);
            status = itemView.findViewById(R.id.status);
        }
    }


}
