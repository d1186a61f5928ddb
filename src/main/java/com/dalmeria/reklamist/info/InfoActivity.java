/*
 * Serves the about, terms and help screens from one activity; each screen is built by a method
 * whose name, after its prefix, matches an action string used here. The about and terms screens
 * show text from the settings model with markup tags removed. The about screen also links to the
 * other two screens and offers sharing and rating the store page. The help screen lists FAQ
 * entries whose answers expand and collapse with slide animations, and each entry's open state is
 * kept in its record.
 */
package com.dalmeria.reklamist.info;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.Header;
import com.dalmeria.reklamist.R;
import com.dalmeria.reklamist.models.SettingsModel;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public class InfoActivity extends AppActivity {

  private static final String APP_URL = "https://play.google.com/store/apps/details?id=com.dalmeria.reklamist";

  public void __AboutApplication(){
    setContentView(R.layout.info__about, Header.BACK, Header.NOTHING, R.string.about_app); 
    // The non-greedy pattern removes each tag on its own, so "<b>Hi</b> there" becomes "Hi there"
    // rather than losing the text between tags.
    String description = new SettingsModel(this).getApplicationDescription().replaceAll("\\<.*?>","");
    ((TextView) findViewById(R.id.txt_about)).setText(description);
    onClick(R.id.txt_terms, triggerActionOnClick(InfoActivity.class, "TermsAndConditions"));
    onClick(R.id.txt_help, triggerActionOnClick(InfoActivity.class, "Help"));
    onClick(R.id.txt_share,  new View.OnClickListener() {
      public void onClick(View v) {
        // Lets the user pick an app to send the store link as plain text.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, APP_URL);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.Share_application)));           
      }
    }); 
    onClick(R.id.txt_rate,  new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_URL)));
      }
    });
    
  }
  public void __TermsAndConditions(){
    setContentView(R.layout.info__terms, Header.BACK, Header.NOTHING, R.string.Terms_and_conditions ); 
    ((TextView) findViewById(R.id.txt_terms)).setText(new SettingsModel(this).getTermsAndConditions().replaceAll("\\<.*?>",""));
  }
  public void __Help(){
    setContentView(R.layout.info__help, Header.BACK, Header.NOTHING, R.string.Help);
    RecordSet questions = new FaqModel(this).find(new String[]{"question", "answer"});
    
    new RecordSetAdapter(this, questions, R.layout.info__help_item, R.id.list, false){

      @Override public View each(Record item, Integer index, View view, View group) {
        // The row is drawn from the record's visible flag, so a reused row shows the state of the
        // entry it now displays.
        toggleAnswer(view, !item.isEmpty("visible"));
        return view;
      }

      // Left empty, because taps are handled in onItemClicked.
      @Override public void onClick(Record item, Integer index, View view, View parent) {}

      public void toggleAnswer(View view, boolean show){
        TextView txtQuestion = (TextView) view.findViewById(R.id.txt_question);
        LinearLayout answerLayout = (LinearLayout) view.findViewById(R.id.answer);
        if (show) {
          answerLayout.setVisibility(View.VISIBLE);
          view.setBackgroundColor(Color.parseColor("#F0F0F0"));
          txtQuestion.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
        } else {
          answerLayout.setVisibility(View.GONE);
          view.setBackgroundColor(Color.parseColor("#FFFFFF"));
          txtQuestion.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
        }
      }
      @Override public void onItemClicked(final View view, final Record item) {
        final View answer = view.findViewById(R.id.answer);
        // Collapsing plays the slide-up first and hides the answer only when it ends, so the
        // animation can be seen; expanding shows the answer at once and then slides it down.
        if (!item.isEmpty("visible")){
          final Animation up = InfoActivity.this.inflateAnimation(R.anim.slide_up);
          up.setAnimationListener(new Animation.AnimationListener(){

            @Override public void onAnimationEnd(Animation animation) {
              toggleAnswer(view, false);
            }

            @Override public void onAnimationRepeat(Animation animation) {}

            @Override public void onAnimationStart(Animation animation) {}
            
          });
          // The flag flips before the animation, so a rebind during the animation already draws
          // the entry closed.
          item.put("visible", false);
          // Cancels any slide still running from an earlier tap before starting the new one.
          answer.clearAnimation();
          answer.startAnimation(up);
        } else {
          toggleAnswer(view, true);
          item.put("visible", true);
          answer.clearAnimation();
          answer.startAnimation(InfoActivity.this.inflateAnimation( R.anim.slide_down));
        }
      }
    };
  }
}
