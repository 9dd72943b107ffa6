/*
 * Static helpers called from Unity: share sheets, content URIs for files, runtime permission
 * checks, mapping the device locale to the game's language codes, and locale-aware formatting of
 * money, percentages, times and ordinals. Each call reads UnityPlayer.currentActivity or the
 * default locale at that moment.
 */
package example.com.leaderbikeplugins;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.text.ChoiceFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class Util
{
    static final String Tag = "Unity";

    public static void ShowShareSheet(String title, String subject, String message)
    {
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(UnityPlayer.currentActivity);
        builder.setChooserTitle(title);
        builder.setSubject(subject);
        builder.setText(message);
        builder.setType("text/plain");
        builder.startChooser();
    }

    public static void ShowShareSheetWithImage(String title, String subject, String message, String imagePath)
    {
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(UnityPlayer.currentActivity);
        builder.setChooserTitle(title);
        builder.setSubject(subject);
        builder.setText(message);
        // The image is attached as a content URI from CreateUri, so the receiving app reads it
        // through the FileProvider and not by file path.
        builder.setStream(CreateUri(imagePath));
        builder.setType("image/png");
        builder.startChooser();
    }

    static Uri CreateUri(String path)
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        // The authority must match a FileProvider the app declares, and the file must sit under a
        // path that provider exposes; otherwise getUriForFile throws IllegalArgumentException.
        String fileProviderAuthority = context.getPackageName() + ".fileprovider";

        File file = new File(path);
        context.getCacheDir().getPath();

        return FileProvider.getUriForFile(context, fileProviderAuthority, file);
    }

    // 権限のRequest可否 Sample : ("android.permission.READ_EXTERNAL_STORAGE")
    public static boolean HasPermission(String permission)
    {
        Activity activity = UnityPlayer.currentActivity;

        // 注意：本レベル未満ではチェックは実質無効、常に権限ありとみなされる
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return activity.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when the permission is not granted and the system would show a rationale, which is
     * the case after a denial without "don't ask again".
     */
    public static boolean IsRejectedPermission(String permission)
    {
        Activity activity = UnityPlayer.currentActivity;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        else
            return !HasPermission(permission) && activity.shouldShowRequestPermissionRationale(permission);
    }

    // =================== 言語・地域対応 ====================
    public static String GetLanguageCode()
    {
        Locale loc = Locale.getDefault();
        final String language = loc.getLanguage();
        final String country = loc.getCountry();

        if(language.equals(new Locale("en").getLanguage()))
            return "en";
        else if(language.equals(new Locale("ja").getLanguage()))
            return "ja";
        else if(language.equals(new Locale("zh").getLanguage()))
        {
            // Only country CN maps to Simplified; TW, HK, any other country or an empty one get
            // Traditional.
            if(country.equals("CN"))
                return "zh-Hans";
            else
                return "zh-Hant";
        }
        else if(language.equals(new Locale("es").getLanguage()))
            return "es";
        else if(language.equals(new Locale("fr").getLanguage()))
            return "fr";
        else if(language.equals(new Locale("de").getLanguage()))
            return "de";
        else if(language.equals(new Locale("ru").getLanguage()))
            return "ru";
        else if(language.equals(new Locale("ko").getLanguage()))
            return "ko";
        else if(language.equals(new Locale("pt").getLanguage()))
            return "pt-BR";
        else
        {
            // そのほかの対応しない言語は英語に
            return "en";
        }
    }

    public static String GetLocalizedAmountString(double money)
    {
        // Uses the default locale's currency; for example, 1234.5 in a US English locale formats
        // as "$1,234.50".
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        return currencyFormatter.format(money);
    }

    public static String GetLocalizedAmountStringWithCurrencyCode(double money, String currencyCode)
    {
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        // currencyCode must be an ISO 4217 code, or Currency.getInstance throws
        // IllegalArgumentException.
        currencyFormatter.setCurrency(Currency.getInstance(currencyCode));
        return currencyFormatter.format(money);
    }

    public static int GetLocalizedCurrencyMaximumFractionDigits()
    {
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        return currencyFormatter.getMaximumFractionDigits();
    }

    public static String GetLocalizedCurrencyUnit()
    {
        return Currency.getInstance(Locale.getDefault()).getSymbol();
    }

    public static String GetLocalizedPercentageString(double percentage)
    {
        NumberFormat percentageFormatter = NumberFormat.getPercentInstance();
        // The input is in percent units: 25 becomes 0.25, which the percent format shows as "25%"
        // in an English locale.
        return percentageFormatter.format(percentage / 100);
    }

    public static String GetLocalizedTimesString(float hour)
    {
        // Truncates to whole minutes: 1.5 gives 90, so "1h 30m"; 2.26 gives about 135.6, cut to
        // 135, so "2h 15m".
        long min = (long)(hour * 60);
        return String.format("%dh %02dm", min / 60, min % 60);
    }

    public static String GetLocalizedDaysString(int day)
    {
        return String.format("%d", day);
    }

    public static String GetLocalizedOrdinalNumberString(int number)
    {
        // The last digit chooses the suffix, and 11 to 13 of each hundred take "th".
        ChoiceFormat f = new ChoiceFormat("0#th| 1#st| 2#nd| 3#rd| 3<th");
        // For example, 112 has tens digit 1, so lastDigit is 0 and the result is "112th"; 23 gives
        // 3, so "23rd"; 101 gives 1, so "101st".
        int lastDigit = (number % 100 / 10 == 1) ? 0 : number % 10;
        return String.format("%d%s", number, f.format(lastDigit));
    }
}
