/*
 * Generic result holder with a code, a message and a list of items; the code defaults to 1 and the
 * message to OK. adddata creates the list on first use, while removedata does nothing while the
 * list is null.
 */
package com.melvino.gmf.entity;

import java.util.ArrayList;

public class HttpReuslts<T> {
    private int code=1;
    private String msg="OK";
    /**
     * Stays null until setdata or adddata is called, so getdata can return null.
     */
    private ArrayList<T> data;
    public int getcode(){
        return code;
    }
    public  void setcode(int code){
        this.code=code;
    }
    public String getmsg(){
        return msg;
    }
    public  void setmsg( String msg){
        this.msg=msg;
    }
    public  void setdata( ArrayList<T> data){
        this.data=data;
    }
    public ArrayList<T> getdata(){
        return this.data;
    }
    public void adddata(T t){
        if(this.data==null){
            this.data=new ArrayList<T>();
        }
        this.data.add(t);
    }
    public void removedata(T t){
        if(this.data!=null)
            this.data.remove(t);
    }
}
