/*
 * Static helpers that show a brief message, either as a short Snackbar anchored to a given view or
 * as a long Toast.
 */
package br.com.jaltezo.trabalhador.utils;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

public class Alert {

    public static void showAlertDialog(View view, Context context, String msg) {
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    public static void TOAST(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }


}
