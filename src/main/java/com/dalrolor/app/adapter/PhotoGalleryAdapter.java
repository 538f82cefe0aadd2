/*
 * Shows a sequence of image URIs in a Gallery, decoding each image scaled down toward the gallery
 * size. Decoded bitmaps are kept in a synchronized map keyed by position. getView uses a cached
 * bitmap when there is one; otherwise it starts an AsyncTask that decodes, caches and fills the
 * view, then calls notifyDataSetChanged. When the shown position changes, loadBitmaps sets a
 * window of maxLoadPicNum/2 positions on each side of it. A thread recycles and drops cache
 * entries outside that window, and one thread per position preloads the window. recycleAll
 * recycles and empties the whole cache.
 */
package com.dalrolor.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.app.dianzi.camera.PhotoImgCaptureActivity;
import com.dalrolor.app.ui.ImageViewScroll;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PhotoGalleryAdapter extends BaseAdapter{
	
	/**
	 * A key can map to null when decoding failed; containsKey is then true, so that position is
	 * not decoded again until the entry is removed.
	 */
	private Map<Integer,Bitmap> bmpCache = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
	private Context context;
    private Uri[] uriOriginalArray;
    //Gallery图片缓存数量（当前图片及前后各2张）
    public int maxLoadPicNum = 5; 
    /**
     * begin and top are the inclusive window bounds from the latest loadBitmaps call, read later
     * by its cleanup thread.
     */
    private int begin = 0;
    private int top = 0;
    /**
     * Holds the position last passed to loadBitmaps; the starting value of -1 makes the first
     * getView call always load.
     */
    private int curPosiFlag = -1;
    
	public PhotoGalleryAdapter(Context context,Uri[] arr) {
		super();
		this.context = context;
		this.uriOriginalArray = arr;
	}

	@Override
	public int getCount() {
		return uriOriginalArray.length;
	}

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageViewScroll iv;
		// A cached null (failed decode) still takes this branch and yields a zero-sized view with
		// no bitmap.
		if(bmpCache.containsKey(position)){
			Bitmap cached = bmpCache.get(position);
			if(cached!=null)
				iv = new ImageViewScroll(context,cached.getWidth(),cached.getHeight());
			else 
				iv = new ImageViewScroll(context,0,0);
			iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT));
			iv.setImageBitmap(cached);
		}else{
			iv = new ImageViewScroll(context,0,0);
			iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT));	
			// For the current position, loadBitmaps has already started a preload thread, so no
			// extra task is started here.
			if(curPosiFlag != position){
				ImgAttachAsynThread task = new ImgAttachAsynThread(context, iv);
				task.execute(position);
			}
		}
		// The window is reloaded only when the position changes, for example from -1 to 0 on the
		// first call.
		if(curPosiFlag != position){
			loadBitmaps(position);
			curPosiFlag = position;
		}
		
		return iv;
	}	
	
	public void recycleAll(){
		// Holding the map's lock keeps the cleanup thread from iterating while entries are
		// recycled and cleared.
		synchronized(bmpCache){
			for(Bitmap temp :bmpCache.values()){
				if(temp!=null && !temp.isRecycled()){
					temp.recycle();
				}
			}
			bmpCache.clear();
		}
	}
	
	private class ImgAttachAsynThread extends AsyncTask<Integer,ByteArrayOutputStream,Bitmap>
	{
		private ImageViewScroll ivAttach;
		private Context context;
		
		public ImgAttachAsynThread(Context context, ImageViewScroll iv){
			this.context = context;
			this.ivAttach = iv;
		}
		@Override
		protected Bitmap doInBackground(Integer... params) {
			// A preload thread may already have stored this position, in which case that entry is
			// returned instead of decoding again.
			if(!bmpCache.containsKey(params[0])){//如果不包含position
				bmpCache.put(params[0], getBitmap(params[0]));
			}
			return bmpCache.get(params[0]);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// result is null after a failed decode, or recycled if cleanup dropped it in the
			// meantime; the view is then left as it is.
			if(result != null && !result.isRecycled()){				
				ivAttach.setImageWidth(result.getWidth());
				ivAttach.setImageHeight(result.getHeight());
				ivAttach.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT));	
				ivAttach.setImageBitmap(result);
				// The gallery then calls getView again, which now finds the bitmap in the cache.
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 加载当前Position前后各maxLoadPicNum / 2张图片，并清除范围以外的缓存（减少内存开销）
	 * @param position
	 */
	private void loadBitmaps(int position){
		synchronized(bmpCache){
			// Example with maxLoadPicNum 5, position 1 and 3 URIs: begin = 1 - 2 = -1, clamped to
			// 0; top = 2 + 1 = 3, clamped to 2; the window is [0, 2].
			begin = position - maxLoadPicNum / 2;
			if (begin < 0)
				begin = 0;

			top = maxLoadPicNum / 2 + position;
			if (top >= uriOriginalArray.length)
				top = uriOriginalArray.length - 1;
		}
		// This thread runs alongside the preload threads below and reads begin and top when it
		// runs, so a later loadBitmaps call may already have moved them.
		new Thread(new Runnable(){

			@Override
			public void run() {
				//清除缓存空间	
				synchronized(bmpCache){
					Iterator<Map.Entry<Integer, Bitmap>> iter = bmpCache
							.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<Integer, Bitmap> map = iter.next();
						// Entries outside the latest window [begin, top] are recycled and dropped;
						// begin and top are set under the same lock, so both come from one call.
						if(map.getKey() < begin || map.getKey() > top){
							if(map.getValue() != null && !map.getValue().isRecycled()){
								map.getValue().recycle();
							}
							iter.remove();
						}
					}
				}
			}
			
		}).start();
		
		// Starts one thread per window position, at most 2*(maxLoadPicNum/2)+1, which is five with
		// the default.
		for (int i = begin; i <= top; i++) {
			new Thread(new MyBmpRunnable(i)).start();
		}
 	
	}
	
	
	private class MyBmpRunnable implements Runnable{
		private int i;
		public MyBmpRunnable(int i){
			this.i = i;
		}
		@Override
		public void run() {

			if(!bmpCache.containsKey(i)){//如果不包含position
				bmpCache.put(i, getBitmap(i));
			}
			
		}
		
	}
	
	/**
	 * Makes two passes: the first reads only the image bounds, and the second decodes with
	 * inSampleSize set to the larger of the source-to-gallery ratios, truncated to an int. Any
	 * exception in the second pass returns null.
	 */
	private Bitmap getBitmap(int pos){
		Bitmap newBmp = null;  
		 
	 	BitmapFactory.Options options = new BitmapFactory.Options();  
	    options.inJustDecodeBounds = true;  
	     
	    try {
			InputStream is = context.getContentResolver().openInputStream(uriOriginalArray[pos]);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	    int width = PhotoImgCaptureActivity.galleryWidth;  
	    int height = PhotoImgCaptureActivity.galleryHeight;  
	    try{  
	    // Example: a 4000x3000 image in an 800x600 gallery gives xS = 5 and yS = 5, so
	    // inSampleSize is 5. A 1000x3000 image gives xS = 1.25 and yS = 5, so the sample size is
	    // 5.
	    float xS = (float)options.outWidth/width;  
	    float yS = (float)options.outHeight/height; 
	    if(xS<1 && yS<1 && xS>0 && yS>0)//如果都不足就使用默认大小
	        options.inSampleSize = 1;  
	    if(xS>=yS && yS>0){  
	        if(xS>=1){  
	            options.inSampleSize = (int)(xS);  
	        }else{  
	            options.inSampleSize = 1;  
	        }  
	    }  
	    if(yS>xS && xS>0){  
	        if(yS>=1){  
	            options.inSampleSize = (int)(yS);  
	        }else{  
	            options.inSampleSize = 1;  
	        }  
	    }  
	    // When reading the bounds fails, BitmapFactory leaves outWidth and outHeight at -1, making
	    // the ratios negative; decoding then uses full size.
	    if(xS<0 || yS<0)
	        options.inSampleSize = 1;  
	     options.inJustDecodeBounds = false;  
	      
	     InputStream is = context.getContentResolver().openInputStream(uriOriginalArray[pos]);
	     newBmp = BitmapFactory.decodeStream(is, null, options);
	     is.close();
	     
	     } catch (Exception e) {  
	    	 e.printStackTrace();
	     }  
	     return newBmp;  
	}
}
