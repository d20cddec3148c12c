/*
 * Builds the home screen: up to two news cards on top, and an accordion of three match lists
 * (live, coming, history) for the teams saved in the shared preferences. onCreateView finds the
 * views, shows the loader, starts two asynchronous requests through setNews and buildAccordeon,
 * then wires the three headers to setActiveList. The two callbacks share finishedLoading, so only
 * the answer that comes second, success or failure, hides the loader. setActiveList folds every
 * list and unfolds one through the static expand and collapse animators. Row taps reach the host
 * kept by onAttach.
 */
package net.renberia.appsport.fragments;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import net.renberia.appsport.APIServices;
import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.MyAPI;
import net.renberia.appsport.MyResponse;
import net.renberia.appsport.R;
import net.renberia.appsport.RecyclerItemClickListener;
import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.adapters.HomeAdapter;
import net.renberia.appsport.adapters.HomeComingAdapter;
import net.renberia.appsport.adapters.HomeHistoryAdapter;
import net.renberia.appsport.adapters.HomeLiveAdapter;
import net.renberia.appsport.interfaces.FragmentInteractionInterface;
import net.renberia.appsport.models.Match;
import net.renberia.appsport.models.News;
import net.renberia.appsport.services.APICallback;

import retrofit2.Call;

public class HomeFragment extends Fragment {
    /**
     * The accordion lists. Their adapters stay unset until buildAccordeon's answer arrives, which
     * is what the header clicks check for.
     */
    private RecyclerView listLives, listComing, listHistory;
    private Set<String> teamsSelected;

