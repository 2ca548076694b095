package com.fc2.blog9.fgctaskx;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment
{
    private String title;
    private String buttonText;
    private String message;

    /**
     * Resource ids are resolved into strings here. The dialog is rebuilt from these stored strings
     * rather than from the ids.
     */
    public static MessageDialogFragment newInstanceFromResources(Context context, int titleId, int buttonId,
                                                                 int messageId) {
        String title = context.getString(titleId);
        String buttonString = context.getString(buttonId);
        String messageString = context.getString(messageId);
        return newInstance(title, buttonString, messageString);
    }

    public static MessageDialogFragment newInstanceWithMessage(Context context, int titleId, int buttonId,
                                                               CharSequence message) {
        String title = context.getString(titleId);
        String buttonString = context.getString(buttonId);
        String messageString = message.toString();
        return newInstance(title, buttonString, messageString);
    }

    /**
     * None of the three values may be null, because toString() is called on each of them.
     */
    public static MessageDialogFragment newInstance(CharSequence title, CharSequence button, CharSequence message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("TITLE", title.toString());
        args.putString("BUTTON", button.toString());
        args.putString("MSG", message.toString());
        fragment.j1(args);
        return fragment;
    }

    @Override
    public void d0(Bundle savedInstanceState) {
        super.d0(savedInstanceState);
        // Without arguments the title, button text and message stay null.
        if (p() != null) {
            title = p().getString("TITLE");
            buttonText = p().getString("BUTTON");
            message = p().getString("MSG");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(k());
        Log.d("FGCTaskX", "onCreateDialog" + title + message);
        builder.n(title);
        builder.g(message);
        builder.k(buttonText, null);
        return builder.a();
    }


}    // end of class
