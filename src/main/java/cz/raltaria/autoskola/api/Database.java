/*
 * Wraps one SQLite database on the device that holds a key/value system table, the question
 * catalogue, favourite questions, saved tests and the questions of each saved test. A caller opens
 * an instance with open, which builds the file path from Folders and LanguageHelper and, when
 * asked, brings the schema up to date through checkVersion. Every other method then works on the
 * shared db handle, and the caller closes it afterwards. Question lists come from SQL strings
 * concatenated from a QuestionFilter. Cursor rows are turned into Question and Test objects by
 * reading columns by position, so those readers depend on the column order of the CREATE TABLE
 * statements. Saving a test writes its header, its items and the per-question statistics inside a
 * single transaction.
 */
package cz.raltaria.autoskola.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.QuestionFilter;
import cz.raltaria.autoskola.json.Test;

import java.io.File;
import java.util.ArrayList;

public class Database 
{
	/**
	 * Set by open and reset to null only when opening fails. Most methods dereference it without a
	 * null check, so open must have succeeded before they are called.
	 */
	private SQLiteDatabase db=null;
	// verze ukladana v databazi pro pozdeji updaty a posledni verze
	public final static String QUESTION_FILE_VERSION_KEY="questionFile";
	public final static int QUESTION_FILE_VERSION=1;

	/**
	 * Shared by all instances: incremented after each successful openDatabase and decremented
	 * after each close of a non-null handle.
	 */
	private static int openedNum=0;
		
