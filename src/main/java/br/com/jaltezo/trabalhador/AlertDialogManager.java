/*
 * Builds and tracks one app-wide dialog at a time in static fields. dialogDetails holds the
 * current Dialog, dialogview holds its inflated content, and passo is a step counter that screens
 * raise and lower as the user moves through multi-step flows. Most show methods inflate a layout,
 * dismiss any dialog already showing, store the new dialog and view, and return the view so
 * callers can wire its buttons. Back presses go to backOptions, which picks an action from the
 * concrete class of the Context and from passo. showAddProduct reuses the dialog already stored,
 * so another show method must run before it.
 */
package br.com.jaltezo.trabalhador;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.financas.Financas;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.utils.CheckBoxTriStates;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;

public class AlertDialogManager {

    /**
     * Current dialog, read by nearly every method. showAlertDialogOk, showAlertDialogOptions,
     * showView and setDialogDetails replace it. It is null until one of them runs, and the null
     * checks in dialogIsShowing, hideDialog and dismissDialog cover that case.
     */
    static Dialog dialogDetails;
    /**
     * Root view of the most recently inflated layout. The key listeners read this field when a key
     * is pressed, so a later inflate changes what an earlier dialog's listener sees.
     */
    static View dialogview;
    /**
     * Step counter that defaults to 0. Only the increment, decrement and set methods and
     * backOptions change it. It can go below 0, because backOptions decrements it at step 0 for
     * NewAtividadeConclusao and Financas.
     */
    static int passo;

    public static void incrementPasso(){
        passo ++;
    }

    public static void decrementPasso(){
        passo --;
    }


