/*
 * Lays out image buttons, one for each ButtonData, each optionally covered by centered black text.
 * Every button sends its clicks to the owning activity and carries its ButtonData as its tag, so
 * the activity's click handler can tell which entry was pressed. Weighted spacer views between the
 * buttons take up the leftover space.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ButtonsCellView extends LinearCellView {
  public static class ButtonData implements Serializable {
    private static final long serialVersionUID = 878268008431358886L;
    String action;
    String image;
    String text;
    
    /**
     * Fields are written in the order image, text, action, and readObject must read them back in
     * that same order.
     */
    protected void writeObject(ObjectOutputStream out) throws IOException
    {
      out.writeUTF(image);
      out.writeUTF(text);
      out.writeUTF(action);
    }

    protected void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
      image = in.readUTF();
      text = in.readUTF();
      action = in.readUTF();
    }
  }

  public ButtonsCellView(PMActivity context, ArrayList<ButtonData> data) {
    super(context);
    Typeface font = ValorTypeface.getTrebuchet();
    
    // Base padding scaled by compatibilityRatio; a ratio of 1.5 gives 6 pixels at the sides and 12
    // above and below.
    int padding = (int)(4.0f*CompatibilityTester.compatibilityRatio);
    
    for (int i = 0; i < data.size(); i++) {
      final ButtonData buttonData = data.get(i);
      
      FrameLayout frame = new FrameLayout(context);
      frame.setPadding(padding, padding*2, padding, padding*2);
      LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT);
      frame.setLayoutParams(frameParams);
      
      ImageButton button = new ImageButton(context);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER;
      button.setLayoutParams(params);
      
      frame.addView(button);
      
      button.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), buttonData.image));
      button.setOnClickListener(context);
      
      if (buttonData.text != null) {
        TextView tv = new TextView(context);
        tv.setText(buttonData.text);
        tv.setTypeface(font);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
        tv.setGravity(Gravity.CENTER);
        // The text view shares the button's centered layout params and is added after the button,
        // so it is drawn over it.
        tv.setLayoutParams(params);
        frame.addView(tv);
      }
      
      button.setTag(buttonData);

      addView(frame);

      // Spacers go only between frames, so three buttons get two spacers, each with weight 1.0,
      // sharing the remaining space evenly.
      if ((i + 1) != data.size()) {
        View v = new View(context);
        LinearLayout.LayoutParams lpar = new LinearLayout.LayoutParams(
            LayoutParams.FILL_PARENT,
            LayoutParams.WRAP_CONTENT,
            1.0f);
        
          v.setLayoutParams(lpar);
          
          addView(v);
        }
      }
    }
}
