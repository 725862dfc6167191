/*
 * Feedback form. The send button shows a progress bar and runs MyAsyTask, which trims the text and
 * email, checks them with UserFeedback.checkInputValid and submits them only when the check
 * succeeds. The resulting code returns to the main thread as message 1. The handler hides the
 * progress bar, shows the matching toast, clears both fields and finishes the activity. The screen
 * therefore closes after every non-null result, validation errors included, so the user must
 * reopen it to correct input.
 */
package cn.dradaria.zbiglauncher.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.UserFeedback;

public class UserFeedBackActivity extends Activity {

    private EditText user_feedback_content_edit;
    private EditText user_feedback_email_edit;
    private Button send;
    /**
     * Filled by getFeedbackResult on the task's thread just before validation, then passed on to
     * the submission.
     */
    private String userInputContent;
    private String userInputEmail;
    private ProgressBar progress;
    private MyAsyTask myTask;
    /**
     * Only what 1 with a non-null code is handled. A null result would leave the progress bar
     * showing and the screen open.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        int resultCode = (Integer) msg.obj;
                        progress.setVisibility(View.GONE);
                        showResult(resultCode);
                        user_feedback_content_edit.setText("");
                        user_feedback_email_edit.setText("");
                        finish();
                    }
                    break;
            };
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_feedback);
        initView();
    }

    private void initView() {
        user_feedback_content_edit = (EditText) findViewById(R.id.user_feedback_content_edit);
        user_feedback_email_edit = (EditText) findViewById(R.id.user_feedback_email_edit);
        send = (Button) findViewById(R.id.user_feedback_send);
        progress = (ProgressBar) findViewById(R.id.progress);
        send.setOnClickListener(new ActionListener());

    }

    /**
     * Only the send button is wired to this listener; other ids do nothing.
     */
    private class ActionListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.user_feedback_send:
                    sendUserFeedBack();
                    break;
            }
        }
    }

    private void sendUserFeedBack() {
        System.out.println("========");
        progress.setVisibility(View.VISIBLE);
        // A new task is built on every press because an AsyncTask instance can run only once.
        myTask = new MyAsyTask(this, mHandler, progress);
        myTask.execute();
    }

    private void cancelUserFeedBack() {
        this.finish();
    }

    private class MyAsyTask extends AsyncTask<Void, Integer, Integer> {
        private Context context;
        private Handler mHandler;
        private ProgressBar progressBar;

        public MyAsyTask(Context context, Handler mHandler,
                ProgressBar progressBar) {
            super();
            this.context = context;
            this.mHandler = mHandler;
            this.progressBar = progressBar;
        }

        protected Integer doInBackground(Void... arg0) {
            return getFeedbackResult();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread and forwards the code to the activity's handler as message
            // 1.
            Message msg = new Message();
            msg.obj = result;
            msg.what = 1;
            mHandler.sendMessage(msg);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        /**
         * Starts from the validation code and replaces it with the submit code only on
         * MATCH_SUCCESS. An invalid email, for example, returns MATCH_EMAIL_ERROR without any
         * network call. The app's package name and its versionName are sent along with the content
         * and email.
         */
        private int getFeedbackResult() {
            userInputContent = user_feedback_content_edit.getText().toString()
                    .trim();
            userInputEmail = user_feedback_email_edit.getText().toString()
                    .trim();
            int resultCode = UserFeedback.checkInputValid(userInputContent,
                    userInputEmail);
            PackageManager packManager = getPackageManager();
            PackageInfo packInfo = null;
            try {
                packInfo = packManager.getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (resultCode == UserFeedback.MATCH_SUCCESS) {
                resultCode = UserFeedback.submitFeedback(getPackageName(),
                        userInputContent, userInputEmail,
                        packInfo.versionName);
            }
            return resultCode;
        }
    }

    /**
     * Maps each UserFeedback code to its toast; a code with no branch here shows nothing.
     */
    private void showResult(int resultCode) {
        if (resultCode == UserFeedback.SUBMIT_ERROR_NETWORK) {
            Toast.makeText(this, getResources().getString(R.string.SUBMIT_ERROR_NETWORK),
                    Toast.LENGTH_SHORT).show();
        } else if (resultCode == UserFeedback.SUBMIT_ERROR_UNKONW) {
            Toast.makeText(this, getResources().getString(R.string.SUBMIT_ERROR_UNKONW),
                    Toast.LENGTH_SHORT).show();
        } else if (resultCode == UserFeedback.SUBMIT_ERROR_SERVER) {
            Toast.makeText(this, getResources().getString(R.string.SUBMIT_ERROR_SERVER),
                    Toast.LENGTH_SHORT).show();
        } else if (resultCode == UserFeedback.SUBMIT_SUCCESS) {
            Toast.makeText(this, getResources().getString(R.string.SUBMIT_SUCCESS),
                    Toast.LENGTH_SHORT).show();
        } else if (resultCode == UserFeedback.MATCH_CONTENT_ERROR) {
            Toast.makeText(this, getResources().getString(R.string.contentError), Toast.LENGTH_SHORT)
                    .show();
        } else if (resultCode == UserFeedback.MATCH_EMAIL_ERROR) {
            Toast.makeText(this, getResources().getString(R.string.emailError), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the key event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
