/*
 * Keeps the app's local SQLite store: six tables for animations, products, fonts and three
 * single-id lists, each described by a nested class of constant table and column names that both
 * the schema SQL and the queries are built from. Each query and write method opens the database
 * through getWritableDatabase, which creates the file through onCreate or migrates it through
 * onUpgrade on first use, then runs one insert, update, delete or select. Reads hand back a Cursor
 * that the caller owns and must close, and writes return nothing. Lookup keys are passed as
 * strings bound to ? placeholders, so a value containing quotes is matched as data, not read as
 * SQL text.
 */
package com.lorveza.animated.alwaysondisplay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AnimationDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Nothing is opened here: animation.db is created or upgraded on the first getWritableDatabase
     * call, the null factory selects the default cursor type, and 3 is the version that onUpgrade
     * compares oldVersion against.
     */
    public AnimationDatabaseHelper(Context context) {
        super(context, "animation.db", null, 3);//如果要添加字段，要升级版本。
    }

    /**
     * Filled by insertAnimation. ID is the autoincrement row key and AID is the caller's id, which
     * has no unique constraint, so the same AID can be stored more than once and getAnimationByAid
     * then returns every copy.
     */
    public class AnimationTable {
        public static final String TABLE_NAME = "animation_table";
        public static final String COLUMN_NAME_ID = "ID";//物理id
        public static final String COLUMN_NAME_AID = "AID";
        public static final String COLUMN_NAME_ISDARK = "ISDARK";
        public static final String COLUMN_NAME_ISFLIP = "ISFLIP";
        public static final String COLUMN_NAME_NAME = "NAME";
    }

    /**
     * ApngTable, CpngTable and CspngTable share one shape: an autoincrement ID plus a single
     * INTEGER id column, filled by insertApng, insertCpng and insertCspng and removed by the
     * matching delete methods.
     */
    public class ApngTable {
        public static final String TABLE_NAME = "apngs_table";
        public static final String COLUMN_NAME_ID = "ID";
        public static final String COLUMN_NAME_APID = "APID";
    }

    public class CpngTable {
        public static final String TABLE_NAME = "cpngs_table";
        public static final String COLUMN_NAME_ID = "ID";
        public static final String COLUMN_NAME_CPID = "CPID";
    }

    public class CspngTable {
        public static final String TABLE_NAME = "cspngs_table";
        public static final String COLUMN_NAME_ID = "ID";
        public static final String COLUMN_NAME_CSPID = "CSPID";
    }

    /**
     * Filled by insertFont. The ID that SQLite assigns is the only key that getFontById and
     * deleteFont take.
     */
    public class FontsTable {
        public static final String TABLE_NAME = "fonts_table";
        public static final String COLUMN_NAME_ID = "ID";
        public static final String COLUMN_NAME_NAME = "NAME";
        public static final String COLUMN_NAME_EXT = "EXTENSION";
    }

    /**
     * Mirrors the twelve columns created in onCreate and in the version-1 upgrade branch. A column
     * added here must also appear in both create statements and get an ALTER TABLE step in
     * onUpgrade, or queries naming it fail on existing databases.
     */
    public class ProductTable {
        public static final String TABLE_NAME = "product_table";
        public static final String COLUMN_NAME_ID = "ID";
        public static final String COLUMN_NAME_PID = "PID";
        public static final String COLUMN_NAME_NAME = "NAME";
        public static final String COLUMN_NAME_ISADMIN = "ISADMIN";
        public static final String COLUMN_NAME_WPNG = "WPNG";
        public static final String COLUMN_NAME_PNGID = "PNGID";
        public static final String COLUMN_NAME_AID = "AID";
        public static final String COLUMN_NAME_ISSHARED = "ISSHARED";//是否已分享
        public static final String COLUMN_NAME_ISCREATED = "ISCREATED";
        public static final String COLUMN_NAME_ISDARK = "ISDARK";
        public static final String COLUMN_NAME_ISFLIP = "ISFLIP";
        public static final String COLUMN_NAME_CSPID = "CSPID";
    }

    //获取所有的产品
    public Cursor getAllProducts() {
        // Sorting by ID desc lists the most recently inserted products first, because
        // AUTOINCREMENT hands out rising ids. An empty table gives a cursor with zero rows, not
        // null.
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor product = sqLiteDatabase.rawQuery("" +
                " select * from " +
                ProductTable.TABLE_NAME +
                " order by " +
                ProductTable.COLUMN_NAME_ID +
                " desc ", null);
        return product;
    }

    //根据id在表中查找表盘信息
    public Cursor getProductById(String id) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // The id string is compared with the INTEGER column under SQLite's affinity rules, so "7"
        // matches row 7. The cursor holds at most one row because ID is the primary key.
        Cursor product = sqLiteDatabase.rawQuery("" +
                " select * from " +
                ProductTable.TABLE_NAME +
                " where " +
                ProductTable.COLUMN_NAME_ID +
                " = ? ", new String[]{id});
        return product;
    }

    //根据名称搜索表盘
    public Cursor searchProductsByName(String name, String offset, String pageSize) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // The name is wrapped as %name%, so it matches anywhere in NAME, case-insensitively for
        // ASCII under SQLite's default LIKE. A % or _ inside name also acts as a wildcard, and a
        // null name becomes the pattern %null%. LIMIT ?,? takes the offset first and the page size
        // second: offset 20 with size 10 yields the 21st to 30th match, newest first.
        Cursor product = sqLiteDatabase.rawQuery("" +
                " select * from " +
                ProductTable.TABLE_NAME +
                " where " +
                ProductTable.COLUMN_NAME_NAME +
                " like ? " +
                " order by " +
                ProductTable.COLUMN_NAME_ID +
                " desc " +
                " limit " +
                " ?,?", new String[]{"%" + name + "%", offset, pageSize});
        return product;
    }

    //存入apng的id
    public void insertApng(int apid) {
        SQLiteDatabase db = this.getWritableDatabase();
        String table = ApngTable.TABLE_NAME;
        String nullColumnHack = null;
        ContentValues values = new ContentValues();
        values.put(ApngTable.COLUMN_NAME_APID, apid);
        // The row id returned by insert is discarded, so a failed insert (which returns -1) is not
        // reported to the caller. Calling this twice with the same apid stores two rows.
        db.insert(table, nullColumnHack, values);
//        向表push了一条记录
    }

    //存入animation的id
    public void insertAnimation(int aid, int isDark, int isFlip, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        String table = AnimationTable.TABLE_NAME;
        String nullColumnHack = null;
        ContentValues values = new ContentValues();
        // isDark and isFlip are stored as plain integers, and nothing here limits them to 0 or 1.
        values.put(AnimationTable.COLUMN_NAME_AID, aid);
        values.put(AnimationTable.COLUMN_NAME_ISDARK, isDark);
        values.put(AnimationTable.COLUMN_NAME_ISFLIP, isFlip);
        values.put(AnimationTable.COLUMN_NAME_NAME, name);
        db.insert(table, nullColumnHack, values);
//        向表push了一条记录
    }

    //存入表盘的全部信息
    public void insertProduct(int pid, String name, int isAdmin, int isCreated, int wPng, int pngId, int aid, int isShared, int isDark, int isFlip, int cspid) {
        // Argument order must follow the column list. All arguments but name are ints, so two
        // swapped arguments still compile. cspid is written to the CSPID column.
        SQLiteDatabase db = this.getWritableDatabase();
        String table = ProductTable.TABLE_NAME;
        String nullColumnHack = null;
        ContentValues values = new ContentValues();
        // ID is left out, so SQLite assigns the next autoincrement value. PID is a separate
        // caller-supplied value that getProductByPid searches.
        values.put(ProductTable.COLUMN_NAME_PID, pid);
        values.put(ProductTable.COLUMN_NAME_NAME, name);
        values.put(ProductTable.COLUMN_NAME_ISADMIN, isAdmin);
        values.put(ProductTable.COLUMN_NAME_ISCREATED, isCreated);
        values.put(ProductTable.COLUMN_NAME_WPNG, wPng);
        values.put(ProductTable.COLUMN_NAME_PNGID, pngId);
        values.put(ProductTable.COLUMN_NAME_AID, aid);
        values.put(ProductTable.COLUMN_NAME_ISSHARED, isShared);
        values.put(ProductTable.COLUMN_NAME_ISDARK, isDark);
        values.put(ProductTable.COLUMN_NAME_ISFLIP, isFlip);
        values.put(ProductTable.COLUMN_NAME_CSPID, cspid);
        db.insert(table, nullColumnHack, values);
//        向表push了一条记录
    }

    public void updateProductShared(String id, int isShared) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Putting ID into the values rewrites the matched row's key with the same value it was
        // found by, so the row keeps its id and only ISSHARED changes.
        values.put(ProductTable.COLUMN_NAME_ID, id);
        values.put(ProductTable.COLUMN_NAME_ISSHARED, isShared);
        // The literal ID in the where clause equals COLUMN_NAME_ID. If no row has that id, update
        // changes nothing and raises no error.
        db.update(ProductTable.TABLE_NAME, values, " ID = ? ", new String[]{id});
    }

    //保存字体信息表
    public void insertFont(String name, String ext) {
        SQLiteDatabase db = this.getWritableDatabase();
        String table = FontsTable.TABLE_NAME;
        String nullColumnHack = null;
        ContentValues values = new ContentValues();
        values.put(FontsTable.COLUMN_NAME_NAME, name);
        values.put(FontsTable.COLUMN_NAME_EXT, ext);
        db.insert(table, nullColumnHack, values);
//        向表push了一条记录
    }

    //获取font表中的所有字体
    public Cursor getAllFonts() {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // With no order by clause, the row order is whatever SQLite returns and should not be
        // relied on. Every font row comes back in one cursor.
        Cursor fonts = sqLiteDatabase.rawQuery("" +
                "select * from " +
                FontsTable.TABLE_NAME, null);
        return fonts;
    }

    public Cursor getProductByPid(String pid) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // PID is the caller's product id from insertProduct, not the row key. It has no unique
        // constraint, so this cursor can hold several rows.
        Cursor product = sqLiteDatabase.rawQuery("" +
                " select * from " +
                ProductTable.TABLE_NAME +
                " where " +
                ProductTable.COLUMN_NAME_PID +
                " = ? ", new String[]{pid});
        return product;
    }

    public Cursor getProductsPage(String offset, String rows) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Pages like searchProductsByName but without a filter: offset 0 with rows 15 returns the
        // 15 newest products, and offset 15 returns the next 15.
        Cursor product = sqLiteDatabase.rawQuery("" +
                " select * from " +
                ProductTable.TABLE_NAME +
                " order by " +
                ProductTable.COLUMN_NAME_ID +
                " desc " +
                " limit " +
                " ?,? ", new String[]{offset, rows});
        return product;
    }

    public void insertCpng(int cpid) {
        SQLiteDatabase db = this.getWritableDatabase();
        String table = CpngTable.TABLE_NAME;
        String nullColumnHack = null;
        ContentValues values = new ContentValues();
        values.put(CpngTable.COLUMN_NAME_CPID, cpid);
        db.insert(table, nullColumnHack, values);
    }

    public Cursor getProductsByCspid(String cspid) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Matches on the product table's own CSPID column, so it returns every product inserted
        // with that cspid whether or not cspngs_table holds the same id.
        Cursor product = sqLiteDatabase.rawQuery("" +
                " select * from " +
                ProductTable.TABLE_NAME +
                " where " +
                ProductTable.COLUMN_NAME_CSPID +
                " = ? ", new String[]{cspid});
        return product;
    }

    public void insertCspng(int cspid) {
        SQLiteDatabase db = this.getWritableDatabase();
        String table = CspngTable.TABLE_NAME;
        String nullColumnHack = null;
        ContentValues values = new ContentValues();
        values.put(CspngTable.COLUMN_NAME_CSPID, cspid);
        db.insert(table, nullColumnHack, values);
    }

    public Cursor getFontById(String id) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Looks up the autoincrement ID that insertFont produced. An unknown id yields an empty
        // cursor.
        Cursor font = sqLiteDatabase.rawQuery("" +
                " select * from " +
                FontsTable.TABLE_NAME +
                " where " +
                FontsTable.COLUMN_NAME_ID +
                " = ?", new String[]{id});
        return font;
    }

    public Cursor getAnimationByAid(String aid) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor animation = sqLiteDatabase.rawQuery("" +
                " select * from" +
                " " + AnimationTable.TABLE_NAME +
                " where " + AnimationTable.COLUMN_NAME_AID +
                " = ? ", new String[]{aid});
        return animation;
    }

    public Cursor getApngByApid(String apid) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // APID is not unique, so each earlier insertApng call with this apid contributes one row
        // to the cursor.
        Cursor apng = sqLiteDatabase.rawQuery("" +
                " select * from" +
                " " + ApngTable.TABLE_NAME +
                " where " + ApngTable.COLUMN_NAME_APID +
                " = ? ", new String[]{apid});
        return apng;
    }

    public Cursor getCspngByCspid(String cspid) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cspng = sqLiteDatabase.rawQuery("" +
                " select * from" +
                " " + CspngTable.TABLE_NAME +
                " where " + CspngTable.COLUMN_NAME_CSPID +
                " = ? ", new String[]{cspid});
        return cspng;
    }

    //删除 product
    public void deleteProduct(String id) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Deletes by row key, so at most one product is removed. Rows in the other tables that
        // share its AID or CSPID stay until their own delete methods are called.
        sqLiteDatabase.delete(ProductTable.TABLE_NAME, " ID = ? ", new String[]{id});
    }

    //删除animation
    public void deleteAnimation(String aid) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Deletes by AID rather than ID, so every row with that AID goes at once, including all
        // copies stored by repeated insertAnimation calls.
        sqLiteDatabase.delete(AnimationTable.TABLE_NAME, " AID = ? ", new String[]{aid});
    }

    //删除apng
    public void deleteApng(String apid) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete(ApngTable.TABLE_NAME, " APID = ? ", new String[]{apid});
    }

    //删除cpng
    public void deleteCpng(String cpid) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete(CpngTable.TABLE_NAME, " CPID = ? ", new String[]{cpid});
    }

    //删除cspng
    public void deleteCspng(String cspid) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete(CspngTable.TABLE_NAME, " CSPID = ? ", new String[]{cspid});
    }

    //删除font信息表
    public void deleteFont(String id) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete(FontsTable.TABLE_NAME, " ID = ? ", new String[]{id});
    }

    /**
     * Runs only when animation.db does not exist yet, inside the transaction that SQLiteOpenHelper
     * opens around it, so if any statement throws, none of the tables are kept. These plain create
     * table statements fail on a table that already exists, so upgrades go through onUpgrade's own
     * statements.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        //animation table
        String sql_animation_table = "" +
                "create table " +
                AnimationTable.TABLE_NAME +
                " ( " +
                AnimationTable.COLUMN_NAME_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT," +
                AnimationTable.COLUMN_NAME_AID +
                " INTEGER," +
                AnimationTable.COLUMN_NAME_ISDARK +
                " INTEGER," +
                AnimationTable.COLUMN_NAME_ISFLIP +
                " INTEGER," +
                AnimationTable.COLUMN_NAME_NAME +
                " TEXT ) ";
        //product table
        String sql_product_table = "" +
                "create table " +
                ProductTable.TABLE_NAME +
                " ( " +
                ProductTable.COLUMN_NAME_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT," +
                ProductTable.COLUMN_NAME_PID +
                " INTEGER," +
                ProductTable.COLUMN_NAME_NAME +
                " TEXT," +
                ProductTable.COLUMN_NAME_ISADMIN +
                " INTEGER," +
                ProductTable.COLUMN_NAME_ISCREATED +
                " INTEGER," +
                ProductTable.COLUMN_NAME_WPNG +
                " INTEGER," +
                ProductTable.COLUMN_NAME_PNGID +
                " INTEGER," +
                ProductTable.COLUMN_NAME_AID +
                " INTEGER," +
                ProductTable.COLUMN_NAME_ISSHARED +
                " INTEGER, " +
                ProductTable.COLUMN_NAME_ISDARK +
                " INTEGER, " +
                ProductTable.COLUMN_NAME_ISFLIP +
                " INTEGER, " +
                ProductTable.COLUMN_NAME_CSPID +
                " INTEGER " +
                ") ";
        //apng table
        String sql_apng_table = "" +
                "create table " +
                ApngTable.TABLE_NAME +
                " ( " +
                ApngTable.COLUMN_NAME_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT," +
                ApngTable.COLUMN_NAME_APID +
                " INTEGER )";
        //cpng table
        String sql_cpng_table = "" +
                "create table " +
                CpngTable.TABLE_NAME +
                " ( " +
                CpngTable.COLUMN_NAME_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT," +
                CpngTable.COLUMN_NAME_CPID +
                " INTEGER )";
        //cspng table
        String sql_cspng_table = "" +
                "create table " +
                CspngTable.TABLE_NAME +
                " ( " +
                CspngTable.COLUMN_NAME_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT," +
                CspngTable.COLUMN_NAME_CSPID +
                " INTEGER )";
        //font table
        String sql_font_table = "" +
                "create table " +
                FontsTable.TABLE_NAME +
                " ( " +
                FontsTable.COLUMN_NAME_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT," +
                FontsTable.COLUMN_NAME_NAME +
                " TEXT," +
                FontsTable.COLUMN_NAME_EXT +
                " TEXT )";
        // The tables declare no foreign keys, so the order of these six statements has no effect.
        // A new table must be created here and also added in onUpgrade for databases at an older
        // version.
        sqLiteDatabase.execSQL(sql_animation_table);
        sqLiteDatabase.execSQL(sql_product_table);
        sqLiteDatabase.execSQL(sql_apng_table);
        sqLiteDatabase.execSQL(sql_cpng_table);
        sqLiteDatabase.execSQL(sql_cspng_table);
        sqLiteDatabase.execSQL(sql_font_table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // onUpgrade runs once with the stored version, not once per step. A version-1 database
        // gets the NAME column on animation_table plus the product, apng, cpng, cspng and fonts
        // tables in this branch, and a version-2 database gets only the fonts table. The else if
        // stops a version-1 file from reaching the second create of fonts_table, which would throw
        // because the table already exists.
        if (oldVersion == 1) {
            sqLiteDatabase.execSQL("ALTER TABLE " + AnimationTable.TABLE_NAME + " ADD COLUMN " + AnimationTable.COLUMN_NAME_NAME + " TEXT");
            sqLiteDatabase.execSQL("" +
                    "create table " +
                    ProductTable.TABLE_NAME +
                    " ( " +
                    ProductTable.COLUMN_NAME_ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ProductTable.COLUMN_NAME_PID +
                    " INTEGER," +
                    ProductTable.COLUMN_NAME_NAME +
                    " TEXT," +
                    ProductTable.COLUMN_NAME_ISADMIN +
                    " INTEGER," +
                    ProductTable.COLUMN_NAME_ISCREATED +
                    " INTEGER," +
                    ProductTable.COLUMN_NAME_WPNG +
                    " INTEGER," +
                    ProductTable.COLUMN_NAME_PNGID +
                    " INTEGER," +
                    ProductTable.COLUMN_NAME_AID +
                    " INTEGER," +
                    ProductTable.COLUMN_NAME_ISSHARED +
                    " INTEGER, " +
                    ProductTable.COLUMN_NAME_ISDARK +
                    " INTEGER, " +
                    ProductTable.COLUMN_NAME_ISFLIP +
                    " INTEGER, " +
                    ProductTable.COLUMN_NAME_CSPID +
                    " INTEGER " +
                    ") ");
            //apng table
            sqLiteDatabase.execSQL("" +
                    "create table " +
                    ApngTable.TABLE_NAME +
                    " ( " +
                    ApngTable.COLUMN_NAME_ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ApngTable.COLUMN_NAME_APID +
                    " INTEGER )");
            //cpng table
            sqLiteDatabase.execSQL("" +
                    "create table " +
                    CpngTable.TABLE_NAME +
                    " ( " +
                    CpngTable.COLUMN_NAME_ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    CpngTable.COLUMN_NAME_CPID +
                    " INTEGER )");
            //cspng table
            sqLiteDatabase.execSQL("" +
                    "create table " +
                    CspngTable.TABLE_NAME +
                    " ( " +
                    CspngTable.COLUMN_NAME_ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    CspngTable.COLUMN_NAME_CSPID +
                    " INTEGER )");
            //font table
            sqLiteDatabase.execSQL("" +
                    "create table " +
                    FontsTable.TABLE_NAME +
                    " ( " +
                    FontsTable.COLUMN_NAME_ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    FontsTable.COLUMN_NAME_NAME +
                    " TEXT," +
                    FontsTable.COLUMN_NAME_EXT +
                    " TEXT )");
        } else if (oldVersion == 2) {
            //font table
            sqLiteDatabase.execSQL("" +
                    "create table " +
                    FontsTable.TABLE_NAME +
                    " ( " +
                    FontsTable.COLUMN_NAME_ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    FontsTable.COLUMN_NAME_NAME +
                    " TEXT," +
                    FontsTable.COLUMN_NAME_EXT +
                    " TEXT )");
        }
    }
}
