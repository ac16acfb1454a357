/*
 * Shows the downloads still in progress as a list of expandable rows, each holding its lesson
 * records with progress and a tick mark, and lets the user tick records and delete them. onCreate
 * inflates the layout once and starts loadingTask. loadingTask queries the downloads off the UI
 * thread and flattens their records into records, with a parallel checkBoxs list where index i
 * marks records[i]. The outer adapter draws one row per download and nests a record adapter when
 * the row's packed flag is set. Clicks on a record toggle its tick, and selectAll and delete do
 * nothing until loading has filled records.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import r001.edu.client.dao.DownloadAsyncTask;
import r001.edu.client.dao.LoadPicture;
import r001.edu.client.dao.StringHandle;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.database.Download;
import r001.edu.client.database.DownloadHandler;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.database.DownloadRecordHandler;
import r001.edu.client.po.ImageResource;

public class DownloadDeleteNow extends LinearLayout {

    Activity activity;
    ImageResource ir;
    BaseAdapter baAdapter_download_now;
    /**
     * 0 until onCreate has inflated the layout, then 1, so repeated onCreate calls neither inflate
     * nor reload again.
     */
    int initialized=0;
    ListView listView;
    /**
     * One flag per download row, indexed like downloads; true shows that row's lesson list, false
     * removes the list from the row.
     */
    boolean[] packed;
    TextView tv_download_detele;
    /**
     * Every record of every download, flattened in query order; checkBoxs holds the tick for the
     * record at the same index, so the two lists must always change together.
     */
    List<DownloadRecord> records = new ArrayList<DownloadRecord>();
    List<Boolean> checkBoxs = new ArrayList<Boolean>();
    /**
     * Downloads from the last query; loadingTask and delete replace the field, and both adapters
     * read it by position.
     */
    List<Download> downloads;
    /**
     * Value the next selectAll writes into every tick; true means the next press ticks everything.
     */
    boolean all = true;
    /**
     * Loading overlay, hidden once the query finishes whether or not anything was found.
     */
    RelativeLayout re_pro;
    TorneniaSession session;

    public DownloadDeleteNow(Context context)
    {
        super(context);
        ir = ImageResource.getImageResource();
        session = TorneniaSession.getSession();
        // The cast requires an Activity context; activity is then used for dialogs, inflation and
        // the database handlers.
        activity = (Activity)context;
    }
    public DownloadDeleteNow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ir = ImageResource.getImageResource();
        session = TorneniaSession.getSession();
        activity=(Activity)context;
    }
    /**
     * Position of the next row whose cover is posted through LoadPicture; each such post moves it
     * on by one, and rows at any other position take the bitmap from ImageResource instead.
     */
    int pic;
    protected void onCreate()
    {
        // Recomputed on every call: half the display width, used by record rows as the minimum
        // width of their title and progress bar; a 720-pixel-wide screen gives 360.
        bar_width=(int) (((Activity)(getContext())).getWindowManager().getDefaultDisplay().getWidth()*0.5);
        if(initialized==0){
            LayoutInflater li=(LayoutInflater)this.getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.main_download_manage_list_now,this);
            listView=(ListView)findViewById(R.id.listview_downoadmanage_now);
            tv_download_detele=(TextView) findViewById(R.id.textView_refresh_delete_now);
            re_pro=(RelativeLayout)findViewById(R.id.relay_progressbar_download_now);
            loadingTask();
            initialized=1;
        }
    }
    int bar_width;
    private void loadingTask(){
        // doInBackground queries the database off the UI thread and stores the result in
        // downloads; onPostExecute runs on the UI thread and builds the lists and adapter from
        // that field, not from its argument.
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object... arg0) {
                DownloadHandler dh = new DownloadHandler(activity);
                downloads = dh.queryDownloading();
                dh.close();
                return downloads;
            }

            @Override
            protected void onPostExecute(Object o) {
                int len=downloads.size();
                int len_record;
                // With no downloads the adapter is never set and records keeps its previous
                // contents, so an empty first load leaves selectAll and delete doing nothing.
                if(len!=0){
                    // Fresh lists follow download order, then each download's record order;
                    // downloads with 2 and 3 records give flat indexes 0-1 and 2-4, each starting
                    // unticked.
                    checkBoxs = new ArrayList<Boolean>();
                    records = new ArrayList<DownloadRecord>();
                    for(int i=0;i<len;i++){
                        len_record = downloads.get(i).getDownloadRecords().size();
                        for(int j=0;j<len_record;j++){
                            records.add(downloads.get(i).getDownloadRecords().get(j));

                            //为checkBox做准备
                            checkBoxs.add(false);
                        }
                    }
                    listView.setVisibility(View.VISIBLE);
                    tv_download_detele.setVisibility(View.GONE);
                    packed = new boolean[len];
                    for(int i = 0 ; i<len ; i++){
                        packed[i] = false;
                    }
                    baAdapter_download_now = new DownloadNowBaseAdapter();
                    listView.setAdapter(baAdapter_download_now);
                }else{
                    tv_download_detele.setVisibility(View.VISIBLE);
                }
                re_pro.setVisibility(View.GONE);
            }
        }.execute();
    }
    //删除时用于更新全选按钮
    public void updateCheckBoxs(){
        // If any record is unticked it returns with all left true, so the next selectAll ticks
        // everything; only when every record is ticked does all become false, so the next press
        // clears them. Ticks [true, false] return early with all true.
        int len = records.size();
        if(len!=0){
            all = true;
            for(int i=0 ; i<len;i++){
                if(!checkBoxs.get(i))return;
            }
            all = false;
        }
    }
    //全选或反选
    public void selectAll(){
        int len = records.size();
        if(len!=0){

            // Each tick is removed and re-inserted at the same index with the value of all, which
            // keeps length and order; all is then flipped so the next press does the opposite, and
            // the rows are redrawn.
            for(int i=0; i<len ; i++){
                checkBoxs.remove(i);
                checkBoxs.add(i, all);
            }
            all = !all;
            baAdapter_download_now.notifyDataSetChanged();
        }
    }
    //删除
    public void delete(){
        int len = records.size();
        if(len!=0){
            String message = "您确定要删除以下课件吗？";
            boolean flag = false;
            // j numbers only the ticked records from 1, so ticking the second and fifth records
            // lists them as 1 and 2 with course name and lesson number; if nothing is ticked only
            // a notice is shown and nothing is deleted.
            int j = 1;
            for(int i = 0 ; i < len ; i++){
                if(checkBoxs.get(i)){
                    flag = true;
                    message += "\n" + (j++) + ". " + records.get(i).getDownload().getResourcename() + " " + "第" + records.get(i).getNum() + "课";
                }
            }
            if(flag){
                new AlertDialog.Builder(activity)
                        .setTitle("删除提示")
                        .setMessage(message)
                        .setPositiveButton("删除",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // records and checkBoxs stay unchanged until every ticked
                                        // record has been handled, so index i stays valid for both
                                        // lists throughout the loop.
                                        int len = checkBoxs.size();

                                        // The session's downloadList holds running download tasks;
                                        // when it is absent, records are still deleted but no task
                                        // is stopped.
                                        List<DownloadAsyncTask> list = null;
                                        if((session.get("downloadList")) != null){
                                            list = (List<DownloadAsyncTask>) session.get("downloadList");
                                        }
                                        DownloadRecordHandler drh = new DownloadRecordHandler(activity);
                                        for(int i = 0 ; i<len ; i++){
                                            if(checkBoxs.get(i)){
                                                if(list != null){
                                                    int num = list.size();
                                                    for(int j=0 ; j<num ; j++){
                                                        // The first task whose id equals the record's detail
                                                        // id is stopped, then removed from the list unless
                                                        // it sits at index 0.
                                                        if(list.get(j).getId()==records.get(i).getDetail_id()){
                                                            list.get(j).stop();
                                                            if(j!=0)list.remove(j);
                                                            break;
                                                        }
                                                    }
                                                }
                                                // The database row is deleted whether or not a
                                                // matching task was found.
                                                drh.delete(records.get(i));
                                            }
                                        }
                                        drh.close();
                                        // After deleting, the downloads are queried again and both
                                        // flat lists are rebuilt from them with every tick
                                        // cleared, so they match the database exactly.
                                        DownloadHandler dh = new DownloadHandler(activity);
                                        downloads = dh.queryDownloading();
                                        dh.close();
                                        len = downloads.size();
                                        // removeAll with the list itself empties it while keeping
                                        // the same list object.
                                        records.removeAll(records);
                                        checkBoxs.removeAll(checkBoxs);
                                        for(int i=0;i<len;i++){
                                            int leng = downloads.get(i).getDownloadRecords().size();
                                            for(int j=0;j<leng;j++){
                                                DownloadRecord drc = downloads.get(i).getDownloadRecords().get(j);
                                                records.add(drc);
                                                checkBoxs.add(false);
                                            }
                                        }
                                        // With every tick cleared the next select-all selects
                                        // again, and the rows start collapsed at their new places.
                                        all = true;
                                        packed = new boolean[len];
                                        // The session's downloads list, if present, is refilled in
                                        // place so anything holding that same list object sees the
                                        // new contents.
                                        if(session.get("downloads") != null){
                                            List<Download> downs = (List<Download>)session.get("downloads");
                                            downs.removeAll(downs);
                                            downs.addAll(downloads);
                                        }
                                        // Both adapters read the reassigned downloads field, so
                                        // this redraw picks up the new rows.
                                        baAdapter_download_now.notifyDataSetChanged();
                                    }
                                })
                        .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }else{
                message = "您还没有选择要删除的选项！";
                new AlertDialog.Builder(activity)
                        .setTitle("删除提示")
                        .setMessage(message)
                        .setPositiveButton("确定"
                                , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        })
                        .create().show();
            }

        }
    }
    /**
     * One row per download; getItem and getItemId both return the position.
     */
    private class DownloadNowBaseAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return downloads.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            //从xml定义中构建View
            View convertView = layoutInflater.inflate(R.layout.downloadmanage_now,null);
            //设置封面图
            ImageView iv = (ImageView)convertView.findViewById(R.id.imageView_list_download_now_png);
            if(pic == position){
                Handler handler_pic = new Handler();
                handler_pic.post(new LoadPicture(iv,downloads.get(position).getPicture()));
                pic++;
            }else{
                iv.setImageBitmap(ir.getBitmap(downloads.get(position).getPicture()));
            }

            //设置书名
            TextView tv = (TextView)convertView.findViewById(R.id.textView_list_download_now_title);
            tv.setText(downloads.get(position).getResourcename());
            //设置分类
            tv = (TextView)convertView.findViewById(R.id.textView_list_download_now_type);
            tv.setText(downloads.get(position).getCategory());
            //设置课时
            tv = (TextView)convertView.findViewById(R.id.textView_list_download_now_bigandsmall);
            ListView listView_inner = (ListView)convertView.findViewById(R.id.list_view_download_record);
            tv.setText(""+downloads.get(position).getCount() + "课时");
            ImageView pack = (ImageView)convertView.findViewById(R.id.list_download_for_delete);
            pack.setImageDrawable(ir.getDrawable(getResources(),R.drawable.download_zhankai));
            // An expanded row gets a record adapter, and its inner list is sized to fit all
            // children because it sits inside the outer list; a collapsed row drops the inner list
            // view entirely.
            if(packed[position]){
                pack.setImageDrawable(ir.getDrawable(getResources(),R.drawable.download_zhankai));
                listView_inner.setAdapter(new DownloadRecordNowAdapter(position));
                StringHandle.setListViewHeightBasedOnChildren(listView_inner);
            }else{
                pack.setImageDrawable(ir.getDrawable(getResources(),R.drawable.download_shouqi));
                RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.list_relative_layout_download_now);
                rl.removeView(listView_inner);
            }
            convertView.setOnClickListener(
                    new OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            // Flipping the flag and redrawing the whole outer list rebuilds this
                            // row expanded or collapsed.
                            packed[position] = !packed[position];
                            baAdapter_download_now.notifyDataSetChanged();
                        }
                    }
            );
            return convertView;
        }
    }
    /**
     * Lists the lesson records of the download at index; the outer row creates a new instance on
     * every redraw, so index always matches the current downloads.
     */
    private class DownloadRecordNowAdapter extends BaseAdapter{
        int index;
        public DownloadRecordNowAdapter(int index){
            this.index = index;
        }
        @Override
        public int getCount() {
            return downloads.get(index).getDownloadRecords().size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            layoutInflater = LayoutInflater.from(activity);
            layoutInflater = (LayoutInflater) activity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            //从xml定义中构建View
            View convertView_inner = layoutInflater.inflate(R.layout.download_delete_now_detail,null);
            TextView title = (TextView)convertView_inner.findViewById(R.id.textView_list_lesson_title);
            title.setText(""+downloads.get(index).getDownloadRecords().get(position).getNum()+". "+downloads.get(index).getDownloadRecords().get(position).getTitle());

            TextView tv = (TextView)convertView_inner.findViewById(R.id.textView_list_lesson_volume);
            String str = StringHandle.getVolume((int) downloads.get(index).getDownloadRecords().get(position).getDownload_volume());
            str += "/";
            str += StringHandle.getVolume((int) downloads.get(index).getDownloadRecords().get(position).getVolume());
            tv.setText(str);

            // Multiplying by 100L before dividing keeps the result in long and avoids truncating
            // to 0. For example, 3,500,000 of 7,000,000 bytes gives 50. A zero total leaves 0.
            int per = 0;
            if (0 != downloads.get(index).getDownloadRecords().get(position).getVolume()) {
                per = (int) (downloads.get(index).getDownloadRecords().get(position).getDownload_volume() * 100L / downloads.get(index).getDownloadRecords().get(position).getVolume());
            }
            ProgressBar bar = (ProgressBar)convertView_inner.findViewById(R.id.progressBar_list_lesson);

            // Bar and title are widened to bar_width only when the bar's layout width is smaller;
            // MATCH_PARENT and WRAP_CONTENT are negative, so they are widened too.
            if(bar.getLayoutParams().width < bar_width){
                title.getLayoutParams().width=bar_width;
                bar.getLayoutParams().width=bar_width;
            }
            bar.setProgress(per);
            tv = (TextView)convertView_inner.findViewById(R.id.textView_progressbar_num);
            tv.setText(per+"%");
            ImageView check = (ImageView)convertView_inner.findViewById(R.id.imageView_list_download_now_delete);
            // checkBoxs is indexed by the flat list, not by position within this download, so the
            // tick is found by matching record ids; if no id matches, the image keeps its layout
            // default.
            int len = checkBoxs.size();
            for(int i = 0 ; i<len;i++){
                if(records.get(i).getId()==downloads.get(index).getDownloadRecords().get(position).getId()){
                    if(checkBoxs.get(i)){
                        check.setImageDrawable(ir.getDrawable(getResources(),R.drawable.selected_true));
                    }else{
                        check.setImageDrawable(ir.getDrawable(getResources(),R.drawable.selected_false));
                    }
                    break;
                }
            }
            convertView_inner.setOnClickListener(
                    new OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            // Flips the matching tick in place, lets updateCheckBoxs recompute
                            // what the next select-all does, then redraws the outer list so the
                            // mark changes.
                            int len = checkBoxs.size();
                            boolean b;
                            for(int i = 0 ; i<len;i++){
                                if(records.get(i).getId()==downloads.get(index).getDownloadRecords().get(position).getId()){
                                    b = !checkBoxs.get(i);
                                    checkBoxs.remove(i);
                                    checkBoxs.add(i, b);
                                    updateCheckBoxs();
                                    break;
                                }
                            }
                            baAdapter_download_now.notifyDataSetChanged();
                        }
                    }
            );
            return convertView_inner;
        }
    }
}
