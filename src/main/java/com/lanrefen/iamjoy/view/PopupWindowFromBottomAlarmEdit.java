/*
 * Builds the picker's whole layout in code. A vertical list holds one row and one divider for each
 * AlarmEditItem, followed by cancel and confirm buttons side by side. Each row's click handler
 * flips its item's checked flag in place, so the list passed in holds the selection and the popup
 * keeps no copy. The caller wires the two public buttons and can read the choices from that same
 * list.
 */
package com.lanrefen.iamjoy.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrefen.iamjoy.model.AlarmEditItem;

import java.util.List;

/**
 * Bottom popup for picking the days an alarm repeats on: one row per day, a tap toggles its
 * check mark (and the item's checked state in alarmDatas), then 取消 / 确定. The caller sets the
 * buttons' click listeners.
 */
public class PopupWindowFromBottomAlarmEdit extends PopupWindow {

    public Button btn_alarm_edit_confirm;
    public Button btn_alarm_edit_cancel;
    /**
     * The list object passed to the constructor. Row taps change its items directly.
     */
    public List<AlarmEditItem> alarmDatas;

    public PopupWindowFromBottomAlarmEdit(Context context, List<AlarmEditItem> datas) {
        super(context);
        this.alarmDatas = datas;
        float density = context.getResources().getDisplayMetrics().density;
        // 16 dp of side padding, converted to pixels with the screen density.
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        for (final AlarmEditItem item : datas) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, 0, pad, 0);
            // A minimum of 48 dp keeps each row tall enough to tap.
            row.setMinimumHeight((int) (48 * density));
            TextView name = new TextView(context);
            name.setText(item.getName());
            name.setTextColor(0xFF333333);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Zero width with weight 1 gives the name all the space left after the check mark.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            final TextView mark = new TextView(context);
            mark.setText("✓");
            mark.setTextColor(0xFFFF8A00);
            mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // INVISIBLE rather than GONE keeps the mark's space, so a row's layout does not shift
            // when it is toggled.
            mark.setVisibility(item.isChecked() ? View.VISIBLE : View.INVISIBLE);
            row.addView(mark);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model is toggled first and the mark is then set from it, so the mark
                    // always matches the item.
                    item.setChecked(!item.isChecked());
                    mark.setVisibility(item.isChecked() ? View.VISIBLE : View.INVISIBLE);
                }
            });
            root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            View line = new View(context);
            line.setBackgroundColor(0xFFE5E5E5);
            // A 1-pixel divider follows every row, including the last one, which sits just above
            // the buttons.
            root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        btn_alarm_edit_cancel = new Button(context);
        btn_alarm_edit_cancel.setText("取消");
        btn_alarm_edit_confirm = new Button(context);
        btn_alarm_edit_confirm.setText("确定");
        // Equal weights split the width evenly between the two buttons.
        buttons.addView(btn_alarm_edit_cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(btn_alarm_edit_confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable, with the non-null background set below, lets a
        // tap outside the popup or the back key dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
