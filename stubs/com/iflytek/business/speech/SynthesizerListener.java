// Stand-in for the iFlytek speech service's SynthesizerListener callback interface; here it is a
// plain interface that SpeechServiceUtil calls from android.speech.tts progress events.
package com.iflytek.business.speech;

import android.os.RemoteException;

public interface SynthesizerListener {

    void onInterruptedCallback() throws RemoteException;

    void onProgressCallBack(int progress) throws RemoteException;

    void onPlayCompletedCallBack(int errorCode) throws RemoteException;

    void onPlayBeginCallBack() throws RemoteException;

    void onInit() throws RemoteException;

    /** Base class the app extends to receive the callbacks. */
    abstract class Stub implements SynthesizerListener {
    }
}
