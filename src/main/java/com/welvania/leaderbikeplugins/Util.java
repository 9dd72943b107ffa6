/*
 * Static helpers that a Unity game calls on Android. They open the system share chooser for text
 * or a PNG file, check runtime permissions, map the device locale to a fixed set of language
 * codes, and format amounts, percentages, elapsed time, days and English ordinals. Every Android
 * call goes through UnityPlayer.currentActivity, so those methods need a live current activity.
 * The locale-based helpers read the default Locale on each call, so a locale change shows up on
 * the next call, and no mutable state is shared between methods.
 */
package com.welvania.leaderbikeplugins;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.text.ChoiceFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class Util {

    final static String Tag = "Unity";

    // 共有シート表示
    public static void ShowShareSheet(String title, String subject, String text)
    {
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(UnityPlayer.currentActivity);
        builder.setChooserTitle( title );
        builder.setSubject( subject );
        builder.setText( text );
        builder.setType( "text/plain" );
        builder.startChooser();
    }
    public static void ShowShareSheetWithImage(String title, String subject, String text, String file)
    {
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(UnityPlayer.currentActivity);
        builder.setChooserTitle( title );
        builder.setSubject( subject );
        builder.setText( text );
        // The file must lie under a path that the app's FileProvider exposes, or getUriForFile
        // throws IllegalArgumentException.
        builder.setStream( CreateUri( file ) );
        // The MIME type is always image/png, whatever the file holds.
        builder.setType( "image/png" );
        builder.startChooser();
    }

    // ファイルのURIを取得
    static Uri CreateUri(final String path)
    {
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        // This authority has to match the provider declared in the app manifest, or the URI cannot
        // be built.
        final String authority = context.getPackageName() + ".fileprovider";
        final File file = new File(path);
        final String cachePath = context.getCacheDir().getPath();
        return FileProvider.getUriForFile(context, authority, file);
    }

    public static boolean HasPermission(String permission)
    {
        return (UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean IsRejectedPermission(String permission)
    {
        final Activity activity = UnityPlayer.currentActivity;
        // This is true only when the permission is not granted and Android reports that a
        // rationale should be shown, which it does after an earlier denial.
        return (!HasPermission(permission) && activity.shouldShowRequestPermissionRationale(permission));
    }

    // the language ID is returned as en, ja, zh-Hans, zh-Hant, es, fr, de, ru, ko or pt-BR.
    public static String GetLanguageCode()
    {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country  = locale.getCountry();
        if ( language.equals(new Locale("en").getLanguage()) ) {
            return "en";
        } else if ( language.equals(new Locale("ja").getLanguage()) ) {
            return "ja";
        } else if ( language.equals(new Locale("zh").getLanguage()) ) {
            // Any Chinese locale outside CN, including one with an empty country, gives zh-Hant.
            if ( country.equals("CN") ) {
                return "zh-Hans";
            } else {
                return "zh-Hant";
            }
        } else if ( language.equals(new Locale("es").getLanguage()) ) {
            return "es";
        } else if ( language.equals(new Locale("fr").getLanguage()) ) {
            return "fr";
        } else if ( language.equals(new Locale("de").getLanguage()) ) {
            return "de";
        } else if ( language.equals(new Locale("ru").getLanguage()) ) {
            return "ru";
        } else if ( language.equals(new Locale("ko").getLanguage()) ) {
            return "ko";
        } else if ( language.equals(new Locale("pt").getLanguage()) ) {
            // Every Portuguese locale, pt-PT included, maps to pt-BR.
            return "pt-BR";
        }
        // Languages not listed above fall back to en.
        return "en";
    }

    // GetLocalizedAmountString()
    // 現在ロケールの通貨単位と小数点以下桁数を持った文字列を返す。
    // @param  value   : (必須) 金額
    // @return         : 金額
    public static String GetLocalizedAmountString(double value)
    {
        // This uses the default locale's currency, so 1234.5 under en_US becomes "$1,234.50".
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        return numberFormat.format(value);
    }

    // GetLocalizedAmountStringWithCurrencyCode()
    //
    // 現在ロケールの小数点以下桁数を持った文字列を返す。（通貨はISO 4217コードで指定）
    // @param  value        : (必須) 金額
    // @param  currencyCode : (必須) "JPY", "USD"など
    // @return              : 金額
    public static String GetLocalizedAmountStringWithCurrencyCode(double value, String currencyCode)
    {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        // Throws IllegalArgumentException when the code is not a known ISO 4217 code.
        Currency currency = Currency.getInstance(currencyCode);
        // Setting the currency also resets the fraction digits to that currency's default (0 for
        // JPY), while separators and grouping still follow the locale.
        numberFormat.setCurrency(currency);
        return numberFormat.format(value);
    }

    // GetLocalizedCurrencyMaximumFractionDigits()
    //
    // 通貨の小数点以下桁数を返す（$の場合は2など）
    // @return : 小数点以下桁数
    public static int GetLocalizedCurrencyMaximumFractionDigits()
    {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        // For example, this is 2 for USD and 0 for JPY.
        return numberFormat.getMaximumFractionDigits();
    }

    // GetLocalizedCurrencyUnit()
    //
    // 現在ロケールの通貨記号を返す。
    // @return : "$", "¥"など
    public static String GetLocalizedCurrencyUnit()
    {
        // Currency.getInstance throws IllegalArgumentException when the default locale has no
        // supported country, such as an empty one.
        Currency currency = Currency.getInstance( Locale.getDefault() );
        return currency.getSymbol();
    }


    // GetLocalizedPercentageString()
    //
    // 現在ロケールの百分率の書き方で文字列を返す。
    // @param  value : (必須) パーセンテージ　（例：20%）
    // @return       : パーセンテージ
    public static String GetLocalizedPercentageString(double value)
    {
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        // The input is in percent units, but the percent formatter multiplies by 100, hence the
        // division. 20 becomes 0.2 and prints "20%"; 12.5 becomes 0.125 and, with no fraction
        // digits and half-even rounding, prints "12%".
        return numberFormat.format(value / 100);
    }


    // GetLocalizedTimesString()
    //
    // 経過時間を時間と分の文字列で返す。
    // @param  value : (必須) 経過時間　（例：1.25 == 1時間15分）
    // @return       : "1h 15m"形式の文字列
    public static String GetLocalizedTimesString(float value)
    {
        // The value is in hours and is truncated to whole minutes: 1.25 gives 75 minutes, then 1
        // hour and 15, printed as "1h 15m".
        long minutes =  (long)( value * 60.0f );
        return String.format( "%dh %02dm", minutes / 60, minutes % 60 );
    }


    // GetLocalizedDaysString()
    //
    // 日数を文字列で返す。
    // @param  value : (必須) 日数
    // @return       : 日数
    public static String GetLocalizedDaysString(int value)
    {
        return String.format( "%d", value );
    }


    // GetLocalizedOrdinalNumberString()
    //
    // 英語の序数の書き方で文字列を返す。
    // @param  value : (必須) 数値
    // @return       : 数値(例 1st)
    public static String GetLocalizedOrdinalNumberString(int value)
    {
        // The last digit chooses the suffix, and 11 to 13 of each hundred take "th": 1st, 22nd,
        // 103rd, 111th, 0th.
        ChoiceFormat choiceFormat = new ChoiceFormat( "0#th| 1#st| 2#nd| 3#rd| 3<th" );
        int lastDigit = (value % 100 / 10 == 1) ? 0 : value % 10;
        return String.format("%d%s", value, choiceFormat.format(lastDigit) );
    }


    // GetLocalizedDecimalPoint()
    //
    // 現在ロケールの小数点の文字を返す。
    // @return : 小数点文字　（例 ["1.0", "1,0"]の.と,の部分）
    public static String GetLocalizedDecimalPoint()
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols( Locale.getDefault() );
        // For example, this returns "," under de_DE and "." under en_US.
        return String.valueOf( symbols.getDecimalSeparator() );
    }
}
