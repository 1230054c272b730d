/*
 * A two-part menu: a top strip with a background image, and below it a row of number MenuButtons,
 * where the last one is flagged so it draws no separator. At most one button is selected at a
 * time. A click selects the button and then calls menuButtonAction on the owning PMActivity with
 * that button's id. The context passed in must be that PMActivity, or the constructor's cast
 * fails.
 */
package com.brimevio.valor;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class MenuButtons extends LinearLayout implements View.OnClickListener {
    private int selected = -1;
    private PMActivity parentActivity;
    private ArrayList<MenuButton> buttons;
    private int number;

    @SuppressWarnings("deprecation")
	public MenuButtons(Context context, int number, int selected) {
        super(context);

        parentActivity = (PMActivity) context;

        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);

        LinearLayout top = new LinearLayout(context);
        top.setBackgroundDrawable(ImageManager.getImageDrawable(context, "subnav_top_bg"));
        top.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(top);

        LinearLayout bottom = new LinearLayout(context);
        bottom.setBackgroundDrawable(ImageManager.getImageDrawable(context, "subnav_bottom_bg"));
        bottom.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        buttons = new ArrayList<MenuButton>();
        this.number = number;

        for (int i = 0; i < this.number; i++) {
            MenuButton menuButton = new MenuButton(context, i, (i + 1 == this.number) ? true : false);
            menuButton.setOnClickListener(this);

            bottom.addView(menuButton);
            buttons.add(menuButton);
        }
        // A negative selected leaves every button unselected, while a value of number or more
        // throws from the list.
        setSelected(selected);
        addView(bottom);
    }

    public void setTextSize(float size) {
        for (MenuButton b : buttons) {
            // The size is scaled by CompatibilityTester.compatibilityRatio and set in pixels; for
            // example, 14 at a ratio of 1.5 gives 21 px.
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, CompatibilityTester.compatibilityRatio * size);
        }
    }

    public void setTexts(String[] texts) {
        // Stops at the shorter of the two, so spare texts are ignored and spare buttons keep their
        // current text.
        for (int i = 0; i < texts.length && i < buttons.size(); i++) {
            buttons.get(i).setText(texts[i]);
        }
    }

    public void setButtonPadding(int left, int top, int right, int bottom) {
        // MenuButton.setSelected resets padding to zero, so padding set here is lost on any button
        // whose selection later changes.
        for (MenuButton b : buttons) {
            b.setPadding(left, top, right, bottom);
        }
    }

    public void setButtonMargins(int left, int top, int right, int bottom) {
        for (MenuButton b : buttons) {
            // The cast holds because MenuButton.init gives each button LinearLayout params; those
            // params are edited in place.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) b.getLayoutParams();
            params.setMargins(left, top, right, bottom);
        }
    }

    private void setSelected(int sel) {
        // A repeat of the current index or any negative index is ignored, so the old button is
        // only cleared when a new one takes its place.
        if (sel != selected && sel >= 0) {
            if (this.selected >= 0) {
                buttons.get(selected).setSelected(false);
            }

            this.selected = sel;
            buttons.get(sel).setSelected(true);
        }
    }

    
    @Override
    public void onClick(View v) {
        if (v != null) {
            MenuButton mb = (MenuButton) v;
            // The button is selected before the activity is told, so the highlight is already set
            // when menuButtonAction runs.
            setSelected(mb.id);

            parentActivity.menuButtonAction(mb.id);
        }
    }
}
