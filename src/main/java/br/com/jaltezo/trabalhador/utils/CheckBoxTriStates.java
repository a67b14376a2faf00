/*
 * A checkbox that keeps its own int state instead of relying on the checked flag, and shows a
 * drawable for it. Each onCheckedChanged event, raised whenever the checked flag flips, advances
 * the state one step. In three-state mode the cycle is unchecked, checked, unknown and back; in
 * two-state mode it alternates between unchecked and checked. setState sets the value and redraws
 * without running the listener, and setTriType only changes the mode for later events.
 */
package br.com.jaltezo.trabalhador.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;

import br.com.jaltezo.trabalhador.R;

public class CheckBoxTriStates extends AppCompatCheckBox
{

    private static final int UNCHECKED = 0;
    private static final int CHECKED = 1;
    /**
     * The third state, shown with ic_checkbox_agnored.
     */
    private static final int UNKNOW = -1;

    private int state;
    private boolean triStates = true;

    public CheckBoxTriStates(Context context)
    {
        super(context);
        init();
    }

    public CheckBoxTriStates(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CheckBoxTriStates(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        state = UNCHECKED;
        triStates = true;
        // Sets the blank-box drawable at once, so the button never shows the default checkbox
        // image.
        updateBtn();

        setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Log.e("LOG", "triStates: " + triStates);
                if(triStates) {
                    switch(state) {
                        case UNCHECKED:
                            state = CHECKED;
                            break;
                        case CHECKED:
                            state = UNKNOW;
                            break;
                        case UNKNOW:
                            state = UNCHECKED;
                            break;
                    }
                }
                else {
                    // This switch has no UNKNOW case, so a box already in unknown stays there
                    // while in two-state mode.
                    switch(state) {
                        case UNCHECKED:
                            state = CHECKED;
                            break;
                        case CHECKED:
                            state = UNCHECKED;
                            break;
                    }
                }
                updateBtn();
            }
        });
    }

    private void updateBtn()
    {
        // Any value other than the three constants, e.g. setState(5), shows the blank box.
        int btnDrawable = R.drawable.ic_checkbox_blank;
        switch(state) {
            case CHECKED:
                btnDrawable = R.drawable.ic_checkbox;
                break;
            case UNCHECKED:
                btnDrawable = R.drawable.ic_checkbox_blank;
                break;
            case UNKNOW:
                btnDrawable = R.drawable.ic_checkbox_agnored;
                break;
        }
        setButtonDrawable(btnDrawable);
    }

    public int getState() {
        return state;
    }

    /**
     * Accepts any int; the listener only advances the three known values.
     */
    public void setState(int state) {
        this.state = state;
        updateBtn();
    }

    public void setTriType(boolean triType){
        // Does not reset or redraw the current state.
        this.triStates = triType;
    }
}
