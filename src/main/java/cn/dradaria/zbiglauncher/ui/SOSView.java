/*
 * Turns the inflated icon_sos child into an SOS button. A tap vibrates the device, may speak the
 * SOS label, and then reads the saved call and SMS numbers from the SosSettinginfo preferences. If
 * either number is set it opens SosActivity; if both are empty it shows a dialog whose accept
 * button opens SosSetActivity. The public constants are the preference keys and on/off values
 * shared with those screens.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.PackageQueryUtil;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;
import cn.dradaria.zbiglauncher.util.TTSPlayerUtil;

public class SOSView extends LinearLayout {
    public static final String ADDRESS = "addstr";
    public static final String CALL_NUMBER = "call_number";
    public static final String SMS_NUMBER = "sms_number";
    public static final String SMS_TEXT = "sms_text";
    public static final String CALL_OPEN_CHECK = "call_open_check";
    public static final String SMS_OPEN_CHECK = "sms_open_check";
    public static final String DES_OPEN = "des_open";
    public static final String CALL_OPEN = "call_open";
    public static final String SMS_OPEN = "sms_open";
    public static final String ON = "on";
    public static final String OFF = "off";

    /**
     * Name of the private preferences file that readFromSharedPreference reads.
     */
    public static final String SOSSETTING_INFO = "SosSettinginfo";

    private Bitmap bm;
    private Context mContext;
    private TextView tv;
    private ZBiglauncherAlertDialog SOSDialog;

	public SOSView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public SOSView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public SOSView(Context context) {
		super(context);
		mContext = context;
	}
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
	}
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
	}
	
	/**
	 * This runs after the XML children exist, so findViewById can find icon_sos here, while the
	 * constructors are too early.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		LinearLayout sosview = (LinearLayout) findViewById(R.id.icon_sos);
		ImageView image = (ImageView)sosview.findViewById(R.id.image);
		// The cast needs the icon_sos drawable to be a bitmap image; any other drawable type
		// throws ClassCastException.
		BitmapDrawable drawable = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.icon_sos);
		image.setImageBitmap(drawable.getBitmap());
		TextView text = (TextView)sosview.findViewById(R.id.text);
		text.setText(R.string.sos);
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PackageQueryUtil.vibrateDevice(mContext);
				String Call_Number = readFromSharedPreference(CALL_NUMBER);
				String SMS_Number = readFromSharedPreference(SMS_NUMBER);
				if((Call_Number.equals(""))&&(SMS_Number.equals(""))){//判断 如果没有设置 紧急号码或者短信
					// The label is spoken only when both tts_installed and tts_launcher equal 1. A
					// missing value reads as 0, so the tap stays silent.
					if(SharedFileUtil.getIntValue(mContext, "tts_installed", 0) == 1 && SharedFileUtil.getIntValue(mContext, "tts_launcher", 0) == 1)
					{
						TTSPlayerUtil.ssTtsPlay(mContext, mContext.getString(R.string.sos));
					}
					// Keeps the shown dialog so that touching outside it can dismiss it.
					SOSDialog = createCallnubAlert().show();
					SOSDialog.setCanceledOnTouchOutside(true);
				}else{
					//有 直接弹出界面
					if(SharedFileUtil.getIntValue(mContext, "tts_installed", 0) == 1 && SharedFileUtil.getIntValue(mContext, "tts_launcher", 0) == 1)
					{
						TTSPlayerUtil.ssTtsPlay(mContext, mContext.getString(R.string.sos));
					}
					Intent intent = new Intent(SOSView.this.mContext, SosActivity.class);
					mContext.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Builds the prompt but does not show it; the caller calls show. The message is a TextView set
	 * as the dialog's content, padded on the left and bottom.
	 */
	public ZBiglauncherAlertDialog.Builder createCallnubAlert(){
        tv = new TextView(mContext);
        tv.setText(R.string.sos_title_body);
        tv.setTextColor(getResources().getColor(R.color.black));
        tv.setPadding(40, 0, 0, 10);
     
    	ZBiglauncherAlertDialog.Builder builder = new ZBiglauncherAlertDialog.Builder(mContext);
    	builder.setTitle(getResources().getString(R.string.sos_title))
        .setView(tv)  
        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener(){ 
            public void onClick(DialogInterface dialog, int which){
            	Intent intent = new Intent(SOSView.this.mContext, SosSetActivity.class);
                mContext.startActivity(intent); 
            }   
        }).setNegativeButton(R.string.canceled, null);  
    	return builder;
	}

    /**
     * Returns an empty string for a key that was never saved, so the equals checks in the click
     * handler never meet null.
     */
    private String readFromSharedPreference(String key){
        SharedPreferences s = mContext.getSharedPreferences(SOSSETTING_INFO, Context.MODE_PRIVATE);
        return s.getString(key, "");
     }
	   
}
