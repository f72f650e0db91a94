/*
 * Replaces all stored questions with those read from a JSON file in the database folder, on a
 * plain background thread while a progress dialog is shown and screen rotation is locked. execute
 * calls onPreExecute on the calling thread, runs doInBackground on a new Thread, then posts
 * onPostExecute back to the UI thread through the Activity. The import drops the question indexes,
 * deletes all questions, streams the file through JsonReader inserting each question, and
 * recreates the indexes. A shared counter is raised at each step and for each question and pushed
 * to the dialog, and questions that fail to parse, validate or insert are only counted.
 */
package cz.raltaria.autoskola.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.dlgs.SimpleProgressDlg;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ImportQuestionsToDatabaseAsync {

    private Activity activity = null;
    private OkCancelListener listener = null;
    private SimpleProgressDlg progressDlg = null;
    /**
     * Raised once per import step and once per question object, so with 100 questions it reaches
     * 103 after the last question and 104 when the indexes are recreated.
     */
    private int progress = 0;

    /**
     * Totals logged at the end of the question array; onPreExecute does not reset them, so a
     * second execute on the same instance adds to the previous counts.
     */
    int allQuestionNum = 0;
    int badQuestionNum = 0;

    public ImportQuestionsToDatabaseAsync(Activity activity, OkCancelListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

      /**
       * Must be called on the UI thread because onPreExecute creates and shows the dialog directly
       * before the worker starts.
       */
      public void execute(){

        onPreExecute();
        Thread thread = new Thread() {
            @Override
            public void run() {
               final Result result = doInBackground();
                // onPostExecute touches the dialog and the listener, so it is posted to the UI
                // thread instead of running on the worker.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        };
        thread.start();
    }

    protected void onPreExecute() {
        // Disable users orientation changes
        ActivityMain.fixCurrentOrientation(activity);
        progressDlg = new SimpleProgressDlg(activity);
        this.progressDlg.setType(SimpleProgressDlg.TYPE_CIRCLE_PROGRESS);
        progressDlg.show();
        progressDlg.setProgress(0);
        progressDlg.setTopMessage(activity.getString(R.string.download_Importing));
        progressDlg.setBottomMessage(activity.getString(R.string.download_DownloadingQuestions));
        // Reset here so each run's count starts from zero before the worker begins incrementing
        // it.
        progress = 0;
    }

    protected void onPostExecute(Result result) {
        // Enable users orientation changes
        ActivityMain.setDefaultOrientation(activity);
        try {
            if (progressDlg.isShowing()) {
                progressDlg.dismiss();
            }
        } catch (Exception e) {
        }

        // doInBackground produces code 0 with an empty message on success and code 7 with a
        // localized error text on any failure.
        if (result.isOk()) {
            this.listener.onOK(result);
        } else {
            this.listener.onCancel(result);
        }
    }

    private Result doInBackground() {

        Database database = new Database();
        // When open fails no import is attempted and a read-error Result is returned; otherwise
        // the database is closed after the import whether it succeeded or not, and the outcome
        // decides the write-error Result.
        if (database.open(true, this.activity)) {

            boolean bImportQuestionSetOK = importQuestionSet(this.activity, database);
            database.close();

            if (bImportQuestionSetOK) {
                return new Result(0, "");
            } else {
                return new Result(7, activity.getString(R.string.error_DatabaseWriteError));
            }
        }
        return new Result(7, activity.getString(R.string.error_DatabaseReadError));
    }

    /**
     * Runs the four steps in order and stops at the first one that fails, leaving the later steps
     * undone; for example, if the JSON import fails the indexes are not recreated and the question
     * table stays emptied.
     */
    private boolean importQuestionSet(Context context, Database database) {

        progress++;
        setProgressAsync();
        if (!database.dropAllQuestionTabIndexes()) {
            return false;
        }

        progress++;
        setProgressAsync();
        if (!database.deleteAllQuestions()) {
            return false;
        }


        progress++;
        setProgressAsync();
        if (!importJsonFromFile(context, database, LanguageHelper.getJsonQuestionsFileName())) {
            return false;
        }

        progress++;
        setProgressAsync();
        if (!database.createAllQuestionTabIndexes()) {
            return false;
        }

        return true;
    }

    /**
     * Called from the worker, so the dialog update is posted to the UI thread; any exception is
     * ignored so a progress update can never abort the import.
     */
    private void setProgressAsync(){
        try {
            if (progressDlg.isShowing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDlg.setProgress(progress);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    private boolean importJsonFromFile(Context context, Database database, String filename) {

        boolean result = true;
        // The file is looked up in the database folder under the language-specific name supplied
        // by LanguageHelper.
        String jsonPathName = Folders.getDatabasePath() + "/" + filename;
        InputStreamReader isr = null;
        JsonReader reader = null;

        try {
            isr = new InputStreamReader(new FileInputStream(new File(jsonPathName)));
            reader = new JsonReader(isr);
            // parseQuestions returns code 0 whenever it reaches the end; malformed JSON or read
            // errors arrive as exceptions, which the catch below turns into a false result.
            Result ret = parseQuestions(database, reader);
            try {
                isr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A non-zero code would also make the import fail, although the current parseQuestions
            // only ever returns 0.
            if (ret.getCode() != 0) {
                result = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    ex.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Expects a top-level JSON object; only an array stored under the key "otazka", matched
     * case-insensitively, is parsed and every other value is skipped. For example,
     * {"verze":"3","otazka":[...]} skips "verze" and hands the array to parseQuestionArray.
     */
    public Result parseQuestions(Database database, JsonReader reader) throws Exception {

        reader.beginObject();
        String lastName = "";
        while (reader.hasNext()) {
            JsonToken next = reader.peek();
            switch (next) {
                case NAME:
                    // The name is kept so the value that follows can be matched to its key.
                    lastName = reader.nextName();
                    break;
                case BEGIN_ARRAY:
                    if (lastName.equalsIgnoreCase("otazka")) {
                        parseQuestionArray(database, reader);
                    } else {
                        reader.skipValue();
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        return new Result(0, "Parse OK\n\n");


    }

    /**
     * Reads each object in the array as one question and skips elements of any other type. A
     * question that fails to parse, validate or insert only raises badQuestionNum, so the method
     * returns true unless the reader throws.
     */
    public boolean parseQuestionArray(Database database, JsonReader reader) throws Exception {

        Log.d("AAA", "Start parsing");

        reader.beginArray();
        while (reader.hasNext()) {
            JsonToken next = reader.peek();
            switch (next) {
                case BEGIN_OBJECT:
                    // Counted before parsing so allQuestionNum includes questions later rejected
                    // as bad.
                    allQuestionNum++;
                    progress++;
                    setProgressAsync();
                    Question question = getQuestion(reader);
                    if (question != null) {
                        if (question.validate()) {
                            if (!database.insertQuestion(question)) {
                                badQuestionNum++;
                            }
                        } else {
                            badQuestionNum++;
                        }
                    } else {
                        badQuestionNum++;
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endArray();
        Log.d("AAA", "All Questions = "+ allQuestionNum+ ", Bad Questions = " + badQuestionNum);
        return true;
    }

    /**
     * Builds one Question from an object; only values that are JSON strings are read, so a field
     * written as a bare number, an array or a nested object is skipped and keeps the Question's
     * default. Keys are matched case-sensitively and unknown keys are ignored. If any integer
     * field other than "obtiznost" fails Integer.parseInt, such as "id":"12a", the method returns
     * null.
     */
    public Question getQuestion(JsonReader reader) throws Exception {

        boolean parseOK = true;
        Question question = new Question();

        reader.beginObject();
        String lastName = "";
        while (reader.hasNext()) {
            JsonToken next = reader.peek();
            switch (next) {
                case NAME:
                    lastName = reader.nextName();
                    break;
                case STRING:
                    String str = reader.nextString();
                    try {
                        switch (lastName) {
                            case "id":
                                question.questionId = Integer.parseInt(str);
                                break;
                            case "kategorie":
                                question.kategorie = Integer.parseInt(str);
                                break;
                            case "skupina":
                                question.skupina = Integer.parseInt(str);
                                break;
                            case "zadani_text":
                                question.zadaniText = str;
                                break;
                            case "zadani_file":
                                question.zadaniFile = str;
                                break;

                            //Variant1
                            case "v1_text":
                                // Keys v1 to v5 map to indexes 0 to 4 of vText and vFile.
                                question.vText[0] = str;
                                break;
                            case "v1_file":
                                question.vFile[0] = str;
                                break;

                            //Variant2
                            case "v2_text":
                                question.vText[1] = str;
                                break;
                            case "v2_file":
                                question.vFile[1] = str;
                                break;

                            //Variant3
                            case "v3_text":
                                question.vText[2] = str;
                                break;
                            case "v3_file":
                                question.vFile[2] = str;
                                break;

                            //Variant4
                            case "v4_text":
                                question.vText[3] = str;
                                break;
                            case "v4_file":
                                question.vFile[3] = str;
                                break;

                            //Variant5
                            case "v5_text":
                                question.vText[4] = str;
                                break;
                            case "v5_file":
                                question.vFile[4] = str;
                                break;

                            case "spravne":
                                // This single value fills only the first slot of spravne.
                                question.spravne[0] = Integer.parseInt(str);
                                break;
                            case "body":
                                question.body = Integer.parseInt(str);
                                break;
                            case "placena":
                                question.placena = Integer.parseInt(str);
                                break;
                            case "demo_test":
                                question.demoTest = Integer.parseInt(str);
                                break;
                            case "vysvetleni":
                                question.vysvetleni = str;
                                break;
                            case "stav":
                                question.stav = Integer.parseInt(str);
                                break;
                            case "obtiznost":
                                try {
                                    question.obtiznost = Integer.parseInt(str);
                                } catch (NumberFormatException e) {
                                    // Fall back to the default difficulty
                                    Log.d("AAA", "Error, lastName = " + lastName + ", str = " + str);
                                    // Unlike the other integer fields, a bad value here does not
                                    // reject the question; it is replaced with 80.
                                    question.obtiznost = 80;
                                }
                                break;
                        }
                    } catch (Exception e) {
                       // The object is still read to its end before null is returned, so the
                       // reader stays positioned at the next array element.
                       parseOK = false;
                    }

                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        if (parseOK) {
            return question;
        } else {
         return null;
        }


    }
}
