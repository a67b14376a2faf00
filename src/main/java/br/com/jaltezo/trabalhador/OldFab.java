/*
 * Floating action button for the sheet animation library whose show and hide only toggle
 * visibility.
 */
package br.com.jaltezo.trabalhador;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.gordonwong.materialsheetfab.AnimatedFab;

public class OldFab extends FloatingActionButton implements AnimatedFab {

    public OldFab(Context context) {
        super(context);
    }

    @Override public void show() {
        show(0, 0);
    }

    /**
     * The translation values are ignored and no animation runs.
     */
    @Override public void show(float translationX, float translationY) {
        this.setVisibility(View.VISIBLE);
    }

    @Override public void hide() {
        // INVISIBLE keeps the button's layout space, unlike GONE.
        this.setVisibility(View.INVISIBLE);
    }
}