	/**
	 * Returns false when the folder path is empty, the folder cannot be created, or SQLite cannot
	 * open or create the file. With checkVersion true the result is that of the schema upgrade.
	 * Callers that pass false, such as deleteAllQuestionsStatic, also pass a null context, which
	 * is only handed on to checkVersion.
	 */
	public boolean open(boolean checkVersion,Context context)
	{
		// vraci true, pokud se je otevreni databaze OK
		// zkusim otevrit soubor s databazi
		String path=Folders.getDatabasePath();
		if(path.isEmpty())
			return false;
		// overim, jestli cesta vubec existuje
		File f=new File(path);
		// mkdirs creates any missing parent folders and does nothing when they already exist. The
		// exists check that follows catches the case where creation failed.
		f.mkdirs();
		if(!f.exists())
			return false;
		path+="/"+LanguageHelper.getDatabaseName();
		try
		{
			// CREATE_IF_NECESSARY turns a missing file into an empty database with user version 0,
			// which checkVersion then fills with all the tables.
			db=SQLiteDatabase.openDatabase(path,null,SQLiteDatabase.OPEN_READWRITE|SQLiteDatabase.CREATE_IF_NECESSARY);
			openedNum++;
		}
		catch(Exception e)
		{
			// nepovedlo se nacteni databaze
			db=null;
			return false;
		}
		if(checkVersion)
			return checkVersion(context);
		else
			return true;
	}
	/**
	 * Returns false when there is no handle or closing throws. db keeps pointing at the closed
	 * database, so the instance must be opened again before it is used further.
	 */
	public boolean close()
	{
		try
		{
			if(db==null)
				return false;
			db.close();
			openedNum--;
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		
	}
	/**
	 * File.delete reports failure by returning false, which is not passed on, and exceptions are
	 * swallowed, so this method gives its caller no result.
	 */
	private void deleteDatabase(String path)
	{
		try
		{
			(new File(path)).delete();
		}
		catch (Exception e){}
	}
	/**
	 * Uses SQLite's user version as the schema version: 0 is a new file, 1 has the base tables
	 * without the two in-test statistic columns, and 2 is the current layout. Each case performs
	 * one step and falls into the next, so a new file runs both steps. Any higher version falls
	 * out of the switch and returns true unchanged.
	 */
	private boolean checkVersion(Context context)
	{
		try
		{
			int version=db.getVersion();
			switch(version)
			{
			case 0:
				// Each create method returns true when its table already exists, so a database
				// left at version 0 by a failed run can repeat this sequence. Version 1 is
				// recorded only after all five steps succeed.
				if(!createSystemTable())
					return false;
				if(!createQuestionTable())
					return false;
				if(!createFavouriteTable())
					return false;
				if(!createTestTable())
					return false;
				if(!createTestQuestionsTable())
					return false;
				// uspesne
				db.setVersion(1);
				// Neni break !!!!
			case 1:
				// Its boolean result does not change the flow; setVersion(2) follows whether or
				// not the columns were added.
				addInTestNumberColumnsToDatabase();
				db.setVersion(2);
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	/**
	 * Adds the two statistic columns that fillQuestion reads at positions 26 and 27. ALTER TABLE
	 * appends at the end, so they come right after otazka_skupina. Returns false when there is no
	 * handle or no question table, or when either ALTER throws, for example because a column of
	 * that name exists; in that case the first ALTER may already have taken effect.
	 */
	public boolean addInTestNumberColumnsToDatabase()
	{
		if(db==null)
			return false;
		// vraci false, pokud nelze sloupce vlozit
		// zkontroluju, jestli tabulka existuje
		if(!checkIfTableExists(OTAZKA_TABNAME))
			return false;
		// pridam jeden po druhem
		try
		{
			db.execSQL("ALTER TABLE "+OTAZKA_TABNAME+" ADD COLUMN "+OTAZKA_IN_TEST_NUM+" INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE "+OTAZKA_TABNAME+" ADD COLUMN "+OTAZKA_IN_TEST_BAD+" INTEGER DEFAULT 0");
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	/**
	 * Looks the name up in sqlite_master and returns true if at least one row matches. Any query
	 * failure counts as "not existing", which the create methods treat as a reason to run CREATE
	 * TABLE.
	 */
	private boolean checkIfTableExists(String name)
	{
		// vraci jestli tabulka existuje
        try 
        {
            // The name is placed inside single quotes in the SQL. Every caller passes one of the
            // class's own table-name constants.
            Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+name+"'", null);
            if(c!=null) 
            {
                if(c.getCount()>0) 
                {
                    c.close();
                    return true;
                }
                c.close();
            }
        } catch (Exception e) {}
        return false;
	}

	/**
	 * Key/value table for settings. The unique index on system_key is what lets putSystemString
	 * detect an existing key through a failed insert.
	 */
	private static final String SYSTEM_TABNAME="system_tabname";
	private static final String SYSTEM_ID="_id";
	private static final String SYSTEM_KEY="system_key";
	private static final String SYSTEM_VALUE="system_value";
	private static final String SYSTEM_UNIQUE_INDEX="unique_index_system";
	
	/**
	 * Question catalogue. These column constants follow the CREATE TABLE order, and fillQuestion
	 * reads positions 0 to 25 in that order, so adding a column anywhere but at the end shifts
	 * every later index.
	 */
	private static final String OTAZKA_TABNAME="quest_tabname";
	private static final String OTAZKA_ID="otazka_id";
	private static final String OTAZKA_QUESTION_ID="otazka_question_id";
	private static final String OTAZKA_KATEGORIE="otazka_kategorie";
	private static final String OTAZKA_KATEGORIE2="otazka_kategorie2";
	private static final String OTAZKA_PODKATEGORIE="otazka_podkategorie";
	private static final String OTAZKA_PODKATEGORIE_PP="otazka_podkategorie_pp";
	private static final String OTAZKA_ZADANI_TEXT="otazka_zadani_text";
	private static final String OTAZKA_ZADANI_FILE="otazka_zadani_file";
	private static final String OTAZKA_V1_TEXT="otazka_v1_text";
	private static final String OTAZKA_V1_FILE="otazka_v1_file";
	private static final String OTAZKA_V2_TEXT="otazka_v2_text";
	private static final String OTAZKA_V2_FILE="otazka_v2_file";
	private static final String OTAZKA_V3_TEXT="otazka_v3_text";
	private static final String OTAZKA_V3_FILE="otazka_v3_file";
	private static final String OTAZKA_V4_TEXT="otazka_v4_text";
	private static final String OTAZKA_V4_FILE="otazka_v4_file";
	private static final String OTAZKA_V5_TEXT="otazka_v5_text";
	private static final String OTAZKA_V5_FILE="otazka_v5_file";
	private static final String OTAZKA_SPRAVNE="otazka_spravne";
	private static final String OTAZKA_BODY="otazka_body";
	private static final String OTAZKA_PLACENA="otazka_placena";
	private static final String OTAZKA_DEMO_TEST="otazka_demo_test";
	private static final String OTAZKA_VYSVETLENI="otazka_vysvetleni";
	private static final String OTAZKA_STAV="otazka_stav";
	private static final String OTAZKA_OBTIZNOST="otazka_obtiznost";
	private static final String OTAZKA_SKUPINA="otazka_skupina";
	/**
	 * These statistic columns come from the upgrade from version 1, not from createQuestionTable.
	 * removeStatistics sets them to zero, and saveInTestNumToDatabase overwrites them after each
	 * saved test.
	 */
	private static final String OTAZKA_IN_TEST_NUM="otazka_in_test_num";
	private static final String OTAZKA_IN_TEST_BAD="otazka_in_test_bad";

	// Vytvoreni systemove tabulky
	private boolean createSystemTable()
	{
		// pokud tabulka existuje vracim true
		if(db==null)
			return false;
		// Returning true for an existing table also skips createSystemTableIndexes, so the unique
		// index is only built together with a newly created table.
		if(checkIfTableExists(SYSTEM_TABNAME))
			return true;
		String crtab = "CREATE TABLE " + SYSTEM_TABNAME + " (" +
		SYSTEM_ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
		SYSTEM_KEY+" TEXT    NOT NULL," +
		SYSTEM_VALUE+" TEXT NOT NULL" +
		");";
		try 
		{
			db.execSQL(crtab);
			return createSystemTableIndexes();
		}
		catch(Exception e)
		{
			return false;
		}
	}
	private boolean createSystemTableIndexes()
	{
		try 
		{
			db.execSQL("CREATE UNIQUE INDEX "+SYSTEM_UNIQUE_INDEX+" ON "+SYSTEM_TABNAME+" ("+SYSTEM_KEY+");");
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	/**
	 * Upsert in two steps. It inserts first, and if insert returns -1 (the unique key index
	 * rejects a duplicate key) it updates the row with that key. Example: storing key questionFile
	 * twice inserts the first time and updates the second time. Returns false only when both steps
	 * fail. Exceptions thrown by update are not caught here.
	 */
	public boolean putSystemString(String key,String value)
	{
		ContentValues cv=new ContentValues();
		cv.put(SYSTEM_KEY,key);
		cv.put(SYSTEM_VALUE, value);
		if(db.insert(SYSTEM_TABNAME, null, cv)<0)
		{
			// nekde je jiz hodnota zapsaná, je treba ji proto zmenit
			if(db.update(SYSTEM_TABNAME, cv,"("+SYSTEM_KEY+" = ?)", new String[] {key})>0)
				return true;
			else
				return false;
		}
		return true;
	}
	/**
	 * Returns the stored value only when exactly one row matches. Zero rows or a query error give
	 * defaultValue. The key is passed as a bound argument, not spliced into the SQL.
	 */
	public String getSystemString(String key,String defaultValue)
	{
		try
		{
			Cursor c=db.rawQuery("SELECT "+SYSTEM_VALUE+" FROM "+SYSTEM_TABNAME+" WHERE  ("+SYSTEM_KEY+"=?)", new String[] {key});
			if(c==null)
				return defaultValue;
			int cursorNum=c.getCount();
			String ret=defaultValue;
			if(cursorNum==1)
			{
				// mam string
				c.moveToFirst();
				ret=c.getString(0);
			}
			c.close();
			return ret;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return defaultValue;
		}
	}
	/**
	 * The default is passed as a string so that a missing key parses back to defaultValue. A
	 * stored non-numeric value also falls back, through NumberFormatException. Example: key
	 * absent, default 5 gives "5", which parses to 5.
	 */
	public int getSystemInt(String key,int defaultValue)
	{
		try
		{
			String stringNum=getSystemString(key, ""+defaultValue);
			int intNum=Integer.parseInt(stringNum);
			return intNum;
		}
		catch(NumberFormatException e)
		{
			// nepovedlo se nacist, vracim default hodnotu
			return defaultValue;
		}
	}
	public boolean putSystemInt(String key,int value)
	{
		// prevede INT na string a ulozi
		return putSystemString(key, ""+value);
	}
	/**
	 * Opens a new instance with version checking, writes the value and closes again, for callers
	 * that hold no open Database. Returns false if opening or writing failed.
	 */
	public static boolean putSystemIntStatic(Context context,String key,int value)
	{
		Database database=new Database();
		if(!database.open(true,context))
			return false;
		boolean ok=database.putSystemInt(key, value);
		database.close();
		return ok;
	}
	
	
	// Vytvoreni tabulky s otazkami
	private boolean createQuestionTable()
	{
		// pokud tabulka s otazkami existuje, tak vracim true
		if(db==null)
			return false;
		if(checkIfTableExists(OTAZKA_TABNAME))
			return true;
		// Every column has a default, so a row inserted with only some columns set still gets -1
		// or an empty string in the others.
		String crtab = "CREATE TABLE " + OTAZKA_TABNAME + " (" + 
		OTAZKA_ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
		OTAZKA_QUESTION_ID+" INTEGER DEFAULT -1," +
		OTAZKA_KATEGORIE+" INTEGER DEFAULT -1," +
		OTAZKA_KATEGORIE2+" INTEGER DEFAULT -1," +
		OTAZKA_PODKATEGORIE+" INTEGER DEFAULT -1," +
		OTAZKA_PODKATEGORIE_PP+" INTEGER DEFAULT -1," +
		OTAZKA_ZADANI_TEXT+" TEXT    DEFAULT ''," +
		OTAZKA_ZADANI_FILE+" TEXT    DEFAULT ''," +
		OTAZKA_V1_TEXT+" TEXT    DEFAULT ''," +
		OTAZKA_V1_FILE+" TEXT    DEFAULT ''," +
		OTAZKA_V2_TEXT+" TEXT    DEFAULT ''," +
		OTAZKA_V2_FILE+" TEXT    DEFAULT ''," +
		OTAZKA_V3_TEXT+" TEXT    DEFAULT ''," +
		OTAZKA_V3_FILE+" TEXT    DEFAULT ''," +
		OTAZKA_V4_TEXT+" TEXT    DEFAULT ''," +
		OTAZKA_V4_FILE+" TEXT    DEFAULT ''," +
		OTAZKA_V5_TEXT+" TEXT    DEFAULT ''," +
		OTAZKA_V5_FILE+" TEXT    DEFAULT ''," +
		OTAZKA_SPRAVNE + " INTEGER DEFAULT -1," +
		OTAZKA_BODY + " INTEGER DEFAULT -1," +
		OTAZKA_PLACENA + " INTEGER DEFAULT -1," +
		OTAZKA_DEMO_TEST + " INTEGER DEFAULT -1," +
		OTAZKA_VYSVETLENI +" TEXT    DEFAULT ''," +
		OTAZKA_STAV+" INTEGER DEFAULT -1," +
		OTAZKA_OBTIZNOST+" INTEGER DEFAULT -1," +
		OTAZKA_SKUPINA+" INTEGER DEFAULT -1" +
		");";
		try 
		{
			db.execSQL(crtab);
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	/**
	 * Opens without version checking, so it relies on the schema already existing. A missing
	 * question table makes deleteAllQuestions return false.
	 */
	public static boolean deleteAllQuestionsStatic()
	{
		Database database=new Database();
		if(!database.open(false,null))
			return false;
		boolean ret=database.deleteAllQuestions();
		database.close();
		return ret;
	}
	public boolean deleteAllQuestions()
	{
		try
		{
			// A null where clause deletes every row of the catalogue.
			db.delete(OTAZKA_TABNAME, null, null);
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	/**
	 * Index names are built as table_field_idx, for example quest_tabname_otazka_kategorie_idx, so
	 * a create and a drop for the same pair always refer to the same index.
	 */
	private static String getCreateIndexSQL(String tabName,String fieldName)
	{
		return "CREATE INDEX "+getIndexName(tabName,fieldName)+" ON "+tabName+" ("+fieldName+");";
	}
	private static String getIndexName(String tabName,String fieldName)
	{
		return tabName+"_"+fieldName+"_idx";
	}
	public static String getDropIndexSQL(String tabName,String fieldName)
	{
		return "DROP INDEX "+getIndexName(tabName,fieldName)+";";
	}
	/**
	 * Creates one index, on otazka_kategorie. CREATE INDEX without IF NOT EXISTS throws when the
	 * index already exists, and that is reported as false.
	 */
	public boolean createAllQuestionTabIndexes()
	{
		try
		{
			db.execSQL(getCreateIndexSQL(OTAZKA_TABNAME,OTAZKA_KATEGORIE));
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	/**
	 * Always returns true. Dropping a missing index throws and the exception is ignored, so this
	 * can be called when the index is absent.
	 */
	public boolean dropAllQuestionTabIndexes()
	{
		try
		{
			db.execSQL(getDropIndexSQL(OTAZKA_TABNAME,OTAZKA_KATEGORIE));
		}
		catch(Exception e)
		{
		}
		return true;
	}
	// ContentValues z otazky
	private ContentValues getQuestionContentValues(Question item)
	{
		// Maps a Question to the insert columns in table order. otazka_id is left out so
		// AUTOINCREMENT assigns it, and the statistic columns take their default of 0. vText and
		// vFile need at least five entries, and only spravne[0] is stored. A skupina of 0 is
		// written as 255 because a stored 0 would fail every otazka_skupina & mask <> 0 test in
		// the group filters, while 255 passes any mask that has one of its low eight bits set.
		ContentValues cv=new ContentValues();
		cv.put(OTAZKA_QUESTION_ID,item.questionId); 
		cv.put(OTAZKA_KATEGORIE, item.kategorie); 
		cv.put(OTAZKA_KATEGORIE2, item.kategorie2);
		cv.put(OTAZKA_PODKATEGORIE, item.podKategorie);
		cv.put(OTAZKA_PODKATEGORIE_PP, item.podKategoriePP);
		cv.put(OTAZKA_ZADANI_TEXT, item.zadaniText);
		cv.put(OTAZKA_ZADANI_FILE, item.zadaniFile);
		cv.put(OTAZKA_V1_TEXT, item.vText[0]);
		cv.put(OTAZKA_V1_FILE, item.vFile[0]);
		cv.put(OTAZKA_V2_TEXT, item.vText[1]);
		cv.put(OTAZKA_V2_FILE, item.vFile[1]);
		cv.put(OTAZKA_V3_TEXT, item.vText[2]);
		cv.put(OTAZKA_V3_FILE, item.vFile[2]);
		cv.put(OTAZKA_V4_TEXT, item.vText[3]);
		cv.put(OTAZKA_V4_FILE, item.vFile[3]);
		cv.put(OTAZKA_V5_TEXT, item.vText[4]);
		cv.put(OTAZKA_V5_FILE, item.vFile[4]);
		// spravne
		cv.put(OTAZKA_SPRAVNE, item.spravne[0]);
		cv.put(OTAZKA_BODY, item.body);
		cv.put(OTAZKA_PLACENA, item.placena);
		cv.put(OTAZKA_DEMO_TEST, item.demoTest);
		cv.put(OTAZKA_VYSVETLENI, item.vysvetleni);
		cv.put(OTAZKA_STAV, item.stav);
		cv.put(OTAZKA_OBTIZNOST, item.obtiznost);
		// skupina 0 se uklada jako 255
		if(item.skupina==0)
			cv.put(OTAZKA_SKUPINA,255);
		else
			cv.put(OTAZKA_SKUPINA,item.skupina);
		return cv;
	}
	/**
	 * insertOrThrow turns a failed insert into an exception, which is mapped to false here.
	 */
	public boolean insertQuestion(Question question)
	{
		// vraci true, pokud je vse OK
		ContentValues cv=getQuestionContentValues(question);
		boolean ok=false;
		try
		{
			db.insertOrThrow(OTAZKA_TABNAME, null, cv);
			ok=true;
		}
		catch(Exception e)
		{
			ok=false;
		}
		return ok;
	}
	
	/**
	 * Chooses between two query builders. Test mode takes a fixed number of questions from each
	 * category; browse mode filters, windows and sorts the whole catalogue. The caller owns the
	 * returned cursor and must close it.
	 */
	public Cursor getQuestionCursor(QuestionFilter filter)
	{
		// vraci cursor nebo null pri chybe
		try
		{
			Cursor c;
			if(filter.isForTest)
				c=db.rawQuery(getQuestionSQLStringForTest(filter), null);
			else
				c=db.rawQuery(getQuestionSQLString(filter), null);
			return c;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * idArray is placed inside the IN list as given, so it must already be a comma-separated list
	 * of otazka_id numbers, such as "3,7,12".
	 */
	public Cursor getQuestionCursorFromIdArray(String idArray)
	{
		// vraci cursor nebo null pri chybe
		try
		{
			String SQL="SELECT * FROM "+OTAZKA_TABNAME+" WHERE ("+OTAZKA_ID+" IN ("+idArray+"))";
			Cursor c=db.rawQuery(SQL, null);
			return c;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Reads every row from the first one onward. A single row that fillQuestion cannot read makes
	 * the whole result null. An empty cursor gives an empty list. The cursor is not closed here,
	 * so it stays with the caller.
	 */
	public ArrayList<Question> getArrayListOfQuestions(Cursor c)
	{
		// vytvori Arraylist z cursoru
		if(c==null)
			return null;
		try
		{
			int cursorLen=c.getCount();
			ArrayList<Question> qArr=new ArrayList<Question>(cursorLen);
			c.moveToFirst();
			while(!c.isAfterLast())
			{
				Question q=new Question();
				if(!fillQuestion(c,q))
					return null;
				qArr.add(q);
				c.moveToNext();
			}
			return qArr;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Reads by column position, not by name, so it only fits a SELECT * on quest_tabname.
	 * Positions 0 to 25 follow createQuestionTable, and 26 and 27 are the two columns added by the
	 * upgrade. The cursor must already be on a row. On any read error it returns false, and the
	 * Question may be partly filled.
	 */
	public boolean fillQuestion(Cursor c,Question q)
	{
  	    try 
	    { 
		    // zde je vysledek navraceny z databaze a vyplni se z nej otazka
		    q.id=c.getInt(0);
		    q.questionId=c.getInt(1);
		    q.kategorie=c.getInt(2);
		    q.kategorie2=c.getInt(3);
		    q.podKategorie=c.getInt(4);
		    q.podKategoriePP=c.getInt(5);
		    q.zadaniText=c.getString(6);
		    q.zadaniFile=c.getString(7);
		    q.vText[0]=c.getString(8);
		    q.vFile[0]=c.getString(9);
		    q.vText[1]=c.getString(10);
		    q.vFile[1]=c.getString(11);
		    q.vText[2]=c.getString(12);
		    q.vFile[2]=c.getString(13);
		    q.vText[3]=c.getString(14);
		    q.vFile[3]=c.getString(15);
		    q.vText[4]=c.getString(16);
		    q.vFile[4]=c.getString(17);
		    // Position 18 is otazka_spravne. Only spravne[0] is restored, which matches what
		    // getQuestionContentValues writes.
		    q.spravne[0]=c.getInt(18); // NUTNO POZOR NA TO, ABY TO SEDELO
		    q.body=c.getInt(19);
		    q.placena=c.getInt(20);
		    q.demoTest=c.getInt(21);
		    q.vysvetleni=c.getString(22);
		    q.stav=c.getInt(23);
		    q.obtiznost=c.getInt(24);
		    q.skupina=c.getInt(25);
		    q.inTestNum=c.getInt(26);
		    q.inTestBad=c.getInt(27);
		    return true;
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	return false;
	    }
	}
	
	/**
	 * Runs the query only to count its rows. -1 means the query failed, and getQuestionSQLString
	 * then keeps the query without a window.
	 */
	private int getCursorNum(String SQLcommand)
	{
		// vrati pocet zaznamu podle dotazu
		// nebo -1 pokud dotaz nadela chybu
		try
		{
			Cursor c=db.rawQuery(SQLcommand, null);
			int cursorLen=c.getCount();
			c.close();
			return cursorLen;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Starts from all active questions that pass the licence, category, group and text filters. It
	 * then narrows the set by filter.difficulty and appends an ORDER BY chosen by filter.sortBy.
	 * The added conditions begin with AND right after the closing parenthesis, which SQLite
	 * accepts because the parenthesis ends the token.
	 */
	private String getQuestionSQLString(QuestionFilter filter)
	{
		// vraci SQL string
		String SQLcommand="SELECT * FROM "+OTAZKA_TABNAME+" WHERE ("+OTAZKA_ID+" IN ("+getQuestionInString(filter,-1,-1)+"))";
		switch(filter.difficulty)
		{
		case QuestionFilter.UNANSWERED:
			// jen otazky, ktere jeste nebyly v testu
			SQLcommand+="AND ("+OTAZKA_IN_TEST_NUM+"=0)";
			break;
		case QuestionFilter.BAD_ANSWERED:
			// jen otazky spatne zodpovezene v testu
			SQLcommand+="AND ("+OTAZKA_IN_TEST_BAD+">0)";
			break;
		case QuestionFilter.DIFFICULTY_EASY:
		case QuestionFilter.DIFFICULTY_MEDIUM:
		case QuestionFilter.DIFFICULTY_DIFF:
			// vyber casti otazek podle obtiznosti
			{
				// The difficulty cases count the matches first and let QuestionFilter turn that
				// count into a LIMIT and OFFSET. getQuestionInString orders that inner select by
				// otazka_obtiznost ascending, so the window is a slice of the matches sorted by
				// difficulty. Example: with 300 matches, a limit of 100 and an offset of 100
				// select rows 101 to 200. The query is rebuilt instead of extended because the
				// LIMIT has to sit inside the sub-select.
				int cursorNum=getCursorNum(SQLcommand);
				if(cursorNum!=-1)
				{
					// nastavil se spravne cursor
					int limit=filter.getLimit(cursorNum);
					int offset=filter.getOffset(cursorNum);
					SQLcommand="SELECT * FROM "+OTAZKA_TABNAME+" WHERE ("+OTAZKA_ID+" IN ("+getQuestionInString(filter, limit, offset)+"))";
				}
			}
			break;
		// Keeps only questions whose otazka_question_id appears in the favourites table. The
		// comparison uses otazka_question_id, not the row id otazka_id.
		case QuestionFilter.FAVOURITE:
			// jen oblibene otazky
			SQLcommand+="AND ("+OTAZKA_QUESTION_ID+" IN (";
			SQLcommand+="SELECT "+FAVOURITE_QUESTION_ID+" FROM "+FAVOURITE_TABNAME+"))";
			break;
		}
		// An unknown sortBy adds no ORDER BY, so the row order is whatever SQLite returns.
		switch(filter.sortBy)
		{
		case QuestionFilter.SORT_RANDOM:
			SQLcommand+=" ORDER BY RANDOM()";
			break;
		case QuestionFilter.SORT_DIFF_ASC:
			SQLcommand+=" ORDER BY "+OTAZKA_OBTIZNOST+" ASC";
			break;
		case QuestionFilter.SORT_DIFF_DESC:
			SQLcommand+=" ORDER BY "+OTAZKA_OBTIZNOST+" DESC";
			break;
		case QuestionFilter.SORT_ID:
			SQLcommand+=" ORDER BY "+OTAZKA_ID;
			break;
		}
		return SQLcommand;
	}
	/**
	 * Categories 1, 2, 4, 7 and 9 always pass. Categories 3, 5 and 6 pass only when otazka_skupina
	 * shares a bit with the group's mask; for example, with a mask of 4, skupina 6 passes (6 & 4 =
	 * 4) and skupina 2 does not. A userGroup outside GROUP_BIT_FILTER throws an index exception,
	 * and the result is then an empty string.
	 */
	private String getGroupWhere(int userGroup)
	{
		try
		{
			int groupFilter=Question.GROUP_BIT_FILTER[userGroup];
			String ret="";
			ret+="((otazka_kategorie=1)";
			ret+=" OR (otazka_kategorie=2)";
			ret+=" OR ((otazka_kategorie=3) AND (otazka_skupina & "+groupFilter+" <> 0))";
			ret+=" OR (otazka_kategorie=4)";
			ret+=" OR ((otazka_kategorie=5) AND (otazka_skupina & "+groupFilter+" <> 0))";
			ret+=" OR ((otazka_kategorie=6) AND (otazka_skupina & "+groupFilter+" <> 0))";
			ret+=" OR (otazka_kategorie=7)";
			ret+=" OR (otazka_kategorie=9)";
			ret+=")";
			return ret;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}
	// toto je pro testy
	private String getQuestionInStringForTest(int group,int categoryType)
	{
		// Builds one sub-select of a generated test. It takes active questions, restricts them to
		// demo questions when the licence is not full and the language asks for it, adds the
		// category condition, and then applies the order chosen by Test.questionChoose with the
		// LIMIT from GROUP_QUESTION_STRUCTURE[group][categoryType-1]. The outer SELECT * FROM
		// (...) is needed because SQLite allows ORDER BY and LIMIT on a UNION ALL member only
		// inside a sub-query.
		String ret="SELECT * FROM (SELECT * FROM "+OTAZKA_TABNAME+" WHERE ((otazka_stav = 1)";
		// v nepine verzi pripadne jen demo otazky
		if(!Licence.isFullVersion())
		{
			if (LanguageHelper.isUsedOnlyDemoQuestionForTest())
				ret+=" AND (otazka_demo_test = 1)";
		}
		ret+=" AND ";
		// vygenerovat cast
		int groupFilter=Question.GROUP_BIT_FILTER[group];
		// getQuestionSQLStringForTest only passes 1 to 7, and each of these produces exactly one
		// condition.
		switch(categoryType)
		{
		case 1:
			ret+="(otazka_kategorie=1)";
			break;
		case 2:
			ret+="(otazka_kategorie=2)";
			break;
		case 3:
			ret+="((otazka_kategorie=3) AND (otazka_skupina & "+groupFilter+" <> 0))";
			break;
		case 4:
			ret+="(otazka_kategorie=4)";
			break;
		case 5:
			ret+="((otazka_kategorie=5) AND (otazka_skupina & "+groupFilter+" <> 0))";
			break;
		case 6:
			ret+="((otazka_kategorie=6) AND (otazka_skupina & "+groupFilter+" <> 0))";
			break;
		case 7:
			ret+="(otazka_kategorie=7)";
			break;
		default:
			break;
		}
		// teď dám závorku
		ret+=")";
		// zpusob vyberu otazek do testu
		switch(Test.questionChoose)
		{
		// Mode 0 picks at random. Mode 1 prefers the lowest otazka_in_test_num, at random among
		// ties. Mode 2 first prefers the highest otazka_in_test_bad, then the lowest
		// otazka_in_test_num. Any other value adds neither order nor limit, so the sub-select
		// returns every matching question.
		case 0:
			ret+=" ORDER BY RANDOM()  LIMIT "+Question.GROUP_QUESTION_STRUCTURE[group][categoryType-1];
			break;
		case 1:
			ret+=" ORDER BY otazka_in_test_num,RANDOM()  LIMIT "+Question.GROUP_QUESTION_STRUCTURE[group][categoryType-1];
			break;
		case 2:
			ret+=" ORDER BY otazka_in_test_bad DESC,otazka_in_test_num,RANDOM()  LIMIT "+Question.GROUP_QUESTION_STRUCTURE[group][categoryType-1];
			break;
		}
		// a ještě jednou závorka
		ret+=")";
		return ret;
	}
	/**
	 * Joins seven per-category sub-selects with UNION ALL, so each category contributes at most
	 * its own quota and category 9 never enters a test. UNION ALL does not remove duplicates or
	 * sort the combined rows.
	 */
	private String getQuestionSQLStringForTest(QuestionFilter filter)
	{
		// spojeni vyberu otazek z kategorii 1 az 7
		String part=getQuestionInStringForTest(filter.groupCode,1);
		part+=" UNION ALL ";
		part+=getQuestionInStringForTest(filter.groupCode,2);
		part+=" UNION ALL ";
		part+=getQuestionInStringForTest(filter.groupCode,3);
		part+=" UNION ALL ";
		part+=getQuestionInStringForTest(filter.groupCode,4);
		part+=" UNION ALL ";
		part+=getQuestionInStringForTest(filter.groupCode,5);
		part+=" UNION ALL ";
		part+=getQuestionInStringForTest(filter.groupCode,6);
		part+=" UNION ALL ";
		part+=getQuestionInStringForTest(filter.groupCode,7);
		return part;
	}
	/**
	 * Returns a select of otazka_id values, used inside IN (...). When limit and offset are both 0
	 * or more, it adds an ascending difficulty order and the window; the -1 pair used by the plain
	 * query adds neither. Example: limit 50 and offset 100 append ORDER BY otazka_obtiznost ASC
	 * LIMIT 50 OFFSET 100.
	 */
	private String getQuestionInString(QuestionFilter filter,int limit,int offset)
	{
		String qID="SELECT "+OTAZKA_ID+" FROM "+ OTAZKA_TABNAME +" WHERE (("+OTAZKA_STAV+" = 1)";
		if(!Licence.isFullVersion())
		{
			// v omezene verzi jen neplacene otazky
			if(LanguageHelper.isTrialQuestionListLimited())
				qID+=" AND ("+OTAZKA_PLACENA+" <> 1)";
		}
		if(filter.category!=Question.CAT_ALL)
			qID+=" AND ("+OTAZKA_KATEGORIE+" = "+filter.category+")";
		qID+=" AND "+getGroupWhere(filter.groupCode);
		// An empty anyText skips the text search. A null anyText throws here, and
		// getQuestionCursor turns that into a null cursor.
		if(!filter.anyText.isEmpty())
			qID+=" AND ("+getAnyTextWhere(filter)+")";
		qID+=")";
		if((limit>=0)&&(offset>=0))
		{
			// kdyz je to s limitem, tak dam OBTIZNOST
			qID+=" ORDER BY "+OTAZKA_OBTIZNOST+" ASC LIMIT "+limit+" OFFSET "+offset;
		}
		return qID;
	}
	/**
	 * Matches the text anywhere in the question or in any of the five answer texts. COLLATE NOCASE
	 * in SQLite folds only ASCII letters, so accented letters match only in the same case. Any %
	 * or _ in the search text acts as a LIKE wildcard.
	 */
	private String getAnyTextWhere(QuestionFilter filter)
	{
		// apostrofy se zdvoji, aby nerozbily SQL retezec
		String text=filter.anyText.replace("'", "''");
		return "("+OTAZKA_ZADANI_TEXT+" LIKE '%"+text+"%' COLLATE NOCASE)" +
			" OR ("+OTAZKA_V1_TEXT+" LIKE '%"+text+"%' COLLATE NOCASE)" +
			" OR ("+OTAZKA_V2_TEXT+" LIKE '%"+text+"%' COLLATE NOCASE)" +
			" OR ("+OTAZKA_V3_TEXT+" LIKE '%"+text+"%' COLLATE NOCASE)" +
			" OR ("+OTAZKA_V4_TEXT+" LIKE '%"+text+"%' COLLATE NOCASE)" +
			" OR ("+OTAZKA_V5_TEXT+" LIKE '%"+text+"%' COLLATE NOCASE)";

	}
	
	// Vrátí otázku podle jejího id nebo NULL při chybě
	public Question getQuestion(long questionId)
	{
		// Looks the question up by the row id otazka_id, unlike loadQuestion, which uses
		// otazka_question_id. With no matching row the reads in fillQuestion fail, and the cursor
		// is closed before null is returned.
		try
		{
			String SQLqry = "SELECT * FROM "+OTAZKA_TABNAME+" WHERE "+OTAZKA_ID+"="+questionId;
			Cursor c=db.rawQuery(SQLqry, null);
			if(c==null)
				return null;
			c.moveToFirst();
		    Question q = new Question();
			boolean ok=fillQuestion(c, q);
			c.close();
			if(!ok)
				return null;
			return q;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	// Oblibene otazky
	private static final String FAVOURITE_TABNAME="favourite_tabname";
	private static final String FAVOURITE_ID="favourite_id";
	private static final String FAVOURITE_QUESTION_ID="favourite_question_id";
	/**
	 * The UNIQUE constraint on favourite_question_id makes a second setFavourite for the same id
	 * fail, so each id appears at most once.
	 */
	private boolean createFavouriteTable()
	{
		// pokud tabulka existuje vracim true
		if(db==null)
			return false;
		if(checkIfTableExists(FAVOURITE_TABNAME))
			return true;
		String crtab = "CREATE TABLE " + FAVOURITE_TABNAME + " (" +
			FAVOURITE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
			FAVOURITE_QUESTION_ID + " INTEGER UNIQUE" +
		");";
		try 
		{
			db.execSQL(crtab);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Also returns false when the id is already a favourite, so the caller cannot tell a duplicate
	 * from another failure.
	 */
	public boolean setFavourite(int questionId)
	{
		// vraci true, kdyz se podarilo zapsat
		ContentValues cv=new ContentValues();
		cv.put(FAVOURITE_QUESTION_ID,questionId); 
		try
		{
			db.insertOrThrow(FAVOURITE_TABNAME, null, cv);
			return true;
		}
		catch(SQLException e)
		{
			// nepovedlo se (napr. jiz existuje), chybu nelogujeme
			return false;
		}
	}
	/**
	 * The id is an int, so splicing it into the query cannot break the SQL.
	 */
	public boolean isFavourite(int questionId)
	{
		// vraci true, pokud je otazka mezi oblibenymi
		try
		{
			String SQLqry = "SELECT "+FAVOURITE_QUESTION_ID+" FROM "+FAVOURITE_TABNAME+" WHERE "+FAVOURITE_QUESTION_ID+"="+questionId;
			Cursor c=db.rawQuery(SQLqry, null);
			if(c==null)
				return false;
			int num=c.getCount();
			c.close();
			if(num>0)
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns true only if a row was deleted; an id that was not a favourite gives false.
	 */
	public boolean removeFavourite(int questionId)
	{
		try
		{
			if (db.delete(FAVOURITE_TABNAME, "("+FAVOURITE_QUESTION_ID+"= ?)", new String[] { ""+questionId }) > 0) 
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	/**
	 * Debug helper. It opens its own instance, logs txt and then the id of every favourite in
	 * ascending order under the tag AAA, and closes again. Column 1 is favourite_question_id,
	 * which comes after favourite_id.
	 */
	public static void logFavouritesStatic(String txt)
	{
		Log.e("AAA", txt);
		Database database=new Database();
		if(!database.open(false,null))
			return;
		try
		{
			String SQLqry = "SELECT *  FROM "+FAVOURITE_TABNAME+" ORDER BY "+FAVOURITE_QUESTION_ID;
			Cursor c=database.db.rawQuery(SQLqry, null);
			if(c!=null)
			{
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					int fIdx = c.getInt(1);
					Log.i("AAA", "id = "+fIdx);
					c.moveToNext();
				}
				c.close();
			}
		}
		catch(Exception e)
		{
			Log.e("AAA", "ERROR: "+e.getMessage());
		}
		database.close();
	}
	
	// Vytvoření a vyplnění tabulky testů
	private static final String TEST_TABNAME="test_tabname";
	/**
	 * getTest reads the test header columns by position 0 to 10 in the order they are declared
	 * here.
	 */
	private static final String TEST_ID="_id";
	private static final String TEST_VERSION="test_version";
	private static final String TEST_START_TIME="test_start_time";
	private static final String TEST_DURATION="test_duration";
	private static final String TEST_GROUP_CODE="test_group_code";
	private static final String TEST_QUESTION_NUM="test_question_num";
	private static final String TEST_RESULT_CODE="test_result_code";
	private static final String TEST_CORRECT_QUESTIONS="test_correct_questions";
	private static final String TEST_REACHED_TOTAL_POINTS="test_reached_total_points";
	/**
	 * getUnsentTestNum counts headers where this column is 0, and writeSendedToDatabaseAttr
	 * overwrites it for one test.
	 */
	private static final String TEST_SENDED_TO_SERVER="test_sended_to_server";
	private static final String TEST_TOTAL_POSSIBLE_POINTS="test_total_possible_points";
	private boolean createTestTable()
	{
		// pokud tabulka existuje vracim true
		if(db==null)
			return false;
		if(checkIfTableExists(TEST_TABNAME))
			return true;
		String SQLcommand = "CREATE TABLE " + TEST_TABNAME + " (" + 
		TEST_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
		TEST_VERSION+" INTEGER NOT NULL," +
		TEST_START_TIME+" INTEGER NOT NULL," +
		TEST_DURATION+" INTEGER NOT NULL," +
		TEST_GROUP_CODE+" INTEGER NOT NULL," +
		TEST_QUESTION_NUM+" INTEGER NOT NULL," +
		TEST_RESULT_CODE+" INTEGER NOT NULL," +
		TEST_CORRECT_QUESTIONS+" INTEGER NOT NULL," +
		TEST_REACHED_TOTAL_POINTS+" INTEGER NOT NULL," +
		TEST_SENDED_TO_SERVER+" INTEGER NOT NULL," +
		TEST_TOTAL_POSSIBLE_POINTS+" INTEGER NOT NULL" +
		");";
		try 
		{
			db.execSQL(SQLcommand);
			return createTestTableIndexes();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	private boolean createTestTableIndexes()
	{
		try 
		{
			// The start-time index matches the ORDER BY used in getAllTestCursor.
			db.execSQL(getCreateIndexSQL(TEST_TABNAME,TEST_START_TIME));
			db.execSQL(getCreateIndexSQL(TEST_TABNAME,TEST_GROUP_CODE));
			db.execSQL(getCreateIndexSQL(TEST_TABNAME,TEST_RESULT_CODE));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	// TEST QUESTION
	private static final String TEST_Q_TABNAME="testq_tabname";
	/**
	 * Each row is one question of a saved test, linked by testq_parent_id to test_tabname._id.
	 * getTestQuestion reads position 0 as the row id, 2 as the question id, 4 as the answer order
	 * and 5 as the user answer.
	 */
	private static final String TEST_Q_ID="_id";
	private static final String TEST_Q_PARENT_ID="testq_parent_id";
	private static final String TEST_Q_QUESTION_ID="testq_question_id";
	private static final String TEST_Q_ORDER_IN_TEST="testq_order";
	private static final String TEST_Q_ANSWER_ORDER="testq_answer_order";
	private static final String TEST_Q_USER_ANSWER="testq_user_answer";
	private boolean createTestQuestionsTable()
	{
		// pokud tabulka existuje vracim true
		if(db==null)
			return false;
		if(checkIfTableExists(TEST_Q_TABNAME))
			return true;
		String SQLcommand = "CREATE TABLE " + TEST_Q_TABNAME + " (" + 
		TEST_Q_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
		TEST_Q_PARENT_ID+" INTEGER NOT NULL,"+
		TEST_Q_QUESTION_ID+" INTEGER NOT NULL,"+
		TEST_Q_ORDER_IN_TEST+" INTEGER NOT NULL,"+
		TEST_Q_ANSWER_ORDER+" TEXT    NOT NULL,"+
		TEST_Q_USER_ANSWER+" INTEGER NOT NULL"+
		");";
		try 
		{
			db.execSQL(SQLcommand);
			return createTestQuestionsTableIndexes();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	private boolean createTestQuestionsTableIndexes()
	{
		try 
		{
			db.execSQL(getCreateIndexSQL(TEST_Q_TABNAME,TEST_Q_PARENT_ID));
			db.execSQL(getCreateIndexSQL(TEST_Q_TABNAME,TEST_Q_QUESTION_ID));
			db.execSQL(getCreateIndexSQL(TEST_Q_TABNAME,TEST_Q_ORDER_IN_TEST));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * test_question_num is taken from questionArr.length, so questionArr must be set before
	 * saving. getTest reads this column back into questionNum.
	 */
	private ContentValues getTestHeaderContentValues(Test test)
	{
		ContentValues cv=new ContentValues();
		cv.put(TEST_VERSION,test.version); 
		cv.put(TEST_START_TIME, test.startTime); 
		cv.put(TEST_DURATION, test.duration); 
		cv.put(TEST_GROUP_CODE, test.groupCode); 
		cv.put(TEST_QUESTION_NUM, test.questionArr.length); 
		cv.put(TEST_RESULT_CODE, test.resultCode); 
		cv.put(TEST_CORRECT_QUESTIONS, test.totalCorrectQuestions); 
		cv.put(TEST_REACHED_TOTAL_POINTS, test.totalReachedPoints); 
		cv.put(TEST_SENDED_TO_SERVER, test.sendedToServer); 
		cv.put(TEST_TOTAL_POSSIBLE_POINTS, test.totalPossiblePoints); 
		return cv;
	}
	private boolean writeTestHeaderToDatabase(Test test)
	{
		ContentValues cv=getTestHeaderContentValues(test);
		try
		{
			// test.id receives the new row id, and writeTestItemsToDatabase then uses it as the
			// parent id of every item, so the header must be written first. A failed insert
			// returns -1, which gives false.
			test.id=db.insert(TEST_TABNAME, null, cv);
			if(test.id>=0)
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	/**
	 * The id is passed as a bound string argument. Returns false when no test has that id.
	 */
	public boolean writeSendedToDatabaseAttr(long testId,int sendedToServer)
	{
		// vracim true, pokud se neco podarilo zmenit
		ContentValues cv=new ContentValues();
		cv.put(TEST_SENDED_TO_SERVER, sendedToServer);
		if(db.update(TEST_TABNAME, cv, "("+TEST_ID+" = ?)", new String[] { ""+testId, }) > 0)
			return true;
		else
			return false;
	}

	
	
	
	/**
	 * nrPos is the 0-based position in questionArr, which getQuestionArrCursor later uses to
	 * restore the order. The answer order is stored as the string from serializeAnswerOrder and
	 * read back through parseAnswerOrder.
	 */
	private ContentValues getTestQuestionContentValues(int nrPos,Question q,long parentId)
	{
		ContentValues cv=new ContentValues();
		cv.put(TEST_Q_PARENT_ID,parentId); 
		cv.put(TEST_Q_QUESTION_ID, q.questionId); 
		cv.put(TEST_Q_ORDER_IN_TEST, nrPos); 
		cv.put(TEST_Q_ANSWER_ORDER, q.serializeAnswerOrder()); 
		cv.put(TEST_Q_USER_ANSWER, q.userAnswer); 
		return cv;
	}
	/**
	 * Stops at the first failed insert. writeTestToDatabase then never reaches
	 * setTransactionSuccessful, so the earlier items are rolled back.
	 */
	private boolean writeTestItemsToDatabase(Test test)
	{
		// vrati true, kdyz je zapis OK
		// zapsat jednotlive vysledky testu
		try
		{
			for(int i=0;i<test.questionArr.length;i++)
			{
				ContentValues cv=getTestQuestionContentValues(i, test.questionArr[i], test.id);
				long retVal=db.insert(TEST_Q_TABNAME, null, cv);
				if(retVal<0)
					return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * The header, the items and the per-question statistics are written in one transaction. Only
	 * when all three steps succeed is the transaction marked successful, and endTransaction then
	 * commits it; otherwise endTransaction rolls everything back. Example: for a 25-question test,
	 * success leaves one header row and 25 item rows with positions 0 to 24.
	 */
	public boolean writeTestToDatabase(Test test)
	{
		// Zahajuju vzdy transakci a pak ji commituju
		boolean ok=false;
		try
		{
			db.beginTransaction();
			if(writeTestHeaderToDatabase(test))
			{
				if(writeTestItemsToDatabase(test))
				{
					if(saveQuestionsInTestNum(test))
					{
						db.setTransactionSuccessful();
						ok = true;
					}
				}
			}
			db.endTransaction();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ok=false;
			try
			{
				db.endTransaction();
			}
			catch(Exception ex){}
		}
		return ok;
	}
	
	/**
	 * Returns tests newest first by start time. The caller owns and closes the cursor and passes
	 * each row to getTest.
	 */
	public Cursor getAllTestCursor()
	{
		// vraci cursor nebo null pri chybe
		String SQLcommand="SELECT * FROM "+TEST_TABNAME+" ORDER BY "+TEST_START_TIME+" DESC";
		try
		{
			return db.rawQuery(SQLcommand, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Builds a Test from the cursor's current row without moving the cursor, reading columns 0 to
	 * 10 in createTestTable order. With loadQuestions true it attaches only the stored items;
	 * loadTestQuestions is needed to fill in their catalogue data.
	 */
	public Test getTest(Cursor crTests,boolean loadQuestions)
	{
		// ze zaznamu v tabulce TEST slozit test
		try
		{
			Test test=new Test();
			test.id=crTests.getLong(0);
			test.version=crTests.getInt(1);
			test.startTime=crTests.getLong(2); 
			test.duration=crTests.getLong(3); 
			test.groupCode=crTests.getInt(4); 
			test.questionNum=crTests.getInt(5); 
			test.resultCode=crTests.getInt(6); 
			test.totalCorrectQuestions=crTests.getInt(7); 
			test.totalReachedPoints=crTests.getInt(8); 
			test.sendedToServer=crTests.getInt(9);
			test.totalPossiblePoints=crTests.getInt(10);
			if(loadQuestions)
				test.questionArr=getTestQuestionArr(test.id);
			return test;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	private Cursor getQuestionArrCursor(long testdbId)
	{
		try
		{
			// Ordering by testq_order restores the sequence in which writeTestItemsToDatabase
			// stored the questions.
			String SQLcommand="SELECT * FROM "+TEST_Q_TABNAME+" WHERE "+TEST_Q_PARENT_ID+"="+testdbId+" ORDER BY "+TEST_Q_ORDER_IN_TEST;
			return db.rawQuery(SQLcommand, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Sizes the array from the row count and fills it in cursor order. An unreadable row closes
	 * the cursor and returns null. A test with no items gives an empty array, not null.
	 */
	public Question[] getTestQuestionArr(long testdbId)
	{
		try
		{
			Cursor c=getQuestionArrCursor(testdbId);
			if(c==null)
				return null;
			Question [] questionArr=new Question [c.getCount()];
			c.moveToFirst(); 
			int q=0; // q je pro questionarr
			while(!c.isAfterLast())
			{
				Question question=getTestQuestion(c);
				if(question==null)
				{
					c.close();
					return null;
				}
				questionArr[q]=question;
				c.moveToNext();
				q++;
			}
			c.close();
			return questionArr;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	// ze zaznamu v tabulce TEST_Q slozit otazku
	
	private Question getTestQuestion(Cursor crTestQ)
	{
		try
		{
			// Fills only the fields kept per test. id here is the testq row id, and loadQuestion
			// later overwrites it with otazka_id while filling in the rest of the question data.
			Question question=new Question();
			question.id=crTestQ.getLong(0); // tohle je jen test_q_id
			question.questionId=crTestQ.getInt(2);
			question.answerOrder=question.parseAnswerOrder(crTestQ.getString(4)); 
			question.userAnswer=crTestQ.getInt(5);
			return question;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Reloads the items of test.id and completes each one from the catalogue by
	 * otazka_question_id. It stops at the first question that is missing or not unique, leaving
	 * questionArr partly completed. fillQuestion does not touch answerOrder or userAnswer, so the
	 * values read from the test rows are kept.
	 */
	public boolean loadTestQuestions(Test test)
	{
		// pouze dodela k prislusnym testum otazky
		test.questionArr=getTestQuestionArr(test.id);
		if(test.questionArr==null)
			return false;
		for(int q=0;q<test.questionArr.length;q++)
		{
			// loadQuestion
			if(!loadQuestion(test.questionArr[q],test.questionArr[q].questionId))
				return false;
		}
		return true;
	}
	// nacte vsechny ostatni polozky z question tabulky
	public boolean loadQuestion(Question question,int questionId)
	{
		// Requires exactly one catalogue row with that otazka_question_id. Zero or several matches
		// return false without changing the question.
		int numFound=0;
		try
		{
			String SQLqry = "SELECT * FROM "+OTAZKA_TABNAME+" WHERE "+OTAZKA_QUESTION_ID+"="+questionId;
			Cursor c=db.rawQuery(SQLqry, null);
			if(c==null)
				return false;
			numFound=c.getCount();
			// musi byt prave jedna
			if(numFound!=1)
			{
				c.close();
				return false;
			}
			c.moveToFirst();
			if(!fillQuestion(c, question))
			{
				c.close();
				return false;
			}
			c.close();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean deleteAllTests()
	{
		try
		{
			// The where clause "1" matches every row, so all headers and items are removed. The
			// question statistics in quest_tabname are left as they are; removeStatistics resets
			// those.
			db.delete(TEST_TABNAME, "1", null);
			db.delete(TEST_Q_TABNAME, "1", null);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Counts headers whose test_sended_to_server is 0; -1 means the query failed.
	 */
	public int getUnsentTestNum()
	{
		Cursor c=null;
		try
		{
			String SQLqry = "SELECT * FROM "+TEST_TABNAME+" WHERE "+TEST_SENDED_TO_SERVER+"=0";
			c=db.rawQuery(SQLqry, null);
			if(c==null)
				return -1;
			int q=c.getCount();
			c.close();
			return q;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{   
				c.close();
			}
			catch(Exception ex)
			{
					
			} 
			return -1;
		}
	}
	
	/**
	 * Runs inside writeTestToDatabase's transaction. It copies each question's inTestNum and
	 * inTestBad into the catalogue rows with that otazka_question_id, storing the values as given,
	 * so the counters must already have been updated for this test. The result of each update does
	 * not affect the return value.
	 */
	private boolean saveQuestionsInTestNum(Test test)
	{
		try
		{
			for(int i=0;i<test.questionArr.length;i++)
			{
				Question q=test.questionArr[i];
				Log.d("AAA","Question "+i+" "+q.questionId);
				saveInTestNumToDatabase(q.questionId,q.inTestNum,q.inTestBad);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				db.endTransaction();
			}
			catch(Exception ex)
			{}
			return false;
		}
		return true;
	}
	/**
	 * Sets both counters to zero on every question. Returns false when the table is empty, because
	 * no row was updated.
	 */
	public boolean removeStatistics()
	{
		// v databazi nuluje statistiku
		ContentValues cv=new ContentValues();
		cv.put(OTAZKA_IN_TEST_NUM, 0);
		cv.put(OTAZKA_IN_TEST_BAD, 0);
		if(db.update(OTAZKA_TABNAME, cv,null,null) > 0)
			return true;
		else
			return false;
	}
	/**
	 * Returns true only when exactly one row was updated. A missing question gives false, and so
	 * does a duplicated otazka_question_id, although all the duplicate rows are still updated.
	 */
	private boolean saveInTestNumToDatabase(int questionId,int num,int bad)
	{
		// vrati true, kdyz zapise, jinak false
		ContentValues cv=new ContentValues();
		cv.put(OTAZKA_IN_TEST_NUM, num);
		cv.put(OTAZKA_IN_TEST_BAD, bad);
		if(db.update(OTAZKA_TABNAME, cv, "("+OTAZKA_QUESTION_ID+" = ?)", new String[] { ""+questionId, }) == 1)
			return true;
		else
			return false;
	}
}
