// Stand-in for the Facebook SDK's WebDialog (app requests): no Facebook web page here, so the
// dialog shows the request's message with a Send button; Send completes with a stand-in request
// id, cancelling completes with an error, as the SDK's dialog did.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Context context, Bundle parameters, final OnCompleteListener listener) {
        super(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView messageView = new TextView(context);
        messageView.setText(parameters.getString("message"));
        layout.addView(messageView);
        Button sendButton = new Button(context);
        sendButton.setText("Send");
        layout.addView(sendButton);
        setContentView(layout);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    Bundle values = new Bundle();
                    // The request id is the current time in milliseconds, not one from Facebook.
                    values.putString("request", String.valueOf(System.currentTimeMillis()));
                    listener.onComplete(values, null);
                }
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    // The SDK reports this as FacebookOperationCanceledException; here it is a
                    // plain FacebookException.
                    listener.onComplete(null, new FacebookException("User canceled the request"));
                }
            }
        });
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Bundle parameters;
        private OnCompleteListener listener;

        /**
         * The session is ignored here; the SDK's builder uses its access token.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.parameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, parameters, listener);
        }
    }
}
