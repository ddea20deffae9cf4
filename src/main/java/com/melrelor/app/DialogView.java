/*
 * Shows dialogs and progress indicators that native code asks for, and reports button presses back
 * to native code. Every public method except getProgressVal posts its work with
 * Domain.activity.runOnUiThread, so it can be called from any thread but the dialog appears later.
 * Two static fields hold the current loading dialog and the current progress dialog. The hide and
 * update methods act on whatever the matching show method last created, so that show call must
 * already have run on the UI thread. Buttons report the dialog id and a button index through
 * NativeLibrary.onDialogButtonPressed.
 */
package com.melrelor.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

public final class DialogView {
    /**
     * Two-button variant: the positive button reports index 1 and the neutral button reports index
     * 0. Both callbacks call NativeLibrary directly on the UI thread instead of going through
     * Domain.enqueueNativeCall.
     */
    public static void showDialog(final int dialogId, final String title, final String message, final String trueButtonText, final String falseButtonText) {
        Log.e("TTT","test");
        Domain.activity.runOnUiThread(new Runnable(){
            public void run(){
                AlertDialog alertDialog = new AlertDialog.Builder( Domain.activity).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                // Back presses and taps outside do not close the dialog, so it closes only through
                // one of its buttons.
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, trueButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        NativeLibrary.onDialogButtonPressed(dialogId, 1);
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, falseButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        NativeLibrary.onDialogButtonPressed(dialogId, 0);
                    }
                });

                alertDialog.show();
            }
        });
    }

    /**
     * Single-button variant: the button reports index 0, and the native call is queued with
     * Domain.enqueueNativeCall so it runs on the render thread.
     */
    public static void showDialog(final int dialogId, final String title, final String message, final String okButtonText) {
        Domain.activity.runOnUiThread(new Runnable(){
            public void run(){
                AlertDialog alertDialog = new AlertDialog.Builder( Domain.activity).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, okButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Domain.enqueueNativeCall(new Runnable(){
                            public void run() {
                                NativeLibrary.onDialogButtonPressed(dialogId, 0);
                            }
                        });
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Each showLoadingIndicator call replaces this with a new dialog, and hideLoadingIndicator
     * dismisses only the latest one.
     */
    private static ProgressDialog indeterminateDialog;

    @DependsOnNative
    public static void showLoadingIndicator(final String message) {
        Domain.activity.runOnUiThread(new Runnable(){
            public void run(){
                // The last two arguments make the spinner indeterminate and not cancelable, with
                // an empty title.
                indeterminateDialog = ProgressDialog.show( Domain.activity, "", message, true, false/* cancelable */);
                indeterminateDialog.setCancelable(false);
            }
        });
    }

    @DependsOnNative
    public static void hideLoadingIndicator() {
        Domain.activity.runOnUiThread(new Runnable(){
            public void run(){
                indeterminateDialog.dismiss();
            }
        });
    }

    /**
     * Each showProgressIndicator call creates this dialog anew. getProgressVal returns 0 while it
     * is null.
     */
    private static ProgressDialog progressDialog;

    @DependsOnNative
    public static void showProgressIndicator(final String message, final float initialVal) {
        Domain.activity.runOnUiThread(new Runnable(){
            public void run(){
                progressDialog = new ProgressDialog( Domain.activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setMessage(message);
                progressDialog.setMax(100);
                progressDialog.show();
                // initialVal is on a 0–100 scale and rounded, for example 42.6 becomes 43. It is
                // set once shown: ProgressDialog drops a value set before it has started.
                progressDialog.setProgress(Math.round(initialVal));
            }
        });
    }

    @DependsOnNative
    public static void updateProgressVal(final float val) {
        Domain.activity.runOnUiThread(new Runnable(){
            public void run() {
                // Here val is a 0–1 fraction, unlike initialVal. The value is truncated, not
                // rounded: 0.426 gives (int) 42.6 = 42.
                progressDialog.setProgress((int) (val * 100));
            }
        });
    }

    @DependsOnNative
    public static void hideProgressIndicator() {
        Domain.activity.runOnUiThread(new Runnable(){
            public void run(){
                progressDialog.dismiss();
            }
        });
    }

    @DependsOnNative
    public static int getProgressVal() {
        // This reads the dialog on the calling thread, so a value posted by updateProgressVal may
        // not be applied yet.
        return progressDialog == null ? 0 : progressDialog.getProgress();
    }

}
