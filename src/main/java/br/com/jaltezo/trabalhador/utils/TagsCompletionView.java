package br.com.jaltezo.trabalhador.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Tag field: each token is the tag name, shown as a small grey chip.
 */
public class TagsCompletionView extends TokenCompleteTextView<String> {

    public TagsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(String tag) {
        TextView chip = new TextView(getContext());
        chip.setText(tag);
        chip.setTextColor(Color.BLACK);
        chip.setBackgroundColor(Color.LTGRAY);
        chip.setPadding(16, 4, 16, 4);
        return chip;
    }

    @Override
    protected String defaultObject(String completionText) {
        return completionText;
    }

    /**
     * Public here (protected in the library) so other screens can read the chosen tag names.
     */
    @Override
    public ArrayList<Serializable> getSerializableObjects() {
        return super.getSerializableObjects();
    }
}
