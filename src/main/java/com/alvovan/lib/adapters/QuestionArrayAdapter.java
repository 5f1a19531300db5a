/*
 * List rows for the questions of a photo. The public constructor copies the caller's list into an
 * ArrayList, and the private one hands that same list to ArrayAdapter and to mQuestions, so
 * changes made through the adapter are what getQuestions returns. Edit mode shows each row's
 * delete button, and a click asks the parent DragSortListView to remove that position.
 */
package com.alvovan.lib.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.dslv.DragSortListView;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the questions of the selected photo (shape image and name); in edit mode each row has a delete button.
 * It keeps its own copy of the list: the game creator changes the photo's list itself on drag and delete.
 */
public class QuestionArrayAdapter extends ArrayAdapter<MutableQuestion> {

    private final List<MutableQuestion> mQuestions;
    private boolean mEditMode;

    public QuestionArrayAdapter(Context context, List<MutableQuestion> questions) {
        this(context, new ArrayList<MutableQuestion>(questions));
    }

    private QuestionArrayAdapter(Context context, ArrayList<MutableQuestion> questions) {
        super(context, R.layout.question_list_item, questions);
        mQuestions = questions;
    }

    public List<MutableQuestion> getQuestions() {
        return mQuestions;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        // Redrawing the rows shows or hides every delete button at once.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.question_list_item, parent, false);
        MutableQuestion question = getItem(position);

        TextView name = (TextView) row.findViewById(R.id.questionItemName);
        // An unnamed question gets the numbered name resource with its 1-based position; the row
        // at position 2 gets the argument 3.
        name.setText(TextUtils.isEmpty(question.getName())
                ? getContext().getString(R.string.question_item_name, position + 1) : question.getName());

        ImageView shape = (ImageView) row.findViewById(R.id.questionItemShape);
        if (question.getShapeImagePath() != null) {
            ImageManager.getInstance().loadImage("file://" + question.getShapeImagePath(), shape);
        } else {
            // Recycled rows may still show the previous question's shape, so it is cleared when
            // there is no path.
            shape.setImageDrawable(null);
        }

        View delete = row.findViewById(R.id.questionItemDelete);
        delete.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        // The listener is set again on each bind so it captures this row's current position; the
        // parent is expected to be a DragSortListView.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DragSortListView) parent).removeItem(position);
            }
        });
        return row;
    }
}
