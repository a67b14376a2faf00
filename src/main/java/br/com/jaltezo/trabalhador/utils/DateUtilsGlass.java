package br.com.jaltezo.trabalhador.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers in pt-BR. Dates are shown and sent as "dd/MM/yyyy", the server sends "yyyy-MM-dd"
 * and Sugar queries compare "yyyyMMdd" numbers. A null Date gives a null text, and text that does
 * not parse gives a null Date.
 */
public class DateUtilsGlass {

    private static final Locale PT_BR = new Locale("pt", "BR");

    private static final String[] DIAS = {"DOM", "SEG", "TER", "QUA", "QUI", "SEX", "SÁB"};

    private static final String[] MESES = {"janeiro", "fevereiro", "março", "abril", "maio", "junho",
            "julho", "agosto", "setembro", "outubro", "novembro", "dezembro"};

    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern, PT_BR).format(date);
    }

    /**
     * Parses text with pattern; "null", null or text that does not match give null.
     */
    public static Date formatDateFormat(String value, String pattern) {
        if (value == null) return null;
        try {
            return new SimpleDateFormat(pattern, PT_BR).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        return formatDate(date, "dd/MM/yyyy");
    }

    /**
     * Reads "dd/MM/yyyy" and the unpadded "d/M/yyyy" of the date pickers.
     */
    public static Date formatDate(String value) {
        return formatDateFormat(value, "dd/MM/yyyy");
    }

    /**
     * A server date ("yyyy-MM-dd", a time may follow) as "dd/MM/yyyy".
     */
    public static String formatDateStr(String value) {
        return formatDate(formatDateFormat(value, "yyyy-MM-dd"));
    }

    /**
     * "dd/MM/yyyy" as "yyyy-MM-dd".
     */
    public static String formatDateDb(String value) {
        return formatDate(formatDate(value), "yyyy-MM-dd");
    }

    public static String formatDateSugar(Date date) {
        return formatDate(date, "yyyyMMdd");
    }

    public static String formatDateDD(Date date) {
        return formatDate(date, "dd");
    }

    public static String formatDateDDMM(Date date) {
        return formatDate(date, "dd/MM");
    }

    public static String formatDateYY(Date date) {
        return formatDate(date, "yyyy");
    }

    /**
     * Job month "MM/yy", which the serializer turns into "01/MM/20yy".
     */
    public static String formatDateMMY(Date date) {
        return formatDate(date, "MM/yy");
    }

    /**
     * Long date, e.g. "05 de março de 2024".
     */
    public static String formatDateExtenso(Date date) {
        return formatDate(date, "dd 'de' MMMM 'de' yyyy");
    }

    public static Date convertTime(long time) {
        return new Date(time);
    }

    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    public static boolean dateEqDate(Date a, Date b) {
        return formatDateSugar(a).equals(formatDateSugar(b));
    }

    public static boolean monthEqMonth(Date a, Date b) {
        return formatDate(a, "yyyyMM").equals(formatDate(b, "yyyyMM"));
    }

    /**
     * Short weekday label, e.g. "SEG".
     */
    public static String diaSemana(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return DIAS[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Month name: short upper-case label ("MAR") when abreviado, else the full name ("março").
     */
    public static String mesString(Date date, boolean abreviado) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String mes = MESES[cal.get(Calendar.MONTH)];
        return abreviado ? mes.substring(0, 3).toUpperCase(PT_BR) : mes;
    }

    /**
     * Minutes from in to out, both "HHhMM"; an out before in is taken as the next day.
     */
    public static int getHoursMinutesInt(String in, String out) {
        return (minutes(out) - minutes(in) + 24 * 60) % (24 * 60);
    }

    private static int minutes(String time) {
        String[] parts = time.split("h");
        int total = Integer.parseInt(parts[0].trim()) * 60;
        if (parts.length > 1 && !parts[1].trim().isEmpty()) {
            total += Integer.parseInt(parts[1].trim());
        }
        return total;
    }

    /**
     * The date at joined with each "HHhMM" time: ["dd/MM/yyyy HH:mm", "dd/MM/yyyy HH:mm"].
     */
    public static String[] formatDateResource(Date at, String in, String out) {
        String day = formatDate(at);
        return new String[]{day + " " + in.replace("h", ":"), day + " " + out.replace("h", ":")};
    }

    /**
     * The zero-based week of cal's date counted from 1 January of the current year. A date late in
     * December of this year whose week already holds 1 January of the next keeps its own week, the
     * one after the previous week, rather than 0.
     */
    public static int semanaDoAno(Calendar cal) {
        int semana = cal.get(Calendar.WEEK_OF_YEAR) - 1;
        if (semana == 0 && cal.get(Calendar.MONTH) == Calendar.DECEMBER
                && cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            Calendar anterior = (Calendar) cal.clone();
            anterior.add(Calendar.WEEK_OF_YEAR, -1);
            semana = anterior.get(Calendar.WEEK_OF_YEAR);
        }
        return semana;
    }
}
