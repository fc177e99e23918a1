/*
 * Builds the contacts screen: a title bar with a close button, a banner ad, and a list of open
 * characters grouped under reading-category headers. The list is rebuilt from the shared database
 * when it is constructed and again on every resume. A single query supplies the rows, and its join
 * counts become per-character flags for cleared, new and downloaded data. Header rows and
 * character rows share one list: headers have a positive category and characters have category 0.
 * The adapter inflates a different cell for each kind, and tapping a character row opens the
 * detail activity with its ID.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ad_stir.AdstirView;

import java.util.ArrayList;
import java.util.List;

public class CommunicatingActivity extends Activity
{
    /**
     * Kept so onResume can reach the list and refresh it.
     */
    CommunicatingView mainView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // フルスクリーン
        Const.setFullscreen(this);

        // 画面を作成
        mainView = new CommunicatingView(this);
        setContentView(mainView);
    }

    @Override
    protected void onResume()
    {
        // Analytics
        Const.sendAnalytics(this, "UI_連絡先");

        // Refreshing on every resume makes changes made in the detail screen show on return. On
        // first start the query runs twice: once in the list constructor and once here.
        mainView.listView.listUpdate();

        super.onResume();
    }


    @Override
    public void finish()
    {
        super.finish();
        // Applies the close animation in place of the default exit transition, both for the close
        // button and for the back key, which finishes through this method.
        this.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    // リストview
    public class CommunicatingListView extends ListView
    {
        /**
         * Backing rows for the adapter, in query order: a header entry whenever the read category
         * changes, followed by the character entries of that category.
         */
        List<CommunicatingData> list;

        public CommunicatingListView(Context context)
        {
            super(context);

            list = new ArrayList<CommunicatingData>();

            this.setScrollingCacheEnabled(false);
            this.setDividerHeight(1);
            this.setBackgroundColor(Color.WHITE);

            //セットアップ
            listUpdate();

            // リスナを設定
            setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    ListView listView = (ListView) parent;                // コールバックされたListView
                    CommunicatingData item = (CommunicatingData) listView.getAdapter().getItem(position);    // 選択されたアイテム
                    // Header rows have a positive category and are ignored; character rows carry
                    // category 0 and open the detail screen for their character ID.
                    if( item.category <= 0 )
                    {
                        Intent intent = new Intent(getContext(), CommunicatingDetailActivity.class);
                        intent.putExtra("characterID", item.characterID);
                        getContext().startActivity(intent);
                    }
                }
            });
        }
        
        /**
         * Refills the shared list from the database and installs a new adapter over it each time
         * it is called.
         */
        public void listUpdate()
        {
            // サーバ時間取得
            SharedPreferences sPref = getContext().getSharedPreferences("pref", MODE_PRIVATE);
            // LastUpdateServerTime starts with eight digits in yyyymmdd form once an update has
            // succeeded. Before that it is "0.0" or missing, and serverTime is 0.
            int serverTime = Const.getLastUpdateServerDate(sPref);
            // The yyyymmdd value is split with integer arithmetic: for 12345678, /10000 gives
            // 1234, /100 % 100 gives 56 and % 100 gives 78. Those three parts and 30 go to
            // Const.getBeforeDate, whose result is the lower bound on start_date for a commodity
            // to count as new.
            int beforeTime = Const.getBeforeDate(serverTime / 10000, (serverTime / 100) % 100, serverTime % 100, 30); // NEW判定は30日前まで

            // listreset
            list.removeAll(list);

            // listdatainput
            String sqlstr = "";
            // Starts at 0, so a header is added before the first row whose read_category is
            // non-zero. Rows with read_category 0 get no header and are listed as plain
            // characters.
            int nowCategory = 0;
            // Column order matters: 0 is read_category, 1 is character_id, 2 is character_name,
            // and 3 to 6 are four counts. Each LEFT JOIN leaves a count of 0 when nothing matches,
            // and only zero versus non-zero is read, so rows multiplied across several joins do
            // not change the flags. Only characters with open = 1 are listed, ordered by category
            // and then priority, which keeps each category contiguous.
            sqlstr = "SELECT BASIC.read_category, BASIC.character_id, BASIC.character_name, "
                    + "COUNT(INFO.character_id) AS clearFlag, "
                    + "COUNT(COMM.character_id) AS newDate , "
                    + "COUNT(NEW.character_id) AS newFlag, "
                    + "COUNT(KEEP.character_id) AS dataFlag "
                    + "FROM mimifuku_telephone_basic BASIC "
                    + "LEFT JOIN mimifuku_d_telephone_character_info INFO ON ( BASIC.character_id = INFO.character_id AND INFO.clear_flag = 1 ) "
                    + "LEFT JOIN mimifuku_s_telephone_commodity COMM ON ( BASIC.character_id = COMM.character_id AND COMM.start_date >= " + beforeTime + " ) "
                    + "LEFT JOIN mimifuku_d_telephone_character_new_flag NEW ON ( BASIC.character_id = NEW.character_id ) "
                    + "LEFT JOIN mimifuku_d_telephone_keep_pack KEEP ON ( BASIC.character_id = KEEP.character_id ) "
                    + "WHERE BASIC.open = 1 "
                    + "GROUP BY BASIC.character_id "
                    + "ORDER BY BASIC.read_category, BASIC.read_priority ";
            Cursor cursor = KoishiTelMainActivity.db.rawQuery(sqlstr, null);
            while (cursor.moveToNext())
            {
                // カテゴリが変わったらヘッダーを追加
                if(nowCategory != cursor.getInt(0))
                {
                    nowCategory = cursor.getInt(0);
                    list.add(new CommunicatingData(nowCategory,0, "",false,false,false));
                }
                // フラグ設定
                boolean clearFlag = false;
                boolean newFlag = false;
                boolean dataFlag = false;
                // A matching info row with clear_flag = 1 switches the cell to the cleared icon.
                if(0 < cursor.getInt(3))
                {
                    clearFlag = true;
                }
                // For example, a newDate count of 2 with a newFlag count of 0 gives true, while
                // any newFlag row keeps the badge off.
                if(0 < cursor.getInt(4) && 0 == cursor.getInt(5)) // 新着商品があり、かつNEWフラグ未登録
                {
                    newFlag = true;
                }
                // A keep_pack row marks the character's data as present; without one, the cell
                // shows the not-downloaded note.
                if(0 < cursor.getInt(6))
                {
                    dataFlag = true;
                }

                // データクラスにデータ設定
                list.add(new CommunicatingData(0,cursor.getInt(1), cursor.getString(2), clearFlag, newFlag, dataFlag));
            }
            cursor.close();
            
            // アダプタセットアップ
            ListAdapter adapter = new ListAdapter(this.getContext(), list);
            this.setAdapter(adapter);
        }
        
        // 任意のデータクラス
        public class CommunicatingData
        {
            /**
             * Positive read category for a header row, 0 for a character row; header rows also
             * carry characterID 0 and an empty name.
             */
            public int category;
            public int characterID;
            public String characterName;
            /**
             * These flags are derived in listUpdate from the join counts and read only by
             * CommunicatingListTableCell.setCellData.
             */
            public boolean clearFlag;
            public boolean newFlag;
            public boolean dataFlag;

            public CommunicatingData(int category_, int characterID_, String characterName_, boolean clearFlag_, boolean newFlag_, boolean dataFlag_)
            {
                category = category_;
                characterID = characterID_;
                characterName = characterName_;
                clearFlag = clearFlag_;
                newFlag = newFlag_;
                dataFlag = dataFlag_;
            }

        }

        // カスタムのViewHolder
        public class ViewHolder
        {
            /**
             * Stored as the tag of a character row view, so a recycled row can reuse its cell
             * without another findViewById.
             */
            CommunicatingListTableCell mListCell;
        }

        public class HeaderHolder
        {
            CommunicatingHeaderTableCell mHeaderCell;
        }

        // カスタムのAdapter
        private class ListAdapter extends ArrayAdapter<CommunicatingData>
        {
            private LayoutInflater mInflater;
            // リスト用レイアウトXMLファイル
            static final int LAYOUT = R.layout.communicating_list_layout;
            static final int HEADER_LAYOUT = R.layout.communicating_header_layout;

            public ListAdapter(Context context, List<CommunicatingData> objects)
            {
                // Resource ID 0 is never used, because getView inflates its own layouts.
                super(context, 0, objects);
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            // ListViewの要素を表示時に呼ばれる、
            // 要素のViewを返却する
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                CommunicatingData data = this.getItem(position);
                // Headers are inflated fresh on every call and their tag is cleared. If the
                // recycler later hands a header view back as convertView for a character row, its
                // null tag sends the character branch to inflate a new row instead of casting a
                // header to ViewHolder.
                if(data.category > 0)
                {
                    convertView = mInflater.inflate(HEADER_LAYOUT, null);

                    HeaderHolder holder;
                    holder = new HeaderHolder();

                    // レイアウトファイルから各Viewのインスタンスを取得
                    holder.mHeaderCell = (CommunicatingHeaderTableCell) convertView.findViewById(R.id.communicating_header_cell);

                    // ヘッダーは再利用しない
                    convertView.setTag(null);

                    // 各Viewにデータを対応させる。
                    holder.mHeaderCell.setCellData(data.category, parent);


                }
                else
                {
                    ViewHolder holder;
                    // A null convertView, or one without a ViewHolder tag (a former header), needs
                    // a new inflate.
                    if (convertView == null || convertView.getTag() == null) {
                        // 新規セルを作成
                        convertView = mInflater.inflate(LAYOUT, null);

                        holder = new ViewHolder();

                        // レイアウトファイルから各Viewのインスタンスを取得
                        holder.mListCell = (CommunicatingListTableCell) convertView.findViewById(R.id.communicating_cell);

                        // 各Viewのインスタンスをコンテナに保持させる
                        convertView.setTag(holder);
                    } else {
                        // 既存のViewインスタンス、およびコンテナを再使用
                        holder = (ViewHolder) convertView.getTag();
                    }

                    // 各Viewにデータを対応させる。
                    holder.mListCell.setCellData(data, parent);

                }

                // 編集後のViewを返却
                return convertView;
            }

        }
    }

    // 連絡先のレイアウト
    private class CommunicatingView extends FrameLayout implements View.OnClickListener
    {
        CommunicatingListView listView;

        /**
         * Stacks the title bar, ad area and list from top to bottom in a vertical container sized
         * to KoishiTelMainActivity.terminalWidth by terminalHeight and centred; fixed sizes go
         * through Const.getRatioValue.
         */
        @SuppressWarnings("deprecation")
        public CommunicatingView(Context context)
        {
            super(context);
            this.setBackgroundColor(Color.BLACK);
            // コンテナ
            LinearLayout rl_topView = new LinearLayout(context);
            rl_topView.setOrientation(LinearLayout.VERTICAL);
            LayoutParams lp = new LayoutParams(KoishiTelMainActivity.terminalWidth, KoishiTelMainActivity.terminalHeight, Gravity.CENTER);
            rl_topView.setLayoutParams(lp);


            // ナビゲーションビュー
            FrameLayout fl_navigationView = new FrameLayout(context);
            fl_navigationView.setBackgroundResource(R.drawable.tel_bar_title);
            fl_navigationView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Const.getRatioValue(149)));
            // タイトルテキスト
            TextView titleText = new TextView(context);
            titleText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            titleText.setTextSize(22);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText("連絡先");
            titleText.setTextColor(Color.WHITE);
            fl_navigationView.addView(titleText);
            // 閉じるボタン
            LayoutParams fl_lp_closeButton = new LayoutParams(Const.getRatioValue(156), Const.getRatioValue(94), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            fl_lp_closeButton.setMargins(0, 0, Const.getRatioValue(20), 0);
            Button closeButton = new Button(context);
            closeButton.setLayoutParams(fl_lp_closeButton);
            closeButton.setBackgroundResource(R.drawable.tel_bt_close);
            closeButton.setOnClickListener(this);
            // ID 0 is what onClick matches to finish the activity, and this button is the only
            // view that registers the listener.
            closeButton.setId(0);
            fl_navigationView.addView(closeButton);
            rl_topView.addView(fl_navigationView);


            // 広告
            FrameLayout fl_ad = new FrameLayout(context);
            fl_ad.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Const.getRatioValue(171)));
            rl_topView.addView(fl_ad);

            // The ad view takes an Activity, so this view must be built with an Activity context.
            AdstirView adstirView = new AdstirView((Activity) context, "MEDIA-00000000", 1);
            adstirView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            fl_ad.addView(adstirView);


            // リストビュー
            RelativeLayout rl_listView = new RelativeLayout(context);
            rl_listView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listView = new CommunicatingListView(context);
            RelativeLayout.LayoutParams rl_list = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            listView.setLayoutParams(rl_list);
            rl_listView.addView(listView);
            rl_topView.addView(rl_listView);

            addView(rl_topView);
        }

        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case 0:         // 戻る
                    finish();
                    break;
                default:
                    break;
            }
        }
    }


    // ヘッダーセルのViewクラス
    public static class CommunicatingHeaderTableCell extends LinearLayout
    {
        TextView readText;

        /**
         * The (Context, AttributeSet) constructor is the one layout inflation calls, since this
         * cell is declared in the header layout XML.
         */
        public CommunicatingHeaderTableCell(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            FrameLayout rl_list_main = new FrameLayout(context);
            rl_list_main.setBackgroundResource(R.drawable.tel_bar_list);
            rl_list_main.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Const.getRatioValue(81)));

            readText = new TextView(context);
            FrameLayout.LayoutParams rl_lp_readText = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            rl_lp_readText.setMargins(Const.getRatioValue(30), Const.getRatioValue(0), 0, 0);
            readText.setLayoutParams(rl_lp_readText);
            readText.setTextSize(18);
            readText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            readText.setTextColor(Color.WHITE);
            rl_list_main.addView(readText);

            addView(rl_list_main);

        }

        // 各Viewに表示させるデータを設定する。
        public void setCellData(int category, ViewGroup parent)
        {
            // The index is the read category: 1 to 11 map to the kana row labels and "その他", and 0
            // is blank. For example, category 2 shows "か". The array covers categories 0 to 11.
            String categoryName[] = { "","あ","か","さ","た","な","は","ま","や","ら","わ","その他"};

            readText.setText(categoryName[category]);
        }
    }

    // リストセルのViewクラス
    public static class CommunicatingListTableCell extends LinearLayout
    {
        ImageView  characterImage;
        TextView   characterNameText;
        TextView   notDownloadText;
        ImageView newImage;
        /**
         * Set from each row's data; it names the download folder the icon is read from.
         */
        int        characterID;

        /**
         * The (Context, AttributeSet) constructor is the one layout inflation calls for the cell
         * declared in the list layout XML.
         */
        public CommunicatingListTableCell(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            RelativeLayout rl_list_main = new RelativeLayout(context);
            rl_list_main.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Const.getRatioValue(204)));

            // キャラ画像
            RelativeLayout.LayoutParams rl_lp_charaImageView = new RelativeLayout.LayoutParams(Const.getRatioValue(172), Const.getRatioValue(172));
            rl_lp_charaImageView.setMargins(Const.getRatioValue(16), Const.getRatioValue(16), 0, 0);
            characterImage = new ImageView(context);
            characterImage.setLayoutParams(rl_lp_charaImageView);
            rl_list_main.addView(characterImage);

            // 新着
            RelativeLayout.LayoutParams rl_lp_newImageView = new RelativeLayout.LayoutParams(Const.getRatioValue(172), Const.getRatioValue(172));
            rl_lp_newImageView.setMargins(Const.getRatioValue(16), Const.getRatioValue(16), 0, 0);
            newImage = new ImageView(context);
            newImage.setImageResource(R.drawable.tel_chr_new);
            newImage.setLayoutParams(rl_lp_newImageView);
            rl_list_main.addView(newImage);

            // キャラ名前
            characterNameText = new TextView(context);
            RelativeLayout.LayoutParams rl_lp_charaNameText = new RelativeLayout.LayoutParams(Const.getRatioValue(758), Const.getRatioValue(64));
            rl_lp_charaNameText.setMargins(Const.getRatioValue(208), Const.getRatioValue(70), 0, 0);
            characterNameText.setLayoutParams(rl_lp_charaNameText);
            characterNameText.setTextSize(16);
            characterNameText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            characterNameText.setTextColor(Color.BLACK);
            rl_list_main.addView(characterNameText);

            // 未取得
            notDownloadText = new TextView(context);
            RelativeLayout.LayoutParams rl_lp_notDownloadText = new RelativeLayout.LayoutParams(Const.getRatioValue(758), Const.getRatioValue(64));
            rl_lp_notDownloadText.setMargins(Const.getRatioValue(208), Const.getRatioValue(126), 0, 0);
            notDownloadText.setLayoutParams(rl_lp_notDownloadText);
            notDownloadText.setTextSize(10);
            notDownloadText.setText("※データ未取得");
            notDownloadText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            notDownloadText.setTextColor(Color.RED);
            rl_list_main.addView(notDownloadText);

            // 矢印
            View arr = new View(context);
            arr.setBackgroundResource(R.drawable.bt_arrow);
            RelativeLayout.LayoutParams lp_arr = new RelativeLayout.LayoutParams(Const.getRatioValue(66), Const.getRatioValue(66));
            lp_arr.setMargins(Const.getRatioValue(990), Const.getRatioValue(68), 0, 0);
            arr.setLayoutParams(lp_arr);
            rl_list_main.addView(arr);

            addView(rl_list_main);

        }

        // 各Viewに表示させるデータを設定する。
        public void setCellData(CommunicatingListView.CommunicatingData data, ViewGroup parent)
        {
            characterID = data.characterID;
            characterNameText.setText(data.characterName);
            if(data.clearFlag)
            {
                // %03d pads the ID to three digits, so 7 gives "007/tel_ico_dere.png"; cleared
                // characters get the dere icon and others the normal one.
                characterImage.setImageBitmap(Const.getDownloadResource(getContext(), String.format("%03d/tel_ico_dere.png", characterID)));
            }
            else
            {
                characterImage.setImageBitmap(Const.getDownloadResource(getContext(), String.format("%03d/tel_ico_normal.png", characterID)));
            }
            if( data.newFlag )
            {
                newImage.setVisibility(VISIBLE);
            }
            else
            {
                newImage.setVisibility(INVISIBLE); // 領域も必要
            }
            // When the data is present the not-downloaded note is hidden; otherwise it is shown in
            // red under the name.
            if( data.dataFlag )
            {
                notDownloadText.setVisibility(INVISIBLE); // 領域も必要
            }
            else
            {
                notDownloadText.setVisibility(VISIBLE);
            }
        }
    }
}
