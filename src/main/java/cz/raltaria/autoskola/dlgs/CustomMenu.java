/*
 * A flat, thread-guarded list of menu items that form a tree through parent ids. The list is
 * filled from an XML menu resource, from arrays or by single calls. createMenu walks the XML with
 * mutually recursive parseMenu and parseItem calls, so each item nested inside an item's menu gets
 * that item's id as parent. Callers read one level either as a list or as a row-major grid, with
 * column counts capped by the layout type. Items also carry selection flags, which
 * getSelectedItemsID collects.
 */
package cz.raltaria.autoskola.dlgs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import cz.raltaria.autoskola.R;

import java.util.ArrayList;

public class CustomMenu {
	/**
	 * One of ICON_TOP, WIDE_ICON_LEFT or WIDE_TEXT_ONLY. It decides the column caps in
	 * getPortraitColumns and getLandscapeColumns.
	 */
	private int mType = ICON_TOP;
	private int mPortraitColumns=2;
	private int mLandscapeColumns=3;
	private boolean mInteligentLandscape = false;
	private String mRootTitle = "";
	private int mItemsGravity = -1; //defaultní
	private boolean mMultiSelect = false;
	
	private Context mMainContext = null;
	/**
	 * Every access that is guarded synchronizes on this list, so it must never be replaced.
	 */
	private ArrayList<Item> mItems = null;
	
	public static final int ICON_TOP =	1;
	public static final int WIDE_ICON_LEFT=	2;
	public static final int WIDE_TEXT_ONLY=	3;

	private static final int MAX_PORT_COLUMNS_ICON_TOP = 2;
	private static final int MAX_LAND_COLUMNS_ICON_TOP = 4;
	
	public class Item{
		/**
		 * Marks top-level items. The setItems methods use it too.
		 */
		public static final int ROOT_ID = -1;
		
		public int mID = -1;
		public int mParentID = ROOT_ID;
		public boolean mEnabled = true;
		public boolean mSelected = false;
		public boolean mIsChecked = false;
		public boolean mHasCheckBox = false;
		/**
		 * Refreshed only by getItemArray, from whether any item names this one as parent.
		 */
		public boolean mHasSubmenu = false;
		
		public String mTitle = "";
		public String mTitleCond = "";
		public int mIconResID = -1;
		
		public void setEnabled(boolean enabled){
			mEnabled = enabled;
		}
		
		public void setTitle(String title){
			mTitle = title;
		}

		public void setTitleCondensed(String title){
			mTitleCond = title;
		}
		
		public void setIcon(int iconResID){
			mIconResID = iconResID;
		}
		
		public void setSelected(boolean selected){
			mSelected = selected;
		}
	}

	public CustomMenu(Context context){
		mItems = new ArrayList<Item>();
		mMainContext = context;
		mRootTitle = mMainContext.getString(R.string.customeMenu_Title);
	}
	
	public void clear(){
		synchronized (mItems) {
			mItems.clear();
		}
	}
	public void setRootTitle(int rootTitleStringID){
		mRootTitle = mMainContext.getString(rootTitleStringID);
	}
	public void setRootTitle(String title){
		mRootTitle = title;
	}

	public String getRootTitle(){
		return mRootTitle;
	}
	
	public void setType(int type){
		mType = type;
	}

	public int getType(){
		return mType;
	}

	public void setMultiSelect(boolean enable){
		mMultiSelect = enable;
	}

	public boolean getMultiSelect(){
		return mMultiSelect;
	}
	
	public void setColumnNum(int portraitColumnsNum, int landscapeColumnsNum){
		mPortraitColumns = portraitColumnsNum;
		mLandscapeColumns = landscapeColumnsNum;
	}
	
	/**
	 * Turning it on forces two columns in both orientations. Turning it off keeps the current
	 * counts.
	 */
	public void setInteligentLandscape(boolean inteligentLandscape){
		mInteligentLandscape = inteligentLandscape;
		if(mInteligentLandscape){
			mPortraitColumns = 2;
			mLandscapeColumns = 2;
		}
	}
	
	public boolean getInteligentLandscape(){
		return mInteligentLandscape;
	}
	
	/**
	 * Non-ICON_TOP types always get one portrait column. ICON_TOP is capped at 2, so
	 * setColumnNum(3, 5) yields 2 here and 4 in landscape.
	 */
	public int getPortraitColumns(){
		if(mType != ICON_TOP)
			return 1;
		
		return mPortraitColumns > MAX_PORT_COLUMNS_ICON_TOP ? MAX_PORT_COLUMNS_ICON_TOP : mPortraitColumns;
	}

	public int getLandscapeColumns(){
		if(mType != ICON_TOP)
			return mLandscapeColumns > 2 ? 2 : mLandscapeColumns;
		
		return mLandscapeColumns > MAX_LAND_COLUMNS_ICON_TOP ? MAX_LAND_COLUMNS_ICON_TOP : mLandscapeColumns;
	}
	
