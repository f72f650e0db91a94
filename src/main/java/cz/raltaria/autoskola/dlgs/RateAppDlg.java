/*
 * Asks the user to rate the app or send an email, passing each choice to its own listener and then
 * closing. A tap on the title bar closes without calling either listener.
 */
package cz.raltaria.autoskola.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityMain;

public class RateAppDlg extends Dialog implements View.OnClickListener {
	private Activity ownerActivity;
	private RateAppListener rateAppListener = null;
	private SendEmailListener sendEmailListener;
	
	public interface RateAppListener {
		public void ratePressed();
	}
	
	public interface SendEmailListener {
		public void sendEmail();
	}
	
	public RateAppDlg(Activity _ownerActivity, RateAppListener _rateAppListener, SendEmailListener _sendEmailListener) {
		super(_ownerActivity);
		ownerActivity = _ownerActivity;
		rateAppListener = _rateAppListener;
		sendEmailListener = _sendEmailListener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_rate_app);
		ActivityMain.fixCurrentOrientation(_ownerActivity);

    	((LinearLayout)findViewById(R.id.buttonRate)).setOnClickListener(this);
    	((LinearLayout)findViewById(R.id.buttonSendEmail)).setOnClickListener(this);
    	((RelativeLayout)findViewById(R.id.titleBar)).setOnClickListener(this);
    }
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ActivityMain.setDefaultOrientation(ownerActivity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonRate:
			// Both listeners are called without a null check, so the constructor must be given
			// non-null listeners for the buttons that can be tapped.
			rateAppListener.ratePressed();
			// The listener runs first, then the dialog closes regardless of what the listener did.
			dismissDlg();
			break;
		case R.id.buttonSendEmail:
			sendEmailListener.sendEmail();
			dismissDlg();
			break;
		case R.id.titleBar:
			dismissDlg();
			break;
		}
	}
	
	private void dismissDlg() {
		// Any exception from dismiss is swallowed, so a click never throws out of onClick.
		try { dismiss(); } catch (Exception ex){ }
	}
}
