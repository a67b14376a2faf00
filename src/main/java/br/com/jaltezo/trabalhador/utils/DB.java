package br.com.jaltezo.trabalhador.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.orm.SugarDb;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DB {

    /**
     * One Gson instance is shared by every method here.
     */
    public static Gson gson = new Gson();

    /**
     * Salva um objeto em SugarRecord de forma como novo
     * @param object = Objeto a ser salvo
     */
    public static void saveNew(Object object) {
        ((SugarRecord)object).setId(null);
        ((SugarRecord)object).save();
    }

    /**
     * Salva uma lista em SugarRecord de forma como novo
     * @param list = Lista de objetos a ser salva
     */
    public static void saveNewList(Object list) {
        // The argument must be a List of SugarRecord. Each item gets a null id, so it is inserted
        // as a new row.
        for (Object object : (List<Object>)list){
            saveNew(object);
        }
    }

    /**
     * Salva um objeto em SugarRecord
     * @param objeto = Objeto a ser salvo
     * @param classe = Classe que está sendo salva
     */
    public static void saveForMap(Map<String, Object> objeto, Class classe) {
        // The map goes through JSON into the class, so fields missing from the map take their
        // defaults. A null map is skipped silently.
        if (objeto != null) {
            ((SugarRecord) gson.fromJson(gson.toJson(objeto), classe)).save();
        }
    }

    /**
     * Salva uma lista de objetos em SugarRecord
     * @param list = Lista de objetos a ser salva
     * @param classe = Classe que está sendo salva
     */
    public static void saveListForMap(List<Map<String, Object>> list, Class classe) {
        if (list != null) {
            for (Map<String, Object> objeto: list){
                ((SugarRecord) gson.fromJson(gson.toJson(objeto), classe)).save();
            }
        }
    }

    /**
     * Salva uma lista de objeto em SugarRecord
     * @param list = Lista de objetos a ser salva
     */
    public static void saveList(List<Object> list){
        if (list != null){
            // Items that are not SugarRecord throw ClassCastException.
            for (SugarRecord sugar: (List<SugarRecord>)(List)list){
                sugar.save();
            }
        }
    }

    /**
     * Faz uma query e retorna uma lista de um objeto da classe passada
     * @param classe = Classe a ser retornado
     * @param sql = Query SQL
     * @return Retorna lista de objetos
     */
    public static List<?> getListFromSql(Class classe,String sql) {
        // sql is only the WHERE clause, e.g. "codigo = 5".
        return Select.from(classe).where(sql).list();
    }

    /**
     * Faz uma query e retorna um objeto único
     * @param classe = Classe a ser retornado
     * @param sql = Query SQL
     * @return Retorna um objeto
     */
    public static Object getObjectFromSql(Class classe,String sql) {
        // This throws IndexOutOfBoundsException when no row matches. When several rows match, only
        // the first is returned.
        return Select.from(classe).where(sql).list().get(0);
    }

    /**
     * Faz uma query e retorna um objeto único
     * @param classe = Classe a ser retornado
     * @param codigo = Código local do objeto
     * @return Retorna um objeto
     */
    public static Object getObjectFromCodigo(Class classe,long codigo) {
        // This throws IndexOutOfBoundsException when no row has this codigo.
        return Select.from(classe).where(" codigo = " + codigo).list().get(0);
    }

    public static int getCountFromSql(Class classe,String sql) {
        // All matching rows are loaded just to count them.
        return Select.from(classe).where(sql).list().size();
    }

    /**
     * Efetua uma query e retorna um Cursor
     * @param context
     * @param sql = Sql query
     * @return Retorna um cursor
     */
    public static Cursor sqlCursor(Context context,String sql) {
        // Each call opens a new SugarDb. The caller owns the returned cursor.
        SQLiteDatabase db = new SugarDb(context).getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    /**
     * Retorna um COUNT SQL
     * @param context
     * @param sql = Query Sql
     * @return Retorna um int count
     */
    public static int getSqlCount(Context context,String sql) {
        // sql must start after the select list, e.g. "from tabela where x". The "count" column
        // comes back as text, hence the parse.
        SugarDb sugarDb = new SugarDb(context);
        Cursor cur = sugarDb.getReadableDatabase().rawQuery("select count(*) count " + sql, null);
        try {
            List<Map<String,Object>> lista = cur2Json(cur);
            return (int) Double.parseDouble(String.valueOf(lista.get(0).get("count")));
        } finally {
            cur.close();
            sugarDb.close();
        }
    }

    /**
     * Efetua uma query SQL
     * @param context
     * @param sql = Query SQL
     */
    public static void executeSql(Context context,String sql) {
        SugarRecord.executeQuery(sql);
    }

    /**
     * Transforma um cursor em uma lista de Map
     * @param cursor
     * @return Retorna uma lista de Map de Objetos
     */
    public static List<Map<String, Object>> cur2Json(Cursor cursor) {
        List<Map<String,Object>> retList = new ArrayList<Map<String, Object>>();
        // Every value is read as a String. Columns with a null name are skipped, and the cursor is
        // left past the last row.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            int colCount = cursor.getColumnCount();
            Map<String, Object> rowObject = new HashMap<String, Object>();
            for (int i = 0 ; i < colCount ; i++) {
                if (cursor.getColumnName(i) != null) {
                    rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            retList.add(rowObject);
            cursor.moveToNext();
        }
        return retList;
    }
}
