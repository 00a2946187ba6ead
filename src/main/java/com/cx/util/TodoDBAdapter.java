/*
 * Keeps the user's favourite books in a local SQLite table through a nested SQLiteOpenHelper,
 * which creates the table on first use. open() must be called before any method that uses the db
 * field, and close() after. dropTable is the exception, as it gets its own writable handle. Each
 * row has an autoincrement id and five non-null text columns filled from BookInfo, with bookurl
 * holding the marc_no. The book title acts as a duplicate check and a delete key, besides the id.
 */
package com.cx.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cx.api.BookInfo;

/**
 * <li>说明：收藏图书的数据库操作，内部的SQLiteOpenHelper子类负责创建table</li>
 */
public class TodoDBAdapter 
{
	private static final String DATABASE_NAME = "dbForTest.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE = "collection";
	//Global Constants
	public static final int ID_COLUMN=0;
	public static final int BT_COLUMN=1;
	public static final int BA_COLUMN=2;
	public static final int BP_COLUMN=3;
	public static final int BI_COLUMN=4;
	public static final int URL_COLUMN=5;
    //Keys
    public static final String KEY_ID="id";
    public static final String KEY_BT="booktitle";
    public static final String KEY_BA="bookauthor";
    public static final String KEY_BP="bookpublish";
    public static final String KEY_BI="bookIndex";
    public static final String KEY_URL="bookurl";
	/**
	 * Set by open(); null until then.
	 */
	private SQLiteDatabase db;
	private final Context context;
	private DatabaseHelper mOpenHelper;
	public TodoDBAdapter(Context _context) 
	{
		this.context = _context;
		mOpenHelper = new DatabaseHelper(this.context);
	}
	public void close()
	{
		db.close();
	}
	public void open() 
	{
		try
		{
			// If the writable open fails, a read-only handle is used, and later inserts and
			// deletes then fail.
			db=mOpenHelper.getWritableDatabase();
		}catch(SQLException ex)
		{
			db=mOpenHelper.getReadableDatabase();
		}
	}
	// Insert a new KeyBody
	/**
	 * <li>説明：把Book插入到数据库当中
	 * @param keyBody Book對象，實際上就是當前用戶選中的圖書
	 * @return 序列號
	 */
	public long insertItem(BookInfo keyBody)
	{
	    ContentValues newKeyBodys=new ContentValues();
	    newKeyBodys.put(KEY_BT, keyBody.getTitle());
	    newKeyBodys.put(KEY_BA, keyBody.getAuthor());
	    newKeyBodys.put(KEY_BP, keyBody.getPublishInfo());
	    newKeyBodys.put(KEY_BI, keyBody.getBookIndex());
	    newKeyBodys.put(KEY_URL, keyBody.getMarc_no());
	    // All five columns are NOT NULL, so a null getter value makes the insert fail, and
	    // SQLiteDatabase.insert then returns -1 instead of the new row id.
	    return db.insert(DATABASE_TABLE, null, newKeyBodys);
	}
	/**
	 * <li>説明：通過行序列號刪除當前查出來的圖書
	 * @param _rowIndex 排位序列號
	 * @return boolean
	 */
	public Boolean removeItem(long _rowIndex)
	{
	    // The id is a number, so it goes into the clause without quotes.
	    String where=KEY_ID + "=" +_rowIndex;
	    int result =db.delete(DATABASE_TABLE, where, null);
		return (result > 0);
	}
	public Boolean removeItemByBT(String _bookTitle)
	{
		// Single quotes are doubled so the quoted literal stays whole, e.g. O'Brien becomes
		// 'O''Brien'. Every row with exactly that title is deleted.
		if(_bookTitle.contains("'")){
			_bookTitle=_bookTitle.replace("'", "''");
		}
	    String where=KEY_BT + "='" +_bookTitle+"'";
	    int result =db.delete(DATABASE_TABLE, where, null);
		return (result > 0);
	}

