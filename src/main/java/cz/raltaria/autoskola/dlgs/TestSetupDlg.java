/*
 * Lets the user pick one of three question-selection options (codes 0, 1, 2) through radio-style
 * rows and reports the pick to an OKListener. The constructor builds the whole view, locks the
 * activity's current orientation and marks the option passed in. Row clicks only update the stored
 * selection and the radio icons. OK passes that selection to the listener and dismisses, while
 * Cancel or a tap on the title bar dismisses without calling it. Detaching the window restores the
 * default orientation, pairing with the lock taken in the constructor.
 */
package cz.raltaria.autoskola.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityMain;

@SuppressWarnings("ALL")
public class TestSetupDlg extends Dialog implements View.OnClickListener {

    public interface OKListener {
        void okPressed(int dialogResultCode);
    }

    private Activity ownerActivity = null;
    /**
     * Starts as the caller's value and is overwritten by each row click, so OK reports the last
     * row tapped, or the initial value if none was tapped.
     */
    private int questionSelection = 0;
    private OKListener oKListener = null;

    /**
     * Konstruktor dialogu
     * @param activity   aktivita
     */
    public TestSetupDlg(Activity activity, int questionSelection, OKListener listener) {
        super(activity);

        this.ownerActivity = activity;
        this.questionSelection = questionSelection;
        this.oKListener = listener;

        // Must precede setContentView, since window features can't be requested once content is
        // set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_test_setup);

        // The lock taken here is released in onDetachedFromWindow, so the screen can't rotate
        // while the dialog is up.
        ActivityMain.fixCurrentOrientation(activity);

        //nastavim checkbox te volby kterou ma uzivatel jiz nastavenou
        setChoise(questionSelection);

        //listeners
        ((LinearLayout) findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.buttonOK)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.titleBar)).setOnClickListener(this);
        ((TableRow) findViewById(R.id.rowRandomChoose)).setOnClickListener(this);
        ((TableRow) findViewById(R.id.rowUnanswered)).setOnClickListener(this);
        ((TableRow) findViewById(R.id.rowBadAnswered)).setOnClickListener(this);

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs however the dialog closes (OK, Cancel or title bar), so the orientation is always
        // handed back.
        ActivityMain.setDefaultOrientation(ownerActivity);
    }

    //===========================================================================================
    //==================================  LISTENERS AND CALBACKS  ===============================
    //===========================================================================================

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // A tap on the title bar is treated the same as Cancel.
            case R.id.buttonCancel : case R.id.titleBar :
                onCancelPressed(); break;
            case R.id.buttonOK :
                onOKPressed(); break;
            case R.id.rowRandomChoose :
                setChoise(0); break;
            case R.id.rowUnanswered :
                setChoise(1); break;
            case R.id.rowBadAnswered :
                setChoise(2); break;
        }
    }

    private void onCancelPressed() {
        try {
            dismiss();
        } catch (Exception e) {
        }
    }

    private void onOKPressed() {
        // The listener is optional and is called before dismiss, so it receives the selection even
        // if dismissing fails. Any exception from dismiss is swallowed.
        if (oKListener != null) oKListener.okPressed(questionSelection);
        try {
            dismiss();
        } catch (Exception e) {
        }
    }

    private void setChoise(int choise) {
        // The value is stored even if it lies outside 0..2; in that case all three radio icons
        // stay cleared and that value is what OK reports.
        questionSelection = choise;
        //smazu vyber u vsech 3 volb
        ((ImageView) findViewById(R.id.radioRandomChoose)).setSelected(false);
        ((ImageView) findViewById(R.id.radioUnanswered)).setSelected(false);
        ((ImageView) findViewById(R.id.radioBadAnswered)).setSelected(false);
        //nastavim vybranou volbu
        switch (questionSelection) {
            case 0 :
                ((ImageView) findViewById(R.id.radioRandomChoose)).setSelected(true);
                break;
            case 1 :
                ((ImageView) findViewById(R.id.radioUnanswered)).setSelected(true);
                break;
            case 2 :
                ((ImageView) findViewById(R.id.radioBadAnswered)).setSelected(true);
                break;
        }
    }

}
