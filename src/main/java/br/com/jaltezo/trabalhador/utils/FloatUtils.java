package br.com.jaltezo.trabalhador.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Numbers in pt-BR: "1.234,5" for quantities, "R$ 1.234,56" for money.
 */
public class FloatUtils {

    private static final DecimalFormatSymbols PT_BR = new DecimalFormatSymbols(new Locale("pt", "BR"));

    /**
     * Up to two decimals, no trailing zeros: 5.0 gives "5", 1234.5 gives "1.234,5".
     */
    public static String formatDecimal(double value) {
        return new DecimalFormat("#,##0.##", PT_BR).format(value);
    }

    /**
     * Two decimals without the currency sign: "1.234,56".
     */
    public static String formataMoedaNrs(double value) {
        return new DecimalFormat("#,##0.00", PT_BR).format(value);
    }

    public static String formataMoeda(double value) {
        return "R$ " + formataMoedaNrs(value);
    }

    /**
     * Reads "1.234,56", "1234,5", "12.5" and String.valueOf(double) text. With a ',' the '.' is
     * the thousands separator, otherwise the decimal point. Empty or bad text gives 0.
     */
    public static double unFormatDecimal(String value) {
        if (value == null) return 0;
        String text = value.replace("R$", "").replace("%", "").replace(" ", "").trim();
        if (text.contains(",")) {
            text = text.replace(".", "").replace(",", ".");
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double stringToDouble(String value) {
        return unFormatDecimal(value);
    }
}
