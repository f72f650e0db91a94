/*
 * Shows one question on a page: its category and points line, text, up to three answers with
 * optional pictures, and either a zoomable picture or a video. The adapter calls setData before
 * the view exists, and onCreateView then draws everything through showQuestion. If the question is
 * null there, onCreateView first rebuilds it from the saved JSON. activateAnswer marks the chosen
 * answer; in the viewing modes it also shows which answer is correct and which is a mistake.
 * hideAnswers and showAnswersAfterVideoFinished then decide which rows stay visible. Answer taps
 * write userAnswer into the shared Question object and notify the listener, while favourite taps
 * write straight to the database.
 */
package cz.raltaria.autoskola.frag;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityQuestionViewer;
import cz.raltaria.autoskola.activities.FullScreenVideoPlayer;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.dlgs.MessageDlg;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.utils.OtherUtils;
import cz.raltaria.autoskola.views.QuestionVideoPlayer;

public class QuestionViewFrag extends Fragment {
	
	public interface OnDataChangedListener {
		void dataChanged(Question question);
	}

	/**
	 * Filled in onCreateView and used for resources, dialogs and database access.
	 */
	private Activity activity = null;
	private View fragmentView = null;
	private QuestionVideoPlayer questionVideoPlayer = null;

	private SubsamplingScaleImageView singlePicView = null; //obrazek k zadani otazky

	private ConstraintLayout videoLayout = null;
	private ConstraintLayout pictureLayout = null;
	
	private OnDataChangedListener listener = null;
	private LinearLayout rowAnswer1 = null;
	private LinearLayout rowAnswer2 = null;
	private LinearLayout rowAnswer3 = null;

	//stav videa
	private boolean isControllerVisible = false;
	private boolean playFullScreenViewLandscape = true;
	
	//zobrazeni
	private int viewType = 2;
	private Question question = null;
	private int viewQuestionMode = 0; // 2=Postupne kdyz dohraje video
	

	/**
	 * Povinnou soucasti fragmentu uzivatelskeho prostredi je metoda onCreateView(),
	 * ktera je oslovena ve chvili, kdy je do aktivity poprve zavaden uzivatelkske
	 * prostredi.
	 * Takovato uzivatelske prostredi fragmentu musi byt navraceno jako layout View.
	 * Aby to byla hravicka, vracime view z metody
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cached before any helper runs, because showQuestion and its helpers rely on it for
		// resources.
		activity = getActivity();

		//layout
		fragmentView = inflater.inflate(R.layout.frag_question_view,  container, false);
		videoLayout = fragmentView.findViewById(R.id.videoLayout);
		pictureLayout = fragmentView.findViewById(R.id.pictureLayout);
		questionVideoPlayer = fragmentView.findViewById(R.id.questionVideoPlayer);
		rowAnswer1 = fragmentView.findViewById(R.id.rowAnswer1);
		rowAnswer2 = fragmentView.findViewById(R.id.rowAnswer2);
		rowAnswer3 = fragmentView.findViewById(R.id.rowAnswer3);

		//listenery
		questionVideoPlayer.setStateListener(new QuestionVideoPlayer.StateListener() {
            @Override
            public void onFullVideoPlayed() {
                showAnswersAfterVideoFinished();
            }

            @Override
            public void onFullScreenPressed() {
                playFullScreenVideo();
            }
        });

		//subsampling view
		singlePicView = fragmentView.findViewById(R.id.singlePic);
		// Lets the user zoom the question picture up to 20 times its base scale.
		singlePicView.setMaxScale(20f);
		
		//zpracovani bundle mimo orientaci displeje
		//pouze pokud jsou data prazdna
		if (savedInstanceState != null && question == null) {
			viewType = savedInstanceState.getInt("viewType", 0);
			String jsonQuestion = savedInstanceState.getString("question", "");
			// Parses the JSON written by onSaveInstanceState back into a Question.
			question = (new Gson()).fromJson(jsonQuestion, Question.class);
		}
		
		//zobrazeni otazky
		showQuestion();
		// Click handlers for the favourite and info buttons are attached only after the view is
		// filled.
		setListeners();

		//vratim layout
		return fragmentView;
	}

    public void onAppIsDestroyed() {
    }

    /**
     * Called with the outcome of the full-screen player. VIDEO_FINISHED reveals the answers, stops
     * inline playback, marks the video as fully played and shows the frame at videoTime.
     * VIDEO_PLAYED only seeks to videoTime and resumes if it was playing. Other codes are ignored.
     */
    public void onFullScreenVideoFinished(int controlResult, int videoTime, boolean isPlaying) {
		switch(controlResult) {
			case FullScreenVideoPlayer.VIDEO_FINISHED : {
				showAnswersAfterVideoFinished();
                questionVideoPlayer.stopPlayback();
                questionVideoPlayer.setFullVideoPlayed();
				questionVideoPlayer.setVideoPhoto(videoTime); //nastavim video na urcitou pozici
				questionVideoPlayer.setSeekAll("onFullScreenVideoFinished", videoTime);
				break;
			}
			case FullScreenVideoPlayer.VIDEO_PLAYED : {
                questionVideoPlayer.seekVideo(videoTime);
                if (isPlaying) questionVideoPlayer.play();
				break;
			}
		}

	}

