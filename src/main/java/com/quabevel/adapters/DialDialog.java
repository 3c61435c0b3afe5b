/*
 * Shows a keypad dialog that builds a number of up to eight digits. OK parses the digits into
 * number and Cancel sets it to 0, and both close the dialog. The caller reads the result with
 * getNumber after the dialog closes. OK is enabled by a key press and disabled again when Clear
 * empties the display.
 */
package com.quabevel.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quabevel.radiopad_tetra.R;

public class DialDialog {
	public Dialog dialog;
	private Button b1, b2, b3, b4, b5, b6, b7, b8, b9, b0, bClear, bOk, bCancel;
	private TextView twNumber;
	/**
	 * 0 stands for cancelled or nothing entered. Entry refuses a leading zero, so a confirmed
	 * non-empty number is never 0.
	 */
	private int number=0; //0 equivale al boton cancel
	
	public DialDialog(Context context){
		buildDialog(context, "Manual Dial...");
	}
	
	private void buildDialog(Context context, String title){
		//Dialog	
		dialog = new Dialog(context);
		dialog.setTitle(title);
		// requestWindowFeature must come before setContentView, or it throws. The visible title is
		// set on the layout's own textViewTitle instead.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dial);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setText(title);
		textViewTitle.setTextColor(Color.WHITE);
		
		//Buttons:
		b1 = (Button) dialog.findViewById(R.id.btn_one);
		b2 = (Button) dialog.findViewById(R.id.btn_two);
		b3 = (Button) dialog.findViewById(R.id.btn_three);		
		b4 = (Button) dialog.findViewById(R.id.btn_four);	
		b5 = (Button) dialog.findViewById(R.id.btn_five);
		b6 = (Button) dialog.findViewById(R.id.btn_six);
		b7 = (Button) dialog.findViewById(R.id.btn_seven);
		b8 = (Button) dialog.findViewById(R.id.btn_eight);
		b9 = (Button) dialog.findViewById(R.id.btn_nine);
		b0 = (Button) dialog.findViewById(R.id.btn_zero);
		bOk = (Button) dialog.findViewById(R.id.btn_save);
		bClear = (Button) dialog.findViewById(R.id.btn_clear);
		bCancel = (Button) dialog.findViewById(R.id.btn_cancel);
		bOk = (Button) dialog.findViewById(R.id.btn_ok);
		// Starts disabled, so OK cannot be pressed before any key is pressed.
		bOk.setEnabled(false);
		
		twNumber = (TextView) dialog.findViewById(R.id.twNumber);
		twNumber.setText("");
		
    	b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addNumber(1);
			}
		});
		
    	b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addNumber(2);
			}
		});
    	
    	b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				addNumber(3);
			}
		});
    	
    	b4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				addNumber(4);
			}
		});    
    	
    	b5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				addNumber(5);
			}
		});
    	
    	b6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				addNumber(6);
			}
		});
    	
    	b7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				addNumber(7);
			}
		});
    	
    	b8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addNumber(8);
			}
		});
		
    	b9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addNumber(9);
			}
		});
		
    	b0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addNumber(0);
			}
		});
    	
    	// Removes the last digit if there is one, and disables OK once the display is empty.
    	bClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(twNumber.getText().toString().length()>0)
					twNumber.setText(twNumber.getText().toString().substring(0, twNumber.getText().toString().length() - 1));
				if(twNumber.getText().toString().length()==0)
					bOk.setEnabled(false);
			}
		});
    	
    	bOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At most eight digits can be entered (99,999,999 at most), so parseInt cannot
				// overflow an int. An empty display gives 0.
				number=twNumber.getText().toString().length()>0 ? Integer.parseInt(twNumber.getText().toString()) : 0;
				dialog.cancel();
			}
		});
    	
    	bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				number=0;
				dialog.cancel();
			}
		});    
	}
	
	/**
	 * Appends a digit unless it would be a leading zero or a ninth digit. For example, 0 on an
	 * empty display and any digit after "12345678" are ignored. OK is enabled even when the digit
	 * is refused, so pressing 0 first and then OK yields 0.
	 */
	private void addNumber(int val){
		if(!(twNumber.getText().toString().length()==0 && val==0) && twNumber.getText().toString().length()<8)
			twNumber.setText(twNumber.getText().toString()+val);
		bOk.setEnabled(true);
	}

	/**
	 * Returns 0 until OK confirms digits, and again after Cancel.
	 */
	public int getNumber(){
		return this.number;
	}
}
