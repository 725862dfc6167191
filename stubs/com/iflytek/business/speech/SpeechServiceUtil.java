// Stand-in for the iFlytek speech service client SpeechServiceUtil: speaking is handed on to the
// platform's android.speech.tts.TextToSpeech, and the start and end of each utterance are reported
// to the SynthesizerListener given to initSynthesizerEngine. The Intent arguments are not used.
package com.iflytek.business.speech;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public class SpeechServiceUtil {

    public interface ISpeechInitListener {
        void onSpeechInit();

        void onSpeechUninit();
    }

    private final TextToSpeech mTts;
    private volatile SynthesizerListener mSynListener;
    private int mUtteranceCount;

    public SpeechServiceUtil(Context context, final ISpeechInitListener listener, Intent intent) {
        mTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    listener.onSpeechInit();
                } else {
                    listener.onSpeechUninit();
                }
            }
        });
        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                try {
                    if (mSynListener != null) {
                        mSynListener.onPlayBeginCallBack();
                    }
                } catch (RemoteException e) {
                    // the listener is local
                }
            }

            @Override
            public void onDone(String utteranceId) {
                completed(0);
            }

            @Override
            public void onError(String utteranceId) {
                completed(TextToSpeech.ERROR);
            }
        });
    }

    /** Keeps the listener for later callbacks; returns 0. */
    public int initSynthesizerEngine(SynthesizerListener listener, Intent intent) {
        mSynListener = listener;
        return 0;
    }

    /** Speaks text, replacing anything queued; returns TextToSpeech.SUCCESS or ERROR. */
    public int speak(String text, Intent intent) {
        return mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speak" + (++mUtteranceCount));
    }

    public boolean isSpeaking() {
        return mTts.isSpeaking();
    }

    public int stopSpeak() {
        return mTts.stop();
    }

    public void destroy() {
        mSynListener = null;
        mTts.shutdown();
    }

    private void completed(int errorCode) {
        try {
            if (mSynListener != null) {
                mSynListener.onPlayCompletedCallBack(errorCode);
            }
        } catch (RemoteException e) {
            // the listener is local
        }
    }
}