	/**
	 * Vola se pri vypadku fragmentu
	 **/
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Nastaveni dat
	 * @param question			otazka
	 * @param viewType			typ zobrazeni
	 * @param listener 			posluchac na zmeny dat
	 */
	public void setData(Question question, int viewType, int viewQuestionMode, OnDataChangedListener listener) {
		// Only stores the values, because the views don't exist yet; they are read when
		// onCreateView calls showQuestion.
		this.viewType = viewType;
		this.question = question;
		this.viewQuestionMode = viewQuestionMode;
 		this.listener = listener;

		// A question whose questionId is -1 carries only its id, so the full record is fetched and
		// replaces it.
		if (question.questionId == -1) {
			loadQuestionFromDatabase();
		}

	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
 		outState.putSerializable("viewType", viewType);

		// Nulls are written explicitly so the stored JSON keeps every Question field for the
		// restore in onCreateView.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.serializeNulls();
		Gson gson = gsonBuilder.create();
 		String jsonQuestion = gson.toJson(question);
		outState.putSerializable("question", jsonQuestion );
	}
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	//===========================================================================================
	//====================================    UTILS    ==========================================
	//===========================================================================================


	private void showQuestion() {
		//view
		try {
			// Any exception while building the category and points line leaves the line empty
			// instead of stopping the rest of the display.
			TextView category =  ((TextView) fragmentView.findViewById(R.id.category));
			String categoryText =  Question.getCategoryString(activity, question.kategorie);
			// body is used both to pick the plural form and as the format argument; for 3, the
			// plural form for 3 is chosen and 3 is inserted.
			String pointsText = activity.getResources().getQuantityString(R.plurals.for_x_points , question.body , question.body );
			category.setText(categoryText + " " + pointsText);
		} catch (Exception e) {
			((TextView) fragmentView.findViewById(R.id.category)).setText("");
			e.printStackTrace();
		}

		//oblibene
		((LinearLayout) fragmentView.findViewById(R.id.favouriteButton)).setActivated(question.isFavourite);

		//zobrazeni tlacitka s informaci
		setInfoButton();

		//text zadani
		TextView questionText = ((TextView) fragmentView.findViewById(R.id.question));
		// An empty question text hides the text view entirely; zadaniText is expected to be
		// non-null.
		if (question.zadaniText.isEmpty()) {
			questionText.setVisibility(View.GONE);
		} else {
			questionText.setText(question.zadaniText);
			questionText.setVisibility(View.VISIBLE);
		}

		//Zobrazeni odpovedi A B C
		showAnswer(rowAnswer1, R.id.textAnswer1, R.id.answerPic1, 0);
		showAnswer(rowAnswer2, R.id.textAnswer2, R.id.answerPic2, 1);
		showAnswer(rowAnswer3, R.id.textAnswer3, R.id.answerPic3, 2);

		//oznacim jaka odpoved byla vybrana
		activateAnswer();

		//media, obrazek nebo video
		if (question.hasVideo()) {
			pictureLayout.setVisibility(View.GONE);
			videoLayout.setVisibility(View.VISIBLE);
			// Answers are hidden right after being marked and come back only through
			// showAnswersAfterVideoFinished once the video has fully played.
			questionVideoPlayer.setQuestionAndPlay(question, -1, false);
			//schovam odpovedi
			setAnswerVisibility(View.GONE);
		} else {
			pictureLayout.setVisibility(View.VISIBLE);
			videoLayout.setVisibility(View.GONE);
			// With no picture file, the picture area is hidden as well as the video area.
			if (question.zadaniFile.isEmpty()) {
				pictureLayout.setVisibility(View.GONE);
			} else {
				pictureLayout.setVisibility(View.VISIBLE);
				setMainImageToSubSamplingView(singlePicView);
			}
		}

		setVisibilityABC();
	}


