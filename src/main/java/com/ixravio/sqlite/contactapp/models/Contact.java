/*
 * Holds one contact record as 21 String fields and lets Android pass it between components as a
 * Parcelable. Values come in through the long constructor or the setters and go out through the
 * getters. For transport, writeToParcel flattens the fields in a fixed order, and the Parcel
 * constructor reads them back in that same order. CREATOR is the hook the framework calls to
 * rebuild a Contact, or an array of them, on the receiving side. toString prints every field,
 * which helps when logging a record.
 */
package com.ixravio.sqlite.contactapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact implements Parcelable {
    /**
     * Every field is a String, and any of them may be null: Parcel.writeString accepts null and
     * readString returns null for it, so a null survives the round trip unchanged.
     */
    private String name;
    private String phonenumber;
    private String profileImage;
    private String usersPhoneSms1;
    private String usersPhoneSms2;
    private String usersPhoneSms3;
    private String usersPhoneCall1;
    private String usersPhoneCall2;
    private String usersPhoneCall3;
    private String textAlarmMAX;
    private String textAlarmOiler;
    private String textAlarmSludo;
    private String textAlarmOK;
    private String devices;
    private String smsorcall;
    private String autoReportTime;
    private String currentStatus;
    private String countryCode;
    private String lastTimeUpdated;
    private String inputLogic;
    private String inputDelay;



    /**
     * All 21 parameters are Strings taken by position, so the compiler cannot catch two swapped
     * arguments. Callers must pass values in exactly this order, which matches the field order.
     */
    public Contact(String name,
                   String phonenumber,
                   String profileImage,
                   String usersPhoneSms1,
                   String usersPhoneSms2,
                   String usersPhoneSms3,
                   String usersPhoneCall1,
                   String usersPhoneCall2,
                   String usersPhoneCall3,
                   String textAlarmMAX,
                   String textAlarmOiler,
                   String textAlarmSludo,
                   String textAlarmOK,
                   String devices,
                   String smsorcall,
                   String autoReportTime,
                   String currentStatus,
                   String countryCode,
                   String lastTimeUpdated,
                   String inputLogic, String inputDelay) {
        // The constructor does no validation or trimming, so null or empty values are stored
        // exactly as passed.
        this.name = name;
        this.phonenumber = phonenumber;
        this.profileImage = profileImage;
        this.usersPhoneSms1 = usersPhoneSms1;
        this.usersPhoneSms2 = usersPhoneSms2;
        this.usersPhoneSms3 = usersPhoneSms3;
        this.usersPhoneCall1 = usersPhoneCall1;
        this.usersPhoneCall2 = usersPhoneCall2;
        this.usersPhoneCall3 = usersPhoneCall3;
        this.textAlarmMAX = textAlarmMAX;
        this.textAlarmOiler = textAlarmOiler;
        this.textAlarmSludo = textAlarmSludo;
        this.textAlarmOK = textAlarmOK;
        this.devices = devices;
        this.smsorcall = smsorcall;
        this.autoReportTime = autoReportTime;
        this.currentStatus = currentStatus;
        this.countryCode = countryCode;
        this.lastTimeUpdated = lastTimeUpdated;
        this.inputLogic=inputLogic;
        this.inputDelay=inputDelay;


    }

    /**
     * Parcel values are stored one after another with no names, so this constructor must read in
     * exactly the order writeToParcel writes. If a field is added, removed or moved on only one
     * side, every later field shifts. For example, dropping the devices read would put the
     * smsorcall value into devices, and inputDelay would then read past the written data.
     */
    protected Contact(Parcel in) {
        name = in.readString();
        phonenumber = in.readString();
        profileImage = in.readString();
        usersPhoneSms1 = in.readString();
        usersPhoneSms2 = in.readString();
        usersPhoneSms3 = in.readString();
        usersPhoneCall1 = in.readString();
        usersPhoneCall2 = in.readString();
        usersPhoneCall3 = in.readString();
        textAlarmMAX = in.readString();
        textAlarmOiler = in.readString();
        textAlarmSludo = in.readString();
        textAlarmOK = in.readString();
        devices = in.readString();
        smsorcall = in.readString();
        autoReportTime = in.readString();
        currentStatus = in.readString();
        countryCode = in.readString();
        lastTimeUpdated = in.readString();
        inputLogic = in.readString();
        inputDelay = in.readString();
    }

    /**
     * Android finds this field by reflection, so it must stay public, static, final and named
     * CREATOR, or unparceling from an Intent or Bundle fails at runtime.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            // Hands the Parcel to the protected constructor, which consumes exactly the 21 strings
            // written for one Contact.
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            // Returns an array of the requested size filled with nulls; the framework fills it
            // when it unparcels a typed Contact array.
            return new Contact[size];
        }
    };


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }


    public String getUsersPhoneSms1() {
        return usersPhoneSms1;
    }

    public void setUsersPhoneSms1(String usersPhoneSms1) {
        this.usersPhoneSms1 = usersPhoneSms1;
    }

    public String getUsersPhoneSms2() {
        return usersPhoneSms2;
    }

    public void setUsersPhoneSms2(String usersPhoneSms2) {
        this.usersPhoneSms2 = usersPhoneSms2;
    }

    public String getUsersPhoneSms3() {
        return usersPhoneSms3;
    }

    public void setUsersPhoneSms3(String usersPhoneSms3) {
        this.usersPhoneSms3 = usersPhoneSms3;
    }

    public String getUsersPhoneCall1() {
        return usersPhoneCall1;
    }

    public void setUsersPhoneCall1(String usersPhoneCall1) {
        this.usersPhoneCall1 = usersPhoneCall1;
    }

    public String getUsersPhoneCall2() {
        return usersPhoneCall2;
    }

    public void setUsersPhoneCall2(String usersPhoneCall2) {
        this.usersPhoneCall2 = usersPhoneCall2;
    }

    public String getUsersPhoneCall3() {
        return usersPhoneCall3;
    }

    public void setUsersPhoneCall3(String usersPhoneCall3) {
        this.usersPhoneCall3 = usersPhoneCall3;
    }

    public String getTextAlarmMAX() {
        return textAlarmMAX;
    }

    public void setTextAlarmMAX(String textAlarmMAX) {
        this.textAlarmMAX = textAlarmMAX;
    }

    public String getTextAlarmOiler() {
        return textAlarmOiler;
    }

    public void setTextAlarmOiler(String textAlarmOiler) {
        this.textAlarmOiler = textAlarmOiler;
    }

    public String getTextAlarmSludo() {
        return textAlarmSludo;
    }

    public void setTextAlarmSludo(String textAlarmSludo) {
        this.textAlarmSludo = textAlarmSludo;
    }

    public String getTextAlarmOK() {
        return textAlarmOK;
    }

    public void setTextAlarmOK(String textAlarmOK) {
        this.textAlarmOK = textAlarmOK;
    }

    public String getDevices() {
        return devices;
    }

    public void setDevices(String devices) {
        this.devices = devices;
    }

    /**
     * The getter and setter for smsorcall differ in capitalisation (SMSOrCall versus SMSorCall),
     * so callers must use each spelling exactly as declared.
     */
    public String getSMSOrCall() {
        return smsorcall;
    }

    public void setSMSorCall(String smsorcall) {
        this.smsorcall = smsorcall;
    }

    public String getAutoReportTime() {
        return autoReportTime;
    }

    public void setAutoReportTime(String autoReportTime) {
        this.autoReportTime = autoReportTime;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getLastTimeUpdated() {
        return lastTimeUpdated;
    }

    /**
     * The value is kept as a plain String and no date or time format is checked here.
     */
    public void setLastTimeUpdated(String lastTimeUpdated) {
        this.lastTimeUpdated = lastTimeUpdated;
    }

    public String getInputLogic() {
        return inputLogic;
    }

    public void setInputLogic(String inputLogic) {
        this.inputLogic = inputLogic;
    }

    public String getInputDelay() {
        return inputDelay;
    }

    public void setInputDelay(String inputDelay) {
        this.inputDelay = inputDelay;
    }

    @Override
    public String toString() {
        // Builds a single string with each field in single quotes, in declaration order. A null
        // field appears as the text null: a Contact whose name is Ann and whose other fields are
        // null prints as Contact{name='Ann', phonenumber='null', ...} through to
        // inputDelay='null'}.
        return "Contact{" +
                "name='" + name + '\'' +
                ", phonenumber='" + phonenumber + '\'' +
                ", profileImage='" + profileImage + '\'' +
                ", usersPhoneSms1='" + usersPhoneSms1 + '\'' +
                ", usersPhoneSms2='" + usersPhoneSms2 + '\'' +
                ", usersPhoneSms3='" + usersPhoneSms3 + '\'' +
                ", usersPhoneCall1='" + usersPhoneCall1 + '\'' +
                ", usersPhoneCall2='" + usersPhoneCall2 + '\'' +
                ", usersPhoneCall3='" + usersPhoneCall3 + '\'' +
                ", textAlarmMAX='" + textAlarmMAX + '\'' +
                ", textAlarmOiler='" + textAlarmOiler + '\'' +
                ", textAlarmSludo='" + textAlarmSludo + '\'' +
                ", textAlarmOK='" + textAlarmOK + '\'' +
                ", devices='" + devices + '\'' +
                ", smsorcall='" + smsorcall + '\'' +
                ", autoReportTime='" + autoReportTime + '\'' +
                ", currentStatus='" + currentStatus + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", lastTimeUpdated='" + lastTimeUpdated + '\'' +
                ", inputLogic='" + inputLogic + '\'' +
                ", inputDelay='" + inputDelay + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object carries only strings; the CONTENTS_FILE_DESCRIPTOR bit is
        // never set.
        return 0;
    }

    /**
     * The flags argument is ignored, because the same 21 strings are written in every case.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the wire layout that the Parcel constructor reads back. Any
        // change must be made in both places at the same position.
        dest.writeString(name);
        dest.writeString(phonenumber);
        dest.writeString(profileImage);
        dest.writeString(usersPhoneSms1);
        dest.writeString(usersPhoneSms2);
        dest.writeString(usersPhoneSms3);
        dest.writeString(usersPhoneCall1);
        dest.writeString(usersPhoneCall2);
        dest.writeString(usersPhoneCall3);
        dest.writeString(textAlarmMAX);
        dest.writeString(textAlarmOiler);
        dest.writeString(textAlarmSludo);
        dest.writeString(textAlarmOK);
        dest.writeString(devices);
        dest.writeString(smsorcall);
        dest.writeString(autoReportTime);
        dest.writeString(currentStatus);
        dest.writeString(countryCode);
        dest.writeString(lastTimeUpdated);
        // inputLogic and inputDelay are the last two entries on both the write side and the read
        // side. A new field appended after them keeps every earlier position the same.
        dest.writeString(inputLogic);
        dest.writeString(inputDelay);
    }
}
