/*
 * Holds the game screen's native overlays: one CTextEdit added to the base layout and an exit
 * confirmation dialog. The constructor publishes itself in viewmanager_instance and replaces the
 * static text edit, so each new instance supersedes the last. The dialog callbacks cast the
 * context to Aegis, so it must be that activity. SetTextEditVisible and SetTextEditInVisible use
 * the text edit without a null check and depend on the constructor having run.
 */
package com.tencent.dbdj.baidu.duoku;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class ViewManager {

	private Context m_context;
	private RelativeLayout m_baselayout;
	
	/**
	 * Static, so all instances share it, and the latest constructor call decides which view it is.
	 */
	private static CTextEdit s_TextEdit;
	
	Dialog m_exitDialog;
	
	public static ViewManager viewmanager_instance = null;
	
	public ViewManager(Context context, RelativeLayout BaseLayout)
	{
		viewmanager_instance = this;
		m_context = context;
		m_baselayout = BaseLayout;
		s_TextEdit = new CTextEdit(m_context);
		
		m_baselayout.addView(s_TextEdit);
		// Built once here and only shown later by callExitDialog, so repeated exit requests reuse
		// the same dialog.
		InitExitDialog();
	}
	
	private void InitExitDialog(){
		LayoutInflater factory = LayoutInflater.from(m_context);  
		final View textEntryView = factory.inflate(R.layout.alert_dialog_exit, null);  
		m_exitDialog = new AlertDialog.Builder(m_context) 
		.setIcon(R.drawable.alert_dialog_icon) 
		.setTitle(R.string.alert_exit_title) 
		.setView(textEntryView) 
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() { 

		// OK calls the activity's onDestroy directly; any context that is not an Aegis makes this
		// cast throw ClassCastException.
		public void onClick(DialogInterface dialog, int whichButton){ 
			((Aegis)m_context).onDestroy();
       }  
		}) 
	
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() { 
		
			// Both Cancel and dismissing with back restore focusability on the game view.
			public void onClick(DialogInterface dialog, int whichButton){ 
				((Aegis)m_context).GetGameView().setFocusable(true);
			} 
		}).setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				((Aegis)m_context).GetGameView().setFocusable(true);
			}}).create(); 	
	}
	
	public void callExitDialog(){
		m_exitDialog.show();
	}
	
	public void ExcuteTextEditVisible()
	{
	    if (s_TextEdit != null)
	   {
	        s_TextEdit.ExcuteVisible();
	    }
	}
		
	public void SetTextEditVisibleFlag(boolean vis)
	{
		if(s_TextEdit!=null)
		{
			s_TextEdit.SetVisibleFlag(vis);
		}
	}
	
	public void SetTextEditVisible(int left, int top, int width, int height, int focsize, int back, int text_type, int limit, String text)
	{
		s_TextEdit.SetVisible(left, top, width, height, focsize, back, text_type, limit, text);
	}
		
	public void SetTextEditInVisible()
	{
		s_TextEdit.SetInVisible();
	}
	
	public String GetTextEditContent()
	{
	    // Returns null instead of text when no edit exists.
	    if (s_TextEdit != null)
		{
	        return String.valueOf(s_TextEdit.getText());
	    }
		return null;
	}
	
	public void QQPay(String PayID,String GameProductName, String PayCount, String gameRoleID)
	{

	}
}
