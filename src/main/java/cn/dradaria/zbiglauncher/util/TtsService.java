/*
 * Lazily created singleton around the iFlytek SpeechServiceUtil. The constructor connects the
 * service; when it reports onSpeechInit, the synthesizer engine is initialised with mSynListener,
 * whose callbacks only log progress and completion. speak passes text with the offline engine
 * type, stopSpeak stops only while something is playing, and clear destroys the service and drops
 * the singleton.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.iflytek.business.speech.SpeechServiceUtil;
import com.iflytek.business.speech.SynthesizerListener;

public class TtsService {

    private static TtsService mInstance;
    private SpeechServiceUtil mSpeechService;
    private static final int SYN_ENGINE_OFFLINE = 0x1001;
    private static final String SPEAK_TEXT_CONTENT = "speak_text_content";

    private TtsService(Context context) {
        Intent intent = new Intent();
        intent.putExtra("service_log_enable", true);
        // The init callback runs later, and mSynListener is already assigned by then because
        // instance field initializers run before the constructor body.
        mSpeechService = new SpeechServiceUtil(context, new SpeechServiceUtil.ISpeechInitListener() {

            @Override
            public void onSpeechUninit() {
            }

            @Override
            public void onSpeechInit() {
                mSpeechService.initSynthesizerEngine(mSynListener, null);
            }
        }, intent);
    }

    public static TtsService getInstance(Context context) {
        if (mInstance == null) {
            synchronized (TtsService.class) {
                if (mInstance == null) {
                    // A context is needed only for the first creation; later calls ignore it, even
                    // when null.
                    if (context == null)
                        throw new RuntimeException("context can not be null");
                    else
                        mInstance = new TtsService(context);
                }
            }
        }
        return mInstance;
    }

    public void speak(String text) {
        Intent mIntentSyn = new Intent();
        // The "type" extra selects the synthesizer engine; SYN_ENGINE_OFFLINE is passed as given.
        mIntentSyn.putExtra("type", SYN_ENGINE_OFFLINE);

        mIntentSyn.putExtra(SPEAK_TEXT_CONTENT, text);
        // Reads back the string stored just above, so newContent is equal to text.
        String newContent = mIntentSyn.getStringExtra(SPEAK_TEXT_CONTENT);
        mSpeechService.speak(newContent, mIntentSyn);
    }

    public void stopSpeak() {
        // stopSpeak is called only while the service reports it is speaking.
        if (mSpeechService.isSpeaking()) {
            mSpeechService.stopSpeak();
        }
    }

    /**
     * After clear the singleton is dropped, so the next getInstance builds a working one.
     */
    public void clear() {
        if (mSpeechService != null) {
            mSpeechService.destroy();
            mSpeechService = null;
        }
        mInstance = null;
    }

    /**
     * Callbacks from the synthesizer: progress and completion are logged, while interruption, play
     * start and init are ignored.
     */
    private SynthesizerListener.Stub mSynListener = new SynthesizerListener.Stub() {

        @Override
        public void onInterruptedCallback() throws RemoteException {
        }

        @Override
        public void onProgressCallBack(int progress) throws RemoteException {
            Log.d("xxx", "onProgressCallBack pos = " + progress);
        }

        @Override
        public void onPlayCompletedCallBack(int errorcode) throws RemoteException {
            Log.d("xxx", "onPlayCompletedCallBack");
        }

        @Override
        public void onPlayBeginCallBack() throws RemoteException {
        }

        @Override
        public void onInit() throws RemoteException {
        }
    };
}