    private FrameLayout loader;
    private FragmentInteractionInterface mainActivity;
    private SharedPreferences myPrefs;
    private DisplayMetrics metrics;
    /**
     * Joins the two home requests. The first to finish, whether it succeeds or fails, sets this to
     * true, and the second then hides the loader.
     */
    private boolean finishedLoading;
    private View v;
    /**
     * Properties read from the custom.properties asset. setNews loads them once and later calls
     * reuse them.
     */
    private Properties p;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_home, container, false);

        // Reset for each new view, because both requests started below report to it again.
        finishedLoading = false;
        myPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        loader = (FrameLayout) v.findViewById(R.id.loader);
        listLives = (RecyclerView) v.findViewById(R.id.listLives);
        listComing = (RecyclerView) v.findViewById(R.id.listComing);
        listHistory = (RecyclerView) v.findViewById(R.id.listHistory);

        loader.setVisibility(View.VISIBLE);

        setNews();

        // Accordeon
        metrics = this.getResources().getDisplayMetrics();
        // metrics must be set before buildAccordeon's answer reaches loadDatainRecycler, which
        // reads this field for its dp conversion.
        buildAccordeon();
        // If the list has no adapter yet (the request is unanswered or failed) or has no rows, a
        // click shows a dialog instead of unfolding the list. The other two headers follow the
        // same rule with their own list and arrow.
        v.findViewById(R.id.liveLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listLives.getAdapter() == null || listLives.getAdapter().getItemCount() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Actuellement, il n'y a aucun match en cours.")
                            .setTitle("Live")
                            .setNeutralButton("OK", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    setActiveList(listLives, (ImageView) v.findViewById(R.id.arrow_live));
                }
            }
        });
        v.findViewById(R.id.liveComing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listComing.getAdapter() == null || listComing.getAdapter().getItemCount() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Actuellement, il n'y a aucun match de programmé.")
                            .setTitle("Prochains matchs")
                            .setNeutralButton("OK", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    setActiveList(listComing, (ImageView) v.findViewById(R.id.arrow_coming));
                }
            }
        });
        v.findViewById(R.id.liveHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listHistory.getAdapter() == null || listHistory.getAdapter().getItemCount() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Actuellement, il n'y a aucun match dans historique.")
                            .setTitle("Derniers matchs")
                            .setNeutralButton("OK", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    setActiveList(listHistory, (ImageView) v.findViewById(R.id.arrow_history));
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fetches news for the club and the saved teams, and fills the two news cards from the first
     * two items. Any further items are not shown.
     */
    private void setNews() {
        // Read once per fragment instance; later calls reuse p.
        if(p == null) {
            p = new AssetsPropertyReader(getActivity().getApplicationContext()).getProperties("custom.properties");
        }
        // parseInt throws NumberFormatException when IDClub is missing or not a number, and it
        // does so before any request is made.
        int ID_Club = Integer.parseInt(p.getProperty("IDClub"));

        teamsSelected = myPrefs.getStringSet("teamsSelected",  new HashSet<String>());
        // Unlike buildAccordeon, the trailing comma is kept here. So {"4","7"} is sent as "4,7,",
        // and an empty set is sent as an empty string.
        StringBuilder myTeams = new StringBuilder();
        for(String team : teamsSelected) {
            myTeams.append(team);
            myTeams.append(",");
        }

        APIServices services = MyAPI.init(getContext(),  News.class, "basic");
        Call<MyResponse<List<News>>> news = services.getListNotifications(ID_Club, 2, myTeams.toString());
        // This callback uses the static MainActivityMenu context and passes no dialog listener.
        news.enqueue(new APICallback<MyResponse<List<News>>>(MainActivityMenu.getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<News>> data) {
                // Backgrounds for cards without an image: the first card uses index 0 and the
                // second uses index 1.
                String[] colors = {"#16a085", "#c0392b"};

                final List<News> news = data.getData();

                // With exactly one item, the block is shown and only the first card is filled; the
                // second card's views are left as inflated.
                if(news.size() >= 1) {
                    v.findViewById(R.id.newsParent).setVisibility(View.VISIBLE);
                    // A tap opens this item in CommunityFragmentDetails through the host, tagged
                    // "community".
                    v.findViewById(R.id.news1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommunityFragmentDetails f = new CommunityFragmentDetails();
                            f.setNews(news.get(0));
                            mainActivity.loadFragment(f, "community");
                        }
                    });

                    ImageView imageNews = (ImageView) v.findViewById(R.id.image_news);
                    // There are three cases. No image paints the card's colour. A path equal to
                    // "not_found", in any letter case, uses the bundled drawable without a
                    // request. Any other path is loaded by Picasso while a spinner shows.
                    if(news.get(0).hasImage()) {
                        if(news.get(0).getPathImage().equalsIgnoreCase("not_found")) {
                            imageNews.setImageResource(R.drawable.not_found);
                        } else {
                            // This local ProgressBar shadows the loader field only inside this
                            // block; the finishedLoading check further down still uses the
                            // FrameLayout field.
                            final ProgressBar loader = (ProgressBar) v.findViewById(R.id.progress);
                            loader.setVisibility(View.VISIBLE);
                            // The spinner is hidden on both success and error. On error, Picasso
                            // shows the not_found drawable set here.
                            Picasso.with(MainActivityMenu.getContext())
                                    .load(news.get(0).getPathImage())
                                    .error(R.drawable.not_found)
                                    .into(imageNews, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            loader.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            loader.setVisibility(View.GONE);
                                        }
                                    });
                        }

                    } else {
                        imageNews.setBackgroundColor(Color.parseColor(colors[0]));
                    }
                    TextView textTeamNews = (TextView) v.findViewById(R.id.text_team_news);
                    textTeamNews.setText(news.get(0).getTeamName());

                    TextView textTitleNews = (TextView) v.findViewById(R.id.text_title_news);
                    textTitleNews.setText(news.get(0).getTitle());

                    TextView textTitleDate = (TextView) v.findViewById(R.id.text_title_date);
                    // Formats the date as a two-digit day, the full French month name and a
                    // four-digit year.
                    textTitleDate.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE).format(news.get(0).getDate()));
                } else {
                    // Hide news.
                    v.findViewById(R.id.newsParent).setVisibility(View.GONE);
                }

                // The second card repeats the first card's steps, using news.get(1), the second
                // colour and the views whose ids end in 2.
                if(news.size() >= 2) {
                    v.findViewById(R.id.newsParent).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.news2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommunityFragmentDetails f = new CommunityFragmentDetails();
                            f.setNews(news.get(1));
                            mainActivity.loadFragment(f, "community");
                        }
                    });

                    ImageView imageNews = (ImageView) v.findViewById(R.id.image_news2);
                    if(news.get(1).hasImage()) {
                        if(news.get(1).getPathImage().equalsIgnoreCase("not_found")) {
                            imageNews.setImageResource(R.drawable.not_found);
                        } else {
                            final ProgressBar loader = (ProgressBar) v.findViewById(R.id.progress2);
                            loader.setVisibility(View.VISIBLE);
                            Picasso.with(MainActivityMenu.getContext())
                                    .load(news.get(1).getPathImage())
                                    .error(R.drawable.not_found)
                                    .into(imageNews, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            loader.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            loader.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    } else {
                        imageNews.setBackgroundColor(Color.parseColor(colors[1]));
                    }
                    TextView textTeamNews = (TextView) v.findViewById(R.id.text_team_news2);
                    textTeamNews.setText(news.get(1).getTeamName());

                    TextView textTitleNews = (TextView) v.findViewById(R.id.text_title_news2);
                    textTitleNews.setText(news.get(1).getTitle());

                    TextView textTitleDate = (TextView) v.findViewById(R.id.text_title_date2);
                    textTitleDate.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE).format(news.get(1).getDate()));
                }

                // Whichever of this answer and buildAccordeon's comes second hides the loader. For
                // example, if the news arrives first it only sets the flag; the matches answer
                // then sees true and hides the loader.
                if(finishedLoading) {
                    loader.setVisibility(View.GONE);
                } else {
                    finishedLoading = true;
                }
            }

            // A failure also counts as finishing, so one failed request does not keep the loader
            // shown once the other is done. The parent's failure handling runs afterwards.
            @Override
            public void onFail(boolean fromServer) {
                if(finishedLoading) {
                    loader.setVisibility(View.GONE);
                } else {
                    finishedLoading = true;
                }

                super.onFail(fromServer);
            }
        });

    }


    /**
     * Fetches the home matches for the saved teams, splits them by status into the three lists,
     * fills each list and unfolds one of them.
     */
    private void buildAccordeon() {

        APIServices apiservice = MyAPI.init(getActivity(), Match.class, "basic");
        // Reads the preferences again through the activity, overwriting the myPrefs and
        // teamsSelected values set by onCreateView and setNews.
        myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        teamsSelected = myPrefs.getStringSet("teamsSelected",  new HashSet<String>());
        StringBuilder myTeams = new StringBuilder();
        for(String team : teamsSelected) {
            myTeams.append(team);
            myTeams.append(",");
        }
        // Drops the trailing comma, so {"4","7"} becomes "4,7"; an empty set sends an empty
        // string.
        if (myTeams.length() > 0) {
            myTeams = new StringBuilder(myTeams.substring(0, myTeams.length() - 1));
        }
        Call<MyResponse<List<Match>>> call = apiservice.getMatchsHome(myTeams.toString());
        call.enqueue(new APICallback<MyResponse<List<Match>>>(getContext(), null){
            @Override
            public void onSuccess(MyResponse<List<Match>> data) {

                ArrayList<Match> list_matchs_history = new ArrayList<Match>();
                ArrayList<Match> list_matchs_live = new ArrayList<Match>();
                ArrayList <Match> list_matchs_coming = new ArrayList<Match>();
                List<Match> list_all_matchs = data.getData();
                // Status 1 goes to coming, 2 to live and 3 to history. Any other status is dropped
                // and appears in no list.
                for(Match item : list_all_matchs) {
                    switch (item.getIDStatusMatch()) {
                        case 1: list_matchs_coming.add(item); break;
                        case 2: list_matchs_live.add(item); break;
                        case 3: list_matchs_history.add(item); break;
                        default: break;
                    }
                }

                // For each list, loadDatainRecycler sets the adapter and the height from the row
                // count before the layout manager is set.
                HomeLiveAdapter aLive = new HomeLiveAdapter(list_matchs_live);
                loadDatainRecycler(listLives, aLive);
                listLives.setHasFixedSize(true);
                listLives.setNestedScrollingEnabled(false);
                RecyclerView.LayoutManager mLayoutManagerLive = new LinearLayoutManager(getActivity());
                listLives.setLayoutManager(mLayoutManagerLive);

                HomeComingAdapter aComing = new HomeComingAdapter(list_matchs_coming);
                loadDatainRecycler(listComing, aComing);
                listComing.setHasFixedSize(true);
                listComing.setNestedScrollingEnabled(false);
                RecyclerView.LayoutManager mLayoutManagerComing = new LinearLayoutManager(getActivity());
                listComing.setLayoutManager(mLayoutManagerComing);

                HomeHistoryAdapter aHistory = new HomeHistoryAdapter(list_matchs_history);
                loadDatainRecycler(listHistory, aHistory);
                listHistory.setHasFixedSize(true);
                listHistory.setNestedScrollingEnabled(false);
                RecyclerView.LayoutManager mLayoutManagerHistory = new LinearLayoutManager(getActivity());
                listHistory.setLayoutManager(mLayoutManagerHistory);

                // Deplier la premiere liste non vide.
                if(!list_matchs_live.isEmpty()) {
                    // Live takes priority over coming. The else branch picks history when both are
                    // empty, even if history is empty as well.
                    setActiveList(listLives, (ImageView) v.findViewById(R.id.arrow_live));
                } else if(!list_matchs_coming.isEmpty()) {
                    setActiveList(listComing, (ImageView) v.findViewById(R.id.arrow_coming));
                } else {
                    setActiveList(listHistory, (ImageView) v.findViewById(R.id.arrow_history));
                }

                if(finishedLoading) {
                    loader.setVisibility(View.GONE);
                } else {
                    finishedLoading = true;
                }
            }

            @Override
            public void onFail(boolean fromServer) {
                if(finishedLoading) {
                    loader.setVisibility(View.GONE);
                } else {
                    finishedLoading = true;
                }
                super.onFail(fromServer);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // mainActivity stays null when the host does not implement FragmentInteractionInterface,
        // and onDetach resets it to null.
        if (context instanceof FragmentInteractionInterface) {
            mainActivity = (FragmentInteractionInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    /**
     * Attaches the adapter and sets the list height to 110 dp per row, using the metrics field.
     * For example, 3 rows at density 2 give 660 px, the same per-row size setActiveList later
     * unfolds to.
     */
    private void loadDatainRecycler(RecyclerView recyclerView, final HomeAdapter mAdapter) {
        recyclerView.setAdapter(mAdapter);

        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAdapter.getItemCount() * 110, metrics);
        recyclerView.setLayoutParams(params);

        // Each call adds a touch listener. Only taps on a position of 0 or more, for matches with
        // status 2 or 3 (the ones buildAccordeon puts in the live and history lists), open a
        // LiveFragment through the host. Taps on coming matches do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(position >= 0) {
                    Match tmp_match = mAdapter.getmDataset().get(position);
                    if (tmp_match.getIDStatusMatch() == 2 || tmp_match.getIDStatusMatch() == 3) {
                        LiveFragment liveFragment = LiveFragment.newInstance("" + tmp_match.getIDMatch(), tmp_match.getIDStatusMatch());
                        mainActivity.loadFragment(liveFragment, "live");
                    }
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));
    }

    /**
     * Starts folding all three lists and resets every arrow to the open icon. It then unfolds the
     * chosen list if it was folded, or lets it fold if it was open, so one click toggles it.
     * Nothing happens once the fragment has no context.
     */
    private void setActiveList(RecyclerView list, ImageView arrow) {
        if(getContext() != null) {
            HomeFragment.collapse(listLives, 500, 0);
            HomeFragment.collapse(listComing, 500, 0);
            HomeFragment.collapse(listHistory, 500, 0);

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, metrics);

            ((ImageView) v.findViewById(R.id.arrow_live)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.open));
            ((ImageView) v.findViewById(R.id.arrow_coming)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.open));
            ((ImageView) v.findViewById(R.id.arrow_history)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.open));

            // getHeight only changes after a layout pass, so this check still sees the height from
            // before the collapses just started; 0 means the list was folded. The target is rows ×
            // 110 dp, so 4 rows at density 3 give 1320 px.
            if (list.getHeight() == 0) {
                HomeFragment.expand(list, 500, (int) (list.getAdapter().getItemCount() * height));
                arrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.close));
            } else {
                HomeFragment.collapse(list, 500, 0);
            }
        }
    }

    /**
     * Makes the view visible, then animates its layout height from the current height to
     * targetHeight pixels over duration milliseconds with deceleration, requesting a new layout on
     * every frame.
     */
    public static void expand(final View v, int duration, int targetHeight) {
        int prevHeight = v.getHeight();
        v.setVisibility(View.VISIBLE);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });

        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }
    /**
     * Runs the same animation as expand toward targetHeight but leaves visibility alone, so a view
     * folded to 0 stays VISIBLE.
     */
    public static void collapse(final View v, int duration, int targetHeight) {
        int prevHeight = v.getHeight();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });

        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }
}
