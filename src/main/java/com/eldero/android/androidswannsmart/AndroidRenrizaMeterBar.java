/*
 * A progress bar that draws itself as a level meter: the secondary progress is a faint red band,
 * and the primary progress is a bar coloured green up to half width, orange up to three quarters
 * and red beyond that. onDraw replaces the default drawing and scales both values by the bar's max
 * to the view width. The gray background shows through wherever nothing is drawn.
 */
package com.eldero.android.androidswannsmart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AndroidRenrizaMeterBar extends ProgressBar
{
    private Paint m_paint = new Paint();
    private final static int s_green = Color.parseColor("#FF008E00");
    private final static int s_orange = Color.parseColor("#FFFF6600");
    private final static int s_red = Color.parseColor("#FFFF0000");
    private final static int s_redLite = Color.parseColor("#20FEBFBF");
    
    public AndroidRenrizaMeterBar(Context context)
    {
        super(context);
        
        setBackgroundColor(Color.GRAY);
    }

    public AndroidRenrizaMeterBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        setBackgroundColor(Color.GRAY);
    }

    public AndroidRenrizaMeterBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setBackgroundColor(Color.GRAY);
    }
    
    protected synchronized void onDraw(Canvas canvas)
    {
    	int value = getProgress();
    	int value2 = getSecondaryProgress();
    	int w = getWidth();
    	int h = getHeight();
    	int m = getMax();
    	
    	// Values are scaled to pixels, so with width 200 and max 100, a progress of 60 gives 120.
    	float vf = ((float)value / (float)m) * (float)w;
    	float vf2 = ((float)value2 / (float)m) * (float)w;
    	
    	// The secondary band is drawn first, so the primary bar paints over it.
    	m_paint.setColor(s_redLite);
    	canvas.drawRect(0.0f, 0.0f, vf2, h, m_paint);
    	
    	float greenEnd = 0.0f;
    	float orangeEnd = 0.0f;
    	float redEnd = 0.0f;
    	
    	// Integer division sets the colour boundaries, which are 100 and 150 for a width of 200.
    	// Progress 90 (180 px) gives green 0–100, orange 100–150 and red 150–180. Progress 60 (120
    	// px) stops in orange at 120, and progress 40 (80 px) is green only.
    	if( vf > w / 2 )
    	{
    		greenEnd = w / 2;
    		if( vf > w * 3 / 4 )
    		{
    			orangeEnd = w * 3/4;
    			redEnd = vf;
    		}
    		else
    		{
    			orangeEnd = vf;
    		}
    	}
    	else
    	{
    		greenEnd = vf;
    	}
    	
    	m_paint.setColor(s_green);
    	canvas.drawRect(0.0f, 0.0f, greenEnd, h, m_paint);
    	
    	// orangeEnd stays 0 unless the value passes half width, so the orange and red rectangles
    	// are skipped for low values.
    	if( orangeEnd > 0.0f )
    	{
    		m_paint.setColor(s_orange);
    		canvas.drawRect(greenEnd, 0.0f, orangeEnd, h, m_paint);
    		
    		if( redEnd > 0.0f )
    		{
    			m_paint.setColor(s_red);
    			canvas.drawRect(orangeEnd, 0.0f, redEnd, h, m_paint);
    		}
    	}
    }
}
