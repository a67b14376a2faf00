/*
 * Builds a TextWatcher that rewrites the field after every edit: it keeps only the digits, lays
 * them over the mask, and writes the result back with the cursor at the end.
 */
package br.com.jaltezo.trabalhador.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input mask: '#' takes a digit, any other character is written in once a digit follows it.
 * "##/####" turns "032024" into "03/2024".
 */
public class Mask {

    public static TextWatcher insert(final String mask, final EditText editText) {
        return new TextWatcher() {
            private boolean updating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText below fires afterTextChanged again; the flag makes that nested call
                // return at once.
                if (updating) return;
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder out = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    // Stopping when the digits run out means a literal is written only when a
                    // digit follows it, so "03" stays "03", not "03/". Digits beyond the mask's
                    // '#' count are dropped: "0320245" gives "03/2024".
                    if (i >= digits.length()) break;
                    out.append(m == '#' ? digits.charAt(i++) : m);
                }
                // Writing only when the text differs ends the loop, and leaves the cursor alone
                // when nothing changed.
                if (!out.toString().equals(s.toString())) {
                    updating = true;
                    editText.setText(out);
                    editText.setSelection(out.length());
                    updating = false;
                }
            }
        };
    }
}
