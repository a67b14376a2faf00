package br.com.jaltezo.trabalhador.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DataShared {

    /**
     * Cria um shared
     * @param ctx
     * @param key = Chave a ser adicionada
     * @param value = Valor a ser adicionado
     */
    public static void setDataShared(Context ctx, String key, String value) {
        // All keys share the "MainPrefs" file. commit writes synchronously on the calling thread.
        SharedPreferences mainPrefs = ctx.getSharedPreferences("MainPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mainPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Deleta um shared
     * @param ctx
     * @param key = Chave a ser deletada
     */
    public static void deleteDataShared(Context ctx,String key){
        SharedPreferences mainPrefs = ctx.getSharedPreferences("MainPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mainPrefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public static String getDataShared(Context ctx,String key) {
        SharedPreferences mainPrefs = ctx.getSharedPreferences("MainPrefs", Context.MODE_PRIVATE);
        // A missing key returns "", so it cannot be told apart from a stored empty value.
        return mainPrefs.getString(key, "");
    }

}
