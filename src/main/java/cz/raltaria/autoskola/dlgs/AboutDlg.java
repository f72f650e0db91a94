/*
 * A dialog that shows the app version, an optional server message and the state of the local
 * question set compared with the version reported by the server. The constructor builds the views
 * and calls setStatusData, which derives one of three status codes and sets the download button
 * and status text from it. When the status is not checked, the download button runs a new check in
 * the background, and the result is passed to the listener and redrawn on the UI thread. When the
 * status is obsolete, the dialog closes and hands the download to the listener.
 */
package cz.raltaria.autoskola.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.res.ResourcesCompat;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.api.InitApplicationAsync;
import cz.raltaria.autoskola.json.ServerGetVersionResponse;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.OtherUtils;

public class AboutDlg extends Dialog implements View.OnClickListener{

	private Activity activity;
	private DownloadQuestionsListener listener;
	
	public final static int STATUS_NOT_CHECKED = 0;
	public final static int STATUS_OBSOLETE = 1;
	public final static int STATUS_ACTUAL = 2;
	/**
	 * One of the three STATUS_ constants. It is recomputed by each setStatusData call, and
	 * onDownloadPressed reads it to choose its action.
	 */
	private int questionStatus = STATUS_NOT_CHECKED;
	/**
	 * May be null, which means no server check has happened. checkAgain replaces it with the
	 * newest response.
	 */
	private ServerGetVersionResponse versionServerResponse;
	
