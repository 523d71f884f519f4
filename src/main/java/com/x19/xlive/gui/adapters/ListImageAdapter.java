package com.x19.xlive.gui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Vector;

/**
 * Класс для отображаения Grid с картинками для строки состояния
 */
public class ListImageAdapter extends BaseAdapter {

	/**
	 * The type decides which single list exists. The other list stays null, so adding or reading
	 * through the other type's methods throws NullPointerException.
	 */
	public static enum TypeAdapter {
		PARE_DRAWABLE,
		PARE_RESIMG
	}
	
	boolean isImageAdapter = true;
	Context context;
	TypeAdapter type;
	/**
	 * используемый список
	 */
	private Vector<Integer> listImgRes;
	private Vector<Drawable> listImage;
	
	/**
	 * Конструктор класса
	 * @param context - контекст
	 */
	public ListImageAdapter(Context context, TypeAdapter type) {
		this.context = context;
		this.type = type;
		
		if (type == TypeAdapter.PARE_RESIMG)
			listImgRes = new Vector<Integer>();
		else 
		if (type == TypeAdapter.PARE_DRAWABLE)
			listImage = new Vector<Drawable>();
	}
	
	/**
	 * Создать отображение для элемента
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		
		// Recycled views are reused, and layout params are set only when a view is created.
		if (convertView == null) {
			imageView = new ImageView(context);
			
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		} else {
			imageView = (ImageView) convertView;
		}
		
		if (type == TypeAdapter.PARE_RESIMG) {
			imageView.setImageResource(listImgRes.get(position));
		} else 
		if (type == TypeAdapter.PARE_DRAWABLE) {
			imageView.setImageDrawable(listImage.get(position));
		}
		
		return imageView;
	}
	
	@Override
	public final int getCount() {
		// Any type other than PARE_RESIMG is counted from the drawable list.
		return (type == TypeAdapter.PARE_RESIMG) ? listImgRes.size() : listImage.size();
	}

	@Override
	public final Object getItem(int position) {
		return (type == TypeAdapter.PARE_RESIMG) ? listImgRes.get(position) : listImage.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Ids are positions, so they change when items are inserted.
		return position;
	}
	
	/**
	 * функция добавления Drawable
	 * @param image - добавляемое изображение в список (1 элемент)
	 */
	public void addImage(Drawable image) {
		// Notifies so an attached grid redraws with the new item.
		listImage.add(image);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Добавить Res 
	 * @param image - добавляемое изображение в список (1 элемент)
	 */
	public void addImageResource(Integer image) {
		listImgRes.add(image);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Получить картинку из местио location
	 * @param location - место
	 * @return Drawable
	 */
	public Drawable getImage(int location) {
		return listImage.get(location);
	}
	
	/**
	 * Получить картинку из местио location
	 * @param location - место
	 * @return Res
	 */
	public Integer getImageResource(int location) {
		return listImgRes.get(location);
	}
}
