/*
 * Uploads one bitmap off the calling thread and reports the server's reply to a Handler: run calls
 * startUpload, which hands the bitmap and the app-wide upload URL to HttpCookieHelper.Save, then
 * parses the returned JSON as HttpReuslts<String> and posts a Message whose Bundle holds the reply
 * under "value".
 */
package com.melvino.gmf.http;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.entity.HttpReuslts;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class UploadFile implements Runnable {
	/**
	 * 文件上传相关
	 */
	private Bitmap bitmap;
	private Handler handler;
	public UploadFile(Bitmap bitmap,Handler handler)
	{
		this.bitmap = bitmap;
		this.handler = handler;	
	}
	@Override
	public void run() {
		// With a null bitmap nothing is uploaded and no message is sent, so the handler hears
		// nothing at all.
		if(bitmap != null){
			String result = startUpload();
			Message msg = new Message();
            Bundle data = new Bundle();  
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic argument, which Gson needs to
            // build HttpReuslts<String> instead of a raw type.
            Type t = new TypeToken<HttpReuslts<String>>(){}.getType();
            // Only the first entry of data is sent, under key "value"; "" when the upload failed
            // (an empty, unreadable or empty-data reply).
            String value = "";
            try {
                HttpReuslts<String> res = gson.fromJson(result,t);  
                value = res.getdata().get(0);  
            } catch (Exception e) {
            }
            data.putString("value",value);
            msg.setData(data);
            
            // The handler processes the message on its own looper thread, not on this worker
            // thread.
            handler.sendMessage(msg);		
		}
		
	}

	/**
	 * 开始上传
	 */
	private String startUpload() {
		return HttpCookieHelper.Save(bitmap, MyApp.getInstance().getUpLoadUrl());
		
	}
}
