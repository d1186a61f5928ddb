/*
 * Shows synchronisation progress on the activity's progress text, loader and bar views, driven by
 * broadcasts. Any code can call notify with a percentage. The receiver registered in the
 * constructor passes that value to onUpdate, which either shows the views with the value or, for a
 * negative value, hides them all. The receiver stays registered with the activity until detach
 * unregisters it.
 */
package com.dalmeria.reklamist.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.R;

public class SynchronizationProgressHanlder {

  private static final String BROADCAST_PROGRESS_FILTER = "SynchronizationProgressHanlder_BROADCAST_PROGRESS_FILTER";
  private static final String INTENT_PROGRESS_KEY = "SynchronizationProgressHanlder_INTENT_PROGRESS_KEY";

  private final AppActivity mContext;
  private final BroadcastReceiver mProgressReceiver; 
  final TextView mPercentage;
  final View mLoader, mBarBg, mBar;

  public SynchronizationProgressHanlder(AppActivity context){
    mContext = context;

    mPercentage = (TextView) mContext.findViewById(R.id.progress_text);
    mLoader = mContext.findViewById(R.id.progress_loader);
    mBarBg = mContext.findViewById(R.id.progress_bar_bg);
    mBar = mContext.findViewById(R.id.progress_bar);
    mProgressReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // A broadcast without the progress extra reads as -1 and hides the views.
        onUpdate(intent.getIntExtra(INTENT_PROGRESS_KEY, -1));
      }
    };
    mContext.registerReceiver(mProgressReceiver, new IntentFilter(BROADCAST_PROGRESS_FILTER));
  }

  public void detach(){
    try{
      mContext.unregisterReceiver(mProgressReceiver);
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  private void onUpdate(Integer progress){
    // Values above 100 are capped, so the bar never grows wider than its background.
    progress = Math.min(progress, 100);
    if (progress < 0){
      mPercentage.setVisibility(View.GONE);
      mLoader.setVisibility(View.GONE);
      mBarBg.setVisibility(View.GONE);
      mBar.setVisibility(View.GONE);
    } else {
      mLoader.setVisibility(View.VISIBLE);
      mPercentage.setVisibility(View.VISIBLE);
      mPercentage.setText(mContext.getString(R.string.Loading_content) + ": " + progress + "%");
      mBarBg.setVisibility(View.VISIBLE);
      mBar.setVisibility(View.VISIBLE);
      // The bar's width is its share of the background's measured width: 40 percent of 300 pixels
      // gives 120.
      mBar.getLayoutParams().width = mBarBg.getMeasuredWidth() * progress / 100;
    }
  }
  public static void notify(Context context, int progress){
    Intent intent = new Intent(BROADCAST_PROGRESS_FILTER);
    intent.putExtra(INTENT_PROGRESS_KEY, progress);
    context.sendBroadcast(intent);
  }
}