    private static class DatabaseHelper extends SQLiteOpenHelper 
    {          
    	/**
    	 * bookTitle   	书名
	     * bookAuthor  	著者
	     * bookPublish 	出版社
	     * bookIndex   	分类号
	     * bookurl     	marc_no
    	 */
        static final String DATABASE_CREATE= "CREATE TABLE " 
            +DATABASE_TABLE+" (id integer primary key autoincrement, "
            +"booktitle text not null,"
            +"bookauthor text not null,"
            +"bookpublish text not null,"
            +"bookIndex text not null,"
            +"bookurl text not null );";
        DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);            
        }
		@Override
		public void onCreate(SQLiteDatabase db) {
			// onCreate runs only when the database file does not exist yet.
			Log.i("CX:createDB=", DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE);
		}
  
        @Override        
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {        
        	// Runs when DATABASE_VERSION is raised. It drops all stored favourites and then
        	// recreates an empty table.
        	db.execSQL("DROP TABLE IF EXISTS"+" "+DATABASE_TABLE);
            onCreate(db);        
        }    
    }    
  
    public void dropTable()//delete SQLITE Table
    {
    	// Any SQLException, e.g. when the table is already gone, is ignored. onCreate does not run
    	// again for an existing file, so nothing here recreates the table.
    	SQLiteDatabase db=mOpenHelper.getWritableDatabase();
       	String sql = "drop table " + DATABASE_TABLE; 
        try 
        {
        	db.execSQL(sql);
        } 
        catch(SQLException e1) 
        {
              
        } 
    }
    public int countItems()//Caculate the Items of the recorde.
    { 
        String col[] = { KEY_ID,KEY_BT, KEY_BA,KEY_BP,KEY_BI,KEY_URL}; 
		// Counts by fetching every row and taking the cursor's row count.
		Cursor cur = db.query(DATABASE_TABLE, col , null, null, null, null, null);
		int count = cur.getCount();
		cur.close();
		return count;
	  
    }
	/**
	 * 得到所有的Cursor中的items
	 * @return Cursor
	 */
	public Cursor getAllToDoItemCursor() 
	{ 
		// The caller owns the returned cursor and must close it.
		return db.query(DATABASE_TABLE,
        		new String[] { KEY_ID, KEY_BT,KEY_BA,KEY_BP,KEY_BI,KEY_URL},
        		null, 
        		null, 
        		null, 
        		null, 
        		null); 
	}
	/**
	 * 得到關鍵字查詢後的Cursor中的items
	 * @param _rowIndex 
	 * @return Cursor
	 */
	public Cursor getItemCursorFromKeyID(long _rowIndex)
	{ 
		String where=KEY_ID + "=" +_rowIndex;
		// The id is the primary key, so at most one row matches. With none, the cursor is closed
		// and an SQLException is thrown. Otherwise the cursor is returned already on its first
		// row, and the caller must close it.
		Cursor result = db.query(true, 
						DATABASE_TABLE, 
						new String[] {KEY_ID,KEY_BT, KEY_BA,KEY_BP,KEY_BI,KEY_URL}, 
						where, null, null, null, null, null);            
		if ((result.getCount() == 0) || !result.moveToFirst())
		{ 
			result.close();
			throw new SQLException("No to do items found for row:"+ _rowIndex); 
		} 
		return result; 
	}
	/**
	 * 通过bookTitle检查item是否存在
	 * @param _bookTitle
	 * @return isRepeat item在数据库中是否已经存在
	 */
	public Boolean isItemRepeatInKeyBT (String _bookTitle)
	{ 
		Boolean isRepeat;
		String where=KEY_BT + "=?";
		// The title is passed as a bound argument, so it needs no quote escaping. Only an exact
		// match counts.
		Cursor result = db.query(DATABASE_TABLE, new String[] {KEY_BT}, where, new String[] {_bookTitle}, null, null, null,null);
		if (result.getCount()==0)
		{
			isRepeat=false;
			result.close();
		}
		else{
			isRepeat=true;
			result.close();
		}
		return isRepeat; 
	}
	/**
	 * 通过KeyId查询item是否存在
	 * @param _rowIndex
	 * @return boolean
	 */
	public Boolean isItemRepeatInKeyID (long _rowIndex)
	{ 
		String where=KEY_ID + "=" +_rowIndex;
		Cursor result = db.query(DATABASE_TABLE, new String[] {KEY_ID}, where, null, null, null, null,null);
		// moveToFirst returns false for an empty cursor, so this is true only when a row with that
		// id exists.
		boolean isRepeat = result.moveToFirst();
		result.close();
		return isRepeat;
	}
}
