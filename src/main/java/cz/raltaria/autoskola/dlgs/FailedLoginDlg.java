/*
 * Shows a failed-login message with the given email formatted into it, and offers two ways out.
 * Cancel or a tap on the title bar just closes the dialog. Send-password starts a
 * SendNewPasswordAsync task for that email and closes right away without waiting for it.
 * ActivityMain's orientation helpers are called on construction and again on detach.
 */
package cz.raltaria.autoskola.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.api.SendNewPasswordAsync;

public class FailedLoginDlg extends Dialog implements View.OnClickListener {
	private Activity activity = null;

	private String email = "";

	public FailedLoginDlg(Activity _activity, String _email) {
		super(_activity);
		activity = _activity;
		email = _email;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.dlg_failed_login);
		// Paired with setDefaultOrientation in onDetachedFromWindow, so every way the dialog
		// closes runs the reverse call.
		ActivityMain.fixCurrentOrientation(_activity);

    	((LinearLayout)findViewById(R.id.buttonCancel)).setOnClickListener(this);
    	((RelativeLayout)findViewById(R.id.titleBar)).setOnClickListener(this);
    	((LinearLayout)findViewById(R.id.sendPassword)).setOnClickListener(this);

    	((TextView)findViewById(R.id.topMessage)).setText(String.format(getContext().getString(R.string.FailedLoginDlg_Text), _email));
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
			case R.id.sendPassword:
				onSendPassword();
				break;
		}
	}

	private void onCancelPressed() {
		try { dismiss(); } catch (Exception ex) { }
	}

	private void onSendPassword() {
		// The task is started with the dialog's context and the stored email, and the dialog
		// closes right after, so no result comes back here.
		new SendNewPasswordAsync(getContext(), email).execute();
		try { dismiss(); } catch (Exception ex) { }
	}
}
