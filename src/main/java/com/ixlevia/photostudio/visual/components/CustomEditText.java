/*
 * EditText that passes a Back press from the soft keyboard to its Context when that Context
 * implements BackPressListener, consuming the key. Without such a listener it drops focus and lets
 * normal handling go on. It also keeps each TextWatcher added to it.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;

public class CustomEditText extends EditText {
	private BackPressListener listener;
	private ArrayList<TextWatcher> textWatchers = new ArrayList<TextWatcher>();

	public CustomEditText(Context context) {
		super(context);
		initListener();
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListener();
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListener();
	}

	private void initListener() {
		if (getContext() instanceof BackPressListener) {
			listener = (BackPressListener) getContext();
		}
	}
	
	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
		// Keeps a reference to every watcher besides registering it with the widget.
		textWatchers.add(watcher);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-down half acts, so one Back press reaches the listener once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (listener != null) {
				listener.onBackPressed2();
				// Returning true consumes the key before the keyboard sees it.
				return true;
			}

			// With no listener, focus is dropped and the key still goes to the default handling
			// below.
			this.clearFocus();
		}

		return super.onKeyPreIme(keyCode, event);

	}

	public interface BackPressListener {
		void onBackPressed2();
	}
}
