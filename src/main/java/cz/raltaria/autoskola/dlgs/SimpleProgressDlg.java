/*
 * Shows a progress dialog that has no title, cannot be cancelled and sits on a transparent window.
 * onCreate picks its layout from the type set beforehand: a plain spinner, or a layout with a
 * progress text field. Each setter writes into that layout only when the dialog's type matches it.
 * So setPercent acts only for TYPE_CIRCLE_WITH_PERCENT, and the progress and message setters only
 * for TYPE_CIRCLE_PROGRESS.
 */
package cz.raltaria.autoskola.dlgs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.raltaria.autoskola.R;

@SuppressWarnings("ALL") //suppress all warnings
public class SimpleProgressDlg extends Dialog {

    //types
    public static final int TYPE_CIRCLE_ONLY = 0;
    public static final int TYPE_CIRCLE_WITH_PERCENT = 1;
    public static final int TYPE_CIRCLE_PROGRESS = 2;

    /**
     * Read only in onCreate, so setType must run before the dialog is first created. A later
     * change alters which setters respond, not the layout already set.
     */
    private int type = TYPE_CIRCLE_ONLY;

    public SimpleProgressDlg(@NonNull Context context) {
        super(context);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of the switch.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        switch(type) {
            case TYPE_CIRCLE_ONLY:
                setContentView(R.layout.dlg_simple_progress);
                break;
            case TYPE_CIRCLE_WITH_PERCENT:
                setContentView(R.layout.dlg_simple_progress_percent);
                break;
            case TYPE_CIRCLE_PROGRESS:
                setContentView(R.layout.dlg_simple_progress_percent);
                break;
            default:
                setContentView(R.layout.dlg_simple_progress);
                break;
        }
        // With both flags off, neither the back key nor an outside tap closes the dialog, so the
        // caller must dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPercent(double percent) {
        if (type != TYPE_CIRCLE_WITH_PERCENT) return;
        // Adding 0.5 before the cast rounds half up for positive values, and the clamps keep the
        // result within 0..100. For example, 42.5 gives 43 and 150 gives 100. The cast truncates
        // toward zero, so -0.7 becomes (int)-0.2 = 0.
        int perc = (int)(percent + 0.5);
        if (perc < 0) perc = 0;
        if (perc > 100) perc = 100;
        ((TextView) findViewById(R.id.progress)).setText(perc + "%");
    }

    public void setProgress(int progress) {
        if (type != TYPE_CIRCLE_PROGRESS) return;
        ((TextView) findViewById(R.id.progress)).setText("" + progress);
    }

    public void setProgress(String progress) {
        if (type != TYPE_CIRCLE_PROGRESS) return;
        ((TextView) findViewById(R.id.progress)).setText(progress);
    }

    public void setTopMessage(String txt) {
        if (type != TYPE_CIRCLE_PROGRESS) return;
        ((TextView) findViewById(R.id.topMessage)).setText(txt);
    }
    public void setBottomMessage(String txt) {
        if (type != TYPE_CIRCLE_PROGRESS) return;
        ((TextView) findViewById(R.id.bottomMessage)).setText(txt);
    }


}
