/*
 * Fills a details dialog from a ContactInfo: the avatar when present, then two text blocks built
 * by appending one labelled line for each field that is set. Personal data goes in the first
 * block; home, work and about data go in the second.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.x19.xlive.GUI;
import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.ContactInfo;

public class ContactInfoDialog extends Dialog {
	public ContactInfoDialog(Context context, ContactInfo info) {
		super(context);
		GUI.setTheme(this);
		setTitle("Contact details: "+info.uin);
		setContentView(R.layout.contact_info);

		ImageView avatar = (ImageView)findViewById(R.id.idImgAvatar);
		TextView 
		  tvInfo1 = (TextView)findViewById(R.id.idTvContactInfo1),
		  tvInfo2 = (TextView)findViewById(R.id.idTvContactInfo2);
		
		if (info.avatar != null)
			avatar.setImageDrawable(info.avatar);

		// String fields are compared with equals, so each must be non-null; an empty string means
		// its line is skipped.
		String infa = "";
		if(!info.nickName.equals(""))
			infa += context.getString(R.string.nick) + ": " + info.nickName + "\n";
		if(!info.firstName.equals("")
		   || !info.lastName.equals(""))
			infa += context.getString(R.string.name) + " " + info.firstName + " " + info.lastName + "\n";
		if(!info.birth.equals(""))
			infa += context.getString(R.string.birth)+" "+ info.birth + "\n";
		// The numeric date is added only when day, month and year are all non-zero, and it can
		// appear alongside the text birth line above; day 5, month 3, year 1990 gives "5/3/1990".
		if(info.birthDay != 0
		   && info.birthMonth != 0
		   && info.birthYear != 0)
			infa += context.getString(R.string.birth)+" "+info.birthDay + "/" + info.birthMonth + "/" + info.birthYear +"\n";
		
		if(info.age != 0)
			infa += context.getString(R.string.age)+" "+ info.age + " \n";
		if(info.gender != 0)
			infa += context.getString(R.string.gender)+" "+Utils.genderToString(context, info.gender) + "\n";
		tvInfo1.setText(infa);
		
		String infa2 = "";
		// Either part alone is enough; a missing one leaves an extra space, so an empty state with
		// city X gives the label, two spaces, then X.
		if(!info.homeCity.equals("")
		   || !info.homeState.equals(""))
		   infa2 += context.getString(R.string.home)+" "+info.homeState + " " + info.homeCity+ "\n";
		
		if(!info.homeAddress.equals(""))
			infa2 += context.getString(R.string.home_address)+" "+info.homeAddress + "\n";
		
		if(!info.workCity.equals("")
		   || !info.workState.equals(""))
			infa2 += context.getString(R.string.work)+" "+info.workState + " " + info.workCity + "\n";
		
		if(!info.workCompany.equals("")
		   || !info.workPosition.equals(""))
			infa2 += context.getString(R.string.company)+" "+info.workCompany + " " + info.workPosition + "\n";
		
		// The about line is last and has no trailing newline.
		if(!info.about.equals(""))
			infa2 += context.getString(R.string.aboutMe)+" "+info.about;
		
		tvInfo2.setText(infa2);
	}
}
