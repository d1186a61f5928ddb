/*
 * Holds one map pin's position, texts, image addresses and company id, all fixed at construction.
 * The pin image is added later through setPin, which turns a drawable into the descriptor the maps
 * library draws. toRecord returns the title and logo as a record for list display.
 */
package com.dalmeria.reklamist.index;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

public class PinSnippet {
  private final double mLatitude;
  private final double mLongitude;
  private final String mTitle;
  private final String mDescription;
  private final String mPin;
  private final String mLogo;
  private final int mCompanyId;
  /**
   * Stays null until setPin gets a non-null drawable.
   */
  private BitmapDescriptor mPinBinary = null;
  
  public PinSnippet(Context context, double latitude, double longitude, String title, String description, String pin, String logo, int companyID) {
    mLatitude = latitude;
    mLongitude = longitude;
    mTitle = title; 
    mDescription = description;
    mPin = pin;
    mLogo = logo;
    mCompanyId = companyID;
   
  }
  public String getPin(){
    return mPin;
  }
  public void setPin(BitmapDrawable drawable){
    // A null drawable keeps whatever descriptor was set before.
    if (drawable != null){
      mPinBinary = BitmapDescriptorFactory.fromBitmap(drawable.getBitmap());
    }
  }
  public BitmapDescriptor getPinBinary(){
    return mPinBinary;
  }
  public String getLogo() {
    return mLogo;
  }
  public double getLatitude() {
    return mLatitude;
  }
  public double getLongitude() {
    return mLongitude;
  }
  public String getTitle() {
    return mTitle;
  }
  public String getDescription() {
    return mDescription;
  }
  public Record toRecord(){
    return new Record(
      "title", mTitle,
      "icon", new ImageRecord(mLogo, 60, 60, true, "wrap")
    );
  }
  public int getCompanyId(){
    return mCompanyId;
  }
}
