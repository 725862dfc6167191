/*
 * Holds a message recipient in an EditText. In phone-query mode the number is kept apart from the
 * shown text, which is usually a contact name. After an edit in that mode, or once focus leaves a
 * non-empty field, the text counts as chipped. While chipped, the cursor is held at the end, and
 * any edit that changes its length wipes the field and drops back to edit mode.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class RecipientEditView extends EditText {
	public static final int TYPE_PHONE_QUERY = 0;
	public static final int TYPE_EDIT = 1;
	/**
	 * Returned by getPhoneNum only in phone-query mode; otherwise the trimmed text is the number.
	 */
	String mRecipientPhoneNum = null;
	int mType = TYPE_EDIT;

	public RecipientEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecipientEditView(Context context) {
		super(context);
		init();
	}

	private boolean mIsChiped = false;

	public void setRecipientInfo(int type, String PhoneNum, String recipientName) {
		mType = type;
		mRecipientPhoneNum = PhoneNum;
		// Reset before setText so the change below cannot trigger clear; afterTextChanged then
		// marks it chipped again in query mode.
		mIsChiped = false;

		if (TextUtils.isEmpty(recipientName)) {
			setText(PhoneNum);
		} else {
			setText(recipientName);
		}
	}

	public String getPhoneNum() {
		if (isPhoneQuery()) {
			return mRecipientPhoneNum;
		} else {
			return getText().toString().trim();
		}
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Example: typing one character (before 0, count 1) or deleting one (1, 0) clears
				// a chipped field, while a same-length replacement does not.
				if (length() != 0 && mIsChiped && before != count) {
					clear();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isPhoneQuery()) {
					mIsChiped = true;
				}
				if (0 == s.length()) {
					mIsChiped = false;
				}
			}
		});
	}

	private void clear() {
		setText(null);
		mRecipientPhoneNum = null;
		mType = TYPE_EDIT;
		mIsChiped = false;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused && length() != 0) {
			mIsChiped = true;
		}
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		// Snaps the cursor back to the end whenever a chipped value is tapped elsewhere.
		if (mIsChiped && selStart != length() && length() > 0) {
			setSelection(length());
		}
		super.onSelectionChanged(selStart, selEnd);
	}

	private boolean isPhoneQuery() {
		return mType == TYPE_PHONE_QUERY;
	}
}
