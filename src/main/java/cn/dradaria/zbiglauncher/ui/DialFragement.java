/*
 * A phone dial pad shown as a fragment: keypad taps and long presses append characters to a shared
 * StringBuffer, which is mirrored into the DigitsEditText and cleared one character at a time or
 * all at once through the delete icon. The call button reads the buffer, clears it, and then
 * either starts an emergency or normal call intent or, on an empty entry, fills the field back
 * with the last dialled number. That number is stored in the "DialInfo" SharedPreferences. Those
 * reads and writes go through getActivity(), so they need the fragment to be attached.
 */
package cn.dradaria.zbiglauncher.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.R;

public class DialFragement extends Fragment implements View.OnClickListener {
	public static final String DIALINFO = "DialInfo";
	public static final String DIALNUMBER = "DialInfo";
	private Context mContext;
	/**
	 * Display-only mirror of mNumBuf; every edit rewrites its whole text from the buffer rather
	 * than editing it in place.
	 */
	private DigitsEditText mInputNum; //输入的电话号码
	
	private TextView mNum0;
	private TextView mNum1;
	private TextView mNum2;
	private TextView mNum3;
	private TextView mNum4;
	private TextView mNum5;
	private TextView mNum6;
	private TextView mNum7;
	private TextView mNum8;
	private TextView mNum9;
	private TextView mNum_jing;
	private TextView mNum_xing;
    
	/**
	 * Single source of truth for the entered number; all keypad, delete and call paths read or
	 * change this buffer first.
	 */
	private StringBuffer mNumBuf = new StringBuffer();	
	 
	private LinearLayout mCall; 									 
	private ImageView mDelete;
	
