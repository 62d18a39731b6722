/*
 * Static text helpers: a relative-day phrase built from string resources, a name-day string
 * optionally joined with its additional names depending on a stored preference, a transliteration
 * of accented Latin letters to plain ASCII, and order-preserving de-duplication of a string array.
 * The methods share no state; the first two read the application context or the preference manager
 * on every call.
 */
package lv.welritor.jubilar.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.helpers.PrefManager;

public class FormattingUtils
{

    /**
     * Picks the phrase by the value of days: 0 and 1 each have their own resource; above 1 it
     * builds the after string, a space, the number, a space and days2, so 5 gives after + ' 5 ' +
     * days2. Any negative value takes the last branch with its sign kept, so -3 gives after + ' -3
     * ' + days1.
     */
    public static String getDaysTo(long days)
    {
        String time = "";
        if(days==0) time += App.getContext().getResources().getString(R.string.sodien);
        else if(days==1) time += App.getContext().getResources().getString(R.string.riit);
        else if(days>1) time +=App.getContext().getResources().getString(R.string.after)+ " "+ days + " " + App.getContext().getResources().getString(R.string.days2);
        else time += App.getContext().getResources().getString(R.string.after)+ " "+ days + " " + App.getContext().getResources().getString(R.string.days1);
        return time;
    }

    public static String getFormattedNameDay(String nameDay, String additionalNameDay)
    {
        // The preference defaults to false, so additional names appear only once the flag has been
        // stored as true.
        boolean showAdditionalNameDayCondition  = PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.FLAG_CHECK_ADDITIONAL_NAMEDAYS, false);
        // Example: with the flag on, nameDay 'A' and additionalNameDay 'B' give 'A, B'; a null
        // additional string returns nameDay alone.
        if(showAdditionalNameDayCondition && additionalNameDay!=null) return nameDay + ", "  +additionalNameDay;
        else return nameDay;
    }

    /**
     * Maps each listed accented letter to its unaccented base one char at a time; every
     * replacement is ASCII, so the order of the replace calls does not change the result. Letters
     * not in the table pass through unchanged, and null input returns null. Example: 'Rīga'
     * becomes 'Riga'.
     */
    public static String replaceLVchars(String content)
    {
        String formatted = null;
        if (content != null)
        {
            formatted = content;
            formatted = formatted.replace('ā', 'a');
            formatted = formatted.replace('Ā', 'A');
            formatted = formatted.replace('č', 'c');
            formatted = formatted.replace('ū', 'u');
            formatted = formatted.replace('Ū', 'U');
            formatted = formatted.replace('ņ', 'n');
            formatted = formatted.replace('Ņ', 'N');
            formatted = formatted.replace('ļ', 'l');
            formatted = formatted.replace('Ļ', 'L');
            formatted = formatted.replace('Ē', 'E');
            formatted = formatted.replace('ē', 'e');
            formatted = formatted.replace('Ķ', 'K');
            formatted = formatted.replace('ķ', 'k');
            formatted = formatted.replace('Ģ', 'G');
            formatted = formatted.replace('ģ', 'g');
            formatted = formatted.replace('Ī', 'I');
            formatted = formatted.replace('ī', 'i');
            formatted = formatted.replace('ä', 'a');
            formatted = formatted.replace('Ä', 'A');
            formatted = formatted.replace('ü', 'u');
            formatted = formatted.replace('Ü', 'U');
            formatted = formatted.replace('õ', 'o');
            formatted = formatted.replace('Õ', 'O');
            formatted = formatted.replace('ö', 'o');
            formatted = formatted.replace('Ž', 'Z');
            formatted = formatted.replace('ć', 'c');
            formatted = formatted.replace('ž', 'z');
            formatted = formatted.replace('Š', 'S');
            formatted = formatted.replace('š', 's');
            formatted = formatted.replace('Č', 'C');
            formatted = formatted.replace('Ć', 'C');
            formatted = formatted.replace('Ð', 'D');
            formatted = formatted.replace('ý', 'y');
            formatted = formatted.replace('á', 'a');
            formatted = formatted.replace('é', 'e');
            formatted = formatted.replace('ř', 'r');
            formatted = formatted.replace('ě', 'e');
            formatted = formatted.replace('í', 'i');
            formatted = formatted.replace('Ř', 'R');
            formatted = formatted.replace('ů', 'u');
            formatted = formatted.replace('è', 'e');
            formatted = formatted.replace('ç', 'c');
            formatted = formatted.replace('ê', 'e');
            formatted = formatted.replace('î', 'i');
            formatted = formatted.replace('ô', 'o');
            formatted = formatted.replace('É', 'E');
            formatted = formatted.replace('ë', 'e');
            formatted = formatted.replace('Á', 'A');
            formatted = formatted.replace('ó', 'o');
            formatted = formatted.replace('ő', 'o');
            formatted = formatted.replace('ú', 'u');
            formatted = formatted.replace('Í', 'I');
            formatted = formatted.replace('ł', 'l');
            formatted = formatted.replace('ś', 's');
            formatted = formatted.replace('ż', 'z');
            formatted = formatted.replace('Ś', 'S');
            formatted = formatted.replace('ę', 'e');
            formatted = formatted.replace('Ż', 'Z');
            formatted = formatted.replace('Ľ', 'L');
            formatted = formatted.replace('ľ', 'l');
            formatted = formatted.replace('ň', 'n');
            formatted = formatted.replace('å', 'a');
            formatted = formatted.replace('ą', 'a');
            formatted = formatted.replace('Å', 'A');
            formatted = formatted.replace('Ą', 'A');
            formatted = formatted.replace('Ė', 'E');
            formatted = formatted.replace('ą', 'a');
        }
        return formatted;
    }

    /**
     * Keeps the first occurrence of each value in input order, because HashSet.add returns false
     * for a repeat, so {'a','b','a'} yields {'a','b'}. The work array is sized to the input and
     * trimmed by Arrays.copyOf to the count kept. A null array throws at input.length; null
     * elements count as an ordinary value, so one null survives.
     */
    public static String[] removeDuplicates(String[] input)
    {
        Set tempSet = new HashSet();
        String[] finalResult = new String[input.length];
        int counter = 0;
        for (String value : input)
        {
            if (tempSet.add(value))
            {
                finalResult[counter] = value;
                counter++;
            }
        }
        return Arrays.copyOf(finalResult, counter);
    }

}
