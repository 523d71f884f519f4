/*
 * Holds the profile of a contact or of the user as plain public fields. Instances travel in event
 * maps for ACTION_MY_USER_INFO and ACTION_CONTACT_INFO, go to IMService.saveUserInfo from
 * setUserInfo, and replace a Contact's profile through setContactInfo. A fresh instance has empty
 * strings, zero numbers and a null avatar.
 */
package com.x19.xlive.messenger;

import android.graphics.drawable.Drawable;

public class ContactInfo {
	public String nickName;
	public String uin;
	public String firstName;
	public String lastName;
	public String email;
 	public String homeCity;
	public String homeState;
	public String homePhone;
	public String homeFax;
	public String cellPhone;
	public String homeAddress;
	public String homeCountry;
	public String about;
	public String zipCode;
	public String birthCity;
	public String birthState;
	public String workCity;
	public String workState;
	public String workPhone;
	public String workFax;
	public String workAddress;
	public String workCompany;
	public String workZip;
	public String workDepartment;
	public String workPosition;
	/**
	 * age, gender and the three birth numbers start at 0 both here and after clear.
	 */
	public int age;
	public int gender;
	public String homePage;
	public int birthYear;
	public int birthMonth;	
	public int birthDay;	
	/**
	 * A text field kept alongside birthYear, birthMonth and birthDay; the constructor and clear
	 * reset it on its own.
	 */
	public String birth;
	/**
	 * A separate image from the avatar held directly by Contact.
	 */
	public Drawable avatar;

	/**
	 * Sets every field, so readers of a new instance find no null strings.
	 */
	public ContactInfo() {
		super();
		nickName = "";
		uin = "";
		firstName = "";
		lastName = "";
		email = "";
		homeCity = "";
		homeState = "";
		homePhone = "";
		homeFax = "";
		cellPhone = "";
		homeAddress = "";
		homeCountry = "";
		about = "";
		zipCode = "";
		birthCity = "";
		birthState = "";
		workCity = "";
		workState = "";
		workPhone = "";
		workFax = "";
		workAddress = "";
		workCompany = "";
		workZip = "";
		workDepartment = "";
		workPosition = "";
		age = 0;
		gender = 0;
		homePage = "";
		birthYear = 0;
		birthMonth = 0;
		birthDay = 0;
		birth = "";
		avatar = null;
	}

	/**
	 * Resets the profile but leaves uin, homeCountry, workDepartment and workPosition as they were.
	 */
	public void clear() {
		nickName = "";
		firstName = "";
		lastName = "";
		email = "";
		homeCity = "";
		homeState = "";
		homePhone = "";
		homeFax = "";
		cellPhone = "";
		homeAddress = "";
		about = "";
		zipCode = "";
		birthCity = "";
		birthState = "";
		workCity = "";
		workState = "";
		workPhone = "";
		workFax = "";
		workAddress = "";
		workCompany = "";
		workZip = "";
		age = 0;
		gender = 0;
		birthYear = 0;
		birthMonth = 0;
		birthDay = 0;
		birth = "";
		homePage = "";
		avatar = null;
	}
}
