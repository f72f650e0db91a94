/*
 * Lets the user pick one of four languages and reports the choice only through OKListener. The
 * current language from LanguageHelper is preselected. Row taps only move the marked radio and
 * update the language field. OK passes that field to the listener and closes, while cancel or a
 * title-bar tap closes without reporting anything.
 */
package cz.raltaria.autoskola.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.api.LanguageHelper;

public class LanguageSelectDlg extends Dialog implements View.OnClickListener {
	private Activity ownerActivity;
	private OKListener oKListener = null;
	/**
	 * Overwritten in the constructor by LanguageHelper.getLanguage(); holds the pending choice
	 * until OK is pressed.
	 */
	private int language = LanguageHelper.CZECH;
	
	public interface OKListener {
		public void okPressed(int language);
	}
	
	public LanguageSelectDlg(Activity _ownerActivity, OKListener _oKListener) {
		super(_ownerActivity);
		ownerActivity = _ownerActivity;
		oKListener = _oKListener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_language_select);
        ActivityMain.fixCurrentOrientation(_ownerActivity);
    	
    	// Must run after setContentView, because setLanguage looks up the radio views in the
    	// inflated layout.
    	setLanguage( LanguageHelper.getLanguage() );
        
    	findViewById(R.id.buttonCancel).setOnClickListener(this);
    	findViewById(R.id.buttonOK).setOnClickListener(this);
    	findViewById(R.id.titleBar).setOnClickListener(this);
    	findViewById(R.id.rowCzech).setOnClickListener(this);
    	findViewById(R.id.rowEnglish).setOnClickListener(this);
    	findViewById(R.id.rowRussian).setOnClickListener(this);
    	findViewById(R.id.rowUkrainian).setOnClickListener(this);
    }
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ActivityMain.setDefaultOrientation(ownerActivity);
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
		case R.id.rowCzech:
			setLanguage(LanguageHelper.CZECH);
			break;
		case R.id.rowEnglish:
			setLanguage(LanguageHelper.ENGLISH);
			break;
		case R.id.rowRussian:
			setLanguage(LanguageHelper.RUSSIAN);
			break;
		case R.id.rowUkrainian:
			setLanguage(LanguageHelper.UKRAINIAN);
			break;
		}
	}
	
	private void onCancelPressed() {
		try { dismiss(); } catch (Exception ex){ }
	}

	private void onOKPressed() {
		// A null listener is allowed: the dialog then just closes and the chosen value is dropped.
		if (oKListener != null) oKListener.okPressed(language);
		try { dismiss(); } catch (Exception ex){ }
	}
	
	/**
	 * Clears all four radios first so at most one stays marked; a value outside the four constants
	 * is still stored but leaves every radio unmarked, e.g. 99 would be passed to OK as 99.
	 */
	private void setLanguage(int _language) {
		language = _language;
		findViewById(R.id.radioCzech).setSelected(false);
		findViewById(R.id.radioEnglish).setSelected(false);
		findViewById(R.id.radioRussian).setSelected(false);
		findViewById(R.id.radioUkrainian).setSelected(false);
		
		switch (language) {
			case LanguageHelper.CZECH:
				findViewById(R.id.radioCzech).setSelected(true);
				break;
			case LanguageHelper.ENGLISH:
				findViewById(R.id.radioEnglish).setSelected(true);
				break;
			case LanguageHelper.RUSSIAN:
				findViewById(R.id.radioRussian).setSelected(true);
				break;
			case LanguageHelper.UKRAINIAN:
				findViewById(R.id.radioUkrainian).setSelected(true);
				break;
		}
	}

}
