/*
 * Backs a drag-to-reorder list of groups; each row shows a colour swatch, a title and a count. The
 * caller sets holdPosition, showHeld, moveDirection and animOffset. On the next redraw, getView
 * hides the held row's contents and slides the rows on one side of it by animOffset with a short
 * translate animation. moveItem and moveBackupItem move one entry within items or backupItems.
 * backupItems and restoreItems copy the order between those two lists, so an order can be set
 * aside and later put back or handed out by getBackupItems.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.bean.DataBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 拖动列表适配器
 *
 */
public class DragListAdapter extends BaseAdapter {
    private static final String TAG = "DragListAdapter";
    private List<DataBean> items = new ArrayList<>();
    private Context context;
    /**
     * Colour keys matched against the row's group colour; index i selects resource
     * R.color.color(i+1).
     */
    private String colorNames[] = {"color1", "color2", "color3", "color4", "color5", "color6", "color7", "color8", "color9"};

    /**
     * Position of the row being dragged. The initial -1 matches no row, so no row is hidden until
     * it is set.
     */
    private int holdPosition = -1;
    /**
     * 是否处理拖动状态的显示
     */
    private boolean dragEnabled = true;
    /**
     * 是否显示被移动的那个Item
     */
    private boolean showHeld = false;
    private ArrayList<DataBean> backupItems = new ArrayList<DataBean>();
    private boolean sortEnabled = true;
    /**
     * 1 slides the rows after the held one up and 0 slides the rows before it down. The initial -1
     * means no slide animation is started.
     */
    private int moveDirection = -1;
    private int targetPosition = -1;
    /**
     * Pixel distance used as the absolute y offset of the slide animation.
     */
    private int animOffset;

    /**
     * 构造函数
     *
     * @param context
     * @param arrayTitles 数据集
     */
    public DragListAdapter(Context context, List<DataBean> arrayTitles) {
        super();
        this.context = context;
        // The caller's list is kept, not copied, so the moves and replacements made here change it
        // directly.
        items = arrayTitles;
    }

    public void setShowHeld(boolean showHeld) {
        this.showHeld = showHeld;
    }

