/*
 * Custom LinearLayout that keeps its creating context, cast to an Activity, so it fails with
 * ClassCastException for any other context.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ButtonLookMore extends LinearLayout{
	Activity activity;
	public ButtonLookMore(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity=(Activity)context;
	}
	public ButtonLookMore(Context context) {
		super(context);
		activity=(Activity)context;
		
	}

}
