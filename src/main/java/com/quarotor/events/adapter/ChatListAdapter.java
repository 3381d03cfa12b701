/*
 * Renders each Message of one conversation as a single text bubble, aligned right when its sender
 * id equals the user id given at construction and left otherwise, each side with its own fixed
 * background. Rows are recycled through a ViewHolder kept in the row's tag, so getView inflates
 * chat_item only when the list has no old row to reuse.
 */
package com.quarotor.events.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarotor.events.R;
import com.quarotor.events.model.Message;

import java.util.List;

/**
 * Chat rows for one conversation. Messages sent by userId sit on the right in one colour, the
 * friend's messages on the left in another.
 */
public class ChatListAdapter extends ArrayAdapter<Message> {

    /**
     * Compared with each message's sender id to pick the side; a null user id puts every message
     * on the left.
     */
    private String mUserId;
    private LayoutInflater mInflater = null;

    public ChatListAdapter(Context context, String userId, List<Message> messages) {
        super(context, 0, messages);
        this.mUserId = userId;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.chat_item, parent, false);
            holder = new ViewHolder();
            holder.body = (TextView) convertView.findViewById(R.id.tvBody);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Message message = getItem(position);
        // A message with no sender id counts as the friend's, and the null check keeps equals from
        // being called on null.
        final boolean isMe = message.getFromUserid() != null && message.getFromUserid().equals(mUserId);

        // The cast requires tvBody to sit directly in a LinearLayout in chat_item.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.body.getLayoutParams();
        // Both branches set gravity and background, because a recycled row still carries the
        // previous message's side and colour.
        if (isMe) {
            params.gravity = Gravity.RIGHT;
            holder.body.setBackgroundColor(Color.parseColor("#2E7D32"));
        } else {
            params.gravity = Gravity.LEFT;
            holder.body.setBackgroundColor(Color.parseColor("#424242"));
        }
        holder.body.setLayoutParams(params);
        holder.body.setText(message.getMessage());

        return convertView;
    }

    /**
     * Holds the row's tvBody so that a recycled row skips findViewById.
     */
    private final class ViewHolder {
        TextView body;
    }
}
