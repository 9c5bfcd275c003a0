/*
 * Help screen with four collapsible sections, drawn inside the body container of the BaseActivity
 * layout with its right header area hidden. Each section row toggles its own detail text. Opening
 * one section closes the other three, and tapping the open section closes all of them, so at most
 * one is open at any time. Each show/hide pair sets the title colour, the row's selected state and
 * the detail's visibility together. The header back button finishes the screen with a
 * left-to-right transition; the system back key does the same but first sets RESULT_OK.
 */
package com.lanrefen.iamjoy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;

/**
 * BaseActivity must implement View.OnClickListener, since the rows and back button register this
 * activity as their listener and onClick below overrides that handler.
 */
public class HelpActivity extends BaseActivity{

    private LinearLayout btn_back;
    private TextView text_title;
    private RelativeLayout layout_help_one;
    private RelativeLayout layout_help_two;
    private RelativeLayout layout_help_three;
    private RelativeLayout layout_help_four;
    private TextView tv_help_one;
    private TextView tv_help_two;
    private TextView tv_help_three;
    private TextView tv_help_four;

    private TextView text_help_one_detail;
    private TextView text_help_two_detail;
    private TextView text_help_three_detail;
    private TextView text_help_four_detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent, so the layout params from the XML root are dropped; the
        // explicit MATCH_PARENT params below make the content fill rl_body.
        View contentView = getLayoutInflater().inflate(R.layout.activity_help, null);
        // rl_body and rl_right are looked up right after super.onCreate, so they must come from
        // the layout the base class installs there.
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutBody.addView(contentView, params);//将内容区域View添加进内容Container  
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        initLayout();
    }

    private void initLayout() {
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText(getString(R.string.help));
        layout_help_one = (RelativeLayout) findViewById(R.id.layout_help_one);
        layout_help_one.setOnClickListener(this);
        text_help_one_detail =(TextView) findViewById(R.id.text_help_one_detail);
        // hideHelpOne below sets this back to GONE, so every section still starts collapsed.
        text_help_one_detail.setVisibility(View.VISIBLE);
        layout_help_two = (RelativeLayout) findViewById(R.id.layout_help_two);
        layout_help_two.setOnClickListener(this);
        text_help_two_detail =(TextView) findViewById(R.id.text_help_two_detail);
        layout_help_three = (RelativeLayout) findViewById(R.id.layout_help_three);
        layout_help_three.setOnClickListener(this);
        text_help_three_detail =(TextView) findViewById(R.id.text_help_three_detail);
        layout_help_four = (RelativeLayout) findViewById(R.id.layout_help_four);
        layout_help_four.setOnClickListener(this);
        text_help_four_detail =(TextView) findViewById(R.id.text_help_four_detail);
        tv_help_one = (TextView) findViewById(R.id.tv_help_one);
        tv_help_two = (TextView) findViewById(R.id.tv_help_two);
        tv_help_three = (TextView) findViewById(R.id.tv_help_three);
        tv_help_four = (TextView) findViewById(R.id.tv_help_four);
        // Runs after every view is found, because each hide method touches the title, row and
        // detail fields of its section.
        hideHelpOne();
        hideHelpTwo();
        hideHelpThree();
        hideHelpFour();

    }

    @Override
    protected void receivedMsg(String message) {

    }

    @Override
    public void onClick(View v) {
        // Each section's open state is read from its detail's visibility. Example: with section
        // two open, tapping row three hides two and shows three; tapping row three again hides all
        // four.
        switch (v.getId()) {
            case R.id.layout_help_one:

                if(text_help_one_detail.getVisibility() == View.VISIBLE){
                    hideHelpOne();
                    hideHelpTwo();
                    hideHelpThree();
                    hideHelpFour();
                }else{
                    showHelpOne();

                    hideHelpTwo();
                    hideHelpThree();
                    hideHelpFour();
                }
                break;
            case R.id.layout_help_two:
                if(text_help_two_detail.getVisibility() == View.VISIBLE){
                    hideHelpOne();
                    hideHelpTwo();
                    hideHelpThree();
                    hideHelpFour();
                }else{

                    hideHelpOne();
                    showHelpTwo();
                    hideHelpThree();
                    hideHelpFour();
                }
                break;
            case R.id.layout_help_three:
                if(text_help_three_detail.getVisibility() == View.VISIBLE){
                    hideHelpOne();
                    hideHelpTwo();
                    hideHelpThree();
                    hideHelpFour();
                }else{
                    hideHelpOne();
                    hideHelpTwo();
                    showHelpThree();
                    hideHelpFour();
                }
                break;
            case R.id.layout_help_four:
                if(text_help_four_detail.getVisibility() == View.VISIBLE){
                    hideHelpOne();
                    hideHelpTwo();
                    hideHelpThree();
                    hideHelpFour();
                }else {
                    hideHelpOne();
                    hideHelpTwo();
                    hideHelpThree();
                    showHelpFour();
                }
                break;
            case R.id.btn_back:
                // Unlike onBackPressed, this path sets no result before finishing, so the caller
                // gets RESULT_CANCELED unless something else sets one.
                this.finish();
                leftToRight();
                break;
            default:
                break;
        }
    }
    /**
     * Yellow title, selected row and visible detail mark an open section; the matching hide method
     * restores black, unselected and GONE.
     */
    private void showHelpOne(){
        tv_help_one.setTextColor(getResources().getColor(R.color.color_yellow));
        layout_help_one.setSelected(true);
        text_help_one_detail.setVisibility(View.VISIBLE);
    }
    private void hideHelpOne(){
        tv_help_one.setTextColor(getResources().getColor(R.color.color_black));
        layout_help_one.setSelected(false);
        text_help_one_detail.setVisibility(View.GONE);
    }
    private void showHelpTwo(){
        tv_help_two.setTextColor(getResources().getColor(R.color.color_yellow));
        layout_help_two.setSelected(true);
        text_help_two_detail.setVisibility(View.VISIBLE);
    }
    private void hideHelpTwo(){
        tv_help_two.setTextColor(getResources().getColor(R.color.color_black));
        layout_help_two.setSelected(false);
        text_help_two_detail.setVisibility(View.GONE);
    }
    private void showHelpThree(){
        tv_help_three.setTextColor(getResources().getColor(R.color.color_yellow));
        layout_help_three.setSelected(true);
        text_help_three_detail.setVisibility(View.VISIBLE);
    }
    private void hideHelpThree(){
        tv_help_three.setTextColor(getResources().getColor(R.color.color_black));
        layout_help_three.setSelected(false);
        text_help_three_detail.setVisibility(View.GONE);
    }
    private void showHelpFour(){
        tv_help_four.setTextColor(getResources().getColor(R.color.color_yellow));
        layout_help_four.setSelected(true);
        text_help_four_detail.setVisibility(View.VISIBLE);
    }
    private void hideHelpFour(){
        tv_help_four.setTextColor(getResources().getColor(R.color.color_black));
        layout_help_four.setSelected(false);
        text_help_four_detail.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // does not receive RESULT_OK.
        setResult(RESULT_OK);
        super.onBackPressed();
        leftToRight();
    }
}
