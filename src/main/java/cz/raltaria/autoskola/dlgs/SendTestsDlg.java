/*
 * Collects an email and password for sending tests, prefilling both fields from the default shared
 * preferences. Send validates the trimmed email. On success it saves the email, removes any stored
 * password, and hands both values to the listener before closing. Cancel or a title-bar tap just
 * closes.
 */
package cz.raltaria.autoskola.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.utils.Validator;

public class SendTestsDlg extends Dialog implements View.OnClickListener {
	public interface OKListener {
		public void sendPressed(String email, String password);
	}
	
	private OKListener listener = null;
	private Activity activity = null;
	
    public SendTestsDlg(Activity _activity, OKListener _listener) {
        super(_activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dlg_send);
        ActivityMain.fixCurrentOrientation(_activity);
        activity = _activity;
        
        listener = _listener;

        ((LinearLayout)findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.buttonSend)).setOnClickListener(this);
      	((RelativeLayout)findViewById(R.id.titleBar)).setOnClickListener(this);

        // The password key read here is removed on every successful send, so after one send this
        // field starts empty while the email is kept.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);

        ((EditText)findViewById(R.id.email)).setText(prefs.getString("SendTestsDlg.email", ""));
        ((EditText)findViewById(R.id.password)).setText(prefs.getString("SendTestsDlg.password", ""));
    }

    @Override
    public void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	ActivityMain.setDefaultOrientation(activity);
    }
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCancel:
		case R.id.titleBar:
			onCancelPressed();
			break;
		case R.id.buttonSend:
			onSendPressed();
			break;
		}
	}

	private void onCancelPressed() {
		try { dismiss(); } catch (Exception ex){ }
	}

	private void onSendPressed() {
		String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
        // An invalid email marks the field activated and returns, leaving the dialog open with
        // nothing saved or sent.
        if (!Validator.email(email)) {
        	((EditText) findViewById(R.id.email)).setActivated(true);
        	return;
        }

        // Unlike the email, the password is not trimmed, so leading or trailing spaces are passed
        // on.
        String password = ((EditText) findViewById(R.id.password)).getText().toString();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SendTestsDlg.email", email);
        editor.remove("SendTestsDlg.password");
        // commit writes synchronously, so the saved email is in place before the listener runs.
        editor.commit();

        listener.sendPressed(email, password);
		try { dismiss(); } catch (Exception ex){ }
	}
}