	private void showAnswer(LinearLayout row, int txtId, int picId, int answerNum) {
		TextView txt = fragmentView.findViewById(txtId);
		//pokud nema odpoved text ani obrazek, radek se skryje
		if (
				question.getMixed_vText(answerNum).isEmpty()
				&&
				question.getMixed_vFile(answerNum).isEmpty() ) {
			// A row with neither text nor picture is hidden, so a question may show fewer than
			// three answers.
			row.setVisibility(View.GONE);
		} else {
			row.setVisibility(View.VISIBLE);
			txt.setText(question.getMixed_vText(answerNum));
		}


		// Rows are clickable in RUN_TEST and VIEW_QUESTIONS; VIEW_TEST rows can't be tapped. Any
		// other viewType leaves clickability as the layout set it.
		switch(viewType) {
			case ActivityQuestionViewer.RUN_TEST :
			case ActivityQuestionViewer.VIEW_QUESTIONS :
				//klikaci
				row.setClickable(true);
				// The tag carries the 0-based index that onAnswerPressed turns into userAnswer.
				row.setTag(answerNum);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAnswerPressed(v);
					}				
				});
				break;
			case ActivityQuestionViewer.VIEW_TEST :
				//neklikaci
				row.setClickable(false);
				break;
		}

		//obrazek odpovedi
		if (question.getMixed_vFile(answerNum).isEmpty()) {
			((ImageView) fragmentView.findViewById(picId)).setVisibility(View.GONE);
		} else {
			ImageView img = ((ImageView) fragmentView.findViewById(picId));
			img.setVisibility(View.VISIBLE);
			OtherUtils.setImageFromFile(activity, img, Question.QUESTION_ANSWER_PIC_PATH, question.getMixed_vFile(answerNum), null);
		}
	}


	/**
	 * Uzivatel vybral odpoved
	 * @param v
	 */
	private void onAnswerPressed(View v) {
		// The tag is 0-based, so the second row gives answer 1 and userAnswer 2. userAnswer 0
		// means nothing is chosen.
		int answer = (Integer)v.getTag();
		question.userAnswer = answer + 1;
		activateAnswer();
		// The listener receives the same Question object this fragment holds, with userAnswer
		// already updated.
		if (listener != null) listener.dataChanged(question);
	}



	/**
	 * Skryje odpovedi
	 * @param showA
	 * @param showB
	 * @param showC
	 */
	private void hideAnswers(boolean showA, boolean showB, boolean showC) {
		// Acts only in VIEW_QUESTIONS combined with VIEW_QUESTION_MODE_HIDE_BAD; every other
		// combination keeps all rows.
		if (viewType != ActivityQuestionViewer.VIEW_QUESTIONS || viewQuestionMode != ActivityQuestionViewer.VIEW_QUESTION_MODE_HIDE_BAD) return;
		// activateAnswer passes true only for the chosen row, so choosing B hides rows A and C.
		if (!showA) rowAnswer1.setVisibility(View.GONE);
		if (!showB) rowAnswer2.setVisibility(View.GONE);
		if (!showC) rowAnswer3.setVisibility(View.GONE);
	}



	/**
	 * Oznaceni vybrane odpovedi
	 */
	private void activateAnswer() {
		//odpovedi
		rowAnswer1.setActivated(false);
		// All rows are deactivated first so that only the current choice is highlighted; a
		// userAnswer outside 1..3 leaves none active.
		rowAnswer2.setActivated(false);
		rowAnswer3.setActivated(false);
		switch(question.userAnswer) {
			case 1 : rowAnswer1.setActivated(true); hideAnswers(true, false, false); break;
			case 2 : rowAnswer2.setActivated(true); hideAnswers(false, true, false); break;
			case 3 : rowAnswer3.setActivated(true); hideAnswers(false, false, true); break;
		}
		
		//ikonky
		TextView iconAnswer1 = fragmentView.findViewById(R.id.iconAnswer1);
		// Icons are reset to neutral on every call so marks from an earlier answer don't remain.
		iconAnswer1.setBackgroundResource(R.drawable.answer_icon_neutral);
		TextView iconAnswer2 = fragmentView.findViewById(R.id.iconAnswer2);
		iconAnswer2.setBackgroundResource(R.drawable.answer_icon_neutral);
		TextView iconAnswer3 = fragmentView.findViewById(R.id.iconAnswer3);
		iconAnswer3.setBackgroundResource(R.drawable.answer_icon_neutral);
		
		//pri typu 0 se jen oznaci vybrana odpoved, pri 1 a 2 se ukaze hodnoceni odpovedi
		switch (viewType) {
			// During a test, only the chosen answer's icon changes, to the hidden style, and
			// correctness is not revealed.
			case ActivityQuestionViewer.RUN_TEST :
				switch(question.userAnswer) {
					case 1:
						iconAnswer1.setBackgroundResource(R.drawable.answer_icon_hidden);
						break;
					case 2:
						iconAnswer2.setBackgroundResource(R.drawable.answer_icon_hidden);
						break;
					case 3:
                        iconAnswer3.setBackgroundResource(R.drawable.answer_icon_hidden);
						break;
				}
				break;
			// When viewing, a wrong choice marks the chosen icon as a mistake and the correct one
			// as correct. For example, userAnswer 2 with correct answer 3 gives a mistake on B and
			// correct on C. A right choice gets only the correct mark.
			case ActivityQuestionViewer.VIEW_TEST :
			case ActivityQuestionViewer.VIEW_QUESTIONS :
				//oznacuji co je spravne a co chyba
				switch(question.userAnswer) {
					case 0 :
						//nic
						break;
					case 1 :
						if (question.getMixed_spravne() != 1) iconAnswer1.setBackgroundResource(R.drawable.answer_icon_mistake);
						markCorrectAnswer(iconAnswer1, iconAnswer2, iconAnswer3);
						break;
					case 2 :
						if (question.getMixed_spravne() != 2) iconAnswer2.setBackgroundResource(R.drawable.answer_icon_mistake);
						markCorrectAnswer(iconAnswer1, iconAnswer2, iconAnswer3);
						break;
					case 3 :
						if (question.getMixed_spravne() != 3) iconAnswer3.setBackgroundResource(R.drawable.answer_icon_mistake);
						markCorrectAnswer(iconAnswer1, iconAnswer2, iconAnswer3);
						break;
				}
				break;
		}
		

	}



	/**
	 * Oznacim spravnou odpoved
	 * @param iconAnswer1
	 * @param iconAnswer2
	 * @param iconAnswer3
	 */
	private void markCorrectAnswer(TextView iconAnswer1, TextView iconAnswer2, TextView iconAnswer3) {
		// getMixed_spravne is 1-based in the current (possibly mixed) order, matching userAnswer;
		// values outside 1..3 mark nothing.
		switch (question.getMixed_spravne()) {
			case 1 : iconAnswer1.setBackgroundResource(R.drawable.answer_icon_correct); break;
			case 2 : iconAnswer2.setBackgroundResource(R.drawable.answer_icon_correct); break;
			case 3 : iconAnswer3.setBackgroundResource(R.drawable.answer_icon_correct); break;
		}
	}
	
	

	
	/**
	 * Zobrazeni tlacitka s informaci o moznem vysvetlujicim textu
	 */
	private void setInfoButton() {
		// The explanation button is hidden during a test, and shown in the viewing modes only when
		// an explanation text exists.
		switch (viewType) {
			case ActivityQuestionViewer.RUN_TEST :
				((LinearLayout)fragmentView.findViewById(R.id.infoButton)).setVisibility(View.GONE);
				break;
			case ActivityQuestionViewer.VIEW_TEST :
			case ActivityQuestionViewer.VIEW_QUESTIONS :
				if (question.vysvetleni.isEmpty()) {
					((LinearLayout)fragmentView.findViewById(R.id.infoButton)).setVisibility(View.GONE);
				} else {
					((LinearLayout)fragmentView.findViewById(R.id.infoButton)).setVisibility(View.VISIBLE);
				}
				break;
		}
	}


	/**
	 * Nacte celou otazku z databaze pokud je potreba/,
	 * Obcas se totiz zada prazdna otazka tj. jen s ID, kterou je potreba onu celou nahradit
	 * @return
	 */
	private boolean loadQuestionFromDatabase() {
		// If the database can't be opened, the method returns false and the id-only question stays
		// in place.
		Database database = new Database();
		if (!database.open(false, activity)) return false;
		Question rQuestion = database.getQuestion(question.id);
		if (rQuestion != null) {
			question = rQuestion;
			// The favourite flag is not part of the loaded record and is looked up separately.
			question.isFavourite = database.isFavourite(question.questionId);
		}
		database.close();
		// Answer order is mixed only for a question actually loaded and only in RUN_TEST, so the
		// getMixed_ accessors reflect that order.
		if (viewType == ActivityQuestionViewer.RUN_TEST && rQuestion != null) question.mixAnswerOrder();
		return true;
	}




	//===========================================================================================
	//==================================  LISTENERS AND CALBACKS  ===============================
	//===========================================================================================

	private void setListeners() {
		((LinearLayout)fragmentView.findViewById(R.id.favouriteButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                onFavouritePressed();
			}
		});

		((LinearLayout)fragmentView.findViewById(R.id.infoButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onInfoPressed();
			}
		});
	}


	
	
	/**
	 * Stiskl uzivatel tlacitko oblibene otazky
	 */
    private void onFavouritePressed() {
		// If the database can't be opened, the flag, the stored state and the button all stay
		// unchanged.
		LinearLayout favouriteButton = fragmentView.findViewById(R.id.favouriteButton);
		Database database = new Database();
		if (!database.open(false, activity)) return;
		// The in-memory flag is flipped first and then persisted, so the database and isFavourite
		// stay in step.
		question.isFavourite = !question.isFavourite;
		if (question.isFavourite) {
			database.setFavourite(question.questionId);
		} else {
			database.removeFavourite(question.questionId);
		}
		database.close();
		
		//vizual
		favouriteButton.setActivated(question.isFavourite);
	}
	
	
	/**
	 * Stiskl uzivatel info o otazce
	 */
	private void onInfoPressed() {
		// The dialog has an empty title and a no-op OK listener and serves only to show the
		// explanation text.
		MessageDlg dlgMessage = new MessageDlg(activity, null, new MessageDlg.OKListener() {
			@Override
			public void okPressed(String editText) {
			}
		});
		dlgMessage.setTitle("");
		dlgMessage.setMessage(question.vysvetleni);
		dlgMessage.show();
	}



	/**
	 * Nacte obrazek a ulozi jej do sub sampling view
	 * @param singlePicView sub sampling view kam se obrazek vlozi
	 */
	private void setMainImageToSubSamplingView(SubsamplingScaleImageView singlePicView) {
		// If the bitmap can't be loaded, a fallback drawable is shown. Tiling is disabled, so the
		// whole image is shown as one bitmap.
		Bitmap bmp = OtherUtils.loadBitmapFromFile(getContext(), Question.QUESTION_TITLE_PIC_PATH, question.zadaniFile);
		if (bmp != null) {
			singlePicView.setImage(ImageSource.bitmap(bmp).tilingDisabled());
		} else {
			singlePicView.setImage(ImageSource.resource(R.drawable.cancel_wide).tilingDisabled());
		}
	}


	/**
	 * Budu prehravat video na celou obrazovku v aktivite FullScreenVideoPlayer
	 */
	private void playFullScreenVideo() {
		//pause video a navrat s frame
		boolean isPlaying = questionVideoPlayer.isPlaying();
		// The playing state is read before pausing, so the full-screen player knows whether to
		// continue; pauseVideo returns the paused position in milliseconds.
		int videoTimeMillis = questionVideoPlayer.pauseVideo();

 		// The whole question is passed as JSON along with the video name, id, position and playing
 		// flag, so the full-screen activity can show the question without reloading it.
 		Intent fullVideoIntent = new Intent(getContext(), FullScreenVideoPlayer.class)
				.putExtra(FullScreenVideoPlayer.VIDEO_NAME_KEY, question.zadaniFile)  //nazev videa
				.putExtra(FullScreenVideoPlayer.QUESTION_ID_KEY, question.id)
 				.putExtra(FullScreenVideoPlayer.QUESTION_KEY, Question.toJson(question))   //cela otazka
				.putExtra(FullScreenVideoPlayer.FRAME_TIME_KEY, videoTimeMillis)
				.putExtra(FullScreenVideoPlayer.IS_PLAYING_KEY, isPlaying)
 				;


		// The request code ACTIVITY_FULL_SCREEN lets the result of this launch be told apart from
		// other results.
		startActivityForResult(fullVideoIntent, ActivityQuestionViewer.ACTIVITY_FULL_SCREEN);

	}




	private void setAnswerVisibility(int visibility) {
		rowAnswer1.setVisibility(visibility);
		rowAnswer2.setVisibility(visibility);
		rowAnswer3.setVisibility(visibility);
	}

	/**
	 * Ukaze odpovedi A B C po dohrani videa
	 * V rezimu 2 jen vybranou odpoved
	 */
	private void showAnswersAfterVideoFinished() {
		// Outside hide-bad mode all three rows reappear. In hide-bad mode only the chosen row
		// appears, and with userAnswer 0 none does.
		if (viewQuestionMode != ActivityQuestionViewer.VIEW_QUESTION_MODE_HIDE_BAD) {
			setAnswerVisibility(View.VISIBLE);
		} else {
			switch (question.userAnswer) {
				case 1 : rowAnswer1.setVisibility(View.VISIBLE); break;
				case 2 : rowAnswer2.setVisibility(View.VISIBLE); break;
				case 3 : rowAnswer3.setVisibility(View.VISIBLE); break;
			}
		}
	}



	/**
	 * Jaka otazka se zobrazuje
	 * @return
	 */
	public Question getQuestion() {
		// May differ from the object passed to setData when a placeholder question was replaced
		// from the database.
		return question;
	}



	public void updateSeek() {
		try {
			// Guarded because it may be called before onCreateView has found the player;
			// exceptions are only printed.
			if (questionVideoPlayer != null) questionVideoPlayer.setSeekAll("QuestionViewFrag.updateSeek");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	private void setVisibilityABC() {
		TextView iconAnswer1 = fragmentView.findViewById(R.id.iconAnswer1);
		TextView iconAnswer2 = fragmentView.findViewById(R.id.iconAnswer2);
		TextView iconAnswer3 = fragmentView.findViewById(R.id.iconAnswer3);

		// In hide-bad mode the A/B/C letters are cleared, because only the selected answer stays
		// visible.
		if (viewQuestionMode == ActivityQuestionViewer.VIEW_QUESTION_MODE_HIDE_BAD) {
			iconAnswer1.setText("");
			iconAnswer2.setText("");
			iconAnswer3.setText("");
		} else {
			iconAnswer1.setText("A");
			iconAnswer2.setText("B");
			iconAnswer3.setText("C");
		}
	}



}
