/*
 * Builds a two-tab page whose middle area shows either a DownloadManageBefore panel or a
 * DownloadManageNow panel. The first onCreate inflates the layout, builds both panels, shows and
 * initialises the before panel and wires the two tab images. Each tab click swaps its panel into
 * the middle area, swaps the tab backgrounds and reruns that panel's onCreate.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import r001.edu.client.po.ImageResource;

public class DownloadManage extends LinearLayout{

    Activity activity;
    ImageResource ir;
    DownloadManageBefore downloadManageBefore;
    DownloadManageNow downloadManageNow;
    ImageView iv_download_before;
    ImageView iv_download_now;
    private LinearLayout li_middle;
    /**
     * 0 before the first onCreate, 1 while the now panel is shown, 2 while the before panel is
     * shown; callers read it through getFlag.
     */
    int flag=0;
    //现在还是之前
    public DownloadManage(Context context){
        super(context);
        ir = ImageResource.getImageResource();
        // The context must be an Activity, since both panels are built with it.
        activity = (Activity)context;
    }
    public DownloadManage(Context context, AttributeSet attrs) {
        super(context, attrs);
        ir = ImageResource.getImageResource();
        activity=(Activity)context;
    }
    protected void onCreate() {
        if(flag==0){
            LayoutInflater li=(LayoutInflater)this.getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.main_downloadmanage,this);
            li_middle = (LinearLayout)findViewById(R.id.linearLayout_download);
            iv_download_before = (ImageView)findViewById(R.id.iV_download_before);

            iv_download_now = (ImageView)findViewById(R.id.iV_download_now);
            downloadManageBefore = new DownloadManageBefore(activity);
            downloadManageBefore.onCreate();
            li_middle.addView(downloadManageBefore);
            // The now panel is only constructed here; its onCreate first runs when its tab is
            // clicked.
            downloadManageNow = new DownloadManageNow(activity);
            flag=2;
            iv_download_before.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    iv_download_before.setBackgroundDrawable(ir.getDrawable(getResources(),R.drawable.title_up_bg_download_before2));
                    iv_download_now.setBackgroundDrawable(ir.getDrawable(getResources(),R.drawable.title_up_bg_download_now));
                    // Clearing the middle area first keeps exactly one panel in it.
                    li_middle.removeAllViews();
                    li_middle.addView(downloadManageBefore);
                    downloadManageBefore.onCreate();

                    flag=2;
                }
            });
            iv_download_now.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    iv_download_before.setBackgroundDrawable(ir.getDrawable(getResources(),R.drawable.title_up_bg_download_before));
                    iv_download_now.setBackgroundDrawable(ir.getDrawable(getResources(),R.drawable.title_up_bg_download_now2));
                    li_middle.removeAllViews();
                    li_middle.addView(downloadManageNow);
                    downloadManageNow.onCreate();
                    flag=1;
                }
            });
        }
        else if(flag==1)
        {
            downloadManageNow.onCreate();
        }
        else if(flag==2)
            downloadManageBefore.onCreate();
    }
    public int getFlag() {
        return flag;
    }
    public DownloadManageBefore getDownloadManageBefore() {
        return downloadManageBefore;
    }
    public DownloadManageNow getDownloadManageNow() {
        return downloadManageNow;
    }
}
