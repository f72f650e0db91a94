/*
 * Resolves the app's storage folders under Context.getFilesDir(), which onCreate records once in a
 * static field. Each folder getter appends a fixed subfolder name, creates it with mkdirs on every
 * call and returns the path. A getter returns an empty string when onCreate has not run or the
 * files dir could not be read. onCreate also deletes the Videos folder recursively. getPicturePath
 * maps a zip subfolder name to one of these folders.
 */
package cz.raltaria.autoskola.api;

import android.content.Context;
import android.util.Log;

import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.io.File;

public class Folders {

    /**
     * An empty value means the root is unknown, and every folder getter then returns "" instead of
     * building a path.
     */
    private static String mainAppFolder = "";

    public static void onCreate(Context context){
        try {
            mainAppFolder = context.getFilesDir().getAbsolutePath();
        }catch (Exception e){
            mainAppFolder = "";
        }

        // getOldVideoPath creates the Videos folder as a side effect, and the next line removes it
        // again with its contents.
        Log.d("AAA", "Delete: " + getOldVideoPath());
        OtherUtils.deleteRecursive(new File(Folders.getOldVideoPath()));

    }

    /**
     * The mkdirs result is ignored, so the path is returned whether or not the folder exists.
     */
    public static String createPath(String path){
        try {
            new File(path).mkdirs();
        }catch (Exception e){
            e.printStackTrace();
        }
        return path;
    }

    public static String getDatabasePath(){
        if (mainAppFolder.isEmpty())
            return "";
        else
            return createPath(mainAppFolder + "/Database");
    }

    public static String getTempPath(){
        if (mainAppFolder.isEmpty())
            return "";
        else
            return createPath(mainAppFolder + "/Temp");
    }

    public static String getOldVideoPath(){
        if (mainAppFolder.isEmpty())
            return "";
        else
            return createPath(mainAppFolder + "/Videos");
    }

    public static String getSingleVideoPath(){
        if (mainAppFolder.isEmpty())
            return "";
        else
            return createPath(mainAppFolder + "/single_anim");
    }

    public static String getSinglePath(){
        if (mainAppFolder.isEmpty())
            return "";
        else
            return createPath(mainAppFolder + "/single");
    }

    public static String getTriplePath(){
        if (mainAppFolder.isEmpty())
            return "";
        else
            return createPath(mainAppFolder + "/triple");
    }

    public static String getRootPath(){
         return mainAppFolder;
    }

    /**
     * "triple" and QUESTION_ANSWER_PIC_PATH share the triple folder. Any name not listed returns
     * "".
     */
    public static String getPicturePath(String folder){
        switch (folder) {

            case Question.QUESTION_TITLE_PIC_PATH:
                return Folders.getSinglePath();
            case "triple":
            case Question.QUESTION_ANSWER_PIC_PATH:
                return Folders.getTriplePath();
            case Question.QUESTION_TITLE_VIDEO_PATH:
                return Folders.getSingleVideoPath();
        }
        return "";
    }
}