    public void setHoldPosition(int holdPosition) {
        this.holdPosition = holdPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored. Hidden views and slide
        // animations set on one row therefore never carry over to another position.
        View view = LayoutInflater.from(context).inflate(R.layout.drag_list_item, null);
        TextView tv_text = (TextView) view.findViewById(R.id.drag_list_item_text);
        TextView tv_count = (TextView) view.findViewById(R.id.tv_count);
        ImageView iv_delete = (ImageView) view.findViewById(R.id.drag_list_item_image);
        TextView tv_group_color = (TextView) view.findViewById(R.id.tv_group_color);

        String color = items.get(position).getGroup_color();

        // Example: "color3" matches at i = 2 and sets R.color.color3. A colour that matches none
        // of the nine keys leaves the swatch with the layout's own background.
        for (int i = 0; i < 9; i++) {
            if (colorNames[i].equals(color)) {
                if (i == 0) {
                    tv_group_color.setBackgroundColor(context.getResources().getColor(R.color.color1));
                } else if (i == 1) {
                    tv_group_color.setBackgroundColor(context.getResources().getColor(R.color.color2));
                } else if (i == 2) {
                    tv_group_color.setBackgroundColor(context.getResources().getColor(R.color.color3));
                } else if (i == 3) {
                    tv_group_color.setBackgroundColor(context.getResources().getColor(R.color.color4));
                } else if (i == 4) {
                    tv_group_color.setBackgroundColor(context.getResources().getColor(R.color.color5));
                } else if (i == 5) {
                    tv_group_color.setBackgroundColor(context.getResources().getColor(R.color.color6));
                } else if (i == 6) {
                    tv_group_color.setBackgroundColor(context.getResources().getColor(R.color.color7));
                } else if (i == 7) {
                    tv_group_color.setBackgroundColor(context.getResources().getColor(R.color.color8));
                } else if (i == 8) {
                    tv_group_color.setBackgroundColor(context.getResources().getColor(R.color.color9));
                }
            }
        }
        tv_text.setText(items.get(position).getTitle());
        // Concatenating with an empty string turns the count into text rather than a resource id.
        tv_count.setText(items.get(position).getCount() + "");
        if (dragEnabled) {
            Log.i("zhangsan", "position == " + position);
            Log.i("zhangsan", "holdPosition == " + holdPosition);
            // Only the text, count and image are made INVISIBLE, which keeps their space. The held
            // row's slot therefore keeps its height, and the colour swatch stays shown.
            if (position == holdPosition
                    && !showHeld) {// 隐藏拖动的那个Item
                view.findViewById(R.id.drag_list_item_text).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.tv_count).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.drag_list_item_image).setVisibility(View.INVISIBLE);
            }
            if (moveDirection != -1) {
                if (moveDirection == 1) {// 向上移动
                    // Example: with holdPosition 2 and moveDirection 1, rows 3 and after slide up
                    // by animOffset while rows 0 to 2 stay in place.
                    if (position > holdPosition) {
                        Animation animation = createRelativeTranslate(0,
                                -animOffset);
                        view.startAnimation(animation);
                    }
                } else if (moveDirection == 0) {// 向下移动
                    // Example: with holdPosition 2 and moveDirection 0, rows 0 and 1 slide down by
                    // animOffset.
                    if (position < holdPosition) {
                        Animation animation = createRelativeTranslate(0, animOffset);
                        view.startAnimation(animation);
                    }
                }
            }
        }
        return view;
    }

    /**
     * 删除移动后开始位置项，把开始位置项添加到移动后的位置中
     *
     * @param startPosition
     * @param endPosition
     */
    public void moveItem(int startPosition, int endPosition) {
        System.out.println(startPosition + "--" + endPosition);
        Object startObject = getItem(startPosition);// 获取开始位置项

        System.out.println(startPosition + "========" + endPosition);
        Log.d("ON", "startPostion ==== " + startPosition);
        Log.d("ON", "endPosition ==== " + endPosition);
        // The item is inserted before the old copy is removed, and the +1 offsets correct for the
        // shift the insert causes. Forward example, [A,B,C,D] moving 1 to 3: add at 4 gives
        // [A,B,C,D,B], and removing index 1 gives [A,C,D,B]. Backward example, moving 3 to 1: add
        // at 1 gives [A,D,B,C,D], and removing index 4 gives [A,D,B,C].
        if (startPosition < endPosition) {
            items.add(endPosition + 1, (DataBean) startObject);
            items.remove(startPosition);
        } else {
            items.add(endPosition, (DataBean) startObject);
            items.remove(startPosition + 1);
        }
        dragEnabled = true;
    }

    /**
     * Uses the same insert-then-remove steps as moveItem but on backupItems. backupItems() must
     * have filled the backup first, because get on an empty list throws IndexOutOfBoundsException.
     */
    public void moveBackupItem(int startPosition, int endPosition) {
        System.out.println(startPosition + "--" + endPosition);
        Object startObject = getBackupItem(startPosition);// 获取开始位置项

        System.out.println(startPosition + "========" + endPosition);
        Log.d("ON", "startPostion ==== " + startPosition);
        Log.d("ON", "endPosition ==== " + endPosition);
        if (startPosition < endPosition) {
            backupItems.add(endPosition + 1, (DataBean) startObject);
            backupItems.remove(startPosition);
        } else {
            backupItems.add(endPosition, (DataBean) startObject);
            backupItems.remove(startPosition + 1);
        }
        dragEnabled = true;
    }

    public Object getBackupItem(int position) {
        return backupItems.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever an item moves.
        return position;
    }

    /**
     * Removing and reinserting at the same index keeps the list size and all other positions. obj
     * must be a DataBean or the cast throws ClassCastException.
     */
    public void replaceItem(int start, Object obj) {
        Log.i(TAG, "start" + start);
        String title = items.get(start).getTitle();
        items.remove(start);
        items.add(start, (DataBean) obj);
    }

    /**
     * Copies references only, so both lists share the same DataBean objects and only their order
     * is independent.
     */
    public void backupItems() {
        backupItems.clear();
        for (DataBean item : items) {
            backupItems.add(item);
        }
    }

    /**
     * 恢复备份的数据
     */
    public void restoreItems() {
        // The live list is cleared first, so restoring from an empty backup leaves the list empty.
        items.clear();
        for (DataBean item : backupItems) {
            items.add(item);
        }
    }

    public void setSortEnabled(boolean sortEnabled) {
        this.sortEnabled = sortEnabled;
    }

    public void setMoveDirection(int moveDirection) {
        this.moveDirection = moveDirection;
    }

    public void setAnimOffset(int animOffset) {
        this.animOffset = animOffset;
    }

    public void setTargetPosition(int targetPosition) {
        this.targetPosition = targetPosition;
    }

    /**
     * 从原位平移到指定偏移的动画
     */
    public Animation createRelativeTranslate(int x, int y) {
        // Moves from no offset to (x, y) pixels over 100 ms. fillAfter keeps the row at that
        // offset after the run, until the row is redrawn. The second setInterpolator call replaces
        // the first, so the motion only accelerates.
        TranslateAnimation go = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, x,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, y);
        go.setInterpolator(new AccelerateDecelerateInterpolator());
        go.setFillAfter(true);
        go.setDuration(100);
        go.setInterpolator(new AccelerateInterpolator());

        return go;
    }

    /**
     * 从指定偏移平移回原位的动画
     */
    public Animation createAbsoluteTranslate(int x, int y) {
        // The reverse movement: it starts at (x, y) pixels and ends at the row's own place, with
        // the same duration, fill and interpolator.
        TranslateAnimation go = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, x,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, y,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        go.setInterpolator(new AccelerateDecelerateInterpolator());
        go.setFillAfter(true);
        go.setDuration(100);
        go.setInterpolator(new AccelerateInterpolator());
        return go;
    }

    /**
     * 获取排序后的列表
     *
     * @return
     */
    public List<DataBean> getBackupItems() {
        // Returns the live backup list, so later moveBackupItem calls show up in what the caller
        // holds.
        return backupItems;
    }
}
