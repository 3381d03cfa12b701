/*
 * Shows FAQ entries, each held as a map whose key is the question and whose value is the answer,
 * in recycled rows. setData swaps in the list that getCount and getView read, and getView binds
 * the question in Roboto Thin and the answer as plain text.
 */
package com.quarotor.events.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarotor.events.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FriendFinderFAQAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater = null;

	/**
	 * Each map is expected to hold a single question-answer pair; getView writes every pair it
	 * finds into the same two views.
	 */
	private List<Map<String, String>> faqsArray = new ArrayList<Map<String, String>>();

    /**
     * Shared between calls and reassigned from the row's tag each time getView runs.
     */
    private ViewHolder mHolder = null;

    private final class ViewHolder {
        TextView question;
        TextView answer;
    }

    public FriendFinderFAQAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	/**
	 * Stores the list reference as given, and a null list makes getCount return 0.
	 */
	public void setData(List<Map<String, String>> details) {
		faqsArray = details;
	}

	@Override
	public int getCount() {
		if(faqsArray == null) {
			return 0;
		} else {
			return faqsArray.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if(faqsArray != null && faqsArray.get(position) != null) {
			return faqsArray.get(position);
		} else {
			return null;
		}
	}

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // check if it is a new view being passed in
        if (convertView == null) {
            // new view being passed in --- inflate it
            mHolder = new ViewHolder();
            // A new row stores its holder as its tag so that a recycled row can find the holder
            // again in the else branch.
            convertView = mInflater.inflate(R.layout.list_row_friend_finder_faq, parent, false);

            // set the view holder
            convertView.setTag(mHolder);
        } else {
            // view already defined, retrieve view holder
            mHolder = (ViewHolder) convertView.getTag();
        }

        mHolder.question = (TextView) convertView.findViewById(R.id.question);
        mHolder.answer = (TextView) convertView.findViewById(R.id.answer);

		// The font is loaded from assets again on every getView call.
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Thin.ttf");

		mHolder.question.setTypeface(tf);

		Map faqData = faqsArray.get(position);
		Iterator questions = faqData.keySet().iterator();

		// Each pair overwrites the text views, so a map with several entries displays only the
		// last one in key-iteration order.
		while(questions.hasNext()) {
			String tempQuestion = (String) questions.next();

			mHolder.question.setText(tempQuestion);

			String tempAnswer = (String) faqData.get(tempQuestion);

			mHolder.answer.setText(tempAnswer);
		}

		return convertView;
	}
}
