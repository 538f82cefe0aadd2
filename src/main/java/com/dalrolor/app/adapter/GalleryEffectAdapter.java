/*
 * Builds one view per image effect for a list or gallery widget, each showing a preview drawable
 * and a label. getCount takes the item count from the number of ImageUtil.EffectType values, while
 * getView looks up both arrays by position. Both arrays must therefore hold at least that many
 * entries.
 */
package com.dalrolor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.dianzi.camera.R;
import com.app.dianzi.tool.ImageUtil;

public class GalleryEffectAdapter extends BaseAdapter{

	private Context context;
	/**
	 * Parallel to effect_names: index i here is the preview for the label at index i there.
	 */
	private int [] bg_effect_array = new int[]{R.drawable.effect_embossment,R.drawable.effect_dipian,R.drawable.effect_gray,
			R.drawable.effect_reflection,R.drawable.effect_sunshine,R.drawable.effect_wine_red,R.drawable.effect_white_black,
			R.drawable.effect_painting,R.drawable.effect_yellow,R.drawable.effect_dream,R.drawable.effect_fugu,R.drawable.effect_mosaic
			};
	
	private String [] effect_names = new String[]{"浮 雕","底 片","灰 度","倒 影","光 照","酒 红","黑 白","油 画","黄 昏","梦 幻","复 古","马赛克"};
	
	public GalleryEffectAdapter(Context cx){
		this.context = cx;
	}
	
	public int getCount() {
		// Ties the visible item count to the effect enum rather than to the arrays below.
		return ImageUtil.EffectType.values().length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new view is inflated on every call and convertView is never reused, so the holder is
		// only a local grouping of the two child views.
		convertView = LayoutInflater.from(context).inflate(R.layout.effect_item, null);
		ViewHolder holder = new ViewHolder();
		holder.img_effect = (ImageView)convertView.findViewById(R.id.img_effect);
		holder.tv_effect_name = (TextView)convertView.findViewById(R.id.tv_effect_name);
		holder.img_effect.setImageResource(bg_effect_array[position]);
		holder.tv_effect_name.setText(effect_names[position]);
		
		return convertView;
	}	

	
	
	class ViewHolder{
		ImageView img_effect;
		TextView tv_effect_name;
	}

}
