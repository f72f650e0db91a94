/*
 * Edits a shared QuestionFilter in place. The constructor marks the rows that match the filter's
 * current difficulty mode and sort order and fills in the search text. Taps on rows move the
 * selection within each group. Only OK writes the selection back into the same filter object, then
 * calls a listener with no arguments, so the caller reads the result from the filter it passed in.
 * Cancel or a title-bar tap closes the dialog and leaves the filter untouched, since no field is
 * written before OK.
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
import android.widget.TableRow;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.json.QuestionFilter;

public class QuestionFilterDlg extends Dialog implements View.OnClickListener {
	private Activity ownerActivity;
    private OKListener oKListener = null;
    /**
     * This is the same object the caller passed; onOKPressed writes into it directly.
     */
    private QuestionFilter filter;
    
    public interface OKListener {
        public void okPressed();
    }
    
    public QuestionFilterDlg(Activity _ownerActivity, QuestionFilter _filter, OKListener _oKListener) {
        super(_ownerActivity);
        ownerActivity = _ownerActivity;
        filter = _filter;
        oKListener = _oKListener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_question_filter);
        ActivityMain.fixCurrentOrientation(ownerActivity);
        
        ((LinearLayout)findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.buttonOK)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.titleBar)).setOnClickListener(this);
        
        ((TableRow)findViewById(R.id.rowAll)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowEasy)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowMedium)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowDifficult)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowFavourite)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowUnanswered)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowBadAnswered)).setOnClickListener(this);
        
        ((TableRow)findViewById(R.id.rowOrderById)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowOrderByDifficultyAsc)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowOrderByDifficultyDesc)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowOrderByDifficultyRand)).setOnClickListener(this);
        
        // Runs after setContentView and after filter is assigned, since it reads the filter and
        // looks up the inflated views.
        setButtons();
    }
    
    @Override
    public void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	ActivityMain.setDefaultOrientation(ownerActivity);
    }

    @Override
	public void onClick(View v) {
		// The cancel button and the title bar both map to cancel.
		switch (v.getId()) {
		case R.id.buttonCancel:
		case R.id.titleBar:
			onCancelPressed();
			break;
		case R.id.buttonOK:
			onOKPressed();
			break;
			
		// Mode
		case R.id.rowAll:
			// Mode rows act as one radio group: each tap clears all seven marks and marks only the
			// tapped row's image.
			onShowPressed(R.id.cbAll);
			break;
		case R.id.rowEasy:
			onShowPressed(R.id.cbEasy);
			break;
		case R.id.rowMedium:
			onShowPressed(R.id.cbMedium);
			break;
		case R.id.rowDifficult:
			onShowPressed(R.id.cbDifficult);
			break;
		case R.id.rowFavourite:
			onShowPressed(R.id.cbFavourite);
			break;
		case R.id.rowUnanswered:
			onShowPressed(R.id.cbUnanswered);
			break;
		case R.id.rowBadAnswered:
			onShowPressed(R.id.cbBadAnswered);
			break;
			
		// Sort By
		case R.id.rowOrderById:
			// Sort rows form a second, independent group of four that is handled the same way.
			onOrderPressed(R.id.radioOrderById);
			break;
		case R.id.rowOrderByDifficultyAsc:
			onOrderPressed(R.id.radioOrderByDifficultyAsc);
			break;
		case R.id.rowOrderByDifficultyDesc:
			onOrderPressed(R.id.radioOrderByDifficultyDesc);
			break;
		case R.id.rowOrderByDifficultyRand:
			onOrderPressed(R.id.radioOrderByDifficultyRand);
			break;
		}
	}
    
    /**
     * Dismisses without touching filter, so any earlier row taps are discarded.
     */
    private void onCancelPressed() {
    	try { dismiss(); } catch (Exception ex){ }
    }
    
    private void onOKPressed() {
    	// Mode
		if (((ImageView)findViewById(R.id.cbAll)).isSelected()) filter.difficulty = QuestionFilter.ALL;
		else if (((ImageView)findViewById(R.id.cbEasy)).isSelected()) filter.difficulty = QuestionFilter.DIFFICULTY_EASY;
		else if (((ImageView)findViewById(R.id.cbMedium)).isSelected()) filter.difficulty = QuestionFilter.DIFFICULTY_MEDIUM;
		else if (((ImageView)findViewById(R.id.cbDifficult)).isSelected()) filter.difficulty = QuestionFilter.DIFFICULTY_DIFF;
		else if (((ImageView)findViewById(R.id.cbFavourite)).isSelected()) filter.difficulty = QuestionFilter.FAVOURITE;
		else if (((ImageView)findViewById(R.id.cbUnanswered)).isSelected()) filter.difficulty = QuestionFilter.UNANSWERED;
		else filter.difficulty = QuestionFilter.BAD_ANSWERED;
		
		// Search text is stored trimmed, so text made only of spaces becomes an empty string.
		filter.anyText = ((EditText)findViewById(R.id.anyText)).getText().toString().trim();
		
		// Sort By
		if (((ImageView)findViewById(R.id.radioOrderById)).isSelected()) filter.sortBy = QuestionFilter.SORT_ID;
		else if (((ImageView)findViewById(R.id.radioOrderByDifficultyAsc)).isSelected()) filter.sortBy = QuestionFilter.SORT_DIFF_ASC;
		else if (((ImageView)findViewById(R.id.radioOrderByDifficultyDesc)).isSelected()) filter.sortBy = QuestionFilter.SORT_DIFF_DESC;
		else filter.sortBy = QuestionFilter.SORT_RANDOM;
		
    	// Called after all filter fields are written, so the listener sees the complete new
    	// filter.
    	if (oKListener != null) oKListener.okPressed();
    	try { dismiss(); } catch (Exception ex){ }
    }
    
    /**
     * Only sets marks to true and clears none, so any mark the layout starts with stays. A
     * difficulty or sort value that matches no case leaves its group as the layout defines it.
     */
    private void setButtons() {
		// Mode
		switch (filter.difficulty) {
		case QuestionFilter.ALL:
			((ImageView)findViewById(R.id.cbAll)).setSelected(true);
			break;
		case QuestionFilter.DIFFICULTY_EASY:
			((ImageView)findViewById(R.id.cbEasy)).setSelected(true);
			break;
		case QuestionFilter.DIFFICULTY_MEDIUM:
			((ImageView)findViewById(R.id.cbMedium)).setSelected(true);
			break;
		case QuestionFilter.DIFFICULTY_DIFF:
			((ImageView)findViewById(R.id.cbDifficult)).setSelected(true);
			break;
		case QuestionFilter.FAVOURITE:
			((ImageView)findViewById(R.id.cbFavourite)).setSelected(true);
			break;
		case QuestionFilter.UNANSWERED:
			((ImageView)findViewById(R.id.cbUnanswered)).setSelected(true);
			break;
		case QuestionFilter.BAD_ANSWERED:
			((ImageView)findViewById(R.id.cbBadAnswered)).setSelected(true);
			break;
		}
		
		((EditText)findViewById(R.id.anyText)).setText(filter.anyText);
		
		// Sort By
		switch (filter.sortBy) {
		case QuestionFilter.SORT_ID:
			((ImageView)findViewById(R.id.radioOrderById)).setSelected(true);
			break;
		case QuestionFilter.SORT_DIFF_ASC:
			((ImageView)findViewById(R.id.radioOrderByDifficultyAsc)).setSelected(true);
			break;
		case QuestionFilter.SORT_DIFF_DESC:
			((ImageView)findViewById(R.id.radioOrderByDifficultyDesc)).setSelected(true);
			break;
		case QuestionFilter.SORT_RANDOM:
			((ImageView)findViewById(R.id.radioOrderByDifficultyRand)).setSelected(true);
			break;
		}
	}
    
    /**
     * Clears all four sort images, then marks the given one, so the given option is the only one
     * marked afterwards.
     */
    private void onOrderPressed(int _resourceId) {
		((ImageView)findViewById(R.id.radioOrderById)).setSelected(false);
		((ImageView)findViewById(R.id.radioOrderByDifficultyAsc)).setSelected(false);
		((ImageView)findViewById(R.id.radioOrderByDifficultyDesc)).setSelected(false);
		((ImageView)findViewById(R.id.radioOrderByDifficultyRand)).setSelected(false);
			
		((ImageView)findViewById(_resourceId)).setSelected(true);
	}
	
	/**
	 * Same as onOrderPressed but for the seven mode images; the id passed in is the image, not the
	 * tapped row.
	 */
	private void onShowPressed(int _resourceId) {
		((ImageView)findViewById(R.id.cbAll)).setSelected(false);
		((ImageView)findViewById(R.id.cbEasy)).setSelected(false);
		((ImageView)findViewById(R.id.cbMedium)).setSelected(false);
		((ImageView)findViewById(R.id.cbDifficult)).setSelected(false);
		((ImageView)findViewById(R.id.cbFavourite)).setSelected(false);
		((ImageView)findViewById(R.id.cbUnanswered)).setSelected(false);
		((ImageView)findViewById(R.id.cbBadAnswered)).setSelected(false);
		
		((ImageView)findViewById(_resourceId)).setSelected(true);
	}
}