	/**
	 * No duplicate check is made. A repeated id is added again, and findItem then returns the
	 * earlier item.
	 */
	public Item addMenuItem(int itemID, int parentID, String title, String titleCondensed, int iconResID){
		Item i = new Item();
		
		i.mID = itemID;
		i.mParentID = parentID;
		i.mEnabled = true;
		i.mIsChecked = false;
		i.mHasCheckBox = false;
		
		i.mTitle = title;
		i.mTitleCond = titleCondensed;
		i.mIconResID = iconResID;
		
		synchronized (mItems) {
			mItems.add(i);
		}
		
		return i;
	}

	public Item findItem(int itemID){
		synchronized (mItems) {
			for(Item i : mItems)
				if(i.mID == itemID)
					return i;
		}
		return null;
	}

	public Item findItemByTitle(String title){
		synchronized (mItems) {
			for(Item i : mItems)
				if(i.mTitle.equals(title))
					return i;
		}
		return null;
	}

	public Item findItem(String title){
		synchronized (mItems) {
			for(Item i : mItems)
				if(i.mTitle.equals(title))
					return i;
		}
		return null;
	}
	
	public Item getItem(int index){
		try{
			return mItems.get(index);
		} catch (Exception e){
			return null;
		}
	}
	
	public int getItemNum(){
		synchronized (mItems) {
			return mItems.size();
		}
	}
	
	/**
	 * Counts direct children only, not deeper descendants.
	 */
	public int getItemNum(int parentID){
		int num = 0;
		
		for(Item i : mItems)
			if(i.mParentID == parentID)
				num++;
		
		return num;
	}
	
	private boolean hasSubmenu(int itemID){
		for(Item i : mItems)
			if(i.mParentID == itemID)
				return true;
		return false;
	}
	
	public Item[] getItemArray(int parentID){
		synchronized (mItems) {
			int num = getItemNum(parentID);
	
			if(num != 0){
				Item[] array = new Item[num];
				int position = 0;
				for(Item item : mItems){
					if(item.mParentID == parentID){
						array[position] = item;
						item.mHasSubmenu = hasSubmenu(item.mID);
						position++;
					}
				}
				return array;
			}
		}
		return null;	
	}
	
	/**
	 * Fills row by row and rounds the row count up. Five items in 2 columns give rows = 2, then 3
	 * because 4 < 5, and the last row is [item, null]. Returns null when the parent has no
	 * children.
	 */
	public Item[][] getItemArray(int parentID, int columns){
		synchronized (mItems) {
			int num = getItemNum(parentID);
	
			if(num != 0){
				int rows = num / columns;
				if((rows*columns) < num)
					rows++;
				
				Item[][] array = new Item[rows][columns];
				int row = 0;
				int column = 0;
				for(Item item : mItems){
					if(item.mParentID == parentID){
						array[row][column] = item;
						array[row][column].mHasSubmenu = hasSubmenu(item.mID);
						column++;
						if(column >= columns){
							row++;
							column=0;
						}
					}
				}
				return array;
			}
		}
		return null;	
	}
	
	/**
	 * Leaves the menu empty after a failed parse, so a partly read menu is never kept.
	 */
	private void parserErrorEnd(XmlResourceParser parser){
		try{
			mItems.clear();
			parser.close();
		} catch (Exception e){}
	}
	
