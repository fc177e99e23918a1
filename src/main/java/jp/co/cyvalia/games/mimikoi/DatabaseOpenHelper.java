/*
 * Builds the app's whole SQLite schema the first time its database file is opened: one table of
 * actors, a group of telephone tables describing characters, sale periods, packs and voice
 * messages, each with file-size, last-update and fetch-flag columns, and a group of small
 * per-character and per-pack state tables. Android calls onCreate only when no database named
 * dbName exists yet, so each statement here runs once per install. All tables and their secondary
 * indexes are created inside one transaction, and each index is added right after the table whose
 * columns it covers.
 */
package jp.co.cyvalia.games.mimikoi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper{
	/**
	 * Passed to the superclass as the file name; changing it makes Android create a fresh, empty
	 * database instead of opening the existing one.
	 */
	public static final String dbName = "mimifukuDB";
	/**
	 * Android compares this number with the version stored in the file to decide whether to call
	 * onCreate or onUpgrade.
	 */
	public static final int dbVersion = 1;

	public DatabaseOpenHelper(Context context) {
		// The null factory makes queries return the default cursor type.
		super(context, dbName, null, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because of the transaction, if any execSQL throws, setTransactionSuccessful is never
		// reached and endTransaction rolls everything back, so no half-built schema is left and
		// the exception propagates to the caller.
		db.beginTransaction();
		try{
			//テーブル作成
			StringBuilder tableName = new StringBuilder();
			tableName.append( "CREATE TABLE mimifuku_s_voice_actor(" );
			// SQLite does not enforce the VARCHAR lengths used below; TINYINT columns get integer
			// affinity and FLOAT columns get real affinity, so any value that fits those
			// affinities is stored.
			tableName.append( "actor_id INTEGER," );		//ID
			tableName.append( "name VARCHAR(60)," );		//名前
			tableName.append( "reading VARCHAR(120)," );	//読み
			tableName.append( "eng_name VARCHAR(200),");	//英語名
			tableName.append( "PRIMARY KEY(actor_id)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			//テーブル作成
			tableName = new StringBuilder();
			tableName.append( "CREATE TABLE mimifuku_telephone_basic(" );
			tableName.append( "character_id INTEGER," );		//キャラクターID
			tableName.append( "actor_id INTEGER," );			//声優ID
			tableName.append( "character_name VARCHAR(60)," );	//キャラクター名
			// read_category and read_priority together give the reading order used for sorting,
			// which the read index below serves.
			tableName.append( "read_category TINYINT," );		//行カテゴリ（読み順）
			tableName.append( "read_priority INTEGER," );		//優先度（読み順）
			tableName.append( "mistake_flag INTEGER," );		//間違い電話フラグ
			tableName.append( "tel_number VARCHAR(20)," );		//電話番号
			tableName.append( "twitter_message VARCHAR(280)," );//Twitterメッセージ
			tableName.append( "has_present TINYINT," );			//プレゼントフラグ
			tableName.append( "marquee VARCHAR(600)," );		//電話着信時のテキスト
			tableName.append( "mistake_byte INTEGER," );		//間違い電話の音声ファイルのバイト数
			// Update times are stored as REAL numbers rather than text, so they can be compared
			// numerically against each other.
			tableName.append( "mistake_last_update FLOAT," );	//間違い電話の音声ファイルの最終更新日
			tableName.append( "mistake_update_flag TINYINT," );	//間違い電話の音声取得フラグ
			tableName.append( "profile_byte INTEGER," );		//プロフィールファイルのバイト数
			tableName.append( "profile_last_update FLOAT," );	//プロフィールファイルの最終更新日
			tableName.append( "profile_update_flag TINYINT," );	//プロフィールファイルの取得フラグ
			tableName.append( "open TINYINT," );				//コンテンツ公開フラグ
			tableName.append( "PRIMARY KEY(character_id)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			// A composite index helps queries that filter on read_category, or on read_category
			// plus read_priority, but not queries on read_priority alone.
			db.execSQL("CREATE INDEX telephone_basic_read_idx ON mimifuku_telephone_basic (read_category, read_priority)");
			db.execSQL("CREATE INDEX telephone_basic_mistake_idx ON mimifuku_telephone_basic (mistake_flag)");
			db.execSQL("CREATE INDEX telephone_basic_mistake_update_idx ON mimifuku_telephone_basic (mistake_update_flag)");
			db.execSQL("CREATE INDEX telephone_basic_open_idx ON mimifuku_telephone_basic (open)");

			//テーブル作成
			tableName = new StringBuilder();
			tableName.append( "CREATE TABLE mimifuku_s_telephone_commodity(" );
			tableName.append( "character_id INTEGER," );		//キャラクターID
			tableName.append( "commodity_flag TINYINT," );		//商品種別
			tableName.append( "pack_id_list TEXT," );			//パックIDリスト
			tableName.append( "start_date FLOAT," );			//開始日時
			tableName.append( "end_date FLOAT," );				//終了日時
			tableName.append( "product_id VARCHAR(200)," );		//プロダクトID
			// The two-column key allows one row per character for each commodity_flag; a plain
			// INSERT of an existing pair fails with a constraint error.
			tableName.append( "PRIMARY KEY(character_id, commodity_flag)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			// Supports lookups by sale period, for example rows whose start_date and end_date
			// enclose the current time.
			db.execSQL("CREATE INDEX telephone_commodity_date_idx ON mimifuku_s_telephone_commodity (start_date, end_date)");

			//テーブル作成
			tableName = new StringBuilder();
			tableName.append( "CREATE TABLE mimifuku_s_telephone_pack(" );
			tableName.append( "character_id INTEGER," );		//キャラクターID
			tableName.append( "pack_id INTEGER," );				//パックID
			tableName.append( "pack_name VARCHAR(60)," );		//パック名
			tableName.append( "list_flag TINYINT," );			//リスト制フラグ
			tableName.append( "start_time VARCHAR(4)," );		//開始時刻
			tableName.append( "end_time VARCHAR(4)," );			//終了時刻
			tableName.append( "condition_id TINYINT," );		//開放条件ID
			tableName.append( "condition_param TINYINT," );		//開放条件パラメータ
			// pack_id is unique only within one character, so the same pack_id can appear under
			// different characters.
			tableName.append( "PRIMARY KEY(character_id, pack_id)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			db.execSQL("CREATE INDEX telephone_pack_list_flag_idx ON mimifuku_s_telephone_pack (list_flag)");
			db.execSQL("CREATE INDEX telephone_pack_condition_idx ON mimifuku_s_telephone_pack (condition_id, condition_param)");

			//テーブル作成
			tableName = new StringBuilder();
			tableName.append( "CREATE TABLE mimifuku_s_telephone_message(" );
			tableName.append( "character_id INTEGER," );		//キャラクターID
			tableName.append( "pack_id INTEGER," );				//パックID
			tableName.append( "message_id INTEGER," );			//メッセージID
			tableName.append( "next_message_id INTEGER," );		//次のメッセージ
			tableName.append( "yes_message_id INTEGER," );		//Yes時の次のメッセージ
			tableName.append( "no_message_id INTEGER," );		//No時の次のメッセージ
			tableName.append( "silence_message_id INTEGER," );	//無音時の次のメッセージ
			tableName.append( "correct_flag TINYINT," );		//正解フラグ
			tableName.append( "file_byte INTEGER," );			//ファイルのバイト数
			tableName.append( "file_last_update FLOAT," );		//ファイルの最終更新日
			tableName.append( "update_flag TINYINT," );			//ファイルの取得フラグ
			// The three-part key makes message_id unique only within one character's pack.
			tableName.append( "PRIMARY KEY(character_id, pack_id, message_id)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			db.execSQL("CREATE INDEX telephone_message_update_idx ON mimifuku_s_telephone_message (update_flag)");

			tableName = new StringBuilder();
			// This table holds nothing but its key, so the mere presence of a character/pack row
			// is the stored fact; the same pattern is used by the new-flag, sound-off and
			// download-flag tables below.
			tableName.append( "CREATE TABLE mimifuku_d_telephone_keep_pack(" );
			tableName.append( "character_id INTEGER," );		//キャラクターID
			tableName.append( "pack_id INTEGER," );				//パックID
			tableName.append( "PRIMARY KEY(character_id, pack_id)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			//テーブル作成
			tableName = new StringBuilder();
			tableName.append( "CREATE TABLE mimifuku_d_telephone_clear_pack(" );
			tableName.append( "character_id INTEGER," );		//キャラクターID
			tableName.append( "pack_id INTEGER," );				//パックID
			tableName.append( "correct_flag TINYINT," );			//正解フラグ
			tableName.append( "PRIMARY KEY(character_id, pack_id)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			// Lets the app count or list cleared packs by correct_flag without scanning the table.
			db.execSQL("CREATE INDEX telephone_clear_pack_correct_flag_idx ON mimifuku_d_telephone_clear_pack (correct_flag)");

			tableName = new StringBuilder();
			tableName.append( "CREATE TABLE mimifuku_d_telephone_character_info(" );
			tableName.append( "character_id INTEGER," );		//キャラクターID
			tableName.append( "bought_flag TINYINT," );			//購入フラグ
			tableName.append( "arrival_flag TINYINT," );		//着信フラグ
			tableName.append( "last_pack_id INTEGER," );		//最後に遊んだパックのID
			tableName.append( "clear_flag TINYINT," );			//クリアフラグ
			tableName.append( "PRIMARY KEY(character_id)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			db.execSQL("CREATE INDEX telephone_character_info_arrival_flag_idx ON mimifuku_d_telephone_character_info (arrival_flag)");

			db.execSQL("CREATE INDEX telephone_character_info_bought_flag_idx ON mimifuku_d_telephone_character_info (bought_flag)");

			tableName = new StringBuilder();
			tableName.append( "CREATE TABLE mimifuku_d_telephone_character_status(" );
			tableName.append( "character_id INTEGER," );		//キャラクターID
			tableName.append( "status_id TINYINT," );			//ステータスID
			tableName.append( "status_param TINYINT," );		//ステータスパラメータ
			tableName.append( "generation_date FLOAT," );		//生成日時
			// One row per status_id for each character; generation_date is indexed below so rows
			// can be selected or ordered by when they were made.
			tableName.append( "PRIMARY KEY(character_id, status_id)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			db.execSQL("CREATE INDEX telephone_character_status_generation_date_idx ON mimifuku_d_telephone_character_status (generation_date)");

			tableName = new StringBuilder();
			tableName.append( "CREATE TABLE mimifuku_d_telephone_character_addition(" );
			tableName.append( "character_id INTEGER," );		//キャラクターID
			tableName.append( "addition_flag TINYINT," );			//追加フラグ
			tableName.append( "PRIMARY KEY(character_id)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			tableName = new StringBuilder();
			tableName.append( "CREATE TABLE mimifuku_d_telephone_character_new_flag(" );
			tableName.append( "character_id INTEGER," );					//キャラクターID
			tableName.append( "PRIMARY KEY(character_id)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			tableName = new StringBuilder();
			tableName.append( "CREATE TABLE mimifuku_d_telephone_pack_sound_off_flag(" );
			tableName.append( "character_id INTEGER," );					//キャラクターID
			tableName.append( "pack_id INTEGER," );					//パックID
			tableName.append( "PRIMARY KEY(character_id, pack_id)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			tableName = new StringBuilder();
			tableName.append( "CREATE TABLE mimifuku_d_telephone_pack_download_flag(" );
			tableName.append( "character_id INTEGER," );					//キャラクターID
			tableName.append( "pack_id INTEGER," );				//パックID
			tableName.append( "PRIMARY KEY(character_id, pack_id)");
			tableName.append( " )" );
			db.execSQL(tableName.toString());

			// Only this call marks the transaction for commit; without it endTransaction would
			// discard every table created above.
			db.setTransactionSuccessful();
		} finally{
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}


}
