/*
 * Covers the club news: the grid of CommunityFragment, the CommunityFragmentDetails screen reached
 * from that grid or from a notification intent, and how NewsAdapter handles a reused tile. What
 * the screens send is checked on the server through onServer, while what they show is read from
 * the views; slow loads are awaited with StandIns.until and a time limit.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.adapters.NewsAdapter;
import net.renberia.appsport.fragments.CommunityFragment;
import net.renberia.appsport.fragments.CommunityFragmentDetails;
import net.renberia.appsport.models.News;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The club's news grid and a news item's details. */
public class NewsTest extends Screens {

    /** The news item and its counts on the server, through the app's own signed call (no view counted). */
    private static JsonObject onServer(MainActivityMenu activity, int id) throws Exception {
        // The counts (views, likes, notLikes, shares) sit in the response data, cast to JsonObject
        // because that is the type handed to init.
        MyResponse<?> answer = MyAPI.init(activity, JsonObject.class, "basic").getNotification(id, 0).execute().body();
        return (JsonObject) answer.getData();
    }

    @Test
    public void gridShowsTheClubsNewsAndOpensOne() throws Exception {
        MainActivityMenu activity = start("1", "2", "3");
        choose(activity, R.id.item_menu_4);
        final GridView grid = (GridView) waitFor(activity, CommunityFragment.class).getView().findViewById(R.id.news_list);
        // Waits, up to 8000, until six tiles exist and the first one's loader is gone, that is its
        // picture step is over.
        StandIns.until(() -> grid.getChildCount() == 6 && grid.getChildAt(0).findViewById(R.id.loader).getVisibility() == View.GONE, 8000);
        View first = grid.getChildAt(0);
        assertEquals("Seniors A", text(first, R.id.text_team_news));
        assertEquals("Le groupe pour ce soir", text(first, R.id.text_title_news));
        assertTrue(((ImageView) first.findViewById(R.id.image_news)).getDrawable() != null);
        // The third tile's picture could not be had, so it shows the not_found drawable.
        ImageView notFound = (ImageView) grid.getChildAt(2).findViewById(R.id.image_news);
        assertEquals(R.drawable.not_found, shadowOf(notFound.getDrawable()).getCreatedFromResId());
        View last = grid.getChildAt(5);
        assertEquals("Assemblée générale du club", text(last, R.id.text_title_news));
        // The last item's date is worked out as now minus 20160 minutes of 60000 ms each,
        // formatted in French as day, month name and year, so the check does not hang on a fixed
        // date.
        assertEquals(new SimpleDateFormat("dd MMMM yyyy", Locale.FRENCH).format(new Date(System.currentTimeMillis() - 20160 * 60000L)),
                text(last, R.id.text_title_date));
        assertEquals(Color.parseColor("#7f8c8d"), ((ColorDrawable) last.findViewById(R.id.image_news).getBackground()).getColor());
        assertEquals(PixelFormat.TRANSPARENT, ((ImageView) last.findViewById(R.id.image_news)).getDrawable().getOpacity()); // the colour shows through

        // Position 2, id 2: the tile whose picture failed, the item with id 4 on the server.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        View details = waitFor(activity, CommunityFragmentDetails.class).getView();
        loaded(activity);
        assertEquals("Qualification en coupe", text(details, R.id.text_title_news_details));
        // Opening the details counted one view; onServer's own read adds none.
        assertEquals(1, onServer(activity, 4).get("views").getAsInt());
        activity.onBackPressed();
        waitFor(activity, CommunityFragment.class);
    }

    @Test
    public void detailsFromANotificationShowZoomAndReachTheServer() throws Exception {
        Intent notification = new Intent().putExtra("action", "goToFragmentNews").putExtra("id_notification", "2");
        // setup() runs the activity up to resumed; with these extras it must open the details of
        // news 2 directly.
        MainActivityMenu activity = Robolectric.buildActivity(MainActivityMenu.class, notification).setup().get();
        final View v = waitFor(activity, CommunityFragmentDetails.class).getView();
        final ImageView image = (ImageView) v.findViewById(R.id.image_news_details);
        // The picture has to be loaded before a tap on it can zoom.
        StandIns.until(() -> image.getDrawable() != null, 8000);
        assertEquals("Seniors A", text(v, R.id.text_team_news_details));
        assertEquals("Victoire à l'extérieur", text(v, R.id.text_title_news_details));
        assertEquals("Belle victoire 2-1 des Seniors A ce week-end.", text(v, R.id.text_content_news_details));
        assertEquals(1, onServer(activity, 2).get("views").getAsInt());

        image.performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.image_expanded_holder).getVisibility());
        // Back first closes the expanded image, and a tap on the expanded image closes it as well.
        activity.onBackPressed();
        assertEquals(View.GONE, v.findViewById(R.id.image_expanded_holder).getVisibility());
        image.performClick();
        v.findViewById(R.id.image_expanded).performClick();
        assertEquals(View.GONE, v.findViewById(R.id.image_expanded_holder).getVisibility());

        v.findViewById(R.id.button_like_news).performClick();
        v.findViewById(R.id.button_dislike_news).performClick();
        v.findViewById(R.id.button_share_news).performClick();
        // Share starts a chooser; the text lies in the wrapped EXTRA_INTENT, the title on its
        // first line and a link ending with type, club, sport and the news id.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Victoire à l'extérieur\n") && shared.endsWith("/share/?type=news&club=1&sport=2&id=2"));
        // Likes, notLikes and shares are polled, up to 5000, until each reads 1 on the server.
        assertTrue(StandIns.until(() -> onServer(activity, 2).get("likes").getAsInt() == 1
                && onServer(activity, 2).get("notLikes").getAsInt() == 1 && onServer(activity, 2).get("shares").getAsInt() == 1, 5000));
    }

    @Test
    public void aReusedTileShowsItsOwnPictureNotOneStillLoading() throws Exception {
        MainActivityMenu activity = start("1", "2", "3");
        // The news list fetched as the app fetches it, so the adapter below gets real items with
        // their picture paths.
        List<News> news = MyAPI.init(activity, News.class, "basic").getListNotifications(1, 30, "1,2,3").execute().body().getData();
        Picasso.with(activity).invalidate(news.get(0).getPathImage()); // not at hand from an earlier test
        NewsAdapter adapter = new NewsAdapter(activity, R.layout.item_news_image, Arrays.asList(news.get(0), news.get(5)));
        // Item 0 gets a fresh tile, which at once goes back in as the recycled view for adapter
        // position 1, that is news item 5.
        View tile = adapter.getView(0, null, new FrameLayout(activity));
        adapter.getView(1, tile, new FrameLayout(activity)); // reused before its picture came
        // The condition is never true, so this just waits the full 2000.
        StandIns.until(() -> false, 2000); // time for the first item's picture to come, unless dropped
        // The tile keeps item 5's transparent picture and hides its loader: item 0's late picture
        // did not land on it.
        assertEquals(PixelFormat.TRANSPARENT, ((ImageView) tile.findViewById(R.id.image_news)).getDrawable().getOpacity());
        assertEquals(View.GONE, tile.findViewById(R.id.loader).getVisibility());
    }
}
