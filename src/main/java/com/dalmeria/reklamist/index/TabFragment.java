/*
 * Hosts a catalogue pager in a tab. When its view is created and data is present, it hands the
 * pager, a dots holder and the data to the activity, which sets the pager up along with a message
 * for when there are no new catalogues. The dots holder comes from the caller or, if none was
 * given, from the fragment's own layout.
 */
package com.dalmeria.reklamist.index;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.R;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.RecordSet;

public class TabFragment extends DalmeriaFragment<DalmeriaActivity> {
  
  private RecordSet mData;
  private ViewPager mPager;
  private LinearLayout mDotsHolder;
  
  public TabFragment(RecordSet data, LinearLayout dotsHolder){
    mData = data;
    mDotsHolder = dotsHolder;
  }
  public TabFragment(RecordSet data){
    mData = data;
  }
  /**
   * With no data, onCreateView only inflates the layout and sets up no pager.
   */
  public TabFragment(){}
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    //inflate the view and return it
    View inflatedView = inflater.inflate(R.layout.home__tab_fragment, null);
    mPager = (ViewPager)inflatedView.findViewById(R.id.main_pager);
    if (mDotsHolder == null){
      mDotsHolder = (LinearLayout)inflatedView.findViewById(R.id.tab_dots_holder);
    }
    if (mPager != null && mData != null){
      ((AppActivity)getAppActivity()).setCatalogueViewPager(mDotsHolder, getChildFragmentManager(), mPager, mData, R.string.There_are_no_new_catalogues_to_show);
    }
    return inflatedView;
  }
  
  @Override
  public void onResume(){
    super.onResume();
  }
  
  /** Deinitialises any resources used in the view (and sub-views) prior to their destruction */
  @Override
  public void onDestroyView(){
    super.onDestroyView();
    // The data stays for a later onCreateView, so a view made again fills its pager.
    mPager = null;
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
    // The data is dropped only when the fragment itself is destroyed, unlike the pager reference.
    mData = null;
  }
}
