/*
 * Defines the local table of FAQ entries, each holding a question, an answer and an ordering
 * number, sorted by that number ascending.
 */
package com.dalmeria.reklamist.info;

import android.content.Context;

import com.dalmeria.reklamist.AppModel;
import com.dalmeria.studio.data.SQLModel;

public class FaqModel extends AppModel {
  private static final long serialVersionUID = 1L;
  public FaqModel(Context context){  super(context); }
  @Override
  protected SQLModel.Table setTable(){
    String[] columns = {
      "question TEXT",
      "answer TEXT",
      "ordering INTEGER"
    };
    return new SQLModel.Table("faqs", columns, "ordering ASC");
  }
}
