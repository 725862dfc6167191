/*
 * Screen for writing and sending an SMS reply to one number. onCreate reads phoneNumber, name,
 * from and thread_id from the intent extras, titles the screen with the name or else the number,
 * and registers receivers for the send and delivery reports. The send button calls sendSMS1, which
 * checks the number, splits the body into SMS-sized parts and sends each with the same two pending
 * intents, so each part produces its own toast. After a send, the from extra decides whether the
 * message data goes back to the caller as result code 10 or opens MessageShowListActivity; the
 * activity then finishes. onDestroy unregisters both receivers.
 */
package cn.dradaria.zbiglauncher.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.BaseActivity;
import cn.dradaria.zbiglauncher.R;

import java.util.List;

public class MessageRebackActivity extends BaseActivity {
	private EditText smsBodyView;
	private TextView sendMsgView,phoneNumView;
	private String phoneNumber;
	private String thread_id;
	private String smsBody,name,from;
	private Bundle data;
	private Intent intent;
	private SmsManager smsManager;
	private SendBroadcastReceiver receiver;
	private DeliverBroadcast deliverReceiver;	
	private PendingIntent sendPI , deliverPI;
	private Long sentTime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.item_messagereback);
		initView();
		registerBroadcastReceiver();
	}

	private void initView() {
		phoneNumView = (TextView) findViewById(R.id.common_title_headline);
		smsBodyView = (EditText) findViewById(R.id.smsBody);
		sendMsgView = (TextView) findViewById(R.id.sendmsg);	
		
		intent = getIntent();
		data = intent.getExtras(); // 获取intent里面的bundle对象
		if (data != null) {
			phoneNumber = data.getString("phoneNumber"); // 获取Bundle里面的字符串
			name = data.getString("name");
			from =  data.getString("from");
			// An empty or missing name makes the title show the raw number instead.
			if(!TextUtils.isEmpty(name)){
				phoneNumView.setText(name);
			}else{
				phoneNumView.setText(phoneNumber);
			}
			thread_id = data.getString("thread_id"); // 获取Bundle里面的字符串		
		}
		ActionListener actionListener = new ActionListener();
		sendMsgView.setOnClickListener(actionListener);
		
		// back view
		View backView = findViewById(R.id.common_title_go_back_view);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}
	
	/**
	 * Builds one send and one delivery PendingIntent, both with request code 0 and no flags, and
	 * registers a receiver for each action; every part of a message reuses these same two intents.
	 */
	private void registerBroadcastReceiver(){
		/**  broadcast part	 **/
		receiver = new SendBroadcastReceiver();// 注册广播监听函数
		deliverReceiver = new DeliverBroadcast();
		// 注册广播监听函数 for sendSMS
		String SEND_SMS_ACTION = "SEND_SMS_ACTION";
		Intent sendIntent = new Intent(SEND_SMS_ACTION);
		sendPI = PendingIntent.getBroadcast(this, 0, sendIntent, 0);
		registerReceiver(receiver, new IntentFilter(SEND_SMS_ACTION));
		// 注册广播监听函数 for deliverySMS
		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
		Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
		deliverPI = PendingIntent.getBroadcast(this, 0, deliverIntent, 0);
		registerReceiver(deliverReceiver, 
				new IntentFilter(DELIVERED_SMS_ACTION));	
	}
	
	/**
	 * Same send-and-forward flow as sendSMS1, but it neither falls back to the title text nor
	 * checks that the number is valid; an empty body shows the selectContact toast.
	 */
	private void sendSMS() {
		smsManager = SmsManager.getDefault();
		smsBody = smsBodyView.getText().toString().trim();
		if (!TextUtils.isEmpty(smsBody)) {
			// Splits the body into parts that each fit one SMS; for example, a 200-character
			// plain-text body gives two parts, each sent on its own.
			List<String> divideContents = smsManager.divideMessage(smsBody);
			if (divideContents.size() != 0) {
				for (String text : divideContents) {
					smsManager.sendTextMessage(phoneNumber, null, text, sendPI,
							deliverPI);
				}
			}
			// Timestamp in milliseconds since the epoch, taken after all parts have been handed to
			// SmsManager.
			sentTime = System.currentTimeMillis();  //  when it is sent , this is the time of sending
			Intent intent = new Intent();					
			intent.setClass(this, MessageShowListActivity.class);
			Bundle data = new Bundle();  
			data.putString("phoneNumber", phoneNumber);
			data.putString("name", name);
			data.putString("date", sentTime+"");
			data.putString("body", smsBody);
			
			// When from is null nothing is forwarded and the activity stays open. A from value
			// other than the two named ones finishes without a result and without starting
			// anything.
			if(from != null){
				if(from.equals("MessageShowListActivity")){					
					data.putString("flag", "MessageRebackActivityForResult");
					intent.putExtras(data);
					// Result code 10 with the message data in the extras is what the calling
					// MessageShowListActivity receives.
					setResult(10, intent);
				}else if(from.equals("ContactDetailsActivity")){	
					data.putString("flag", "MessageRebackActivity");
					intent.putExtras(data);
					startActivity(intent);
				}
				finish();
			}
		}else {
			Toast.makeText(this, getResources().getString(R.string.selectContact), Toast.LENGTH_SHORT).show();
		}			
	}	
	
	private void sendSMS1() {
		smsBody = smsBodyView.getText().toString().trim();
		smsManager = SmsManager.getDefault();
		// With no number in the extras, the title text is used. That text is the name whenever a
		// name was given; for example, name "Ann" with no number makes the next check fail and
		// shows the invalid-number toast.
		if(TextUtils.isEmpty(phoneNumber)){
			phoneNumber = phoneNumView.getText().toString().trim();
		}
		// Only a number that passes this check reaches the send branch; an empty number fails here
		// too.
		boolean isPhoneNumber = PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber);
		if(isPhoneNumber){ // is phoneNumber	
				if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(smsBody)) {
					List<String> divideContents = smsManager.divideMessage(smsBody);
					if (divideContents.size() != 0) {
						for (String text : divideContents) {
							smsManager.sendTextMessage(phoneNumber, null, text, sendPI,
									deliverPI);
						}
					}
					sentTime = System.currentTimeMillis();  //  when it is sent , this is the time of sending
					Intent intent = new Intent(this, MessageShowListActivity.class);					
					Bundle data = new Bundle();  
					data.putString("phoneNumber", phoneNumber);
					data.putString("name", name);
					data.putString("date", sentTime+"");
					data.putString("body", smsBody);		
					if(from != null){
						if(from.equals("MessageShowListActivity")){					
							data.putString("flag", "MessageRebackActivityForResult");
							intent.putExtras(data);
							setResult(10, intent);
						}else if(from.equals("ContactDetailsActivity")){	
							data.putString("flag", "MessageRebackActivity");
							intent.putExtras(data);
							startActivity(intent);
						}
						finish();
					}				
				}else {
					Toast.makeText(this, getResources().getString(R.string.selectContact), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(this, getResources().getString(R.string.invalidePhoneNumber), Toast.LENGTH_SHORT).show();
			}
	
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so no key reaches default handling; only back does anything,
		// finishing the activity without a result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return true;
	}

	/**
	 * Fires once per sent part with that part's result code. Any code not listed, for example no
	 * service, shows the isSIM message.
	 */
	private class SendBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Toast.makeText(MessageRebackActivity.this, getResources().getString(R.string.success),
						Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Toast.makeText(MessageRebackActivity.this, getResources().getString(R.string.fail),
						Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				Toast.makeText(MessageRebackActivity.this, getResources().getString(R.string.fail),
						Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Toast.makeText(MessageRebackActivity.this, getResources().getString(R.string.fail),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(MessageRebackActivity.this, getResources().getString(R.string.isSIM),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Fires once for each delivery report of each part and shows the same message without looking
	 * at the report.
	 */
	private class DeliverBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Toast.makeText(MessageRebackActivity.this, getResources().getString(R.string.successSend),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the send button is handled; clicks from any other view are ignored.
	 */
	private class ActionListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.sendmsg:
				sendSMS1();
				break;
			default:
				break;
			}
		}
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting each field to null after unregistering stops a second unregister, which would
		// throw.
		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
		if(deliverReceiver != null){
			unregisterReceiver(deliverReceiver);
			deliverReceiver = null;
		}
	}
	

}
