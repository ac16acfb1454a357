/*
 * Hosts a DownloadDelete view in a full-screen activity, configured by the integer "flag" from the
 * launching intent, with buttons that select all, delete or close. onResume registers the activity
 * as the session's "current_context", which download tasks elsewhere take as their Context.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import r001.edu.client.dao.TorneniaSession;

public class DownloadRecordDelete extends Activity {
    Button select;
    Button delete;
    Button cancle;
    private LinearLayout li_middle;
    private LinearLayout li_bottom;
    DownloadDelete downloadDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// A window feature must be requested before setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_delete);   
        select = (Button)findViewById(R.id.button_download_select);
        delete = (Button)findViewById(R.id.button_download_delete);
        cancle = (Button)findViewById(R.id.button_download_cancle);
        li_middle = (LinearLayout)findViewById(R.id.LinLay_main_download);
        li_bottom = (LinearLayout)findViewById(R.id.LinLay_main_bottom);
        //得到传递的参数
	    Bundle bd=getIntent().getExtras();
	    // getExtras returns null when the intent has no extras, so the launching intent is
	    // expected to carry "flag".
	    int flag=bd.getInt("flag");
        downloadDelete = new DownloadDelete(this);
        downloadDelete.onCreate(flag);
        li_middle.addView(downloadDelete);        
    }
    
    /**
     * Dispatches on the clicked button's id; any other id is ignored.
     */
    public void titleDownOnCliskListen(View view){
		if(view.getId()==R.id.button_download_select){
		    downloadDelete.selectAll();			
		}else if (view.getId() == R.id.button_download_delete) {
			downloadDelete.delete();
		}else if (view.getId() == R.id.button_download_cancle) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
			finish();
	        return true;
	    }        
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		TorneniaSession session = TorneniaSession.getSession();
		session.put("current_context", this);
		super.onResume();
	}
}