	public DialFragement(){
		
	}
	public DialFragement(Context context){
		this.mContext = context;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The field is fed only by the on-screen keys, so the system keyboard is kept hidden.
		activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	// 不显示软件盘
		// Replaces any context passed to the constructor, so the no-argument constructor still
		// ends up with a usable context once attached.
		mContext = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.item_dial_layout, null, false);
		initView(view);
		return view;
	}
		
	@Override
    public void onSaveInstanceState(Bundle outState){	
		
	}
	
	private void initView(View view){
		mInputNum = (DigitsEditText) view.findViewById(R.id.phoneNum);
		// The caret stays hidden until the first character is entered in dialNum.
		mInputNum.setCursorVisible(false);	
		mCall = (LinearLayout) view.findViewById(R.id.call);
		
		mNum1 = (TextView) view.findViewById(R.id.digit1);
		mNum2 = (TextView) view.findViewById(R.id.digit2);
		mNum3 = (TextView) view.findViewById(R.id.digit3);
		mNum4 = (TextView) view.findViewById(R.id.digit4);
		mNum5 = (TextView) view.findViewById(R.id.digit5);
		mNum6 = (TextView) view.findViewById(R.id.digit6);
		mNum7 = (TextView) view.findViewById(R.id.digit7);
		mNum8 = (TextView) view.findViewById(R.id.digit8);
		mNum9 = (TextView) view.findViewById(R.id.digit9);
		mNum0 = (TextView) view.findViewById(R.id.digit0);
		mNum_xing = (TextView) view.findViewById(R.id.xing);
        mNum_jing = (TextView) view.findViewById(R.id.jing);		
		mDelete = (ImageView) view.findViewById(R.id.delete);
		
		mCall.setOnClickListener(this);
		mNum1.setOnClickListener(this);
		mNum2.setOnClickListener(this);
		mNum3.setOnClickListener(this);
		mNum4.setOnClickListener(this);
		mNum5.setOnClickListener(this);
		mNum6.setOnClickListener(this);
		mNum7.setOnClickListener(this);
		mNum8.setOnClickListener(this);
		mNum9.setOnClickListener(this);
		mNum0.setOnClickListener(this);
		mNum_xing.setOnClickListener(this);
		mNum_jing.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		mDelete.setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Clearing the whole entry and hiding the delete icon leaves the same
						// state as a freshly built view.
						mNumBuf.delete(
								0, mNumBuf.length());
						mInputNum.setText(mNumBuf.toString());
						mInputNum.setCursorVisible(false);
						mInputNum.setSelection(
								mNumBuf.toString().length());
						mDelete.setVisibility(View.GONE);
						return true;
					}
				});
		
		mNum_xing.setOnLongClickListener(
				new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						// Once digits exist, a long press on * appends ',' (Android's pause
						// character in dial strings) instead of '*'. Returning true consumes the
						// press, so the ordinary click does not add another '*'.
						if (mNumBuf.length() > 0)
							dialNum(',');
						else 
							dialNum('*');
						return true;
					}
				});
		
		mNum_jing.setOnLongClickListener(
				new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						// Likewise ';' is Android's wait character; on an empty entry a long press
						// just enters '#'.
						if (mNumBuf.length() > 0)
							dialNum(';');
						else 
							dialNum('#');
						return true;
					}
				});
		mNum0.setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Long-pressing 0 enters '+' for international prefixes; the consumed
						// event keeps the '0' click from also firing.
						dialNum('+');
						return true;
					}
				});
	} 
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.delete:
			deleteNum();
			break;
			
		case R.id.call:
			call();
			break;
			
		case R.id.digit1:
			dialNum('1');
			break;
			
		case R.id.digit2:
			dialNum('2');
			break;
			
		case R.id.digit3:
			dialNum('3');
			break;
			
		case R.id.digit4:
			dialNum('4');
			break;
			
		case R.id.digit5:
			dialNum('5');
			break;
			
		case R.id.digit6:
			dialNum('6');
			break;
			
		case R.id.digit7:
			dialNum('7');
			break;
			
		case R.id.digit8:
			dialNum('8');
			break;
			
		case R.id.digit9:
			dialNum('9');
			break;
			
		case R.id.xing:
			dialNum('*');
			break;
			
		case R.id.digit0:
			dialNum('0');
			break;
			
		case R.id.jing:
			dialNum('#');
			break;
		}
			
	}
	
	/**
	 * Setting the selection to the buffer length keeps the caret after the last character, e.g.
	 * after "12" then '3' the caret sits at index 3.
	 */
	private void dialNum(char num){
		mNumBuf.append(num);
		if(mNumBuf.length() > 0){
			mDelete.setVisibility(View.VISIBLE);
		}
		mInputNum.setText(mNumBuf.toString());	 
		mInputNum.setCursorVisible(true);
		mInputNum.setSelection(mNumBuf.toString().length());
	}
	
	/**
	 * Removes only the last character. For "12": length 2, so "2" is cut, leaving "1", and the
	 * icon stays. For "1": length-1 is 0, so the field empties and the icon is hidden.
	 */
	private void deleteNum(){
		int length = mNumBuf.length();
		if(length <= 0){	// 无字符，倒删除无效
			mInputNum.setCursorVisible(false);	
		}else{
			mInputNum.setCursorVisible(true);
		    mNumBuf.delete(length - 1, length);
		    mInputNum.setText(mNumBuf.toString());
		    mInputNum.setSelection(mNumBuf.toString().length());
		    if(length - 1 <= 0){
		    	mDelete.setVisibility(View.GONE);
		    }
		}
	}
	
	private void call(){
		String num = mNumBuf.toString();
		
		// The buffer and field are cleared before any branch runs, so the dial pad is empty
		// whether or not a call is placed.
		mNumBuf.delete(0,mNumBuf.length());
		mInputNum.setText(mNumBuf.toString());
		mDelete.setVisibility(View.GONE);
		// Emergency numbers get their own action, and the number is saved before the activity
		// starts.
		if (PhoneNumberUtils.isEmergencyNumber(num)) {
			Intent it = new Intent("android.intent.action.CALL_EMERGENCY");
	        it.setData(Uri.fromParts("tel", num, null));
	        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        
	        //保存上次拨打的号码
	        writeToSharedPreference(DIALNUMBER,num);
			mContext.startActivity(it);
			return;
		}
		if(PhoneNumberUtils.isGlobalPhoneNumber(num)){	
		    Intent it = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", num, null));
			//保存上次拨打的号码
		    writeToSharedPreference(DIALNUMBER,num);
		    mContext.startActivity(it);
		    return;
		}		
			
		// An empty call press does not dial; it puts the last saved number back into the field,
		// e.g. after "12345" was dialled earlier. A second press then calls it.
		if(num.isEmpty()){	
			String num_bk = readFromSharedPreference(DIALNUMBER);
			if(num_bk != null)	{
				mNumBuf.append(num_bk);
				mInputNum.setText(mNumBuf.toString());
				mDelete.setVisibility(View.VISIBLE);
			}else{
				Toast.makeText(mContext,R.string.null_phone_num,Toast.LENGTH_SHORT).show();
			}
		}else{	
		    // Anything that is neither empty nor a global phone number is still sent as an
		    // ACTION_CALL.
		    Intent it = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", num, null));
			//保存上次拨打的号码
		    writeToSharedPreference(DIALNUMBER,num);
			mContext.startActivity(it);
		}
	}
	
	private void writeToSharedPreference(String key,String value){
		 SharedPreferences sharedFile = getActivity().getSharedPreferences(DIALINFO,Context.MODE_PRIVATE);  
	     // commit() writes synchronously, so the saved number is on disk before the call activity
	     // is started.
	     sharedFile.edit().putString(key,value).commit();
	}
	
	private String readFromSharedPreference(String key){
		 SharedPreferences sharedFile = getActivity().getSharedPreferences(DIALINFO,Context.MODE_PRIVATE);  
		 return sharedFile.getString(key,null);
	}
	
	/**
	 * Looks up contacts through the phone filter URI. It returns the display name of the first
	 * match, or the number itself when nothing matches.
	 */
	private String getPeopleNameFromPerson(String num,Context context)
    { 
    	String strPeopleName = null;
    	 
    	if(num == null || num == "")
    		return null;
    	
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Uri uri_Person = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, num);
        
        //这里也可以换成Phone.CONTENT_URI
        Cursor cursor = context.getContentResolver().query(uri_Person, projection, null, null, null);
        if(cursor.moveToFirst()){
        	int index_PeopleName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);  	    
        	strPeopleName = cursor.getString(index_PeopleName);          
        }else
        	strPeopleName = num;
        
	    cursor.close(); 
	    return   strPeopleName;
    }
   
}
