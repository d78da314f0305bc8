/*
 * A LinearLayout holding an inflated hint view whose text is shown in a colour parsed by
 * Color.parseColor, which throws on strings it doesn't know. Align moves the hint to the left of a
 * target view, centred on it vertically.
 */
package tv.cyrodex;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Hint extends LinearLayout {
	private static final float SCALLING = 2.1f;
	private TextView tv;
	private int w;
	private int h;
	private float koef;
	private Context ctx;
	private View aimView;
	private View v;
	String hintText;
	
	public Hint(Context context, String text,String col) { 
		super(context);
		hintText = text;
		ctx = context;
		
		v = LayoutInflater.from(context).inflate(R.layout.hint, null);
		addView(v);
		tv = (TextView)v.findViewById(R.id.hintTextView);
		tv.setText(text);
		tv.setTextColor(Color.parseColor(col));
	} 

	/**
	 * Uses on-screen coordinates as margins and sizes measured in an earlier layout pass. For
	 * example, a target at x 300 with a hint 120 wide gives left margin 180, and a target 80 high
	 * with a hint 40 high gives top margin y plus 20.
	 */
	public void Align(View aim)
	{
		int[] location = new int[2];
		aim.getLocationOnScreen(location);
		
		LinearLayout.LayoutParams params =
				(LinearLayout.LayoutParams) v.getLayoutParams(); 
					params.leftMargin = location[0]-v.getMeasuredWidth();
					params.topMargin = location[1] + (aim.getHeight()-v.getHeight())/2;
					v.setLayoutParams(params);
	}
	
	public View getWnd() {
		return v;
	}
	
}
