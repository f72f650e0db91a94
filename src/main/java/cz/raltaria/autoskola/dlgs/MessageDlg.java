/*
 * Builds a general message dialog whose title, message and text field start hidden and are
 * revealed by setters called after construction. The listeners passed to the constructor decide
 * which buttons exist: a null cancel listener hides the cancel button and its spacer, and a null
 * OK listener hides OK. OK hands the trimmed text of the edit field to its listener, and cancel or
 * a title-bar tap calls the cancel listener if there is one; both then close the dialog. The
 * static showOkDlg helpers build an OK-only dialog with title, message and icon and show it.
 */
package cz.raltaria.autoskola.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityMain;

public class MessageDlg extends Dialog implements View.OnClickListener {
	public interface CancelListener {
		public void cancelPressed();
	}

	public interface OKListener {
		public void okPressed(String enteredText);
	}

	private CancelListener mCancelListener = null;
	private OKListener mOKListener = null;
	private Activity ownerActivity;
	
	/**
	 * Uses the resource-id overloads of setTitle and setMessage, which resolve the strings through
	 * the dialog's context.
	 */
	public static void showOkDlg(Activity _activity, int _titleResourceId,
			int _messageResourceId, int _iconResourceId, OKListener _okListener) {
		MessageDlg dlg = new MessageDlg(_activity, null, _okListener);
		dlg.setTitle(_titleResourceId);
		dlg.setMessage(_messageResourceId);
		dlg.setTitleIcon(_iconResourceId);
		dlg.show();
	}

	public static void showOkDlg(Activity _activity, String _title, String _message,
			int _iconResourceId, OKListener _okListener) {
		MessageDlg dlg = new MessageDlg(_activity, null, _okListener);
		dlg.setTitle(_title);
		dlg.setMessage(_message);
		dlg.setTitleIcon(_iconResourceId);
		dlg.show();
	}

	public MessageDlg(Activity _activity, CancelListener _cancelListener, OKListener _oKListener) {
		super(_activity);
		ownerActivity = _activity;
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_message);
		ActivityMain.fixCurrentOrientation(_activity);
        
        ((TextView) findViewById(R.id.titleName)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.topMessage)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.linearLayoutEdit)).setVisibility(View.GONE);
    	
        // With no cancel listener the title bar still reaches onCancelPressed, which then only
        // dismisses because mCancelListener stays null.
        if (_cancelListener == null) {
        	((LinearLayout)findViewById(R.id.buttonCancel)).setVisibility(View.GONE);
        	findViewById(R.id.centerSpace).setVisibility(View.GONE);
        }
        else mCancelListener = _cancelListener; 

    	if (_oKListener == null) ((LinearLayout)findViewById(R.id.buttonOK)).setVisibility(View.GONE);
    	else mOKListener = _oKListener;

        ((LinearLayout)findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.buttonOK)).setOnClickListener(this);
    	((RelativeLayout)findViewById(R.id.titleBar)).setOnClickListener(this);

    	displayButtonSpace();
    }
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ActivityMain.setDefaultOrientation(ownerActivity);
	}

	public void setTitle(String _title) {
		// An empty title hides the whole title bar; a null title throws NullPointerException on
		// isEmpty.
		if (_title.isEmpty()) ((RelativeLayout) findViewById(R.id.titleBar)).setVisibility(View.GONE);
		else {
			TextView title = ((TextView) findViewById(R.id.titleName));
			title.setText(_title);
			title.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void setTitle(int _titleResourceId) {
    	setTitle(getContext().getString(_titleResourceId));
	}

	public void setMessage(String _message) {
		TextView msg = findViewById(R.id.topMessage);
		msg.setText(_message);
		msg.setVisibility(View.VISIBLE);
	}
	
	public void setMessage(int _messageResourceId) {
		setMessage(getContext().getString(_messageResourceId));
	}

	public void setTitleIcon(int _iconResourceId) {
		ImageView imageView = findViewById(R.id.icon);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(_iconResourceId);
	}

	public void hideTitleIcon() {
		ImageView imageView = findViewById(R.id.icon);
		imageView.setVisibility(View.GONE);
	}
	
	/**
	 * Calling either setEdit or setEditHint reveals the text field; otherwise it stays hidden, but
	 * onOKPressed still reads it.
	 */
	public void setEdit(String _text) {
		((EditText)findViewById(R.id.editText)).setText(_text);
		((LinearLayout)findViewById(R.id.linearLayoutEdit)).setVisibility(View.VISIBLE);
	}
	
	public void setEditHint(String _text) {
		((EditText)findViewById(R.id.editText)).setHint(_text);
		((LinearLayout)findViewById(R.id.linearLayoutEdit)).setVisibility(View.VISIBLE);
	}
	
	public void setEditHint(int _stringResourceId) {
		setEditHint(getContext().getString(_stringResourceId));
	}
	
	@Override
	public void setCancelable(boolean _enable) {
		super.setCancelable(_enable);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCancel:
		case R.id.titleBar:
			onCancelPressed();
			break;
		case R.id.buttonOK:
			onOKPressed();
			break;
		}		
	}

	private void onCancelPressed() {
		// The listener runs before dismiss, so it fires while the dialog is still showing.
		if (mCancelListener!= null) mCancelListener.cancelPressed();
		try { dismiss(); } catch (Exception ex){ }
	}

	private void onOKPressed() {
		// The text is read whether or not the field was shown, and it is trimmed, so "  abc "
		// reaches the listener as "abc".
		if (mOKListener != null)
			mOKListener.okPressed(((EditText)findViewById(R.id.editText)).getText().toString().trim());
		try { dismiss(); } catch (Exception ex){ }
	}
	
	private void displayButtonSpace() {
	}

	public void setCancelButtonText(int _resourceId) {
		((TextView)findViewById(R.id.buttonCancelText)).setText(_resourceId);
	}
	
	public void setOkButtonText(int _resourceId) {
		((TextView)findViewById(R.id.buttonOkText)).setText(_resourceId);
	}
	
	/**
	 * Call after construction: registering the click listener in the constructor makes the bar
	 * clickable, and passing false here stops title-bar taps from cancelling.
	 */
	public void setTitleClickable(boolean _clickable) {
		((RelativeLayout)findViewById(R.id.titleBar)).setClickable(_clickable);
	}

}
