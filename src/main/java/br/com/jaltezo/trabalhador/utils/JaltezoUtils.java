/*
 * Static helpers for an Android app that keeps activity records, tied to crops, machines and
 * buildings, in a Sugar ORM database, and that builds headers for JSON requests. The central path
 * turns server activity maps into local rows: saveDayActivity, saveCropActivity and
 * saveAnotherActivity each write one AtividadesLavouras row plus its field, link, resource,
 * product and parameter rows, and removeAndSave deletes a stored activity before calling the
 * matching reader. The logged-in Usuario is kept as JSON in shared data; getUser reads it, and
 * addAtualizacaoFromUser, getHeaders and resetSugarORM depend on it. Two static lookup maps,
 * loaded by carregaMapListas, serve saveDayActivity. The rest are view, keyboard, picker, image
 * and app-launch helpers.
 */
package br.com.jaltezo.trabalhador.utils;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import br.com.jaltezo.trabalhador.NewAtividadeAux;
import br.com.jaltezo.trabalhador.auxiliares.Auxiliar;
import br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.Categorias;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.LavourasRecursoAtividade;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.model.Usuario;

import com.google.gson.Gson;
import com.orm.SchemaGenerator;
import com.orm.SugarContext;
import com.orm.SugarDb;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JaltezoUtils {
    /**
     * Subtypes keyed by their codigo, filled by carregaMapListas; it stays null until that runs,
     * and saveDayActivity reads it to find a subtype's specific case and category.
     */
    public static Map<Long, SubTiposAtividades> mapArrSubTiposAtividades;
    /**
     * Categories keyed by codigo; saveDayActivity treats this map being null or empty as the sign
     * that both maps need loading.
     */
    public static Map<Long, Categorias> mapArrCategorias;


    /**
     * Rebuilds both lookup maps from every stored row, replacing the map objects rather than
     * clearing them. When two rows share a codigo, the one listed later wins. The maps only
     * reflect the last call, so rows saved afterwards are missing until it runs again.
     */
    public static void carregaMapListas() {
        Log.e("LOG", "carregaMapListas");
        mapArrSubTiposAtividades = new HashMap<>();
        List<SubTiposAtividades> arrSubTiposAtividades = SubTiposAtividades.listAll(SubTiposAtividades.class);
        for (SubTiposAtividades sub : arrSubTiposAtividades
        ) {
            mapArrSubTiposAtividades.put(sub.getCodigo(), sub);
        }
        mapArrCategorias = new HashMap<>();
        List<Categorias> arrCategorias = Categorias.listAll(Categorias.class);
        for (Categorias cat : arrCategorias
        ) {
            mapArrCategorias.put(cat.getCodigo(), cat);
        }
    }

    /**
     * Builds an SQL fragment that filters payabletype by which labels contain the given text, so a
     * partial name can select several types. The leading '0' keeps the IN list valid when nothing
     * matches: "xyz" gives " and payabletype in ('0') ", while "Compra" matches two labels and
     * gives " and payabletype in ('0','supply_purchase','acquisition') ". An empty name is
     * contained in every label and selects all eleven types. The text is only tested, never
     * inserted, so only the fixed values reach the SQL.
     */
    public static String getCentroCustoByLike(String name) {

        String where = " and payabletype in ('0'";
        // The test is label.contains(name), not the reverse, so "Outras Despesas" matches three
        // labels at once.
        if ("Salários e Encargos".contains(name)) {
            where += ",'employee_expense'";
        }
        if ("Treinamentos e Outras Despesas".contains(name)) {
            where += ",'training'";
        }
        if ("Compra de Insumos".contains(name)) {
            where += ",'supply_purchase'";
        }
        if ("Compra ou Venda de Máquinas".contains(name)) {
            where += ",'acquisition'";
        }
        if ("Manutenção e Outras Despesas".contains(name)) {
            where += ",'maintenance'";
        }
        if ("Construção ou Liquidação de Instalações".contains(name)) {
            where += ",'building_acquisition'";
        }
        if ("Reparos e Outras Despesas".contains(name)) {
            where += ",'building_maintenance'";
        }
        if ("Venda de Produtos".contains(name)) {
            where += ",'crop_sale'";
        }
        if ("Transação Financeira da Compra e Venda de Animais".contains(name)) {
            where += ",'herd_sale'";
        }
        if ("Outras Transações Financeiras".contains(name)) {
            where += ",'other_expense'";
        }
        if ("Transações Financeiras de Outros Recursos".contains(name)) {
            where += ",'other_resource_expense'";
        }
        // fecha os parenteses
        where += ") ";
        return where;
    }

    /**
     * Updates the update counter on the stored user: with acumular the value is added, otherwise
     * it replaces the count. For a stored count of 3 and isUpdating 2, true gives 5 and false
     * gives 2. The updating flag is always cleared, the row is saved through Sugar, and the JSON
     * is written back so later getUser calls see the same values. A missing user fails here
     * because getUser then returns null.
     */
    public static void addAtualizacaoFromUser(Context context, boolean acumular, int isUpdating) {
        int value = isUpdating;
        Usuario user = getUser(context);
        user.setAtualizacoes(acumular ? user.getAtualizacoes() + value : value);
        user.setUpdating(false);
        user.save();
        // Passa para as datashared
        String json = new Gson().toJson(user);
        DataShared.setDataShared(context, "user", json);
    }

    /**
     * Headers for JSON requests; the Authorization value comes from the stored user, so a user
     * must be present in shared data.
     */
    public static Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("Authorization", getUser(context).getAuthorization());
        return headers;
    }

    /**
     * Builds a read-only label with black text on a white background.
     */
    @SuppressLint({"ResourceAsColor"})
    private static TextView setTextView(Context context, String description) {
        TextView textView = new TextView(context);
        textView.setText(description);
        textView.setTextColor(Color.BLACK);
        textView.setWidth(-1);
        textView.setBackgroundColor(Color.WHITE);
        return textView;
    }

    /**
     * Copies every row of the cursor into a list of column-name-to-string maps, reading each value
     * with getString whatever its column type. The loop starts at the first row and stops past the
     * last, so an empty cursor gives an empty list. Columns that share a name collapse into one
     * key, and the later value wins. The cursor is left open and positioned after the last row;
     * closing it is the caller's job.
     */
    public static List<Map<String, Object>> cur2Json(Cursor cursor) {
        List<Map<String, Object>> retorno = new ArrayList<>();

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            int totalColumn = cursor.getColumnCount();

            Map<String, Object> rowObject = new HashMap<>();
            for (int i = 0; i < totalColumn; ++i) {
                // Columns without a name are skipped.
                if (cursor.getColumnName(i) != null) {
                    rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            retorno.add(rowObject);

        }
        return retorno;
    }

    /**
     * Hides the soft keyboard attached to the view's window; a null view is ignored here, unlike
     * in hideKeyboard.
     */
    public static void closeKeyboard(Context c, View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Downloads an image over HTTP and decodes it; any failure, including a bad URL, an
     * unreachable host or undecodable data, is logged and turns into null. On the main thread
     * Android raises NetworkOnMainThreadException, which also ends in null, so this must run on a
     * background thread.
     */
    @Nullable
    public static Bitmap urlToBitmap(String urlPhoto) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlPhoto);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // The inner finally closes the stream before the outer finally disconnects, on both
            // the success and the error paths.
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            Log.e("", "e: " + e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Encodes the bitmap as PNG and then as Base64 text; PNG is lossless, so the quality of 100 is
     * ignored. Base64.DEFAULT inserts line breaks, which base64toBitmap accepts on the way back. A
     * null bitmap or a failed compression is logged and yields null.
     */
    @Nullable
    public static String bitmapToJson(Bitmap myBitmap) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] imagebyte = stream.toByteArray();
            return Base64.encodeToString(imagebyte, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("", "e: " + e.toString());
            return null;
        }
    }

    /**
     * Builds a 14sp text field with the given id and initial text on a white background.
     */
    private static EditText setEditText(Context context, String value, int id) {
        EditText editText = new EditText(context);
        editText.setId(id);
        editText.setTextSize(14.0F);
        editText.setText(value);
        editText.setBackgroundColor(Color.WHITE);
        return editText;
    }

    /**
     * Builds a radio button with the given id and label; size is the text size in sp.
     */
    private static RadioButton setRadioButton(Context context, String text, int size, int id) {
        RadioButton radioButton = new RadioButton(context);
        radioButton.setId(id);
        radioButton.setText(text);
        radioButton.setTextSize((float) size);
        return radioButton;
    }

    /**
     * Builds a check box with the given id and label; size is the text size in sp.
     */
    private static CheckBox setCheckBox(Context context, String text, int size, int id) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setId(id);
        checkBox.setText(text);
        checkBox.setTextSize((float) size);
        return checkBox;
    }

    /**
     * Same as closeKeyboard but without the null check, so a null view throws.
     */
    public static void hideKeyboard(Context c, View v) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Converts dp to pixels using the screen's horizontal physical dpi over the 160 dpi baseline,
     * then rounds. With an xdpi of 320, 10 dp gives 20 px; with an xdpi of 240, 10 dp gives 15 px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = Math.round((float) dp * (displayMetrics.xdpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Layout params that fill the parent in both directions. Only the bottom margin goes through
     * dpToPx, so left, top and right are taken as pixels: a bottom of 8 on a 320 xdpi screen gives
     * a 16 px bottom margin.
     */
    public static LinearLayout.LayoutParams setMargin(Context context, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams hiddenViewParams = new LinearLayout.LayoutParams(-1, -1);
        hiddenViewParams.setMargins(left, top, right, dpToPx(context, bottom));
        return hiddenViewParams;
    }

    /**
     * Sizes a ListView so that all rows show at once. It measures every item view with an
     * unconstrained spec, sums their heights and adds one divider between each pair of rows: three
     * rows of 50 px with a 2 px divider give 150 + 2 × 2 = 154 px. The adapter must already be
     * set.
     */
    public static void getTotalHeightofListView(ListView listView) {
        ListAdapter mAdapter = listView.getAdapter();
        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Passing null as convertView means no recycled view is reused for measuring.
            View mView = mAdapter.getView(i, null, listView);
            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED));
            totalHeight += mView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider fewer than there are rows, because dividers sit only between rows.
        params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

    }

    /**
     * Asks the input method to show the keyboard for the view; SHOW_IMPLICIT marks the request as
     * not made directly by the user, so the system may decline it.
     */
    public static void openTeclado(Context c, View v) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Opens a 24-hour time picker at the given time, or at the current time when calendar is null,
     * and writes the chosen time into the text field. The field changes only when the user
     * confirms.
     */
    public static void setTimePicker(Context view, final EditText txtView, Calendar calendar) {

        if (calendar == null) {
            calendar = Calendar.getInstance();
            calendar.setTime(new Date());
        }

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        final TimePickerDialog timePicker = new TimePickerDialog(view, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {

                // Hours and minutes are padded to two digits around an 'h': 9:05 becomes "09h05"
                // and 14:30 becomes "14h30", the same shape the resource readers below store for
                // times.
                String valueHora = (hour < 10) ? "0" + hour : String.valueOf(hour);
                valueHora = valueHora + "h";
                valueHora += (minute < 10) ? "0" + minute : String.valueOf(minute);
                txtView.setText(valueHora);

            }
        }, hour, minute, true);

        // The dialog itself is the click listener, so the buttons get new captions and keep the
        // dialog's own handling, where confirming passes the time to onTimeSet.
        timePicker.setButton(DialogInterface.BUTTON_POSITIVE, "Confirmar", timePicker);
        timePicker.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", timePicker);
        timePicker.show();
    }

    /**
     * Opens a date picker at the given date, or today when calendar is null, and writes the result
     * as day/month/year. Only the day is padded; the month is the zero-based picker month plus one
     * and is not padded, so day 5 with month index 2 gives "05/3/" followed by the year.
     */
    public static void setDatePicker(Context view, final EditText txtView, Calendar calendar) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
            calendar.setTime(new Date());
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog datePicker = new DatePickerDialog(view, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String valueDay = (dayOfMonth < 10) ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
                String resultDate = valueDay + "/" + (month + 1) + "/" + year;
                txtView.setText(resultDate);
            }
        }, year, month, day);
        // As in setTimePicker, the dialog stays its own listener and only the captions change.
        datePicker.setButton(DialogInterface.BUTTON_POSITIVE, "Confirmar", datePicker);
        datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", datePicker);
        datePicker.show();
    }

    /**
     * Applies the same visibility constant to every view in the array; an empty array does nothing
     * and a null element throws.
     */
    public static void setVisibility(View[] componentes, int isVisible) {
        if (componentes.length == 1) {
            componentes[0].setVisibility(isVisible);
        } else {
            for (int i = 0; i < componentes.length; i++) {
                componentes[i].setVisibility(isVisible);
            }
        }
    }

    /**
     * Maps a resource kind to the name of its icon resource; an unknown kind gives an empty
     * string, and a null kind throws because switching on a null String does.
     */
    public static String getTipoIconName(String tipo) {
        switch (tipo) {
            case "people":
                return "ic_people";
            case "supplies":
                return "ic_placeholder";
            case "machinery":
                return "ic_machines";
            case "buildings":
                return "ic_buildings";
            case "others":
                return "ic_other";
            default:
                return "";
        }
    }

    /**
     * Maps a resource kind to its display name, with the same keys as getTipoIconName; an unknown
     * kind gives an empty string.
     */
    public static String getTipoRecurso(String kind) {
        switch (kind) {
            case "people":
                return "Pessoas";
            case "supplies":
                return "Insumos";
            case "machinery":
                return "Máquinas";
            case "buildings":
                return "Instalações";
            case "others":
                return "Outros";
            default:
                return "";
        }

    }

    /**
     * Wraps the text in a new Message as its obj, with no target and no what code set, ready to
     * hand to a Handler.
     */
    public static Message sendMessage(String message) {
        Message msg = new Message();
        msg.obj = message;
        return msg;
    }

    /**
     * Reverses bitmapToJson: Base64 with line breaks allowed, then bitmap decoding, which gives
     * null for bytes that are not an image. Malformed Base64 throws IllegalArgumentException.
     */
    public static Bitmap base64toBitmap(String base64String) {
        byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Finds the crops linked to the activity through LAVOURAS_MAQUINAS_ATIVAS_ATIVIDADE and
     * returns the unit of the last crop returned, or an empty string when there is none. With
     * crops in two different units, the answer depends on row order.
     */
    public static String getUnidadeMedidaHa(long activityId) {
        String unidade = "";
        // The activity id is a long, so only digits go into the SQL.
        List<Lavouras> arrLavouras = Lavouras.find(Lavouras.class, " codigo in (select lmaa.lavcodigo from LAVOURAS_MAQUINAS_ATIVAS_ATIVIDADE lmaa where lmaa.atvcodigo = " + activityId + ")");

        for (Lavouras lavoura : arrLavouras) {
            unidade = lavoura.getUnit();
        }
        return unidade;
    }

    /**
     * Imports one server activity that is neither a day nor a crop activity. The type is chosen
     * from the map: a machine_id makes a machine activity, else a building_id a building activity,
     * else a generic one. It saves the activity, its date and description fields, a link to the
     * machine or building, the listed resources with their links, and the products. When the
     * resource list is absent or empty, person_ids become whole-day people resources instead.
     * Nothing is deleted first, so removeAndSave clears the old rows before calling it.
     */
    public static void saveAnotherActivity(Map<String, Object> activity, boolean createdByApp) {

        System.out.println("saveAnotherActivity.:TESTE " + activity);
        // Keys "id", "cost", "activated" and "sub_kind_activity_id" must be present; a missing one
        // throws before anything is saved, and the exception reaches the caller.
        Date at = DateUtilsGlass.formatDateFormat(String.valueOf(activity.get("at")), "yyyy-MM-dd");
        // Numbers are parsed through their text and Double, so both "1234" and "1234.0" give 1234;
        // the cast drops any fraction, so 12.9 gives 12.
        long id = (long) Double.parseDouble(String.valueOf(activity.get("id")));
        double cost = Double.parseDouble(String.valueOf(activity.get("cost")));

        AtividadesLavouras atividade = new AtividadesLavouras();
        atividade.setUpdated(Var.UPDATED);
        atividade.setClosed(true);
        atividade.setPrevision((Boolean) activity.get("prevision"));// boolean is_prevision
        // The server id becomes both codigo and extern_code, so the local row keeps the server's
        // identity.
        atividade.setCodigo(id);
        atividade.setExtern_code(id);
        atividade.setAt(at);
        atividade.setCost(cost);
        // Only an inactive activity gets status "D"; no status is set here for an active one.
        if (!(boolean) activity.get("activated")) {
            atividade.setStatus("D");
        }
        // A missing parent id is stored as 0, which searchAtividadesByParameter treats as a
        // top-level activity.
        atividade.setAtvpai_codigo(activity.get("activity_id") != null ? (long) Double.parseDouble(String.valueOf(activity.get("activity_id"))) : 0);
        int activityType;


        atividade.setKind_activity(activity.get("kind_operational_unit_id") != null ? (long) Double.parseDouble(String.valueOf(activity.get("kind_operational_unit_id"))) : 0);
        atividade.setSub_kind_activity((long) Double.parseDouble(String.valueOf(activity.get("sub_kind_activity_id"))));
        // machine_id is tested before building_id, so a map with both becomes a machine activity
        // yet still gets both link rows below.
        if (activity.get("machine_id") != null) {
            activityType = Var.MACHINE_ACTIVITY;

            Log.e("activity", "activity: " + activity);
            Log.e("activity", "machine_id: " + activity.get("machine_id"));
            // resource_adm holds the machine's code for machine activities and the building's code
            // for building activities; generic activities leave it unset.
            atividade.setResource_adm((long) Double.parseDouble(String.valueOf(activity.get("machine_id"))));
        } else if (activity.get("building_id") != null) {
            activityType = Var.BUILDING_ACTIVITY;
            atividade.setResource_adm((long) Double.parseDouble(String.valueOf(activity.get("building_id"))));
        } else {
            activityType = Var.ANOTHER_ACTIVITY;
        }
        atividade.setActivity_type(activityType);
        atividade.save();


        // The date and description are stored as separate field rows keyed by the activity code
        // and type; each row's own code comes from the clock in milliseconds.
        CamposAtividade atividadeAtField = new CamposAtividade();
        atividadeAtField.setCmpa_codigo(new Date().getTime());
        atividadeAtField.setAtv_codigo(id);
        atividadeAtField.setActivity_type(atividade.getActivity_type());
        atividadeAtField.setForm("at");
        atividadeAtField.setValue(DateUtilsGlass.formatDate(at));
        atividadeAtField.setStatus(Var.CHECKED);
        atividadeAtField.save();

        CamposAtividade camposAtividade = new CamposAtividade();
        camposAtividade.setCmpa_codigo(new Date().getTime());
        camposAtividade.setAtv_codigo(id);
        camposAtividade.setActivity_type(atividade.getActivity_type());
        camposAtividade.setForm("description");
        // A null or empty description is stored as an empty string, so a description row always
        // exists for this activity.
        String valueDescription = (activity.get("description") != null && String.valueOf(activity.get("description")).length() > 0) ? String.valueOf(activity.get("description")) : "";
        camposAtividade.setValue(valueDescription);
        camposAtividade.setStatus(Var.CHECKED);
        camposAtividade.save();

        if (activity.get("machine_id") != null) {
            long machine_id = (long) Double.parseDouble(String.valueOf(activity.get("machine_id")));
            LavourasMaquinasAtivasAtividade laa = new LavourasMaquinasAtivasAtividade();
            laa.setAtv_codigo(id);
            laa.setMaq_codigo(machine_id);
            // Machine and building links carry no area, so ha is fixed at 0.
            laa.setHa(0D);
            laa.save();
        }

        if (activity.get("building_id") != null) {
            long building_id = (long) Double.parseDouble(String.valueOf(activity.get("building_id")));
            LavourasMaquinasAtivasAtividade laa = new LavourasMaquinasAtivasAtividade();
            laa.setAtv_codigo(id);
            laa.setBld_codigo(building_id);
            laa.setHa(0D);
            laa.save();
        }

        // Stays true unless a non-empty resource list is processed; it decides whether person_ids
        // are read as a fallback.
        boolean isSaveSemPessoas = true;

        if (activity.get("resources") != null) {
            System.out.println("resources != null");
            List<Map<String, Object>> resources = ((List<Map<String, Object>>) activity.get("resources"));
            if (!resources.isEmpty()) {
                for (Map<String, Object> mapRecurso : resources
                ) {
                    System.out.println("recurso: " + mapRecurso);
                    // A resource without a server id gets a clock-based code and is flagged as
                    // new; one with an id keeps that id as its code.
                    boolean isRecursoNovo = (mapRecurso.get("id") == null);
                    long recaCodigo = isRecursoNovo ? new Date().getTime() : (long) Double.parseDouble(String.valueOf(mapRecurso.get("id")));
                    System.out.println("reca_codigo: " + recaCodigo);
                    String resource = String.valueOf(mapRecurso.get("resource"));
                    System.out.println("resource: " + resource);
                    RecursosAtividade recurso = new RecursosAtividade();
                    recurso.setReca_novo(isRecursoNovo);
                    recurso.setReca_codigo(recaCodigo);
                    recurso.setAtv_codigo(id);
                    recurso.setActivity_type(atividade.getActivity_type());
                    recurso.setReca_tipo(resource);
                    long reca_recursocodigo = 0L;
                    // Each kind reads its own id key; an unknown kind leaves the resource code at
                    // 0.
                    switch (resource) {
                        case "people":
                            reca_recursocodigo = (long) Double.parseDouble(String.valueOf(mapRecurso.get("person_id")));
                            break;
                        case "supplies":
                            reca_recursocodigo = (long) Double.parseDouble(String.valueOf(mapRecurso.get("supply_id")));
                            break;
                        case "machinery":
                            reca_recursocodigo = (long) Double.parseDouble(String.valueOf(mapRecurso.get("machine_id")));
                            break;
                        case "buildings":
                            reca_recursocodigo = (long) Double.parseDouble(String.valueOf(mapRecurso.get("building_id")));

                            break;
                        case "others":
                            reca_recursocodigo = (long) Double.parseDouble(String.valueOf(mapRecurso.get("other_resource_id")));
                            break;
                    }
                    recurso.setReca_recursocodigo(reca_recursocodigo);
                    // "V" marks a value-based resource, as opposed to the whole-day "D" used for
                    // person_ids below.
                    recurso.setReca_tipovalor("V");

                    // Three shapes of value are recognised, checked in this order: a time range,
                    // where "08:30" is stored as "08h30" and a missing end as "00h00"; a bare
                    // quantity; or start and end readings, where a missing reading becomes "0". A
                    // resource with none of these keys keeps only its kind and code.
                    if ((mapRecurso.get("start_date") != null) || (mapRecurso.get("end_date") != null)) {
                        recurso.setReca_hrinicio(mapRecurso.get("start_date") != null ? String.valueOf(mapRecurso.get("start_date")).replace(":", "h") : "00h00");
                        recurso.setReca_hrfim(mapRecurso.get("end_date") != null ? String.valueOf(mapRecurso.get("end_date")).replace(":", "h") : "00h00");
                        recurso.setReca_valortotal(String.valueOf(mapRecurso.get("qty_required")));
                        recurso.setReca_chkhrinicio(Var.CHECKED);
                        recurso.setReca_chkhrfim(Var.CHECKED);
                    } else if (mapRecurso.get("qty_required") != null) {
                        recurso.setReca_valortotal(String.valueOf(mapRecurso.get("qty_required")));
                        recurso.setReca_chkhrinicio(Var.CHECKED);
                    } else if ((mapRecurso.get("initial_amount") != null) || (mapRecurso.get("final_amount") != null)) {
                        recurso.setReca_hrinicio(mapRecurso.get("initial_amount") != null ? String.valueOf(mapRecurso.get("initial_amount")) : "0");
                        recurso.setReca_hrfim(mapRecurso.get("final_amount") != null ? String.valueOf(mapRecurso.get("final_amount")) : "0");
                        recurso.setReca_valortotal(String.valueOf(mapRecurso.get("qty_required")));
                        recurso.setReca_chkhrinicio(Var.CHECKED);
                        recurso.setReca_chkhrfim(Var.CHECKED);
                    }


                    // Every imported resource is stored with status "A".
                    recurso.setReca_status("A");
                    recurso.save();

                    // Se for uma atividade em uma máquina ou benfeitoria salva aqui os recursos
                    if (activityType == Var.MACHINE_ACTIVITY) {
                        long maquinaCodigo = (long) Double.parseDouble(String.valueOf(activity.get("machine_id")));

                        LavourasRecursoAtividade recursoNaMaquina = new LavourasRecursoAtividade();
                        recursoNaMaquina.setMaq_codigo(maquinaCodigo);
                        recursoNaMaquina.setReca_codigo(recurso.getReca_codigo());
                        recursoNaMaquina.setActivity_type(atividade.getActivity_type());
                        recursoNaMaquina.save();

                    } else if (activityType == Var.BUILDING_ACTIVITY) {
                        long bldCodigo = (long) Double.parseDouble(String.valueOf(activity.get("building_id")));

                        LavourasRecursoAtividade recursoNaMaquina = new LavourasRecursoAtividade();
                        recursoNaMaquina.setBld_codigo(bldCodigo);
                        recursoNaMaquina.setReca_codigo(recurso.getReca_codigo());
                        recursoNaMaquina.setActivity_type(atividade.getActivity_type());
                        recursoNaMaquina.save();
                    } else if (mapRecurso.get("crops") != null) {
                        List<Object> crops = (List<Object>) mapRecurso.get("crops");
                        if (crops.size() > 0) {
                            for (Object objectCrops : crops) {
                                long crop_id = (long) Double.parseDouble(String.valueOf(objectCrops));
                                LavourasRecursoAtividade laarecurso = new LavourasRecursoAtividade();
                                laarecurso.setLav_codigo(crop_id);
                                laarecurso.setReca_codigo(recurso.getReca_codigo());
                                laarecurso.setActivity_type(atividade.getActivity_type());
                                laarecurso.save();
                            }
                        }
                    }
                }
                // Reached only for a non-empty list, so an empty resource list still lets
                // person_ids through.
                isSaveSemPessoas = false;

            }
        }

        // With no usable resources, each person id becomes a whole-day people resource with zero
        // times and unchecked time boxes. Processed is false when person_ids is present, even if
        // it is empty, and true when the key is absent.
        if (isSaveSemPessoas) {
            if (activity.get("person_ids") != null) {
                List<Object> person_ids = ((List<Object>) activity.get("person_ids"));
                if (person_ids.size() > 0) {
                    for (Object personID : person_ids) {
                        long personId = (long) Double.parseDouble(String.valueOf(personID));

                        RecursosAtividade recurso = new RecursosAtividade();
                        // novoCodigo keeps these codes distinct even when several persons are
                        // saved within one millisecond.
                        recurso.setReca_codigo(novoCodigo());
                        recurso.setAtv_codigo(id);
                        recurso.setActivity_type(atividade.getActivity_type());
                        recurso.setReca_tipo("people");
                        recurso.setReca_recursocodigo(personId);
                        recurso.setReca_hrinicio("00h00");
                        recurso.setReca_hrfim("00h00");
                        recurso.setReca_chkhrinicio(Var.UNCHECKED);
                        recurso.setReca_chkhrfim(Var.UNCHECKED);
                        recurso.setReca_status("A");
                        recurso.setReca_tipovalor("D");// D - Dia Todo / V - Valor
                        recurso.save();
                    }
                }
                atividade.setProcessed(false);
                atividade.save();
            } else {
                atividade.setProcessed(true);
                atividade.save();
            }

        }

        // Every product becomes a productivity row for this activity; amounts missing from the map
        // are left unset.
        if (activity.get("products") != null) {
            List<Map<String, Object>> products = (List<Map<String, Object>>) activity.get("products");
            if (products.size() > 0) {
                for (Map<String, Object> objectProduct : products
                ) {
                    AtividadeProdutos atividadeProduto = new AtividadeProdutos();
                    atividadeProduto.setAtvp_chkcampoa(Var.CHECKED);
                    atividadeProduto.setAtvp_chkcampob(Var.CHECKED);
                    atividadeProduto.setAtvp_codigo(new Date().getTime());
                    atividadeProduto.setAtv_codigo(id);
                    atividadeProduto.setActivity_type(atividade.getActivity_type());
                    atividadeProduto.setProd_codigo((long) Double.parseDouble(String.valueOf(objectProduct.get("product_id"))));
                    atividadeProduto.setAtvp_tipo("PRODUTIVIDADE");
                    atividadeProduto.setStatus(Var.CHECKED);
                    atividadeProduto.setActivity_type(atividade.getActivity_type());

                    if (objectProduct.get("sold_amount") != null) {
                        atividadeProduto.setSold_amount(Double.parseDouble(String.valueOf(objectProduct.get("sold_amount"))));
                    }
                    if (objectProduct.get("production") != null) {
                        atividadeProduto.setProduction(Double.parseDouble(String.valueOf(objectProduct.get("production"))));
                    }
                    if (objectProduct.get("productivity") != null) {
                        atividadeProduto.setProductivity(Double.parseDouble(String.valueOf(objectProduct.get("productivity"))));
                    }
                    if (objectProduct.get("unit_value") != null) {
                        atividadeProduto.setUnit_value(Double.parseDouble(String.valueOf(objectProduct.get("unit_value"))));
                    }
                    if (objectProduct.get("total_value") != null) {
                        atividadeProduto.setTotal_value(Double.parseDouble(String.valueOf(objectProduct.get("total_value"))));
                    }
                    if (objectProduct.get("stored_amount") != null) {
                        atividadeProduto.setStored_amount(Double.parseDouble(String.valueOf(objectProduct.get("stored_amount"))));
                    }

                    atividadeProduto.save();
                }

            }

        }
    }

    /**
     * Moves every child activity whose parent code is antigoCodigo under novoCodigo; each child is
     * saved on its own, and with no children nothing is written.
     */
    public static void switchClonesDadById(long antigoCodigo, long novoCodigo) {
        System.out.println("switchClonesDadById: " + antigoCodigo + " / " + novoCodigo);
        List<AtividadesLavouras> atividadesClonesAntigas = Select.from(AtividadesLavouras.class).where(Condition.prop("atvpaicodigo").eq(antigoCodigo)).list();
        if (atividadesClonesAntigas.size() > 0) {
            for (AtividadesLavouras atividade : atividadesClonesAntigas) {
                atividade.setAtvpai_codigo(novoCodigo);
                atividade.save();
            }
        }


    }

    /**
     * Imports a day activity from a server map. It saves the activity, switching its type to
     * operational when its subtype says so, then the date and description fields, one area link
     * per crop, resources or person fallbacks, products shaped by the subtype's case and category,
     * and customizable parameters. Non-empty resource lists, products and parameters replace
     * earlier rows for the same code, while the activity, field and crop-link rows are only added.
     * Any exception is printed and stops the import, and rows already saved stay in place.
     */
    public static void saveDayActivity(Map<String, Object> activity, boolean createdByApp) {
        System.out.println("saveDayActivity");
        try {
            Date at = DateUtilsGlass.formatDateFormat(String.valueOf(activity.get("at")), "yyyy-MM-dd");
            long id = (long) Double.parseDouble(String.valueOf(activity.get("id")));
            double cost = Double.parseDouble(String.valueOf(activity.get("cost")));

            AtividadesLavouras atividade = new AtividadesLavouras();
            atividade.setActivity_type(Var.DAY_ACTIVITY);
            // The parent comes from day_crop_activity_id; without it the activity is top-level
            // with parent 0.
            atividade.setAtvpai_codigo(activity.get("day_crop_activity_id") != null ? (long) Double.parseDouble(String.valueOf(activity.get("day_crop_activity_id"))) : 0);
            atividade.setUpdated(Var.UPDATED);
            atividade.setClosed(true);
            // prevision defaults to createdByApp and is overridden only when the map carries its
            // own value.
            atividade.setPrevision(createdByApp);// boolean is_prevision
            if (activity.get("prevision") != null)
                atividade.setPrevision((Boolean) activity.get("prevision"));// boolean is_prevision
            // "activated" must be present; a missing key fails the unboxing and ends the import
            // through the outer catch.
            if (!(boolean) activity.get("activated")) {
                atividade.setStatus("D");
            }
            atividade.setCodigo(id);
            atividade.setExtern_code(id);
            atividade.setAt(at);
            atividade.setCost(cost);
            atividade.setKind_activity(activity.get("kind_operational_unit_id") != null ? (long) Double.parseDouble(String.valueOf(activity.get("kind_operational_unit_id"))) : 0);
            // A missing subtype is read as 0.
            Object sub = activity.get("sub_kind_activity_id") == null ? 0 : activity.get("sub_kind_activity_id");
            long sub_id = (long) Double.parseDouble(String.valueOf(sub));
            try {
                // When no subtype row matches, get(0) throws and this catch keeps the day type;
                // only a subtype whose activity_type is "operational_unit" switches it. A null
                // activity_type also throws on equals and is absorbed here.
                SubTiposAtividades subTiposAtividade = (SubTiposAtividades) SubTiposAtividades.find(SubTiposAtividades.class, " codigo = " + sub_id).get(0);
                if (subTiposAtividade.getActivity_type().equals("operational_unit")) {
                    Log.e("LOG", "ADICIONANDO UNIDADE OPERACIONAL");
                    atividade.setActivity_type(Var.OPERATIONAL_ACTIVITY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            atividade.setSub_kind_activity(sub_id);
            atividade.save();

            // Both maps are loaded together, so checking the categories map stands for both.
            if (mapArrCategorias == null || mapArrCategorias.isEmpty()) {
                carregaMapListas();
            }

            // A subtype code missing from the map makes subTipo null, and the next line throws,
            // ending the import after the activity row and before any field rows.
            SubTiposAtividades subTipo = mapArrSubTiposAtividades.get(atividade.getSub_kind_activity());
            String specificCase = subTipo.getSpecific_case();
            // categoria later chooses between the operational and the plain product layouts;
            // specificCase picks which amounts each operational product keeps.
            String categoria = NewAtividadeAux.getCategoriaAtividade(subTipo.getKind_codigo(), subTipo.getActivity_type()).getValue();
            CamposAtividade atividadeAtField = new CamposAtividade();
            atividadeAtField.setCmpa_codigo(new Date().getTime());
            atividadeAtField.setAtv_codigo(id);
            atividadeAtField.setActivity_type(atividade.getActivity_type());
            atividadeAtField.setForm("at");
            atividadeAtField.setValue(DateUtilsGlass.formatDate(at));
            atividadeAtField.setStatus(Var.CHECKED);
            atividadeAtField.save();
            // Unlike the other readers, this one writes no description row when the key is absent.
            if (activity.get("description") != null) {
                String description = String.valueOf(activity.get("description"));
                CamposAtividade camposAtividade = new CamposAtividade();
                camposAtividade.setCmpa_codigo(new Date().getTime());
                camposAtividade.setAtv_codigo(id);
                camposAtividade.setActivity_type(atividade.getActivity_type());
                camposAtividade.setForm("description");
                camposAtividade.setValue(description);
                camposAtividade.setStatus(Var.CHECKED);
                camposAtividade.save();
            }


            // "crops" must be present; each entry gives a crop id and the size stored as ha, so an
            // entry with id 7 and size 2.5 links crop 7 with 2.5.
            List<Map<String, Object>> crops = ((List<Map<String, Object>>) activity.get("crops"));
            for (Map<String, Object> objectCrops : crops) {
                long crop_id = (long) Double.parseDouble(String.valueOf(objectCrops.get("id")));
                double size = Double.parseDouble(String.valueOf(objectCrops.get("size")));
                LavourasMaquinasAtivasAtividade lmaa = new LavourasMaquinasAtivasAtividade();
                lmaa.setAtv_codigo(id);
                lmaa.setLav_codigo(crop_id);
                lmaa.setHa(size);
                lmaa.save();
            }
            if (activity.get("resources") != null) {
                List<Map<String, Object>> resources = ((List<Map<String, Object>>) activity.get("resources"));
                // An empty resource list marks the activity unprocessed and turns person_ids into
                // whole-day people resources flagged as new; a missing list skips both branches
                // and leaves processed unset.
                if (resources.size() == 0) {
                    atividade.setProcessed(false);
                    atividade.save();
                    if (activity.get("person_ids") != null) {
                        List<Object> person_ids = ((List<Object>) activity.get("person_ids"));
                        if (person_ids.size() > 0) {
                            for (Object personID : person_ids) {
                                long personId = (long) Double.parseDouble(String.valueOf(personID));

                                RecursosAtividade recurso = new RecursosAtividade();
                                recurso.setReca_novo(true);
                                recurso.setReca_codigo(novoCodigo());
                                recurso.setAtv_codigo(id);
                                recurso.setActivity_type(atividade.getActivity_type());
                                recurso.setReca_tipo("people");
                                recurso.setReca_recursocodigo(personId);
                                recurso.setReca_hrinicio("00h00");
                                recurso.setReca_hrfim("00h00");
                                recurso.setReca_chkhrinicio(Var.UNCHECKED);
                                recurso.setReca_chkhrfim(Var.UNCHECKED);
                                recurso.setReca_status("A");
                                recurso.setReca_tipovalor("D");// D - Dia Todo / V - Valor
                                recurso.save();

                            }
                        }
                    }
                } else {
                    List<Map<String, Object>> arrRecursos = ((List<Map<String, Object>>) activity.get("resources"));
                    // A non-empty list marks the activity processed before its resources are
                    // rewritten.
                    atividade.setProcessed(true);
                    atividade.save();
                    String filter = atividade.getFilterActivityType();
                    // Existing resource rows for this activity code, narrowed by the activity's
                    // filter fragment, are deleted first so a re-import replaces them. The server id
                    // is kept as the resource code when present, as in the sibling readers.
                    RecursosAtividade.deleteAll(RecursosAtividade.class, " atvcodigo = " + id + filter);
                    for (Map<String, Object> objectResource : arrRecursos) {
                        Log.e("LOG", "RUN recurso: " + objectResource);
                        String resource = String.valueOf(objectResource.get("resource"));
                        RecursosAtividade recurso = new RecursosAtividade();
                        recurso.setReca_codigo(objectResource.get("id") == null ? new Date().getTime() : (long) Double.parseDouble(String.valueOf(objectResource.get("id"))));
                        recurso.setAtv_codigo(id);
                        recurso.setActivity_type(atividade.getActivity_type());
                        recurso.setReca_tipo(resource);

                        long reca_recursocodigo = 0L;
                        switch (resource) {
                            case "people":
                                reca_recursocodigo = (long) Double.parseDouble(String.valueOf(objectResource.get("person_id")));
                                break;
                            case "supplies":
                                reca_recursocodigo = (long) Double.parseDouble(String.valueOf(objectResource.get("supply_id")));
                                break;
                            case "machinery":
                                reca_recursocodigo = (long) Double.parseDouble(String.valueOf(objectResource.get("machine_id")));
                                break;
                            case "buildings":
                                reca_recursocodigo = (long) Double.parseDouble(String.valueOf(objectResource.get("building_id")));

                                break;
                            case "others":
                                reca_recursocodigo = (long) Double.parseDouble(String.valueOf(objectResource.get("other_resource_id")));
                                break;
                        }

                        recurso.setReca_recursocodigo(reca_recursocodigo);
                        recurso.setReca_tipovalor("V");
                        // The same three value shapes as in saveAnotherActivity: a time range with
                        // ':' turned into 'h', a bare quantity, or start and end readings
                        // defaulting to "0".
                        if ((objectResource.get("start_date") != null) || (objectResource.get("end_date") != null)) {
                            recurso.setReca_hrinicio(objectResource.get("start_date") != null ? String.valueOf(objectResource.get("start_date")).replace(":", "h") : "00h00");
                            recurso.setReca_hrfim(objectResource.get("end_date") != null ? String.valueOf(objectResource.get("end_date")).replace(":", "h") : "00h00");
                            recurso.setReca_valortotal(String.valueOf(objectResource.get("qty_required")));
                            recurso.setReca_chkhrinicio(Var.CHECKED);
                            recurso.setReca_chkhrfim(Var.CHECKED);
                        } else if (objectResource.get("qty_required") != null) {
                            recurso.setReca_valortotal(String.valueOf(objectResource.get("qty_required")));
                            recurso.setReca_chkhrinicio(Var.CHECKED);
                        } else if ((objectResource.get("initial_amount") != null) || (objectResource.get("final_amount") != null)) {
                            recurso.setReca_hrinicio(objectResource.get("initial_amount") != null ? String.valueOf(objectResource.get("initial_amount")) : "0");
                            recurso.setReca_hrfim(objectResource.get("final_amount") != null ? String.valueOf(objectResource.get("final_amount")) : "0");
                            recurso.setReca_valortotal(String.valueOf(objectResource.get("qty_required")));
                            recurso.setReca_chkhrinicio(Var.CHECKED);
                            recurso.setReca_chkhrfim(Var.CHECKED);
                        }
                        recurso.setReca_status("A");

                        recurso.save();
                        // Day activities link resources only to crops; no machine or building link
                        // is written here.
                        if (objectResource.get("crops") != null) {
                            List<Object> crops2 = (List<Object>) objectResource.get("crops");
                            if (crops2.size() > 0) {
                                for (Object objectCrops2 : crops2) {
                                    long crop_id = (long) Double.parseDouble(String.valueOf(objectCrops2));
                                    LavourasRecursoAtividade laarecurso = new LavourasRecursoAtividade();
                                    laarecurso.setLav_codigo(crop_id);
                                    laarecurso.setActivity_type(atividade.getActivity_type());
                                    laarecurso.setReca_codigo(recurso.getReca_codigo());
                                    laarecurso.save();
                                }
                            }
                        }

                    }
                }

            }
            if (activity.get("products") != null) {
                Log.e("LOG", "TEM PRODUTOS DAYY: atv_codigo: " + id);
                // All earlier products for this code are deleted whenever the key is present, so
                // an empty list clears them. The id is a long, so only digits go into the SQL.
                SugarRecord.executeQuery("DELETE FROM ATIVIDADE_PRODUTOS WHERE atvcodigo = " + id);
                List<Map<String, Object>> products = (List<Map<String, Object>>) activity.get("products");

                if (products.size() > 0) {
                    // Operational categories store each product with a rate and an origin flag and
                    // keep only the amounts their specific case uses; other categories get the
                    // flat productivity layout.
                    if (categoria.equals("operational_unit")) {
                        for (Map<String, Object> objectProduct : products
                        ) {
                            objectProduct.get("origin_id");
                            // "is_intermediate" must be present; a product that is not
                            // intermediate counts as an origin product and keeps the case-specific
                            // amounts.
                            boolean is_origin = !((boolean) objectProduct.get("is_intermediate"));
                            AtividadeProdutos atividadeProduto = new AtividadeProdutos();
                            atividadeProduto.setAtvp_codigo(new Date().getTime());
                            atividadeProduto.setAtv_codigo(id);
                            atividadeProduto.setActivity_type(atividade.getActivity_type());
                            // Products imported on this branch are marked non-deletable.
                            atividadeProduto.setDeletable(false);
                            // The two check flags are set only for realised activities; for a
                            // forecast they are left unset here.
                            if (!atividade.isPrevision()) {
                                atividadeProduto.setAtvp_chkcampoa(Var.CHECKED);
                                atividadeProduto.setAtvp_chkcampob(Var.CHECKED);
                            }


                            if (objectProduct.get("product_id") != null) {
                                atividadeProduto.setProd_codigo((long) Double.parseDouble(String.valueOf(objectProduct.get("product_id"))));
                            }
                            if (objectProduct.get("rate") != null) {
                                // The server's rate is stored as the product's size.
                                atividadeProduto.setSize(Double.parseDouble(String.valueOf(objectProduct.get("rate"))));
                            }
                            if (objectProduct.get("has_intermediate") != null) {
                                // has_intermediate is copied into the origin flag when present.
                                atividadeProduto.setOrigin((boolean) objectProduct.get("has_intermediate"));
                            }

                            if (is_origin) {
                                // Per case: buy keeps amount, unit value and total value;
                                // commercialization keeps sold amount, unit value and total value;
                                // storing keeps stored amount; any case other than these and the
                                // two productivity cases keeps amount. Production and productivity
                                // are kept in every case.
                                if (specificCase.equals("buy")) {
                                    if (objectProduct.get("amount") != null) {
                                        atividadeProduto.setAmount(Double.parseDouble(String.valueOf(objectProduct.get("amount"))));
                                    }
                                    if (objectProduct.get("unit_value") != null) {
                                        atividadeProduto.setUnit_value(Double.parseDouble(String.valueOf(objectProduct.get("unit_value"))));
                                    }
                                    if (objectProduct.get("total_value") != null) {
                                        atividadeProduto.setTotal_value(Double.parseDouble(String.valueOf(objectProduct.get("total_value"))));
                                    }

                                    if (objectProduct.get("production") != null) {
                                        atividadeProduto.setProduction(Double.parseDouble(String.valueOf(objectProduct.get("production"))));
                                    }
                                    if (objectProduct.get("productivity") != null) {
                                        atividadeProduto.setProductivity(Double.parseDouble(String.valueOf(objectProduct.get("productivity"))));
                                    }
                                } else if (specificCase.equals("commercialization")) {
                                    if (objectProduct.get("sold_amount") != null) {
                                        atividadeProduto.setSold_amount(Double.parseDouble(String.valueOf(objectProduct.get("sold_amount"))));
                                    }
                                    if (objectProduct.get("unit_value") != null) {
                                        atividadeProduto.setUnit_value(Double.parseDouble(String.valueOf(objectProduct.get("unit_value"))));
                                    }
                                    if (objectProduct.get("total_value") != null) {
                                        atividadeProduto.setTotal_value(Double.parseDouble(String.valueOf(objectProduct.get("total_value"))));
                                    }

                                    if (objectProduct.get("production") != null) {
                                        atividadeProduto.setProduction(Double.parseDouble(String.valueOf(objectProduct.get("production"))));
                                    }
                                    if (objectProduct.get("productivity") != null) {
                                        atividadeProduto.setProductivity(Double.parseDouble(String.valueOf(objectProduct.get("productivity"))));
                                    }
                                } else if (specificCase.equals("productivity") || specificCase.equals("productivity_2")) {

                                    if (objectProduct.get("production") != null) {
                                        atividadeProduto.setProduction(Double.parseDouble(String.valueOf(objectProduct.get("production"))));
                                    }
                                    if (objectProduct.get("productivity") != null) {
                                        atividadeProduto.setProductivity(Double.parseDouble(String.valueOf(objectProduct.get("productivity"))));
                                    }

                                } else if (specificCase.equals("storing")) {
                                    if (objectProduct.get("stored_amount") != null) {
                                        atividadeProduto.setStored_amount(Double.parseDouble(String.valueOf(objectProduct.get("stored_amount"))));
                                    }
                                    if (objectProduct.get("production") != null) {
                                        atividadeProduto.setProduction(Double.parseDouble(String.valueOf(objectProduct.get("production"))));
                                    }
                                    if (objectProduct.get("productivity") != null) {
                                        atividadeProduto.setProductivity(Double.parseDouble(String.valueOf(objectProduct.get("productivity"))));
                                    }
                                } else {
                                    if (objectProduct.get("amount") != null) {
                                        atividadeProduto.setAmount(Double.parseDouble(String.valueOf(objectProduct.get("amount"))));
                                    }
                                    if (objectProduct.get("production") != null) {
                                        atividadeProduto.setProduction(Double.parseDouble(String.valueOf(objectProduct.get("production"))));
                                    }
                                    if (objectProduct.get("productivity") != null) {
                                        atividadeProduto.setProductivity(Double.parseDouble(String.valueOf(objectProduct.get("productivity"))));
                                    }
                                }
                            } else {
                                // Intermediate products keep only production and productivity,
                                // whatever the case.
                                if (objectProduct.get("production") != null) {
                                    atividadeProduto.setProduction(Double.parseDouble(String.valueOf(objectProduct.get("production"))));
                                }
                                if (objectProduct.get("productivity") != null) {
                                    atividadeProduto.setProductivity(Double.parseDouble(String.valueOf(objectProduct.get("productivity"))));
                                }
                            }

                            atividadeProduto.save();
                        }

                    } else {
                        for (Map<String, Object> objectProduct : products
                        ) {
                            AtividadeProdutos atividadeProduto = new AtividadeProdutos();
                            atividadeProduto.setAtvp_chkcampoa(Var.CHECKED);
                            atividadeProduto.setAtvp_chkcampob(Var.CHECKED);
                            atividadeProduto.setAtvp_codigo(new Date().getTime());
                            atividadeProduto.setAtv_codigo(id);
                            atividadeProduto.setActivity_type(atividade.getActivity_type());
                            atividadeProduto.setProd_codigo((long) Double.parseDouble(String.valueOf(objectProduct.get("product_id"))));
                            atividadeProduto.setAtvp_tipo("PRODUTIVIDADE");
                            atividadeProduto.setStatus(Var.CHECKED);
                            if (objectProduct.get("sold_amount") != null) {
                                atividadeProduto.setSold_amount(Double.parseDouble(String.valueOf(objectProduct.get("sold_amount"))));
                            }
                            if (objectProduct.get("production") != null) {
                                atividadeProduto.setProduction(Double.parseDouble(String.valueOf(objectProduct.get("production"))));
                            }
                            if (objectProduct.get("productivity") != null) {
                                atividadeProduto.setProductivity(Double.parseDouble(String.valueOf(objectProduct.get("productivity"))));
                            }
                            if (objectProduct.get("unit_value") != null) {
                                atividadeProduto.setUnit_value(Double.parseDouble(String.valueOf(objectProduct.get("unit_value"))));
                            }
                            if (objectProduct.get("total_value") != null) {
                                atividadeProduto.setTotal_value(Double.parseDouble(String.valueOf(objectProduct.get("total_value"))));
                            }
                            if (objectProduct.get("stored_amount") != null) {
                                atividadeProduto.setStored_amount(Double.parseDouble(String.valueOf(objectProduct.get("stored_amount"))));
                            }

                            atividadeProduto.save();
                        }
                    }
                }
            }
            // Parameters are replaced as a whole: old rows for this code go first, then each entry
            // is saved with its numeric value. A missing or non-numeric value throws and ends the
            // import, after the delete.
            if (activity.get("activity_customizable_parameters") != null) {
                AtividadeParametrosCustomizaveis.deleteAll(AtividadeParametrosCustomizaveis.class, " atvcodigo = " + id);
                List<Map<String, Object>> paramsCustom = (List<Map<String, Object>>) activity.get("activity_customizable_parameters");
                for (Map<String, Object> objectCustom : paramsCustom) {
                    long customizable_parameter_id = (long) Double.parseDouble(String.valueOf(objectCustom.get("customizable_parameter_id")));
                    // The value must parse as a number; both 2 and "2.5" are accepted.
                    double value = Double.parseDouble(String.valueOf(objectCustom.get("value")));

                    AtividadeParametrosCustomizaveis apc = new AtividadeParametrosCustomizaveis();
                    apc.setAtv_codigo(id);
                    apc.setActivity_type(atividade.getActivity_type());
                    apc.setChkitem(Var.CHECKED);
                    apc.setParam_codigo(customizable_parameter_id);
                    apc.setValue(value);
                    apc.save();

                }
            }
        } catch (Exception e) {
            // The caller gets no signal of failure; only the printed stack trace shows it.
            e.printStackTrace();
        }
    }

    /**
     * Imports a crop activity, linked to the single crop given by crop_id, as a top-level row with
     * parent 0. savePessoas controls whether person_ids become whole-day people resources, and
     * saveRecursos whether the resource list is stored; every stored resource is linked to that
     * one crop. There is no try block, so a missing key or a bad number throws to the caller,
     * possibly after some rows are already saved.
     */
    public static void saveCropActivity(Map<String, Object> activity, boolean savePessoas, boolean saveRecursos) {
        Date at = DateUtilsGlass.formatDateFormat(String.valueOf(activity.get("at")), "yyyy-MM-dd");
        AtividadesLavouras atividade = new AtividadesLavouras();
        atividade.setActivity_type(Var.CROP_ACTIVITY);
        atividade.setAtvpai_codigo(0);
        atividade.setUpdated(Var.UPDATED);
        // "prevision" must be present here, since the cast unboxes it directly.
        atividade.setPrevision((boolean) activity.get("prevision"));// boolean is_prevision
        long id = (long) Double.parseDouble(String.valueOf(activity.get("id")));
        atividade.setCodigo(id);
        atividade.setExtern_code(id);
        atividade.setAt(at);
        atividade.setCost(Double.parseDouble(String.valueOf(activity.get("cost"))));
        atividade.setSub_kind_activity((long) Double.parseDouble(String.valueOf(activity.get("sub_kind_activity_id"))));
        atividade.save();

        CamposAtividade atividadeAtField = new CamposAtividade();
        atividadeAtField.setCmpa_codigo(new Date().getTime());
        atividadeAtField.setAtv_codigo(id);
        atividadeAtField.setActivity_type(atividade.getActivity_type());
        atividadeAtField.setForm("at");
        atividadeAtField.setValue(DateUtilsGlass.formatDate(at));
        atividadeAtField.setStatus(Var.CHECKED);
        atividadeAtField.save();
        CamposAtividade camposAtividade = new CamposAtividade();
        camposAtividade.setCmpa_codigo(new Date().getTime());
        camposAtividade.setAtv_codigo(id);
        camposAtividade.setActivity_type(atividade.getActivity_type());
        camposAtividade.setForm("description");
        camposAtividade.setValue(activity.get("description") != null && String.valueOf(activity.get("description")).length() > 0 ? String.valueOf(activity.get("description")) : "");
        camposAtividade.setStatus(Var.CHECKED);
        camposAtividade.save();

        // No area is set on this crop link.
        LavourasMaquinasAtivasAtividade laa = new LavourasMaquinasAtivasAtividade();
        laa.setAtv_codigo(id);
        long crop_id = (long) Double.parseDouble(String.valueOf(activity.get("crop_id")));
        laa.setLav_codigo(crop_id);
        laa.save();
        // Processed is false for a non-empty person list, true when the key is absent, and left as
        // it is for an empty list. These people are saved even when saveRecursos also brings
        // people in through the resource list.
        if (savePessoas) {
            if (activity.get("person_ids") != null) {
                List<Object> person_ids = ((List<Object>) activity.get("person_ids"));
                if (person_ids.size() > 0) {
                    atividade.setProcessed(false);
                    atividade.save();
                    for (Object personID : person_ids) {
                        long personId = (long) Double.parseDouble(String.valueOf(personID));

                        RecursosAtividade recurso = new RecursosAtividade();
                        recurso.setReca_codigo(novoCodigo());
                        recurso.setAtv_codigo(id);
                        recurso.setActivity_type(atividade.getActivity_type());
                        recurso.setReca_tipo("people");
                        recurso.setReca_recursocodigo(personId);
                        recurso.setReca_hrinicio("00h00");
                        recurso.setReca_hrfim("00h00");
                        recurso.setReca_chkhrinicio(Var.UNCHECKED);
                        recurso.setReca_chkhrfim(Var.UNCHECKED);
                        recurso.setReca_status("A");
                        recurso.setReca_tipovalor("D");// D - Dia Todo / V - Valor
                        recurso.save();

                    }
                }
            } else {
                atividade.setProcessed(true);
                atividade.save();
            }
        }
        if (saveRecursos && activity.get("resources") != null) {
            List<Map<String, Object>> resources = ((List<Map<String, Object>>) activity.get("resources"));
            if (resources.size() > 0) {
                for (Map<String, Object> objectResource : resources) {

                    boolean isRecursoNovo = (objectResource.get("id") == null);
                    long recaCodigo = isRecursoNovo ? new Date().getTime() : (long) Double.parseDouble(String.valueOf(objectResource.get("id")));
                    RecursosAtividade recurso = new RecursosAtividade();
                    recurso.setReca_codigo(recaCodigo);
                    recurso.setAtv_codigo(id);
                    recurso.setActivity_type(atividade.getActivity_type());
                    String resource = String.valueOf(objectResource.get("resource"));
                    recurso.setReca_tipo(resource);
                    long reca_recursocodigo = 0L;
                    switch (resource) {
                        case "people":
                            reca_recursocodigo = (long) Double.parseDouble(String.valueOf(objectResource.get("person_id")));
                            break;
                        case "supplies":
                            reca_recursocodigo = (long) Double.parseDouble(String.valueOf(objectResource.get("supply_id")));
                            break;
                        case "machinery":
                            reca_recursocodigo = (long) Double.parseDouble(String.valueOf(objectResource.get("machine_id")));
                            break;
                        case "buildings":
                            reca_recursocodigo = (long) Double.parseDouble(String.valueOf(objectResource.get("building_id")));
                            break;
                        case "others":
                            reca_recursocodigo = (long) Double.parseDouble(String.valueOf(objectResource.get("other_resource_id")));
                            break;
                    }
                    recurso.setReca_recursocodigo(reca_recursocodigo);
                    recurso.setReca_tipovalor("V");
                    // Without a quantity, supplies and other resources get "0" readings, while
                    // people, machines and buildings get "00h00" times; both boxes are checked
                    // either way. No time range or reading from the map is used here.
                    if (objectResource.get("qty_required") != null) {
                        recurso.setReca_valortotal(String.valueOf(objectResource.get("qty_required")));
                        recurso.setReca_chkhrinicio(Var.CHECKED);
                    } else {
                        recurso.setReca_hrinicio(resource.equals("supplies") || resource.equals("others") ? "0" : "00h00");
                        recurso.setReca_hrfim(resource.equals("supplies") || resource.equals("others") ? "0" : "00h00");
                        recurso.setReca_chkhrinicio(Var.CHECKED);
                        recurso.setReca_chkhrfim(Var.CHECKED);
                    }

                    recurso.setReca_status("A");
                    recurso.save();

                    // Each resource gets exactly one link, to the activity's crop.
                    LavourasRecursoAtividade laarecurso = new LavourasRecursoAtividade();
                    laarecurso.setLav_codigo(crop_id);
                    laarecurso.setReca_codigo(recurso.getReca_codigo());
                    laarecurso.setActivity_type(atividade.getActivity_type());
                    laarecurso.save();
                }
            }
        }
    }

    /**
     * Replaces a stored activity with the map's version. It loads the existing row by id and kind,
     * deletes it through NewAtividadeAux, and only when that reports success calls the reader for
     * the kind. Machine, building and generic kinds share saveAnotherActivity, which picks the
     * stored type from the map's keys rather than from kind. Day activities are saved with
     * createdByApp true, which makes them forecasts unless the map says otherwise.
     */
    public static void removeAndSave(Map<String, Object> activity, boolean savePessoas, boolean saveRecursos, int kind, long id) {
        AtividadesLavouras atividade = Auxiliar.getAtividade(Auxiliar.parseLong(activity.get("id")), kind);
        if (NewAtividadeAux.deleteAtividade(atividade)) {
            if (kind == Var.DAY_ACTIVITY) {
                saveDayActivity(activity, true);
            } else if (kind == Var.CROP_ACTIVITY) {
                saveCropActivity(activity, savePessoas, saveRecursos);
            } else if (kind == Var.MACHINE_ACTIVITY) {
                saveAnotherActivity(activity, true);
            } else if (kind == Var.ANOTHER_ACTIVITY) {
                saveAnotherActivity(activity, true);
            } else if (kind == Var.BUILDING_ACTIVITY) {
                saveAnotherActivity(activity, true);
            }
        }
    }

    /**
     * Turns a Unicode code point into a string; code points above U+FFFF become a surrogate pair,
     * so 0x1F600 gives a two-char string. An invalid code point throws IllegalArgumentException.
     */
    public static String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * Looks up top-level activities (parent 0) that have a people resource for the given person
     * code, optionally filtered by a subtype name fragment and by any extra SQL the caller
     * appends. The final limit caps the result at one row, so the list holds at most one map with
     * codigo, at, updated, sub_kind_activity and status; when nothing matches, the list is empty.
     */
    public static List<Map<String, Object>> searchAtividadesByParameter(Context context, long recursoCodigo, String subKind, String parameterWhere) {

        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase db = sugarDb.getReadableDatabase();

        String querySelect = "select" + " atv.codigo,";
        querySelect += " atv.at,";
        querySelect += " atv.updated,";
        querySelect += " atv.subkindactivity,";
        querySelect += " atv.status";
        querySelect += " from ATIVIDADES_LAVOURAS atv where 1=1";
        querySelect += " and atv.atvpaicodigo = 0";

        // The person code is a long, so only digits are concatenated; the subquery counts that
        // person's people rows for the activity.
        querySelect += " and (select count(*) from RECURSOS_ATIVIDADE rec where 1=1 and rec.recatipo = 'people' and rec.atvcodigo = atv.codigo and rec.recarecursocodigo = " + recursoCodigo + " limit 0,1) > 0";

        // o nome do subtipo vai como parametro da consulta
        String[] queryArgs = null;
        if (subKind != null && subKind.length() > 0) {
            // The fragment is wrapped in % on both sides, so "plant" matches any subtype name
            // containing it; a null or empty subKind adds no clause and leaves queryArgs null.
            querySelect += " and (select count(*) from SUB_TIPOS_ATIVIDADES sub where 1=1 and sub.codigo = atv.subkindactivity and sub.name like ? limit 0,1) > 0";
            queryArgs = new String[]{"%" + subKind + "%"};
        }

        // parameterWhere goes in verbatim before the limit, so it must be a valid SQL fragment
        // starting with a connective such as " and ...", or an empty string.
        querySelect += parameterWhere;
        querySelect += " limit 0,1";

        // queryArgs is null when no name filter is used, which rawQuery accepts for a query
        // without placeholders.
        Cursor curTotal = db.rawQuery(querySelect, queryArgs);
        if (curTotal.getCount() > 0) {
            List<Map<String, Object>> retorno = new ArrayList<>();
            while (curTotal.moveToNext()) {
                Map<String, Object> activity = new HashMap<>();
                activity.put("codigo", curTotal.getLong(0));
                // The date column is returned as a long number, not converted to a Date.
                activity.put("at", curTotal.getLong(1));
                activity.put("updated", curTotal.getLong(2));
                activity.put("sub_kind_activity", curTotal.getLong(3));
                activity.put("status", curTotal.getString(4));

                retorno.add(activity);
            }
            // Both branches close the cursor and the helper before returning.
            curTotal.close();
            sugarDb.close();
            return retorno;
        } else {
            curTotal.close();
            sugarDb.close();
            return new ArrayList<>();
        }

    }

    /**
     * The last code handed out by novoCodigo, shared by all callers in the process and guarded by
     * the class lock.
     */
    private static long ultimoCodigo;

    /**
     * A record code from the clock, in milliseconds, raised above the last code handed out when
     * needed, so codes made in the same millisecond differ.
     */
    public static synchronized long novoCodigo() {
        long codigo = new Date().getTime();
        // Two calls in the same millisecond, say at clock 5000, return 5000 and then 5001; a clock
        // that moves backwards also keeps the codes rising.
        if (codigo <= ultimoCodigo) {
            codigo = ultimoCodigo + 1;
        }
        ultimoCodigo = codigo;
        return codigo;
    }

    /**
     * Reads the user stored as JSON under "user" in shared data; any exception while reading or
     * parsing yields null, so callers must handle a missing user.
     */
    public static Usuario getUser(Context context) {
        try {
            String userJSON = DataShared.getDataShared(context, "user");
            return (userJSON == "") ? null : new Gson().fromJson(userJSON, Usuario.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds the database only when there is no stored user or the user has zero updates: it
     * deletes the users, stops Sugar, drops all tables, restarts Sugar, recreates the schema and
     * clears the stored user. With pending updates it returns true without touching anything. Any
     * exception is printed and gives false.
     */
    public static boolean resetSugarORM(Context context) {
        boolean resultado = false;
        try {
            Usuario usuario = getUser(context);
            // A null user counts as having no updates.
            if (usuario == null ? true : usuario.getAtualizacoes() == 0) {
                // User rows are deleted first, while Sugar is still initialised, because terminate
                // comes next.
                Usuario.deleteAll(Usuario.class);
                SugarContext.terminate();
                SchemaGenerator schemaGenerator = new SchemaGenerator(context);
                // Each step opens a fresh SugarDb helper to get the database handle.
                schemaGenerator.deleteTables(new SugarDb(context).getDB());
                SugarContext.init(context);
                schemaGenerator.createDatabase(new SugarDb(context).getDB());
                resultado = true;

                DataShared.setDataShared(context, "user", null);
            } else {
                resultado = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultado;
    }

    /**
     * Launches another app by package name if it is installed and enabled, shows a short notice if
     * it is installed but disabled, and otherwise shows a notice and opens the app's store page.
     */
    public static void openApp(Context context, String appName, String packageName) { // Package name of App you want to open
        if (isAppInstalled(context, packageName)) {//Open Other App
            boolean isEnabled = isAppEnabled(context, packageName);
            if (isEnabled) {
                // getLaunchIntentForPackage gives the app's main entry point.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                context.startActivity(intent);
            } else {
                Toast.makeText(context, appName + " não está ativo.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, appName + " não instalado. Abrindo loja virtual", Toast.LENGTH_SHORT).show();
            //Open Market with Other App Package
            try {
                // The market scheme needs a store app to handle it; when none can,
                // ActivityNotFoundException sends the user to the store's web page instead.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }

    }

    /**
     * Any package name the package manager does not know counts as not installed.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean installedStatus = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installedStatus = true;
        } catch (PackageManager.NameNotFoundException e) {
            installedStatus = false;
        }
        return installedStatus;
    }

    /**
     * Reads the enabled flag from the application info, so an app the user has disabled gives
     * false; an unknown package is printed and also gives false.
     */
    private static boolean isAppEnabled(Context context, String packageName) {
        boolean appStatus = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (ai != null) {
                appStatus = ai.enabled;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appStatus;
    }

    public static String getDataExtenso(Date data) {
        return "";
    }
}
