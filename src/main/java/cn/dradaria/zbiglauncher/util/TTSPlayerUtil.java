/*
 * Static entry points that forward speak and stop requests to the TtsService singleton, creating
 * it on first use from the given context.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.Context;

public class TTSPlayerUtil {
    public static void ssTtsPlay(Context context, String text) {
        // getInstance throws when no singleton exists yet and context is null; that exception is
        // outside the try block.
        TtsService instance = TtsService.getInstance(context);
        if (instance != null) {
            try {
                instance.speak(text);
            } catch (Exception e) {
                // Errors from the speech service are printed and not passed to the caller.
                e.printStackTrace();
            }
        }
    }

    public static void ssTtsStop(Context context) {
        TtsService instance = TtsService.getInstance(context);
        if (instance != null) {
            try {
                instance.stopSpeak();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
