// Stand-in for the iFlytek speech service client SpeechServiceUtil: speaking is handed on to the
// platform's android.speech.tts.TextToSpeech, and its progress is reported to the
// SynthesizerListener given to initSynthesizerEngine. The Intent arguments are not used.
package com.iflytek.business.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;

public class SpeechServiceUtil {

    public interface ISpeechInitListener {
        void onSpeechInit();

        void onSpeechUninit();
    }

    private final TextToSpeech mTts;
    private volatile SynthesizerListener mSynListener;
    private volatile String mText = "";
    private int mUtteranceCount;

    public SpeechServiceUtil(Context context, final ISpeechInitListener listener, Intent intent) {
        mTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (listener == null) {
                    return;
                }
                if (status == TextToSpeech.SUCCESS) {
                    listener.onSpeechInit();
                } else {
                    listener.onSpeechUninit();
                }
            }
        });
        mTts.setOnUtteranceProgressListener(new ProgressListener());
    }

    /** Keeps the listener for later callbacks; returns 0. */
    public int initSynthesizerEngine(SynthesizerListener listener, Intent intent) {
        mSynListener = listener;
        if (listener != null) {
            try {
                listener.onInit();
            } catch (RemoteException e) {
                // the listener is local, nothing to recover
            }
        }
        return 0;
    }

    /** Speaks text, replacing anything queued; returns TextToSpeech.SUCCESS or ERROR. */
    public int speak(String text, Intent intent) {
        if (text == null) {
            return TextToSpeech.ERROR;
        }
        mText = text;
        String utteranceId = "speak" + (++mUtteranceCount);
        if (Build.VERSION.SDK_INT >= 21) {
            return mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        return mTts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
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

    private class ProgressListener extends UtteranceProgressListener {

        @Override
        public void onStart(String utteranceId) {
            SynthesizerListener l = mSynListener;
            try {
                if (l != null) {
                    l.onPlayBeginCallBack();
                }
            } catch (RemoteException e) {
                // ignored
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

        @Override
        public void onError(String utteranceId, int errorCode) {
            completed(errorCode);
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            SynthesizerListener l = mSynListener;
            try {
                if (l != null) {
                    l.onInterruptedCallback();
                }
            } catch (RemoteException e) {
                // ignored
            }
        }

        @Override
        public void onRangeStart(String utteranceId, int start, int end, int frame) {
            SynthesizerListener l = mSynListener;
            int length = mText.length();
            try {
                if (l != null && length > 0) {
                    l.onProgressCallBack(Math.min(100, end * 100 / length));
                }
            } catch (RemoteException e) {
                // ignored
            }
        }

        private void completed(int errorCode) {
            SynthesizerListener l = mSynListener;
            try {
                if (l != null) {
                    l.onPlayCompletedCallBack(errorCode);
                }
            } catch (RemoteException e) {
                // ignored
            }
        }
    }
}
