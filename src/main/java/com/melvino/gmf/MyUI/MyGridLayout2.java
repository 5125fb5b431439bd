/*
 * Grid layout that watches the touch events headed for its children and reports horizontal swipes
 * without taking the events. onInterceptTouchEvent records each event's action and raw X from
 * ACTION_DOWN on. On ACTION_UP, if enough moves were seen, it compares the first and last X and
 * calls the IMyonFling callback set through setMyonFling.
 */
package com.melvino.gmf.MyUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

public class MyGridLayout2 extends MyGridLayout {
    public interface IMyonFling{
        void onFlingLeft();
        void onFlingRight();
    }
    public IMyonFling iMyonFling;
    ArrayList<Integer> list = new ArrayList<Integer>();
    ArrayList<Float> xlist = new ArrayList<Float>();
    public MyGridLayout2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyGridLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridLayout2(Context context) {
        super(context);
    }

    public void setMyonFling(IMyonFling iMyonFling){
        this.iMyonFling=iMyonFling;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            list.clear();
            xlist.clear();
        }else if(ev.getAction() == MotionEvent.ACTION_UP){
            int num=0;
            int siz = list.size();
            for(int i=0;i<siz;i++){
                if(list.get(i)==MotionEvent.ACTION_MOVE){
                    num++;
                }
            }
            // A swipe needs more than four MOVE events; e.g. first X 400 and last X 100 give x0 >
            // xn, so onFlingRight runs.
            if(num>4){
                float x0 = xlist.get(0);
                float xn = xlist.get(xlist.size()-1);
                if(x0>xn)
                {
                    iMyonFling.onFlingRight();
                }
                else {
                    iMyonFling.onFlingLeft();
                }
            }
        }
        // The UP event is recorded after the check and is cleared by the next DOWN.
        xlist.add(ev.getRawX());
        list.add(ev.getAction());
        // Always returns false, so the gesture still reaches the children.
        return false;
    }
}
