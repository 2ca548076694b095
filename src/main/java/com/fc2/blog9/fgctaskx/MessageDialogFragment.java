/*
 * Builds a one-button alert dialog from a title, a button label and a message. The static
 * factories turn string resource IDs into text through a Context, and all of them finish in
 * newInstance. newInstance stores the three texts as strings in the fragment's arguments Bundle.
 * onCreate copies them back into fields, and onCreateDialog builds the AlertDialog from those
 * fields. Because the texts live in the arguments, a fragment that the framework recreates gets
 * the same text back in onCreate.
 */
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
        // The message may be any CharSequence, but only its toString form reaches the Bundle, so
        // any styling spans are dropped here.
        String messageString = message.toString();
        return newInstance(title, buttonString, messageString);
    }

    public static MessageDialogFragment newInstance(CharSequence title, CharSequence button, CharSequence message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("TITLE", title.toString());
        args.putString("BUTTON", button.toString());
        args.putString("MSG", message.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("TITLE");
            buttonText = getArguments().getString("BUTTON");
            message = getArguments().getString("MSG");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Log.d("FGCTaskX", "onCreateDialog" + title + message);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener means tapping the button only dismisses the dialog.
        builder.setPositiveButton(buttonText, null);
        return builder.create();
    }


}    // end of class