    /**
     * Shows a non-cancelable message with one confirm button. btn1 is made INVISIBLE, so it still
     * takes its space, and btn2 is recoloured green and closes the dialog. Unlike
     * showAlertDialogOptions, this method does not call dismissDialog before replacing
     * dialogDetails, and it keeps its view in a local variable instead of dialogview.
     */
    public static void showAlertDialogOk(Context context, String message) {
        View v = LayoutInflater.from(context).inflate(R.layout.alertdialog_cell, null);
        LinearLayout lnlBotoes = v.findViewById(R.id.lnlBotoes);
        lnlBotoes.setVisibility(View.VISIBLE);

        TextView txtMensagem = v.findViewById(R.id.txtMensagem);
        txtMensagem.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        builder.setCancelable(false);

        dialogDetails = builder.create();

        dialogDetails.show();
        // The transparent window background leaves only the inflated layout's own background
        // visible.
        dialogDetails.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Button btn1 = v.findViewById(R.id.btn1);
        btn1.setVisibility(View.INVISIBLE);

        Button btn2 = v.findViewById(R.id.btn2);
        // The cast throws ClassCastException if the layout gives btn2 any background other than a
        // GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) btn2.getBackground();
        drawable.setColor(Color.parseColor("#44af6d"));
        btn2.setTextColor(Color.parseColor("#FFFFFF"));
        btn2.setText("Ok, Entendi");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() releases the window; showDialog() can still bring back the same
                // instance later.
                dialogDetails.dismiss();
            }
        });
    }


    /**
     * Shows a non-cancelable yes/no prompt. option1 controls the NÃO button (btn1) and option2
     * controls the SIM button (btn2); a false flag makes that button INVISIBLE while keeping its
     * space. No click listeners are attached here, so the caller must find btn1 and btn2 in the
     * returned view and react to them. Until it does, the user cannot close the dialog, not even
     * with back.
     */
    public static View showAlertDialogOptions(Context context, boolean option1, boolean option2, String message) {
        dialogview = LayoutInflater.from(context).inflate(R.layout.alertdialog_cell, null);
        LinearLayout lnlBotoes = dialogview.findViewById(R.id.lnlBotoes);
        lnlBotoes.setVisibility(View.VISIBLE);

        TextView txtMensagem = dialogview.findViewById(R.id.txtMensagem);
        txtMensagem.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogview);
        builder.setCancelable(false);

        // Dismissing before create releases the old dialog's window before dialogDetails is
        // overwritten and loses its only reference to it.
        dismissDialog();
        dialogDetails = builder.create();
        dialogDetails.show();
        dialogDetails.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Button btn1 = dialogview.findViewById(R.id.btn1);
        if (option1) {
            btn1.setText("NÃO");
        } else {
            btn1.setVisibility(View.INVISIBLE);
        }

        Button btn2 = dialogview.findViewById(R.id.btn2);
        if (option2) {
            btn2.setText("SIM");
        } else {
            btn2.setVisibility(View.INVISIBLE);
        }

        return dialogview;
    }

    /**
     * Returns the id of the most recently inflated root view, or View.NO_ID if that layout gives
     * its root no id.
     */
    public static int getViewId(Context context) {
        return dialogview.getId();
    }

    /**
     * Re-shows the stored dialog, for example after hideDialog or after showView with show false.
     * It throws NullPointerException if no dialog was ever stored.
     */
    public static void showDialog() {
        dialogDetails.show();
        dialogDetails.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Shows a cancelable, untitled dialog with the given layout and keeps the soft keyboard
     * visible. The Dialog lives only in a local variable, so the hide, dismiss and back helpers
     * act on the previously stored dialog; only dialogview is updated.
     */
    public static void openDialog(Context context, int layout) {
        Dialog dialogDetails = new Dialog(context);
        dialogDetails.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogview = LayoutInflater.from(context).inflate(layout, null);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialogDetails.getWindow().getAttributes());
        dialogDetails.setContentView(dialogview);
        dialogDetails.setCancelable(true);
        dialogDetails.show();
        dialogDetails.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogDetails.getWindow().setAttributes(layoutParams);
        dialogDetails.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Tags the view with 0, which backOptions treats as "step back within the flow" for
     * NewAtividadeConclusao.
     */
    public static View showView(Context context, int layout, boolean show, boolean isCancelable) {
        return showView(context, layout, show, isCancelable, 0);
    }

    /**
     * Builds an untitled dialog anchored bottom-right that resizes for the keyboard, stores it and
     * its view, and returns the view. With show false, the dialog is stored but not displayed, and
     * any current dialog stays on screen. A later showDialog displays the new one, while the old
     * one can no longer be reached through dialogDetails.
     */
    public static View showView(final Context context, int layout, boolean show, final boolean isCancelable, int idViewPager) {

        if(show) {
            dismissDialog();
        }
        dialogDetails = new Dialog(context);
        dialogDetails.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialogDetails.getWindow().getAttributes());
        dialogview = LayoutInflater.from(context).inflate(layout, null);
        // The tag is boxed as an Integer, and backOptions casts it back to int. A 0 there means
        // step back; any other value cancels the dialog.
        dialogview.setTag(idViewPager);
        dialogDetails.setContentView(dialogview);
        dialogDetails.setCancelable(isCancelable);
        dialogDetails.getWindow().setAttributes(layoutParams);
        dialogDetails.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogDetails.getWindow().setGravity(Gravity.END | Gravity.BOTTOM);

        if(show) {
            dialogDetails.show();
            dialogDetails.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Runs when the dialog is cancelled, either by a touch outside when isCancelable is true
        // or by the cancel() calls in backOptions. A dismiss does not trigger it.
        dialogDetails.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showFAB(context);
            }
        });

        // Returning true for every BACK event blocks the default cancel, so back presses go to
        // backOptions instead. Acting only on ACTION_UP means one press, DOWN then UP, runs
        // backOptions once. ENTER hides the keyboard but returns false, so the key still reaches
        // the focused view.
        dialogDetails.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    JaltezoUtils.hideKeyboard(context, dialogview);
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && dialogDetails.isShowing()) {
                        backOptions(context);
                    }
                    return true;
                }

                return false;
            }
        });

        return dialogview;
    }

    /**
     * Chooses the back action by exact activity class, so subclasses fall through to the final
     * branch, and by passo. For example, in PessoaPerfil passo 3 becomes 2 and activities reload
     * with the dialog still open. Passo 4 cancels the dialog, drops to 3 and reloads. Passo 1
     * cancels the dialog and shows the FAB, leaving passo at 1.
     */
    public static void backOptions(Context context) {
        Log.e("LOG", "backOptions");

        if (context.getClass() == PessoaPerfil.class) {
            PessoaPerfil pesPerfil = (PessoaPerfil) context;
            if(passo == 1) {
                dialogDetails.cancel();
                showFAB(context);
            } else if(passo == 4) {
                dialogDetails.cancel();
                decrementPasso();
                pesPerfil.carregaAtividades(null);
            } else {
                decrementPasso();
                pesPerfil.carregaAtividades(null);
            }
        } else if (context.getClass() == NewAtividadeConclusao.class) {
            NewAtividadeConclusao newAtividadeConclusao = (NewAtividadeConclusao) context;
            // At the start of the flow the dialog is cancelled and passo still drops, so 0 becomes
            // -1.
            if(passo <= 0) {
                decrementPasso();
                dialogDetails.cancel();
            } else {
                int getTag = 0;
                // A view with no tag counts as tag 0. A non-Integer tag would make the cast throw
                // ClassCastException.
                if(dialogview.getTag() != null) {
                    getTag = (int) dialogview.getTag();
                }

                if(getTag == 0) {
                    decrementPasso();
                    // dispatchMessage runs the handler's message handling immediately on this
                    // thread, so it sees the already decremented passo before backOptions returns.
                    NewRecursoAux.handChargeRegistros.dispatchMessage(NewRecursoAux.handChargeRegistros.obtainMessage());
                } else {
                    dialogDetails.cancel();
                }
            }
        } else if (context.getClass() == Financas.class) {
            Financas financas = (Financas) context;
            // At passo 0 the dialog is dismissed rather than cancelled, so the cancel listener and
            // its FAB call do not run, and passo ends at -1. Any other step goes back through the
            // same shared handler used above.
            if(passo == 0) {
                decrementPasso();
                dialogDetails.dismiss();
            } else {
                decrementPasso();
                NewRecursoAux.handChargeRegistros.dispatchMessage(NewRecursoAux.handChargeRegistros.obtainMessage());
            }
        } else {
            // Other contexts only hide the dialog, keeping passo and the window so showDialog can
            // bring it back.
            dialogDetails.hide();
        }

    }

    /**
     * Of the contexts checked, only PessoaPerfil gets its floating action button shown. Every
     * other context leaves the screen unchanged.
     */
    public static void showFAB(Context context) {
        if (context.getClass() == PessoaPerfil.class) {
            PessoaPerfil pesPerfil = (PessoaPerfil) context;
            pesPerfil.showFAB();
        } else if (context.getClass() == NewAtividadeConclusao.class) {
            NewAtividadeConclusao newAtividadeConclusao = (NewAtividadeConclusao) context;
        }
    }


    /**
     * Fills the product form for the productivity, storing or commercialization case and shows it
     * in the dialog already stored in dialogDetails. With edit true, jsonObject is an
     * AtividadeProdutos JSON, and its product is looked up by code in the database. Otherwise
     * jsonObject is the Products JSON itself. The caller uses the returned view to read the fields
     * and wire btnCancel and btnConfirm, which get no listeners here.
     */
    public static View showAddProduct(final Context context, final String specific_case, final String jsonObject, final boolean edit, boolean hideCheckBox) {

        Log.e("LOG", "showAddProduct");

        dialogview = LayoutInflater.from(context).inflate(R.layout.dialog_add_produto, null);

        final TextView txtProduct = dialogview.findViewById(R.id.txtProduct);
        final RadioGroup grpTipo = dialogview.findViewById(R.id.grpTipo);
        final RadioButton rdoProdutividade = dialogview.findViewById(R.id.rdoProdutividade);
        final RadioButton rdoProducao = dialogview.findViewById(R.id.rdoProducao);
        LinearLayout lnlOne = dialogview.findViewById(R.id.lnlOne);
        final CheckBoxTriStates chkCampoA = dialogview.findViewById(R.id.chkCampoA);
        final TextInputLayout tilItem1 = dialogview.findViewById(R.id.tilItem1);
        final EditText txtItemA = dialogview.findViewById(R.id.txtItemA);
        final TextView hintItemA = dialogview.findViewById(R.id.hintItemA);
        LinearLayout lnlTwo = dialogview.findViewById(R.id.lnlTwo);
        final CheckBoxTriStates chkCampoB = dialogview.findViewById(R.id.chkCampoB);
        TextInputLayout tilItem2 = dialogview.findViewById(R.id.tilItem2);
        final EditText txtItemB = dialogview.findViewById(R.id.txtItemB);
        final TextView hintItemB = dialogview.findViewById(R.id.hintItemB);
        ListView lv_lavourasrecurso = dialogview.findViewById(R.id.lv_lavourasrecurso);
        Button btnCancel = dialogview.findViewById(R.id.btnCancel);
        Button btnConfirm = dialogview.findViewById(R.id.btnConfirm);

        // This method only ever makes the checkboxes visible, so with hideCheckBox true they keep
        // the visibility set in the layout.
        if(!hideCheckBox) {
            chkCampoA.setVisibility(View.VISIBLE);
            chkCampoB.setVisibility(View.VISIBLE);
        }


        // A null specific_case makes the switch throw NullPointerException. An unknown value
        // matches no case and leaves the layout defaults.
        switch (specific_case) {
            case "productivity":
                rdoProdutividade.setText("Produtividade");
                rdoProducao.setText("Produção");
                tilItem1.setHint("Produtividade");
                lnlTwo.setVisibility(View.GONE);
                break;
            case "storing":
                grpTipo.setVisibility(View.GONE);
                tilItem1.setHint("Quantidade armazenada");
                lnlTwo.setVisibility(View.GONE);
                break;
            case "commercialization":
                rdoProdutividade.setText("Valor unitário");
                rdoProducao.setText("Valor total");
                tilItem1.setHint("Valor em R$");
                tilItem2.setHint("Quantidade Vendida");
                break;
        }

        final Products prod;

        if(edit) {
            AtividadeProdutos atvp = new Gson().fromJson(jsonObject, AtividadeProdutos.class);
            // Takes the first product with a matching codigo. If none matches, get(0) throws
            // IndexOutOfBoundsException.
            prod = Select.from(Products.class).where(Condition.prop("codigo").eq(atvp.getProd_codigo())).list().get(0);
            if(specific_case.equals("storing")) {
                txtItemA.setText(String.valueOf(atvp.getStored_amount()));
                hintItemA.setText(prod.getUnit());
            } else {
                System.out.println("atvp.getAtvp_tipo(): " + atvp.getAtvp_tipo());
                // Any tipo other than exactly PRODUTIVIDADE is treated as production or total
                // value. A null tipo throws NullPointerException.
                if (atvp.getAtvp_tipo().equals("PRODUTIVIDADE")) {
                    rdoProdutividade.setChecked(true);
                    if(specific_case.equals("productivity")) {
                        txtItemA.setText(String.valueOf(atvp.getProductivity()));
                        // The hint follows the radio choice. With unit kg, productivity shows "kg
                        // / ha" and unit value shows "R$ / kg", while production shows "kg" and
                        // total value shows "R$".
                        hintItemA.setText(prod.getUnit() + " / ha");
                    } else if(specific_case.equals("commercialization")) {
                        txtItemA.setText(String.valueOf(atvp.getUnit_value()));
                        hintItemA.setText("R$ / " + prod.getUnit());
                        txtItemB.setText(String.valueOf(atvp.getSold_amount()));
                        hintItemB.setText(prod.getUnit());
                    }
                } else {
                    rdoProducao.setChecked(true);
                    if(specific_case.equals("productivity")) {
                        txtItemA.setText(String.valueOf(atvp.getProductivity()));
                        hintItemA.setText(prod.getUnit());
                    } else if(specific_case.equals("commercialization")) {
                        txtItemA.setText(String.valueOf(atvp.getUnit_value()));
                        hintItemA.setText("R$");
                        txtItemB.setText(String.valueOf(atvp.getSold_amount()));
                        hintItemB.setText(prod.getUnit());
                    }
                }
            }

            // Checkbox states are restored from the saved record in every edit case, storing
            // included.
            chkCampoA.setState(atvp.getAtvp_chkcampoa());
            chkCampoB.setState(atvp.getAtvp_chkcampob());
        } else {
            prod = new Gson().fromJson(jsonObject, Products.class);
            // New entries start on the first radio option with both checkboxes unchecked.
            rdoProdutividade.setChecked(true);
            chkCampoA.setState(Var.UNCHECKED);
            chkCampoB.setState(Var.UNCHECKED);
            switch (specific_case) {
                case "productivity":
                    hintItemA.setText(prod.getUnit() + " / ha");
                    break;
                case "storing":
                    hintItemA.setText(prod.getUnit());
                    break;
                case "commercialization":
                    hintItemA.setText("R$ / " + prod.getUnit());
                    hintItemB.setText(prod.getUnit());
                    break;
            }
        }

        // The listener is registered after the setChecked calls above, so filling the form does
        // not clear txtItemA. Only a later change of the radio choice swaps the hint and unit and
        // empties txtItemA.
        grpTipo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup grp, int checkedId) {
                if(checkedId == R.id.rdoProdutividade) {
                    switch (specific_case) {
                        case "productivity":
                            tilItem1.setHint("Produtividade");
                            hintItemA.setText(prod.getUnit() + " / ha");
                            txtItemA.setText("");
                            break;
                        case "storing":
                            break;
                        case "commercialization":
                            tilItem1.setHint("Valor Unitário");
                            hintItemA.setText("R$ / " + prod.getUnit());
                            txtItemA.setText("");
                            break;
                    }

                } else if(checkedId == R.id.rdoProducao) {
                    switch (specific_case) {
                        case "productivity":
                            tilItem1.setHint("Produção");
                            hintItemA.setText(prod.getUnit());
                            txtItemA.setText("");
                            break;
                        case "storing":
                            break;
                        case "commercialization":
                            tilItem1.setHint("Valor Total");
                            hintItemA.setText("R$");
                            txtItemA.setText("");
                            break;
                    }
                }
            }

        });

        // Sets the second field's unit in every case. For productivity and storing its row was
        // hidden above.
        hintItemB.setText(prod.getUnit());
        txtProduct.setText(prod.getName());

        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // dialogDetails is reused, not recreated, so this throws NullPointerException if no dialog
        // exists yet. Only its content view and key listener are replaced; a cancel listener set
        // by showView stays attached.
        layoutParams.copyFrom(dialogDetails.getWindow().getAttributes());
        dialogDetails.setContentView(dialogview);
        dialogDetails.setCancelable(false);
        dialogDetails.getWindow().setAttributes(layoutParams);
        dialogDetails.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogDetails.getWindow().setGravity(Gravity.END | Gravity.BOTTOM);
        dialogDetails.show();
        dialogDetails.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // BACK hides the dialog instead of cancelling it, which keeps the typed values for
        // showDialog and leaves passo unchanged. This check does not look at the action, so the
        // DOWN event hides the dialog and shows the FAB. The UP event then finds the dialog not
        // showing and only consumes the key.
        dialogDetails.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(dialogDetails.isShowing()) {
                        dialogDetails.hide();
                        if (context.getClass() == PessoaPerfil.class) {
                            PessoaPerfil pesPerfil = (PessoaPerfil) context;
                            pesPerfil.showFAB();
                        } else if (context.getClass() == NewAtividadeConclusao.class) {
                            NewAtividadeConclusao newAtividadeConclusao = (NewAtividadeConclusao) context;
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        return dialogview;
    }

    /**
     * Returns null before anything has been inflated.
     */
    public static View getView() {
        return dialogview;
    }

    public static boolean dialogIsShowing() {
        if (dialogDetails != null) {
            return dialogDetails.isShowing();
        } else {
            return false;
        }
    }

    /**
     * hide keeps the dialog and its view alive for showDialog, whereas dismissDialog releases the
     * window.
     */
    public static void hideDialog() {
        if (dialogDetails != null) {
            if(dialogDetails.isShowing()) {
                dialogDetails.hide();
            }
        }
    }

    public static void dismissDialog() {
        if (dialogDetails != null) {
            if(dialogDetails.isShowing()) {
                dialogDetails.dismiss();
            }
        }
    }

    /**
     * Hides the soft keyboard too, but only when a dialog was actually showing.
     */
    public static void dismissDialog(Context context) {
        if (dialogDetails != null) {
            if(dialogDetails.isShowing()) {
                dialogDetails.dismiss();
                JaltezoUtils.hideKeyboard(context, dialogview);
            }
        }
    }


    public static int getPasso() {
        return passo;
    }

    /**
     * Lets a screen start a flow at a chosen step. For example, after setPasso(1), the first back
     * in PessoaPerfil closes the dialog.
     */
    public static void setPasso(int passo) {
        AlertDialogManager.passo = passo;
    }

    public static Dialog getDialogDetails() {
        return dialogDetails;
    }

    /**
     * Stores an AlertDialog created elsewhere so the show, hide, dismiss and back helpers act on
     * it. The previous dialog is not dismissed.
     */
    public static void setDialogDetails(AlertDialog alertDialog) {
        AlertDialogManager.dialogDetails = alertDialog;
    }
}
