/*
 * Form for writing a new mail: recipient, subject and body fields plus a Send button that posts
 * all three to r/send_mail. onCreate reads an optional "login" extra and loads a plain Adapter
 * from the delegate's datalist. doLayout builds the form and prefills the recipient from that
 * login. onClick sends whatever the fields hold when a view tagged "send" is tapped.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class MailComposeActivity extends PMActivity {
	
	ValorEditText recipient;
	ValorEditText subject;
	ValorEditText bodyText;

	Adapter mAdapter;
	
	/**
	 * Prefills the recipient field; stays null when the intent has no "login" extra.
	 */
	String login = null;
	
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	if (mStartingIntro)
    	{
    		;
    	}
    	else
    	{
    	    Bundle extras;
    	    // getExtras can return null, so the assignment is checked before containsKey is
    	    // called.
    	    if ((extras = getIntent().getExtras()) != null && extras.containsKey("login")) {
    	        login = extras.getString("login");
    	    }
    	    

    		// create the adapter
    		mAdapter = new Adapter(this);
    		
    		HashMap<String, Object> datalist;

    		// The form's adapter is loaded from the delegate's current datalist rather than from
    		// intent extras.
    		datalist = delegate.getDatalist();
    		
    		mAdapter.updateData(datalist, false);

    		
    		pmAdapter = mAdapter;
    	}
	}
	
	protected void doLayout() {
		
		super.doLayout();
		
		mTitleBar = new TitleBar(this, "Compose Mail", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
	    // Four units scaled by the compatibility ratio and truncated, e.g. a ratio of 1.5 gives 6
	    // px.
	    int cellPadding = (int)(4.f * CompatibilityTester.compatibilityRatio);

		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
  
		int textColor = getResources().getColor(R.color.newScrollColor);
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
	    // Full width with weight 1, shared by every edit box, its field and the Send button.
	    LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

	    TextCell recipientText = new TextCell(this);
	    recipientText.setFocusableInTouchMode(true);
        recipientText.setLeftText(Translator.translate("Recipient"));
        recipientText.setTextColor(textColor);
        mCellLayout.addView(recipientText);
        
        LinearCellView recipientEditBox = new LinearCellView(this);
		recipientEditBox.setLayoutParams(lParam);
		recipientEditBox.setPadding(cellPadding, 2*cellPadding, cellPadding, 2*cellPadding);

        recipient = new ValorEditText(this);
        // The prefill happens only if onCreate has already set login by the time this layout runs.
        if (login != null)
            recipient.setText(login);
        recipient.setLayoutParams(lParam);
        recipientEditBox.addView(recipient);
        mCellLayout.addView(recipientEditBox);

        TextCell subjectText = new TextCell(this);
        subjectText.setTextColor(textColor);
        subjectText.setLeftText(Translator.translate("Subject (1-50 characters long)"));
        mCellLayout.addView(subjectText);
        
        LinearCellView subjectEditBox = new LinearCellView(this);
		subjectEditBox.setLayoutParams(lParam);
		subjectEditBox.setPadding(cellPadding, 2*cellPadding, cellPadding, 2*cellPadding);

        subject = new ValorEditText(this);
        subject.setLayoutParams(lParam);
        subjectEditBox.addView(subject);
        mCellLayout.addView(subjectEditBox);

        // This local label shadows the bodyText field, so the edit field is reached through
        // this.bodyText. It is created first so the BBButtons on the label can be bound to it.
        TextCell bodyText = new TextCell(this);
        bodyText.setTextColor(textColor);
        bodyText.setLeftText(Translator.translate("Body (900 Max.)"));
        bodyText.setTypeface(ValorTypeface.getTrebuchet());
        this.bodyText = new ValorEditText(this);
        bodyText.addView(new BBButtons(this, this.bodyText));
        mCellLayout.addView(bodyText);
        
        LinearCellView bodyEditBox = new LinearCellView(this);
		bodyEditBox.setLayoutParams(lParam);
		bodyEditBox.setPadding(cellPadding, 2*cellPadding, cellPadding, 2*cellPadding);
		
        this.bodyText.setLayoutParams(lParam);
        this.bodyText.setGravity(Gravity.TOP);
        // The scroller, six fixed lines and the vertical scrollbar let a long body scroll inside
        // its box instead of growing the cell.
        this.bodyText.setScroller(new Scroller(this));
        this.bodyText.setLines(6);
        this.bodyText.setVerticalScrollBarEnabled(true);
        bodyEditBox.addView(this.bodyText);
        
        mCellLayout.addView(bodyEditBox);

	        
        LinearCellView sendCell = new LinearCellView(this);
		sendCell.setPadding(0, cellPadding, 0, cellPadding);

		Button button = new Button(this);
		button.setLayoutParams(lParam);
		button.setText(Translator.translate("Send Mail"));
		button.setOnClickListener(this);
		// onClick recognises the button by this tag.
		button.setTag("send");
		button.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(0x4d, 0xff, 0xff, 0xff));
        button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		button.setTypeface(ValorTypeface.getTrajan());
		// 18 px scaled by the ratio, e.g. 27 px at 1.5.
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18*CompatibilityTester.compatibilityRatio);
		sendCell.addView(button);

		sendCell.setBottomDivider(false);
		mCellLayout.addView(sendCell);
		
		setLayout();

	}
	
	/**
	 * Builds the request from the current field text without checking it, so empty fields are sent
	 * as empty strings. The answer goes to mAdapter at immediate priority.
	 */
	public void onClick(View v) {
	    super.onClick(v);
	    if (v == null) {
	        return;
	    }
		if ("send".equals(v.getTag()))
		{
		
			{
		    	HashMap<String, Object> bodies = new HashMap<String, Object>();
		        bodies.put("recipient_name", recipient.getText().toString());
		        bodies.put("subject", subject.getText().toString());
		        bodies.put("body", bodyText.getText().toString());
		        bodies.put("close_on_success", 1);

				Connection c = new Connection(mAdapter, "base_server", "r/send_mail", bodies);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
				return;
			}
		}
	}
	
}
