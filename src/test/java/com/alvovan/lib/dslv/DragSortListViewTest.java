/*
 * Checks that a drag-sort list turns a long press and a two-row move into reordering only once the
 * adapter's edit mode and dragging are both on. Then the one gesture gives one drag callback per
 * row crossed and a single drop from first to last position. The drag listener swaps the adapter's
 * list and the test's own list so they stay equal, and the drop listener only refreshes the
 * adapter. shownNames reads the row names in order and tags any row that is not fully opaque.
 */
package com.alvovan.lib.dslv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.adapters.QuestionArrayAdapter;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {

    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final DragSortListView mList = new DragSortListView(mActivity, null);
    /**
     * This is the backing list the drag listener keeps in step with the adapter's; the two are
     * compared at the end.
     */
    private final List<MutableQuestion> mPhotoQuestions = new ArrayList<MutableQuestion>();
    /**
     * This is the callback log, in call order, as "drag from>to" and "drop from>to" strings.
     */
    private final List<String> mCalls = new ArrayList<String>();

    /** A finger held on the first row past the long-press time, moved down two rows and lifted. */
    private void holdFirstRowAndMoveItDownTwoRows() {
        // These are the list's offsets in the window, so the touch coordinates sent to the decor
        // view land inside the list.
        int[] at = new int[2];
        mList.getLocationInWindow(at);
        // The row height is taken from the first child and used as the step for every move.
        int row = mList.getChildAt(0).getHeight();
        // The Y positions are row centres: press in row 0, move into rows 1 and 2, then lift in
        // row 2. With a 40-pixel row that is 20, 60, 100, 100.
        int[] ys = {row / 2, row / 2 + row, row / 2 + 2 * row, row / 2 + 2 * row};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            mActivity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], at[0] + 20, at[1] + ys[i], 0));
            // One second of looper time after each event is longer than the platform's long-press
            // timeout, so the press counts as held before the first move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private String shownNames() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < mList.getChildCount(); i++) {
            names.append(((TextView) mList.getChildAt(i).findViewById(R.id.questionItemName)).getText());
            // A row left translucent by a drag would show up as "(hidden)" in the returned string.
            names.append(mList.getChildAt(i).getAlpha() == 1f ? "" : "(hidden)");
        }
        return names.toString();
    }

    @Test
    public void inEditModeALongPressedRowMovedDownReordersTheQuestionsAndReachesTheDropListener() {
        // the selected photo's questions, shown and reordered as SideLayoutContainer/GameCreatorActivity do
        for (String name : new String[] {"A", "B", "C", "D"}) {
            mPhotoQuestions.add(new MutableQuestion(mActivity.getCacheDir() + "/q" + name));
            mPhotoQuestions.get(mPhotoQuestions.size() - 1).setName(name);
        }
        final QuestionArrayAdapter adapter = new QuestionArrayAdapter(mActivity, mPhotoQuestions);
        mList.setAdapter(adapter);
        // Dragging starts off so the first gesture can show that it does nothing.
        mList.setDragEnabled(false);
        mList.setDragListener(new DragSortListView.DragListener() {
            public void drag(int from, int to) {
                mCalls.add("drag " + from + ">" + to);
                // Each drag step swaps two adjacent positions in both lists. The steps 0>1 then
                // 1>2 carry A from the top to third place, giving BCAD.
                Collections.swap(adapter.getQuestions(), from, to);
                Collections.swap(mPhotoQuestions, from, to);
            }
        });
        mList.setDropListener(new DragSortListView.DropListener() {
            public void drop(int from, int to) {
                mCalls.add("drop " + from + ">" + to);
                // The drop only redraws, because the drag steps have already reordered the data.
                adapter.notifyDataSetChanged();
            }
        });
        FrameLayout root = new FrameLayout(mActivity);
        // A fixed 300x400 list lays out the four rows, so getChildAt reaches every question.
        root.addView(mList, new FrameLayout.LayoutParams(300, 400));
        mActivity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        holdFirstRowAndMoveItDownTwoRows();
        // With dragging disabled there is no callback and the order stays as inserted.
        assertEquals("[]", mCalls.toString());
        assertEquals("ABCD", shownNames());

        // the photo_edit_button turns edit mode and dragging on
        adapter.setEditMode(true);
        mList.setDragEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        holdFirstRowAndMoveItDownTwoRows();
        // Two rows crossed give two drag steps, and the drop reports the whole move from 0 to 2.
        assertEquals("[drag 0>1, drag 1>2, drop 0>2]", mCalls.toString());
        assertEquals("BCAD", shownNames());
        assertEquals(adapter.getQuestions(), mPhotoQuestions);
    }
}
