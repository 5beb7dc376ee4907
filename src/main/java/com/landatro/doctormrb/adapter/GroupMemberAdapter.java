/*
 * Shows group members with their name, age, sex icon and last-visit details, plus a checkbox used
 * to mark members. getView binds each row through a MemberViewHolder kept in the view's tag, shows
 * the checkbox only when the member's canShow flag is set, and restores its state from the
 * member's checked flag. Checkbox changes are written back into the member object and reported
 * through OnMemberCheckListener, which the host registers with setOnMemberCheckListener. Two
 * private helpers animate a view's width down to zero or out to its measured width over 200 ms,
 * and both store their animation in the expandAnimation field.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.bean.GroupMenberDetail;
import com.landatro.doctormrb.utils.DateUtils;

import java.util.List;

/**
 * 分组成员适配器
 */

public class GroupMemberAdapter extends BaseAdapter {

    /**
     * Each member carries its own canShow and checked flags, which getView reads on every bind, so
     * changing them and refreshing the adapter updates the checkboxes.
     */
    private List<GroupMenberDetail> members;
    private Context context;
    // 展开/收起动画
    private Animation expandAnimation;
    // 自定义条目点击事件监听
    private OnMemberCheckListener itemClickListener;

    public GroupMemberAdapter(Context context, List<GroupMenberDetail> members) {
        this.members = members;
        this.context = context;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MemberViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new MemberViewHolder();
            convertView = View.inflate(context, R.layout.adapter_group_menber_item, null);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.ageView = (TextView) convertView.findViewById(R.id.tv_age);
            viewHolder.sexView = (ImageView) convertView.findViewById(R.id.iv_sex);
            viewHolder.visitTimeView = (TextView) convertView.findViewById(R.id.tv_visited_time);
            viewHolder.visitAgeView = (TextView) convertView.findViewById(R.id.tv_visited_age);
            viewHolder.visitTypeView = (TextView) convertView.findViewById(R.id.tv_type);
            viewHolder.diagnosisView = (TextView) convertView.findViewById(R.id.tv_describe);
            viewHolder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.ck_delete_menber);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MemberViewHolder) convertView.getTag();
        }

        // 设置编辑按钮是否可以出现
        if (members.get(position).isCanShow()) {
            // Set on every bind because a recycled row may come from a member whose flag differs.
            viewHolder.deleteCheckBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.deleteCheckBox.setVisibility(View.GONE);
        }

        // 选中情况下
        final GroupMenberDetail bean = members.get(position);
        // The listener is replaced before setChecked below, so a state change caused by restoring
        // this row fires against this row's bean and not against the previous bean bound to a
        // recycled view.
        viewHolder.deleteCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    bean.setIsChecked(true);
                } else {
                    bean.setIsChecked(false);
                }
                // itemClickListener must be registered before any checkbox changes, including a
                // change made by setChecked on a recycled row; otherwise this call throws
                // NullPointerException.
                itemClickListener.onMemberChecked(bean);
            }
        });

        // Restores the box from the bean, so a recycled checkbox never shows another member's
        // checked state.
        viewHolder.deleteCheckBox.setChecked(bean.isChecked());

        viewHolder.nameView.setText(members.get(position).getName());
        // An age of zero or less shows an empty label instead of "0岁".
        if (members.get(position).getAge() > 0) {
            viewHolder.ageView.setText(members.get(position).getAge() + "岁");

        }else{
            viewHolder.ageView.setText("");
        }
        // A sex of 0 shows no image, 1 shows the male icon, and any other value shows the female
        // icon.
        if (members.get(position).getSex() != 0) {
            if (members.get(position).getSex() == 1) {
                viewHolder.sexView.setImageResource(R.drawable.male);
            } else {
                viewHolder.sexView.setImageResource(R.drawable.famale);
            }
        } else {
            viewHolder.sexView.setImageDrawable(null);
        }
        // start_date_time is parsed as epoch milliseconds; a null last_visit or a non-numeric
        // string throws during binding.
        viewHolder.visitTimeView.setText(DateUtils.formatDateSlash(Long.parseLong(members.get(position).getLast_visit().getStart_date_time())));
        // The visit age is wrapped in brackets with the 岁 unit, so a value of 45 shows "(45岁)".
        viewHolder.visitAgeView.setText("(" + members.get(position).getLast_visit().getVisit_age() + "岁)");
        viewHolder.visitTypeView.setText(members.get(position).getLast_visit().getVisit_type_name());
        viewHolder.diagnosisView.setText(members.get(position).getLast_visit().getDiagnosis());

        return convertView;
    }

    class MemberViewHolder {
        private TextView nameView;
        private TextView ageView;
        private ImageView sexView;
        private TextView visitTimeView;
        private TextView visitAgeView;
        private TextView visitTypeView;
        private TextView diagnosisView;
        private CheckBox deleteCheckBox;
    }

    public void setOnMemberCheckListener(OnMemberCheckListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Called on every checkbox change, after the member's checked flag has already been updated.
     */
    public interface OnMemberCheckListener {
        void onMemberChecked(GroupMenberDetail bean);
    }

    // 设置退出
    private void collapseView(final View v) {
        // The width is captured before the animation starts, so each frame shrinks from the same
        // value; for example, with 100 px at interpolatedTime 0.25 the width becomes 100 - 25 =
        // 75.
        final int initialWidth = v.getMeasuredWidth();
        expandAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden instead of being left at a width of zero.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().width = initialWidth - (int) (initialWidth * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Returning true tells the animation system that the view's bounds change, so the
                // parent lays it out again on each frame.
                return true;
            }
        };

        expandAnimation.setDuration(200);
        v.startAnimation(expandAnimation);
    }

    // 设置进入
    private void expandView(final View v) {
        // 获得实际的绘制
        v.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 获得布局的宽
        final int targetWidth = v.getMeasuredWidth();
        // The width is zeroed before the view is made visible, so it appears without first
        // flashing at full width.
        v.getLayoutParams().width = 0;
        v.setVisibility(View.VISIBLE);

        // 1、自定义动画用于，把从上层传进来的View的宽度为0，然后逐渐增加,知道目标宽度
        expandAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Frames scale the measured width, so 120 px at time 0.5 gives 60; the final frame
                // switches to WRAP_CONTENT, leaving the size to follow the content afterwards.
                v.getLayoutParams().width = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int) (targetWidth * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // 2、动画的持续时间
        expandAnimation.setDuration(200);
        // 3、动画开始
        v.startAnimation(expandAnimation);

    }

}
