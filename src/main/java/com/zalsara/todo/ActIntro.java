package com.zalsara.todo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

/* 
 * Display at start of application.
 * Also used to show application version.
 */
public class ActIntro extends Activity {
  private Activity context;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PackageManager pkgManager;
    PackageInfo pkgInfo;
    TextView txt;
    Intent intent;
    boolean showInfo;
    long splashtime=1000;  //milliseconds to wait for splash screen
    
    context= this;

    //---check if invoked to just show info---
    showInfo= false;
    intent= getIntent();
    if (intent != null) {
      // An ACTION_VIEW intent, as sent from the help menu, means show version info only, with no
      // splash timer.
      if (Intent.ACTION_VIEW.equals(intent.getAction())) { 
        showInfo= true;
      }
    }
    setTitle(Main.title + 
             getResources().getString(showInfo ? 
               R.string.info : R.string.intro));
    setContentView(R.layout.intro);

    //---display the version number---
    pkgManager= getPackageManager();
    try {
      pkgInfo= pkgManager.getPackageInfo(getPackageName(), 
       PackageManager.GET_META_DATA);
      txt= (TextView) findViewById(R.id.textVersion);
      // Shows the name, then versionName and versionCode, e.g. "1.2-5".
      txt.setText(Main.res.getString(R.string.app_name) + " " +
                  pkgInfo.versionName + "-" + pkgInfo.versionCode);
    } catch (Throwable e) {
      Log.e("gbaTodoA", e.toString());
    } //catch

    if (!showInfo) {
      //---show the screen for a few seconds---
      Message msg= new Message();
      // After splashtime (1000 ms) splashHandler leaves the splash screen.
      splashHandler.sendMessageDelayed(msg, splashtime);
    } //if (!showInfo)
  } //onCreate

  @Override 
  protected void onActivityResult(int requestCode, 
                                  int resultCode, 
                                  Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Intent intent;

    // The result code is ignored; Main.licenseAgreed set by ActLicense decides. The intro finishes
    // either way, so declining ends here.
    if (Main.licenseAgreed) {
      intent= new Intent();
      intent.setClassName(context, "com.zalsara.todo.ActMain");
      startActivity(intent);
    }
    context.finish();
  } //onActivityResult

  @Override
  protected void onDestroy() {
    // a splash left (back, rotation) before its time opens nothing
    splashHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  } //onDestroy

  /**
   * Initialised at construction, before onCreate, so it is ready when the delayed message is sent.
   */
  private Handler splashHandler= new Handler() {
    @Override
    public void handleMessage(Message msg) {
      Intent intent;

      //---exit from the Intro splash screen---
      intent= new Intent();
      if (Main.licenseAgreed) {
        intent.setClassName(context, "com.zalsara.todo.ActMain");
        startActivity(intent);
        context.finish();
      } else {
        intent.setClassName(context, "com.zalsara.todo.ActLicense");
        // Started for a result so onActivityResult can go on to ActMain once the license is
        // accepted.
        startActivityForResult(intent, 0);
      } //if (Main.licenseAgreed)
      super.handleMessage(msg);
    } //handleMessage
  }; //Handler
} //class ActIntro
