/*
 * Shows one mail thread received in the launching intent's "extra" map and lets the user reply to
 * it, forward it or delete it. onCreate loads that map into a MailAdapter, and doLayout builds
 * sender, message and button cells for each mail, plus compose cells that start hidden. The views
 * are grouped into three lists, and composeMode decides which list updateViews shows. Button taps
 * in onClick switch the mode or queue requests with ConnectionManager. requestAction ends compose
 * mode and clears the sending flag when an answer arrives, and reports delete results through
 * setResult.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brimevio.valor_utils.Translator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MailActivity extends PMActivity {

    public static final int ActivityID = 101;
	
    /**
     * Result codes handed to setResult in requestAction: MailDeleted when the delete answer has no
     * "Error" key, MailError when it has one.
     */
    public static final int MailDeleted = 4;
    public static final int MailError = 5;

	MailAdapter mAdapter;
	
    /**
     * replyCells are visible only in "reply" mode and forwardCells only in "forward" mode.
     * noncomposeCells holds the per-mail button rows and is visible only when composeMode is null.
     * sendButton sits in both the reply and forward lists.
     */
    ArrayList<View> replyCells;
    ArrayList<View> forwardCells;
    ArrayList<View> noncomposeCells;
    ButtonsCellView sendButton;
    private ValorEditText input;
    /**
     * One of null, "reply" or "forward"; it drives updateViews and decides which request Send
     * builds.
     */
    String composeMode = null;
	private ValorEditText forwardToEditText;
    /**
     * Blocks a second Send while one is pending; set in onClick and cleared either by the
     * empty-recipient check or by requestAction.
     */
    private boolean sending = false;
	
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// While mStartingIntro is set, nothing else runs here and mAdapter stays null.
    	if (mStartingIntro)
    	{
    		;
    	}
    	else
    	{
    		// create the adapter
    		mAdapter = new MailAdapter(this);
    		
    		HashMap<String, Object> datalist;

    		// The intent must carry a serializable HashMap under "extra". A full, non-incremental
    		// update fills the adapter's title, subject id and mail list from it.
    		datalist = (HashMap<String, Object>)getIntent().getSerializableExtra("extra");
    		
    		mAdapter.updateData(datalist, false);
    		
    		pmAdapter = mAdapter;
    	}
	}
    
	/**
	 * Re-fetches the thread: a null map is replaced by an empty one, "spin" is set before the base
	 * class handles it, and subject_id is added before an r/show_mail request is queued at
	 * background priority with mAdapter as its target.
	 */
	public void refreshAction(HashMap<String, Object> bodies) {
        if (bodies == null)
            bodies = new HashMap<String, Object>();
        bodies.put("spin", "1");
	    super.refreshAction(bodies);
	    bodies.put("subject_id", mAdapter.getID());
	    Connection c = new Connection(mAdapter, "base_server", "r/show_mail", bodies);
	    ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, c);
	}
	
	/**
	 * Builds every cell at once, including the reply and forward cells; later mode changes only
	 * toggle visibility and do not rebuild anything.
	 */
	protected void doLayout() {
		
		super.doLayout();
		
    	// Four units scaled by compatibilityRatio and truncated by the cast, e.g. a ratio of 1.3
    	// gives 5.2, which becomes 5 px.
    	int cellPadding = (int)(4.f * CompatibilityTester.compatibilityRatio);

    	replyCells = new ArrayList<View>();
    	forwardCells = new ArrayList<View>();
    	noncomposeCells = new ArrayList<View>();

		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		mTitleBar = new TitleBar(this, "Mail", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);

		// Subject cell
		TextCell subjectCell = new TextCell(this, false, new ColorDrawable(0xff000000));
		subjectCell.setFontSize(ValorFontSize.kSubHeader.mSize);
		subjectCell.setLeftText(this.mAdapter.getTitle());
		subjectCell.setTextColor(0xffffffff);
		mCellLayout.addView(subjectCell);
			
		// Subject divider
		div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mCellLayout.addView(div);
			
		  int textColor = getResources().getColor(R.color.newScrollColor);

	        // The list is null when the extra carried no "mail" output; then no mail cells are
	        // built, but the compose cells still are.
	        if (mAdapter.getMailArray() != null)
	        { for (Mail mail : mAdapter.getMailArray()) { 
	            // Sender cell
	            TextCell senderCell = new TextCell(this, false, null, mail.canReply(), 1);
	            // Only senders the user may reply to are clickable; the "player" tag sends their
	            // taps to the player lookup in onClick.
	            if(mail.canReply())
	            {	
	            senderCell.setOnClickListener(this);
	            senderCell.setTag("player");
	            }
	            // A keyed tag, so it does not replace the plain "player" tag; onClick sends this
	            // uid as target_uid.
	            senderCell.setTag(R.id.assignmentID, mail.uid);
	            senderCell.setLeftText(mail.getMessageFrom());
	            senderCell.setRightText(mail.getDate());
	            senderCell.setTextColor(textColor);
	            senderCell.setTopDivider(false);
	            senderCell.setArrowVisibility(View.GONE);

	            mCellLayout.addView(senderCell);
	            
	            // Message cell
	            TextCell messageCell = new TextCell(this);
	            messageCell.setLeftText(mail.message);
	            messageCell.setTextColor(textColor);
	            messageCell.setArrowVisibility(View.GONE);
	            // composeMode is read only at layout time, so later mode switches do not redraw
	            // this divider.
	            messageCell.setBottomDivider(composeMode==null);
	            mCellLayout.addView(messageCell);
	            
	            ArrayList<ButtonsCellView.ButtonData> bdata = new ArrayList<ButtonsCellView.ButtonData>();
	            // Reply appears when the mail allows it, Forward when it allows forwarding, and
	            // Delete always. onClick dispatches on the action field of a MailButtonData tag.
	            if (mail.canReply()) {
	                MailButtonData button = new MailButtonData();
	                button.image = "green_btn";
	                button.text = "Reply";
	                button.mail = mail;
	                button.action = "reply";
	                bdata.add(button);
	            }
	            if (mail.canForward()) {
	                MailButtonData button = new MailButtonData();
	                button.image = "beige_btn";
	                button.text = "Forward";
	                button.mail = mail;
	                button.action = "forward";
	                bdata.add(button);
	            }
	            
	            MailButtonData button = new MailButtonData();
	            button.image = "small_red_btn";
	            button.text = "Delete";
	            button.mail = mail;
	            button.action = "delete";
	            bdata.add(button);
	            
	            ButtonsCellView buttonsCell = new ButtonsCellView(this, bdata);
	            
	            // Only the button rows are hidden in compose modes; sender and message cells stay
	            // visible throughout.
	            noncomposeCells.add(buttonsCell);
	            mCellLayout.addView(buttonsCell);
	            
	            div = new ImageView(this);
	            div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
	            mCellLayout.addView(div);
	        }}
			
        TextCell forwardtoText = new TextCell(this);
        forwardtoText.setLeftText("Forward To:");
        forwardtoText.setTextColor(textColor);
        forwardCells.add(forwardtoText);
        mCellLayout.addView(forwardtoText);

        LinearCellView forwardToEditBox = new LinearCellView(this);
        forwardToEditBox.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        forwardCells.add(forwardToEditBox);
        forwardToEditText = new ValorEditText(this);
        forwardToEditText.setSingleLine();
        // The recipient name is a single line of at most 15 characters.
        forwardToEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
        forwardToEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        forwardToEditBox.addView(forwardToEditText);
        mCellLayout.addView(forwardToEditBox);

        TextCell replyText = new TextCell(this, false, new ColorDrawable(0xff000000));
        replyText.setFontSize(ValorFontSize.kSubHeader.mSize);
        replyText.setLeftText("Reply");
        replyText.setTextColor(textColor);
        // The input is created before its box so the BBButtons on the Reply header can be bound to
        // it.
        input = new ValorEditText(this);
        replyText.addView(new BBButtons(this, input));
        replyCells.add(replyText);
        mCellLayout.addView(replyText);
        
        // Reply box
    	LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        LinearCellView replyEditBox = new LinearCellView(this);
		replyEditBox.setLayoutParams(lParam);
		replyEditBox.setPadding(cellPadding, 2*cellPadding, cellPadding, 2*cellPadding);
		
        // EditText
        input.setLines(5);
        input.setGravity(Gravity.TOP);
        input.setLayoutParams(lParam);
        replyEditBox.addView(input);

        replyCells.add(replyEditBox);
		mCellLayout.addView(replyEditBox);

		// This Send/Cancel row carries no mail; Send builds its request from composeMode and the
		// edit fields instead.
		ArrayList<ButtonsCellView.ButtonData> bdata = new ArrayList<ButtonsCellView.ButtonData>();
        MailButtonData button = new MailButtonData();
        button.image = "green_btn";
        button.text = "Send";
        button.action = "send";
        bdata.add(button);
        
        button = new MailButtonData();
        button.image = "beige_btn";
        button.text = "Cancel";
        button.action = "cancel";
        bdata.add(button);
        
        sendButton = new ButtonsCellView(this, bdata);
        sendButton.setBottomDivider(false);
        forwardCells.add(sendButton);
        replyCells.add(sendButton);
        mCellLayout.addView(sendButton);

		setLayout();
		
		// composeMode is still null here, so the first display shows the mails and their button
		// rows with every compose cell hidden.
		updateViews();
	}
	
	@Override
    public void requestAction(HashMap<String, Object> datalist)
	{
	    
        HashMap<String, Object> output = (HashMap<String, Object>)datalist.get("output");
	    HashMap<String, Object> body = (HashMap<String, Object>) datalist.get("body");
	    // Only answers whose request body had an "action" key are examined. Any of those that also
	    // has an "output" map ends compose mode.
	    if (body != null && body.containsKey("action")) {
	        if (output != null){
                composeMode = null;
	        }
	        if ("delete".equals(body.get("action"))) {
                Intent intent = new Intent();
                // A delete counts as successful unless the answer carries an "Error" key.
                if (!datalist.containsKey("Error")) {
                    intent.putExtra("subject_id", (String)body.get("subject_id"));
	                setResult(MailDeleted, intent);
	            }
	            else {
	                setResult(MailError, intent);
	            }
	        }
	        
	    }
	    // Reset for every answer, which lets Send work again.
	    sending = false;
	    super.requestAction(datalist);
	}
	

	/**
	 * Hides all three groups first and then shows the one matching composeMode. Because sendButton
	 * is in both the reply and forward lists, this order leaves it visible in either mode. Any
	 * other non-null mode leaves all three groups hidden.
	 */
	private void updateViews() {
	    for (View cell : replyCells) {
	        cell.setVisibility(View.GONE);
	    }
	    for (View cell : forwardCells) {
	        cell.setVisibility(View.GONE);
	    }
	    for (View cell : noncomposeCells) {
	        cell.setVisibility(View.GONE);
	    }
	    
	    if ("reply".equals(composeMode)) {
	        for (View cell : replyCells) {
	            cell.setVisibility(View.VISIBLE);
	        }
	    }
	    else if ("forward".equals(composeMode)) {
	        for (View cell : forwardCells) {
	            cell.setVisibility(View.VISIBLE);
	        }
	    }
	    else if (composeMode==null) {
	        for (View cell : noncomposeCells) {
	            cell.setVisibility(View.VISIBLE);
	        }
	    }
	    if (composeMode !=null) {
            // Posted so the scroll runs after the newly visible cells are laid out; scrolling to
            // the bottom brings the compose cells into view.
            mScrollView.post(new Runnable(){
                public void run() {
                   ((ScrollView)mScrollView).fullScroll(ScrollView.FOCUS_DOWN);
                }
              });
	    }
	}
	
	@Override
    public void dialogReceiver(Bundle b) {
	    super.dialogReceiver(b);
        if (mDialogCancelled)
            return;
        String title = b.getString("title");
        if (title.equals(Translator.translate("mail_delete_prompt_title")))
        {
            HashMap<String, Object> bodies = new HashMap<String, Object>();
            bodies.put("subject_id", mAdapter.getID());
            bodies.put("action", "delete");
            bodies.put("close_on_success", 1);
            Connection c = new Connection(this, "base_server", "r/delete_mail", bodies);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
        }
	}
	
	/**
	 * Routes taps three ways: sender cells open player details, MailButtonData tags run their
	 * action, and anything else does nothing here.
	 */
	public void onClick(View v) {
	    super.onClick(v);
	    if (v == null) {
	        return;
	    }
	    Object tag = v.getTag();
		if ("player".equals(tag))
		{
			HashMap<String, Object> bodies = new HashMap<String, Object>();
			bodies.put("new_intent", PlayerDetailsActivity.class);
			bodies.put("target_uid", v.getTag(R.id.assignmentID));
			Connection connection = new Connection(this, "base_server", "maps/user", bodies);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);	
		}
		else if (MailButtonData.class.isInstance(tag)) {
            MailButtonData buttonData = (MailButtonData)tag;
	        if ("forward".equals(buttonData.action)) {
	            composeMode = "forward";
	            updateViews();
	        }
	        else if ("reply".equals(buttonData.action)) {
                composeMode = "reply";
	            updateViews();
	        }
	        else if ("delete".equals(buttonData.action)) {
	            Bundle b = new Bundle();
	            b.putString("body", Translator.translate("mail_delete_prompt_body"));
	            b.putString("title", Translator.translate("mail_delete_prompt_title"));
	            b.putString("button", Translator.translate("Yes"));
	            b.putString("image", "happy");
	
	            // The delete request itself is only sent from dialogReceiver after the user
	            // confirms this dialog.
	            b.putSerializable("id", buttonData.mail);
	            showDialog(ValorDialog.CUSTOM, b);
	        }
	        else if ("send".equals(buttonData.action)) {
                // Ignores repeat taps until requestAction clears the flag.
                if (sending) {
                    return;
                }
                sending = true;
                HashMap<String, Object> b = new HashMap<String, Object>();
                String url = null;
	            // A reply sends the typed text, the "user_ids" entry from the adapter's properties
	            // and the thread's subject_id.
	            if ("reply".equals(composeMode)) {
	                b.put("body", input.getText().toString()); 
	                b.put("user_ids", mAdapter.getProperties().get("user_ids"));
	                b.put("subject_id", mAdapter.getID());
	                url = "r/reply_mail";
	            }
	            else if ("forward".equals(composeMode)) {
	                String recipient = forwardToEditText.getText().toString(); 
	                // An empty recipient shows an error and clears sending, so the user can fix it
	                // and tap Send again.
	                if (recipient.length() < 1) {
	                    Bundle args = new Bundle();
	                    args.putString("body", "Please add a recipient");
	                    showDialog(ValorDialog.ERROR, args);
	                    sending = false;
	                    return;
	                }
	                b.put("recipient_name", forwardToEditText.getText().toString());
                    b.put("subject", mAdapter.getTitle());
                    // The forwarded body chains every mail in the thread, each formatted with the
                    // translated "mail_forward_format" pattern filled with date, sender and
                    // message in that order.
                    StringBuilder bodyBuf = new StringBuilder();
                    for (Mail msg : mAdapter.getMailArray()) {
                        msg.getDate();
                        bodyBuf.append(String.format(Translator.translate("mail_forward_format"), msg.getDate(), msg.getMessageFrom(), msg.message));
                    }
                    b.put("body", bodyBuf.toString());
                    url = "r/send_mail";
	            }
                // The answer goes to mAdapter. Compose mode ends at once, without waiting for the
                // answer, while sending stays set until requestAction.
                Connection c = new Connection(mAdapter, "base_server", url, b);
                ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
                composeMode = null;
                updateViews();
	        }
	        else if ("cancel".equals(buttonData.action)) {
	            // Cancel only hides the compose cells; text typed in the fields stays.
	            composeMode = null;
	            updateViews();
	        }
	    }
	}

	/**
	 * Button data that also records the mail the button was built for. The mail is serialized
	 * after the parent's fields and must be read back in the same order.
	 */
	private static class MailButtonData extends ButtonsCellView.ButtonData {
        private static final long serialVersionUID = 8071734466973964667L;

        public MailButtonData()
        {
            super();
        }

        public Mail mail;
	    
        protected void writeObject(ObjectOutputStream out) throws IOException {
            super.writeObject(out);
            out.writeObject(mail);
        }
        
        protected void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            super.readObject(in);
            mail = (Mail)in.readObject();
        }
	}
}
