package com.zalsara.todo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ActLicense extends Activity
  implements View.OnClickListener {

  private Button cmdOk, cmdCancel;

  @Override 
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.license);
    setTitle(Main.title + getResources().getString(R.string.licenseAgreement));

    //---get a reference to the UI elements---
    cmdOk= (Button) findViewById(R.id.buttonOk);
    cmdOk.setOnClickListener(this);
    cmdCancel= (Button) findViewById(R.id.buttonCancel);
    cmdCancel.setOnClickListener(this);
  } 

  //---handle the OK and Cancel buttons---
  public void onClick(View v) {
    if (v == cmdOk) {
      //---the user pressed the OK button---
      Main.licenseAgreed= true;
      Main.main.setSettings();
      setResult(RESULT_OK);
      finish();
    } else if (v == cmdCancel) {
      //---the user pressed the Cancel button---
      Main.licenseAgreed= false;
      Main.main.setSettings();
      setResult(RESULT_CANCELED);
      finish();
    } //if (v == cmdOk)
  } //onClick
} //class ActLicense
