/*
 * Acts as a hidden text field for the native game. Its text is transparent and it has no
 * background; the game positions it over its own control and shows it with SetVisible to raise the
 * soft keyboard, and it hears about each edit through GameTextEditorChanged. SetVisible stores the
 * form and control IDs, sets the input type and length filter, then focuses the view, while
 * SetInVisible collapses it to zero size and hides it. The flag stored by SetVisibleFlag takes
 * effect only when ExcuteVisible is called.
 */
package com.tencent.dbdj.baidu.duoku;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class CTextEdit extends EditText {

	/**
	 * Wanted visibility, applied only by ExcuteVisible.
	 */
	boolean m_UIVisible;
	int     m_formUID;	
	int     m_controlUID;
	int     m_type;
	/**
	 * -1 means no length limit.
	 */
	int     m_maxlength;
	int 	m_posX,m_posY;
	int 	m_width,m_height;
	
	Context m_context;
	
	public CTextEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public CTextEdit(Context context) {	
		super(context);

		m_context = context;
		setTextColor(Color.TRANSPARENT);
		setBackgroundDrawable(null);
		
		setVisibility(View.INVISIBLE);
		SetPos(0,0,0,0);
		
		
		// m_TextWatcher is already assigned here, because field initializers run before the rest
		// of the constructor body.
		this.addTextChangedListener(m_TextWatcher);
	    
        this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					setWidgetFocused();
				}
				
				// Returning false lets EditText still handle the touch, so cursor placement and
				// focus work normally.
				return false;
			}
		});

		
		
	}

	public void ExcuteVisible()
	{
		// Only switches between VISIBLE and INVISIBLE; a view that is GONE is left as it is.
		if(m_UIVisible && getVisibility()==View.INVISIBLE)
		{
			setVisibility(View.VISIBLE);
		}
		else if(!m_UIVisible && getVisibility()==View.VISIBLE)
		{
			setVisibility(View.INVISIBLE);
		}
	}
	
	public void SetInVisible()
	{
		SetPos(0,0,0,0);
		setVisibility(View.INVISIBLE);
	}
	
	public void SetPos(int x,int y,int width,int height)
	{
		m_posX = x;
		m_posY = y;
		m_width = width;
		m_height = height;
		
		// The layout params are RelativeLayout ones, so the view is meant to sit in a
		// RelativeLayout, with x and y as its left and top margins.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,height);
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;

		setLayoutParams(layoutParams);
	}
	
	public void SetVisibleFlag(boolean isvisible)
	{
		m_UIVisible = isvisible; 
	}
	
	/**
	 * type is a TEXT_BOX_TYPE; any other value keeps the previous input type.
	 * setContent runs before formid and controlid are stored, so a change event it fires still
	 * sees the old IDs.
	 */
	public void SetVisible(int type, int maxlen, int x, int y, int width, int height, int formid, int controlid, String tst)
	{
		m_type = type;
		
		SetPos(x, y, width, height);
		
		// The text is set under the filters from the previous call; the new length limit applies
		// only to later edits.
		setContent(tst);
		m_maxlength = maxlen;
		
		m_formUID = formid;
		m_controlUID = controlid;
		
		SetTextEditFilter();
		
		switch(m_type)
		{
		case TEXT_BOX_TYPE.TEXT_BOX_NUMBER:
			setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case TEXT_BOX_TYPE.TEXT_BOX_ALL:
			setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		case TEXT_BOX_TYPE.TEXT_BOX_PASSWORD:
			setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			setTransformationMethod(PasswordTransformationMethod.getInstance());
			break;
		}
		
		
		setVisibility(View.VISIBLE);
		
		setFocusable(true);
		// The view must hold focus before showSoftInput, which targets this view.
		requestFocus();
		
		InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(this, 0);
		}
	}
	
	
	/**
	 * sub must not be null. Skipping setText when the text is unchanged avoids firing
	 * afterTextChanged, and so a call into the game, when nothing changed.
	 */
	public void setContent(String sub) {

		String curText = getText().toString();
		if (!sub.equals(curText)) {
			setText(sub);

		}
	}

	// MaxInput limit
	private void SetTextEditFilter()
	{
		InputFilter maxlengthFilter = null;
		// With maxlen 8 the view gets the pass-through filter and a LengthFilter(8); with -1 it
		// gets only the pass-through filter; 0 would block all input.
		if (m_maxlength != -1) {
			maxlengthFilter = new InputFilter.LengthFilter(m_maxlength);
		}

		InputFilter filter = new InputFilter() {

			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Returning source keeps the input unchanged.
				return source;
			}

		};

		InputFilter[] filters;
		if (maxlengthFilter != null) {
			filters = new InputFilter[2];
			filters[0] = filter;
			filters[1] = maxlengthFilter;
		} else {
			filters = new InputFilter[1];
			filters[0] = filter;
		}
		setFilters(filters);
	}
	
	
	TextWatcher m_TextWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

	@Override
		public void afterTextChanged(Editable s) {

			setWidgetTextChanged();
		
		}
	};
	
	public void setWidgetTextChanged() {
		AegisLibControl.lib_instance.GameTextEditorChanged();
	}
	
	public void setWidgetFocused() {
	}

}