	/**
	 * Clears the current items first. Returns false when the resource is missing, when any item is
	 * malformed or when parsing throws, and in each of these cases the list ends up empty.
	 */
	public boolean createMenu(int menuID){		
		XmlResourceParser parser = null;
		try{
			parser = mMainContext.getResources().getXml(menuID);
		} catch (Resources.NotFoundException e){
			return false;
		}
		
		try {
			synchronized (mItems) {
				mItems.clear();
				
				int eventType = parser.getEventType();
				
				while (eventType != XmlPullParser.END_DOCUMENT){
					switch(eventType){
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String str = parser.getName();
							// Top-level menus give ROOT_ID parents. After parseMenu returns, the
							// loop continues, so a later menu tag is parsed as well.
							if(str.contains("menu") && !parseMenu(parser,Item.ROOT_ID)){
									parserErrorEnd(parser);
									return false;//chyba při čtení menu.xml
							}
							break;
					}
					eventType = parser.next();
				}
				
			}
			parser.close();
		} catch (Exception e) {
			e.printStackTrace();
			parserErrorEnd(parser);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Called with the parser on an item start tag. The item is added before its children are
	 * scanned, and nested menus are parsed with this item's id as parent. Returns true at the
	 * matching item end tag.
	 */
	private boolean parseItem(XmlResourceParser parser, int parentID){
		final String idMarker = "id";
		final String iconMarker = "icon";
		final String titleMarker = "title";
		final String titleCondensedMarker = "titleCondensed";

		final int attributeCount = parser.getAttributeCount();
		
		// An item with fewer than two attributes fails the whole parse.
		if(attributeCount < 2)
			return false;
		
		// A missing id or icon defaults to "@-1", which parses to -1. A missing title defaults to
		// "@", which gives an empty string.
		String strID = "@-1";
		String strIcon = "@-1";
		String strTitle = "@";
		String strTitleCond = "@";
		
		try{
			for(int i = 0; i < attributeCount; i++){
				if(parser.getAttributeName(i).equals(idMarker))
					strID = parser.getAttributeValue(i);
				if(parser.getAttributeName(i).equals(iconMarker))
					strIcon = parser.getAttributeValue(i);
				if(parser.getAttributeName(i).equals(titleMarker))
					strTitle = parser.getAttributeValue(i);
				if(parser.getAttributeName(i).equals(titleCondensedMarker))
					strTitleCond = parser.getAttributeValue(i);
			}
			int id = getIDFromAttributeValue(strID);
			
			addMenuItem(id, parentID, getStringFromAttributeValue(strTitle), getStringFromAttributeValue(strTitleCond), getIDFromAttributeValue(strIcon));
	
			
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
					case XmlPullParser.START_TAG:
						String str = parser.getName();
						if(str.contains("menu") && !parseMenu(parser,id))
							return false; //chyba při čtení menu.xml
						break;
					case XmlPullParser.END_TAG:
						str = parser.getName();
						if(str.contains("item"))
							return true;
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Called with the parser on a menu start tag. Each item tag is handed to parseItem, and the
	 * method returns at the menu end tag, which leaves the parser there for the caller.
	 */
	private boolean parseMenu(XmlResourceParser parser, int parentID){
		final String startMarker="item";
		final String endMarker="menu";
		
		try{
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
					case XmlPullParser.START_TAG:
						String str = parser.getName();
						if(str.contains(startMarker) && !parseItem(parser,parentID))
							return false; //chyba při čtení menu.xml
						break;
					case XmlPullParser.END_TAG:
						str = parser.getName();
						if(str.contains(endMarker))
							return true;
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Values must start with '@'. Anything else, or a non-numeric remainder, throws and fails the
	 * parse.
	 */
	private int getIDFromAttributeValue(String strValue) throws Exception{
		if(strValue.charAt(0) != '@')
			throw new Exception();
		return Integer.parseInt(strValue.substring(1));
	}
	/**
	 * A one-character value gives "". Otherwise the number after '@' is looked up as a string
	 * resource.
	 */
	private String getStringFromAttributeValue(String strValue) throws Exception{
		if(strValue.length() <= 1)
			return "";
		
		if(strValue.charAt(0) != '@'){
			throw new Exception();
		}
		
		return mMainContext.getString(Integer.parseInt(strValue.substring(1)));
	}

	/**
	 * Transposes the grid, so cell [r][c] moves to [c][r], unless the column count already equals
	 * destNum, in which case the same array is returned. array must have at least one row, and
	 * null cells from a partial last row are carried over.
	 */
	public Item[][] turnArray90(Item[][] array, int destNum) {
		int sr = array.length;
		int sc = array[0].length;
		
		if(sc == destNum)
			return array;
		
		int dr = sc;
		int dc = sr;
		
		Item[][] dst = new Item[dr][dc];
		
		for(int r=0; r < sr; r++){
			for(int c=0; c < sc; c++)
				dst[c][r] = array[r][c];
		}
		return dst;
	}

	/**
	 * Ids are the array indexes and all items are top-level. The list is not cleared first, so a
	 * second call adds duplicate ids.
	 */
	public void setItems(CustomMenuSourceItem[] items) {
		for(int i=0; i < items.length; i++)
			addMenuItem(i, Item.ROOT_ID, items[i].mName, "", items[i].mIconID);
		
	}

	public void setItems(String[] itemNames) {
		for(int i=0; i < itemNames.length; i++)
			addMenuItem(i, Item.ROOT_ID, itemNames[i], "", -1);
		
	}

	public int getItemsGravity() {
		return mItemsGravity;
	}

	public void setItemsGravity(int itemsGravity) {
		mItemsGravity = itemsGravity;
	}

	/**
	 * Returns null, not an empty array, when nothing is selected. Ids come in insertion order.
	 * Counting first sizes the array exactly.
	 */
	public int[] getSelectedItemsID() {
		synchronized (mItems) {
			int size = mItems.size();
			
			int num = 0;
			for(int n=0; n < size; n++){
				if(mItems.get(n).mSelected)
					num++;
			}
			
			if(num==0)
				return null;
			
			int[] itemsID = new int[num];
			
			for(int n=0,p=0; n < size; n++){
				Item item = mItems.get(n);
				if(item.mSelected)
					itemsID[p++] = item.mID;
			}
			
			return itemsID;
		}
	}	
}
