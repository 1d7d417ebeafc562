/*
 * A full-screen web page viewer. It reads a URL from the launching intent's KEY_WEBVIEW_URL extra,
 * loads it in a JavaScript-enabled WebView, and keeps every followed link inside that same view. A
 * progress dialog appears whenever a page starts loading and is dismissed when loading finishes.
 * The activity publishes itself in activity_instance on creation.
 */
package com.tencent.dbdj.baidu.duoku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity
{
      private ProgressDialog mProgDlg;
      private WebView mWebView; 
      public static WebViewActivity activity_instance = null; 
      
      @Override
       public void onCreate(Bundle savedInstanceState)
       {
             super.onCreate(savedInstanceState);
             activity_instance = this;
             Intent intent = getIntent();
             // getStringExtra gives null when the extra is absent.
             String getUrl = intent.getStringExtra("KEY_WEBVIEW_URL");
             mWebView = new WebView(this);
               mWebView.getSettings().setJavaScriptEnabled(true);
               // Without a client set, link taps would open an external browser instead of this
               // view.
               mWebView.setWebViewClient(new GameWebViewClient());
               mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
               mWebView.loadUrl(getUrl);			
               setContentView(mWebView);
          }

      @Override
       protected void onDestroy()
       {
             // A dialog still showing from a page load would leak its window.
             if(mProgDlg != null && mProgDlg.isShowing())
                   mProgDlg.dismiss();
             super.onDestroy();
       }

              private class GameWebViewClient extends WebViewClient
              {
                   @Override
                    public boolean shouldOverrideUrlLoading(WebView view,String url) 
                    {
                         // Loading the URL here and returning true keeps navigation inside this
                         // WebView.
                         view.loadUrl(url);
                         return true;
                    }
                   
                  @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon)
                    {
        		      // A new dialog is built only when none is showing, so back-to-back page
        		      // starts reuse the visible dialog rather than stacking several.
        		      if(mProgDlg==null||!mProgDlg.isShowing())
        		      {
        			        mProgDlg = new ProgressDialog(WebViewActivity.this);
        		               mProgDlg.setMessage("正在加载，请稍候。。。");
        		      }
                                 
        		      mProgDlg.show();
                  }
                
                 @Override
                 public void onPageFinished(WebView view, String url) {
                        // Relies on onPageStarted having created the dialog first.
                        mProgDlg.dismiss();
                 }
           }
}
