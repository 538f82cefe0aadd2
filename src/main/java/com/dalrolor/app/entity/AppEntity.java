/*
 * Holds one app record (id, name, URLs, scores, download count, attachment list, size text) along
 * with the progress bar, text view and button that display its download. The record can travel
 * through a Parcel: writeToParcel writes fields in a fixed order, and CREATOR reads them back in
 * that same order into the full constructor. The view references and onpause are not written, so a
 * parcelled copy has them null and false. pause and isdwonload are static and shared by every
 * instance.
 */
package com.dalrolor.app.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppEntity implements Serializable,Parcelable{  
	
	private static final long serialVersionUID = -4589111688880604991L;
	/**
	 * Defaults to -1 for entities made with the no-argument constructor; it is carried through the
	 * parcel.
	 */
	private int flag=-1;
	private int app_id;
    private String app_name;
    private String icon;
    private String download_url;
    private String attach_url;
    private float score;
    private String introduce_short;
    private float average_score;
    private String type;
    private String version;
    private String url;
    private int download_num;
    
    private String size_text;
    
    /**
     * Starts as an empty list so default-built entities return a non-null list; setAttachs or the
     * full constructor may replace it with null.
     */
    private List<String> attachs=new ArrayList<String>();
    
    /**
     * These view references are set by the screen showing this entity and are left out of
     * writeToParcel.
     */
    private ProgressBar progressBar;
    private TextView result;
    private Button button;
    /**
     * Static, so one pause state is shared by all entities, unlike the per-instance onpause.
     */
    public static boolean pause;
    public static  int isdwonload=-2;
    
    private boolean onpause;
    
    public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	public TextView getResult() {
		return result;
	}
	public void setResult(TextView result) {
		this.result = result;
	}
	public Button getButton() {
		return button;
	}
	public void setButton(Button button) {
		this.button = button;
	}
	public static  boolean isPause() {
		return pause;
	}
	public  static void setPause(boolean pause) {
		AppEntity.pause = pause;
	}
	
	public boolean isOnpause() {
		return onpause;
	}
	public void setOnpause(boolean onpause) {
		this.onpause = onpause;
	}
	public AppEntity(){
    	
    }
    
    public int getApp_id() {
		return app_id;
	}
	public void setApp_id(int app_id) {
		this.app_id = app_id;
	}
	public String getApp_name() {
		return app_name;
	}
	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getDownload_url() {
		return download_url;
	}
	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}
	public String getAttach_url() {
		return attach_url;
	}
	public void setAttach_url(String attach_url) {
		this.attach_url = attach_url;
	}
	
	public float getScore() {
		return score;
	}
	public void setScore(float score) {
		this.score = score;
	}
	public String getIntroduce_short() {
		return introduce_short;
	}
	public void setIntroduce_short(String introduce_short) {
		this.introduce_short = introduce_short;
	}
	public float getAverage_score() {
		return average_score;
	}
	public void setAverage_score(float average_score) {
		this.average_score = average_score;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	public int getDownload_num() {
		return download_num;
	}
	public void setDownload_num(int download_num) {
		this.download_num = download_num;
	}
	
	public List<String> getAttachs() {
		return attachs;
	}
	public void setAttachs(List<String> attachs) {
		this.attachs = attachs;
	}
	
	/**
	 * Parameter order matches the parcel read order in CREATOR, which passes reads straight in as
	 * arguments.
	 */
	public AppEntity(int app_id,String app_name,String icon,String download_url,
			String attach_url,String introduce_short,String type,String version,String url,int download_num,
			float score,float average_score,int flag,List<String> attachs,String size_text){
		this.app_id = app_id;
		this.app_name = app_name;
		this.icon = icon;
		this.download_url = download_url;
		this.attach_url = attach_url;
		this.introduce_short = introduce_short;
		this.type = type;
		this.version = version;
		this.url = url;
		this.download_num = download_num;
		this.score=score;
		this.average_score = average_score;
		this.flag=flag;
		this.attachs=attachs;
		this.size_text = size_text;
	}

	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the argument order in createFromParcel; a new field has to
	 * be added at the same place in both.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(app_id);
		dest.writeString(app_name);
		dest.writeString(icon);
		dest.writeString(download_url);
		dest.writeString(attach_url);
		dest.writeString(introduce_short);
		dest.writeString(type);
		dest.writeString(version);
		dest.writeString(url);
		dest.writeInt(download_num);
		dest.writeFloat(score);
		dest.writeFloat(average_score);
		dest.writeInt(flag);
		// writeList stores each element with its type, so readArrayList can restore the strings.
		dest.writeList(attachs);
		dest.writeString(size_text);
	}
	
	/**
	 * Android locates this public static field named CREATOR to rebuild entities from a Parcel.
	 */
	public final static Parcelable.Creator<AppEntity> CREATOR = new Creator<AppEntity>() {
		
        public AppEntity[] newArray(int size) {  
            return new AppEntity[size];  
        }  
          
        public AppEntity createFromParcel(Parcel source) {  
            // Java evaluates arguments left to right, so the reads happen in exactly the order
            // writeToParcel wrote them.
            AppEntity app=new AppEntity(source.readInt(), source.readString(), source.readString(), 
            		source.readString(), source.readString(), source.readString(), 
            		source.readString(), source.readString(),
            		source.readString(), source.readInt(), source.readFloat(), 
            		source.readFloat(), source.readInt(), source.readArrayList(List.class.getClassLoader()),source.readString());
            return app;  
        }  
    };

	public String getSize_text() {
		return size_text;
	}
	public void setSize_text(String size_text) {
		this.size_text = size_text;
	}
	
}
