/*
 * Launches MainActivity under Robolectric and prints each row's title, developer, rating,
 * downloads, price and badge. It then prints the empty text if it is shown and whether a banner
 * was placed. The class does not extend AppTestBase, so no local server or answers are set up for
 * it.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teqnidev.freeappdiscounts.components.MainActivity;
import com.teqnidev.freeappdiscounts.pro.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, and prints what the main screen shows. Left out of
 * the plain test run; see README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private static String text(View row, int id) {
        // The price field holds two lines; replacing the newline keeps each row on one printed
        // line.
        return ((TextView) row.findViewById(id)).getText().toString().replace("\n", " over ");
    }

    @Test
    public void launch() throws InterruptedException {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.app_list);
        final TextView empty = activity.findViewById(R.id.empty_text);
        // Allows up to 20 s of wall time for either the list or the empty text to appear.
        final long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter() == null && empty.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            // idleFor advances the paused main looper's clock and runs its due tasks, while the
            // short sleep gives background requests real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // This also runs when the list never loaded; in that case no rows print.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            final ImageView badge = row.findViewById(R.id.paid_app_featured);
            // The badge is printed as its drawable's resource entry name, or as "none" when it is
            // hidden.
            System.out.println("row " + (i + 1) + ": " + text(row, R.id.paid_app_title) + " | " + text(row, R.id.paid_app_developer)
                    + " | rating " + text(row, R.id.paid_app_rating) + " | " + text(row, R.id.paid_app_downloads)
                    + " | " + text(row, R.id.paid_app_price) + " | badge: " + (badge.getVisibility() == View.VISIBLE
                    ? activity.getResources().getResourceEntryName(shadowOf(badge.getDrawable()).getCreatedFromResId()) : "none"));
        }
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("empty: " + empty.getText());
        }
        // The banner counts as shown once MainActivity's addBanner has put a view into the
        // container.
        System.out.println("banner: " + (((ViewGroup) activity.findViewById(R.id.banner_container)).getChildCount() > 0 ? "shown" : "none"));
    }
}
