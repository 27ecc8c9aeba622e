/*
 * Shows a help page in a WebView, loading an HTML file from the app's assets folder under a
 * directory named in resources, chosen by the optional "topic" intent extra. Its options menu
 * opens the license and app info screens through intents attached to the items.
 */
package com.zalsara.todo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

/*
 * Show help
 */
public class ActHelp extends Activity {
  //---menu identifiers---
  private static final int MENU_LICENSE= Menu.FIRST;
  private static final int MENU_VERSION= Menu.FIRST + 1;

  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  } 

  @Override
    public void onStart() {
    super.onStart();
    // A new WebView replaces the content each time the activity becomes visible.
    String topic, startPage, helpDir;
    Resources res;

    //---get the requested topic---
    Intent intent= getIntent();
    res= getResources();
    helpDir= res.getString(R.string.helpDir);
    topic= intent.getStringExtra("topic");
    setTitle(Main.title + res.getString(R.string.help));

    //---set the start page---
    if (topic == null) {
      // With no topic the index page opens; topic "ActImport" becomes "ActImport.html".
      topic= "index.html";
    } else {
      topic= topic + ".html";
    }
    startPage= "file:///android_asset/" + helpDir + "/" + topic;

    //---display the topic---
    WebView webView= new WebView(this);
    webView.loadUrl(startPage);
    setContentView(webView);
  } 

  //---creates the menu items---
  @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    //---show the license text...
    Intent intent= new Intent(Intent.ACTION_VIEW);
    // Naming the class as a string means a rename breaks this only at run time.
    intent.setClassName(getBaseContext(), 
     "com.zalsara.todo.ActLicense");
    MenuItem mnuLicense= menu.add(0,
                                           MENU_LICENSE,
                                           0,
                                           R.string.licenseAgreement);
    mnuLicense.setIntent(intent);
    mnuLicense.setIcon(android.R.drawable.ic_menu_help);

    //---show application info---
    intent= new Intent(Intent.ACTION_VIEW);
    intent.setClassName(getBaseContext(), "com.zalsara.todo.ActIntro");
    MenuItem mnuVersion= menu.add(0,
                                           MENU_VERSION,
                                           0,
                                           R.string.info);
    mnuVersion.setIntent(intent);
    mnuVersion.setIcon(android.R.drawable.ic_menu_help);
    return true;
  } //onCreateOptionsMenu
} //class ActHelp
