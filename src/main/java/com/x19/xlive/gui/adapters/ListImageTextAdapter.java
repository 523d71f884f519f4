/*
 * Feeds text rows, each with an optional icon, into a list view built from the item_icon_text
 * layout. The type chosen at construction decides which image list exists: resource ids,
 * drawables, or none for plain text, while the string list always exists and alone sets the row
 * count. Callers add entries with the add method that matches the type, which keeps each image at
 * the same index as its text.
 */
package com.x19.xlive.gui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.x19.xlive.R;
import com.x19.xlive.messenger.settings.Settings;

import java.util.Vector;

/**
 * Класс - Создание списка из изображения + текста
 */
public class ListImageTextAdapter extends BaseAdapter{
	
	/**
	 * Caches a row's text and icon views on the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
        TextView text;
        ImageView icon;
    }
	
	public static enum TypeAdapter {
		PARE_DRAWABLE_TEXT,
		PARE_RESIMG_TEXT,
		TEXT
	}
	
	TypeAdapter type;
	Context context;
	private LayoutInflater mInflater;
	
	/**
	 * список изображений с описанием
	 */
	Vector<Integer> listResImages;
	Vector<String> listStrings;
	Vector<Drawable> listDrawable;

	public ListImageTextAdapter(Context context, TypeAdapter type) {
		this.context = context;
		this.type = type;
		
		mInflater = LayoutInflater.from(context);

		// Only the image list for the chosen type is created and the other stays null, which is
		// why clear checks each list.
		if (type == TypeAdapter.PARE_RESIMG_TEXT)
			listResImages = new Vector<Integer>();
		else 
		if (type == TypeAdapter.PARE_DRAWABLE_TEXT)
			this.listDrawable = new Vector<Drawable>();
		
		listStrings = new Vector<String>();
	}
	
	/**
	 * Добавить в список изображение, и текст
	 * @param resImage - изображение
	 * @param text -  строка текста
	 */
	public void addImageText(int resImage, String text) {
		// Appends to both lists so the image and its text share one index; no change notification
		// is sent here.
		listResImages.add(resImage);
		listStrings.add(text);
	}
	
	/**
	 * Добавить в список изображение, и текст
	 * @param image - изображение
	 * @param text -  строка текста
	 */
	public void addImageText(Drawable image, String text) {
		listDrawable.add(image);
		listStrings.add(text);
	}
	
	public void addText(String text) {
		this.listStrings.add(text);
	}
	
	/**
	 * Обновить изображение на указаном месте
	 * @param image - ресурс изображения
	 * @param pos - на какой вставляем
	 */
	public void setImageDrawable(Drawable image, int pos) {
		// Replaces the drawable at pos without changing the size. Example: [a, b, c, d] with pos 2
		// becomes [a, b, new, c, d], then index 3 is removed, giving [a, b, new, d].
		this.listDrawable.add(pos, image);
		this.listDrawable.remove(pos + 1);
		
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return listStrings.size();
	}

	@Override
	public Object getItem(int position) {
		// The position itself is returned as the item, not the stored text.
		return position;
	}

	public void clear() {
		if (listResImages != null)
			this.listResImages.clear();
		if (listStrings != null)
			this.listStrings.clear();
		if (listDrawable != null)
			this.listDrawable.clear();
		
		this.notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Создать отображение для элемента
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_icon_text, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		
		if (listStrings.size() != 0) {
			holder.text.setText(listStrings.get(position));
			holder.text.setTextSize(Settings.FONT_SIZE_MENU);
			
			if (type == TypeAdapter.PARE_RESIMG_TEXT) {
				int res = listResImages.get(position);
				// A resource id of 0 means no icon, so the icon is hidden; a nonzero id shows it
				// again, which matters because rows are recycled.
				if (res != 0) {
					//Передать картинку
					holder.icon.setVisibility(View.VISIBLE);
					holder.icon.setImageResource(res);
				} else {
					//Убрать её
					holder.icon.setVisibility(View.GONE);
				}
			} else
			if (type == TypeAdapter.PARE_DRAWABLE_TEXT) {
				holder.icon.setImageDrawable( listDrawable.get(position) );
			}  else
			if (type == TypeAdapter.TEXT) {
				// Plain text rows fill the width at a fixed height of 64 pixels and lose the icon.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 64);
				holder.text.setLayoutParams(params);
				
				holder.icon.setVisibility(View.GONE);
				holder.text.setPadding(10, 2, 10, 2);
			}

		}
		return convertView;
	}

	/**
	 * Взять текст в указной строке
	 * @param i - строка
	 * @return текст
	 */
	public String getText(int i) {
		return listStrings.get(i);
	}
}