	public AboutDlg(Activity activity, ServerGetVersionResponse versionServerResponse, DownloadQuestionsListener listener) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		this.versionServerResponse = versionServerResponse;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_dlg);
		// Paired with ActivityMain.setDefaultOrientation in onDetachedFromWindow, so the
		// orientation set here is reset when the dialog's window goes away.
		ActivityMain.fixCurrentOrientation(activity);
		
		((LinearLayoutCompat)findViewById(R.id.buttonOK)).setOnClickListener(this);
		((LinearLayoutCompat)findViewById(R.id.buttonDownload)).setOnClickListener(this);
		
		// If the package lookup fails, the version label still shows, with "?" in place of the
		// version name.
		try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			((AppCompatTextView)findViewById(R.id.appVersion)).setText(activity.getString(R.string.Version) + " " + pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			((AppCompatTextView)findViewById(R.id.appVersion)).setText(activity.getString(R.string.Version) + " ?");
			e.printStackTrace();
		}
		
		// Must run after setContentView, because it looks up views by id.
		setStatusData();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ActivityMain.setDefaultOrientation(activity);
	}
	
	/**
	 * The message comes from the server response when there is one, otherwise from
	 * InitApplicationAsync.getMessage. An empty message hides the top text.
	 */
	public void setStatusData(){
		questionStatus = getQuestionStatus(activity, versionServerResponse);

		String strLastStatus = getQuestionStatusString(activity, questionStatus);
		
		long lastTime = InitApplicationAsync.getLastCheckTime(activity);
		String message ="";
		
		if(versionServerResponse == null)
			message = InitApplicationAsync.getMessage(activity);
		else
			message = versionServerResponse.message;
		
		if(OtherUtils.isEmpty(message))
			((AppCompatTextView)findViewById(R.id.topMessage)).setVisibility(View.GONE);
		else{
			((AppCompatTextView)findViewById(R.id.topMessage)).setVisibility(View.VISIBLE);
			((AppCompatTextView)findViewById(R.id.topMessage)).setText(message);
		}
		
		LinearLayoutCompat ll = findViewById(R.id.buttonDownload);
		AppCompatTextView textState = findViewById(R.id.questionState);
		
		// OBSOLETE shows the button as "Download" with the error color. ACTUAL hides the button
		// and appends the last check time only when one is stored (lastTime > 0). Any other status
		// labels the button "Update" and leaves its visibility unchanged.
		switch (questionStatus) {
		case STATUS_OBSOLETE:
			ll.setVisibility(View.VISIBLE);
			((AppCompatTextView)findViewById(R.id.buttonDownloadText)).setText(R.string.button_Download);
			textState.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.textView_text_error, null));
			break;
		case STATUS_ACTUAL:
			if(lastTime > 0)
				strLastStatus += "\n" + activity.getString(R.string.Questions_LastCheck) + " " +  OtherUtils.formatDate(lastTime);
		
			ll.setVisibility(View.GONE);
			textState.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.textView_text_normal, null));
			break;
		default:
			((AppCompatTextView)findViewById(R.id.buttonDownloadText)).setText(R.string.Questions_Update);
			textState.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.textView_text_attention, null));
			break;
		}
		
		
		textState.setText(activity.getString(R.string.Questions) + " " + strLastStatus);
	}
	
	/**
	 * A null response gives NOT_CHECKED whatever is stored locally. A failed local read gives
	 * OBSOLETE. Otherwise the server's question_version is compared with the stored Integer:
	 * server 12 against local 11 gives OBSOLETE, while 12 against 12 gives ACTUAL.
	 */
	public static int getQuestionStatus(Activity activity, ServerGetVersionResponse versionResponse){
		Result res = InitApplicationAsync.getLastDownloadedVersion(activity);
		
		if(versionResponse == null)
			return STATUS_NOT_CHECKED;
		else{
			if(res.isOk()){
				Integer lastVer = (Integer)res.getData();
				if(Long.valueOf(versionResponse.question_version) > Long.valueOf(lastVer))
					return STATUS_OBSOLETE;
				else 
					return STATUS_ACTUAL;
			} else 
				return STATUS_OBSOLETE;
		}
	}
	
	public static String getQuestionStatusString(Activity activity, int questionStatus){
		switch (questionStatus) {
		case STATUS_OBSOLETE:
			return activity.getString(R.string.Questions_Obsolete);
		case STATUS_ACTUAL:
			return activity.getString(R.string.Questions_Actual);
		default:
			return activity.getString(R.string.Questions_NotChecked);
		}
	}
	
	public static String getQuestionStatusString(Activity activity, ServerGetVersionResponse versionResponse){
		return getQuestionStatusString(activity, getQuestionStatus(activity, versionResponse));
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBar:
			onCancelPressed();
			break;
		case R.id.buttonOK:
			onCancelPressed();
			break;
		case R.id.buttonDownload:
			onDownloadPressed();
			break;
		}
	}

	/**
	 * NOT_CHECKED starts a new check and leaves the dialog open. OBSOLETE dismisses first and then
	 * notifies the listener. ACTUAL does nothing, since its button is hidden.
	 */
	private void onDownloadPressed(){
		switch (questionStatus) {
		case STATUS_NOT_CHECKED:
			checkAgain();
			break;
		case STATUS_OBSOLETE: //Status OBSOLETE
			dismiss();
			listener.onDownloadPressed();
		case STATUS_ACTUAL: //Status ACTUAL
			break;
		}
	}

	private void checkAgain(){
		InitApplicationAsync asynctask = new InitApplicationAsync(activity, new OkCancelListener() {

			@Override
			public void onOK(Result result) {
				// Results without a ServerGetVersionResponse are ignored, so the shown status
				// stays as it was.
				if(result.getData() != null && result.getData() instanceof ServerGetVersionResponse){
					versionServerResponse = (ServerGetVersionResponse)result.getData();
					listener.onNewServerGetVersionResponse(versionServerResponse);
					// setStatusData touches views, so it is posted to the UI thread.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setStatusData();
						}
					});
					
				}
			}

			// A cancelled check leaves the dialog unchanged.
			@Override
			public void onCancel(Result result) {
				
			}
		});
		
		asynctask.execute();
	}
	
	/**
	 * Any exception thrown by dismiss is swallowed.
	 */
	private void onCancelPressed(){
		try {
			dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Implemented by the dialog's creator. It receives each new server response from a check and
	 * the request to download the questions.
	 */
	public interface DownloadQuestionsListener {
		void onNewServerGetVersionResponse(ServerGetVersionResponse serverResponse);
		void onDownloadPressed();

	}

}
