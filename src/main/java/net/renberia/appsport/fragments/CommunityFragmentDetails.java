/*
 * Shows one news item. setNews must be called before the view is created, since onCreateView reads
 * the item's id to fetch it from the server while a loader covers the screen; the answer replaces
 * the item and fills the text and image views. The like, dislike and share buttons each send a
 * call for the same id, and sharing also builds a link from asset properties and opens the system
 * chooser. Tapping the image shows it full screen in a PhotoView and tapping that hides it again,
 * with isImageExpanded tracking which one is showing.
 */
package net.renberia.appsport.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

import net.renberia.appsport.APIServices;
import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.MyAPI;
import net.renberia.appsport.MyResponse;
import net.renberia.appsport.R;
import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.models.News;
import net.renberia.appsport.services.APICallback;
import net.renberia.appsport.services.Tools;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Détails d'une actualité : chargée par son identifiant (le serveur compte la vue), avec son
 * image (agrandie au clic), et les boutons j'aime, je n'aime pas et partager.
 */
public class CommunityFragmentDetails extends Fragment {

    /**
     * Starts as the item given to setNews and is replaced by the server's copy once loaded; the
     * buttons read its id at click time, whichever copy it is.
     */
    private News news;

    private FrameLayout loader;
    private TextView textTeam;
    private TextView textTitle;
    private TextView textDate;
    private TextView textContent;
    private ImageView imageNews;

    private PhotoView imageExpanded;
    private FrameLayout imageExpandedHolder;
    /**
     * True only while the full-screen holder is visible; it keeps showExpandedImage and
     * closeExpandedImage from acting twice in a row.
     */
    private boolean isImageExpanded;

    /**
     * Built in onCreateView; the load, like, dislike and share calls all go through it.
     */
    private APIServices apiservice;

    /**
     * L'actualité à afficher ; seul son identifiant est utilisé pour la charger
     * @param news
     */
    public void setNews(News news) {
        this.news = news;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_community_details, container, false);

        loader = (FrameLayout) v.findViewById(R.id.loader);
        textTeam = (TextView) v.findViewById(R.id.text_team_news_details);
        textTitle = (TextView) v.findViewById(R.id.text_title_news_details);
        textDate = (TextView) v.findViewById(R.id.text_date_news_details);
        textContent = (TextView) v.findViewById(R.id.text_content_news_details);
        imageNews = (ImageView) v.findViewById(R.id.image_news_details);
        imageExpanded = (PhotoView) v.findViewById(R.id.image_expanded);
        imageExpandedHolder = (FrameLayout) v.findViewById(R.id.image_expanded_holder);

        // The holder starts hidden and the flag false, so the two agree each time the view is
        // built.
        isImageExpanded = false;
        imageExpandedHolder.setVisibility(View.GONE);

        // Agrandir l'image au clic
        imageNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExpandedImage();
            }
        });

        // Fermer l'image agrandie au clic
        imageExpanded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeExpandedImage();
            }
        });

        apiservice = MyAPI.init(getActivity(), News.class, "basic");

        // Both the success and failure callbacks hide the loader, so it stays up until the fetch
        // answers either way.
        loader.setVisibility(View.VISIBLE);

        // Chargement de l'actualité (1 : le serveur compte une vue)
        Call<MyResponse<News>> call = apiservice.getNotification(news.getIDNews(), 1);
        call.enqueue(new APICallback<MyResponse<News>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<News> data) {
                // From here on showNews and the buttons read the server's full item rather than
                // the one passed to setNews.
                news = data.getData();
                showNews();
                loader.setVisibility(View.GONE);
            }

            @Override
            public void onFail(boolean fromServer) {
                loader.setVisibility(View.GONE);
                // The loader is hidden before handing over to APICallback's own failure handling.
                super.onFail(fromServer);
            }
        });

        Button likeButton = (Button) v.findViewById(R.id.button_like_news);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the id of news at click time; the toast appears only on success, and
                // failures are left to APICallback.
                Call<ResponseBody> callLike = apiservice.likeNews(news.getIDNews());
                callLike.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                    @Override
                    public void onSuccess(ResponseBody data) {
                        Toast.makeText(getContext(), "Vous aimez cette actualité", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        Button dislikeButton = (Button) v.findViewById(R.id.button_dislike_news);
        dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the like button, with notlikeNews for the same id.
                Call<ResponseBody> callNotLike = apiservice.notlikeNews(news.getIDNews());
                callNotLike.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                    @Override
                    public void onSuccess(ResponseBody data) {
                        Toast.makeText(getContext(), "Vous n'aimez pas cette actualité", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        Button shareButton = (Button) v.findViewById(R.id.button_share_news);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareNews();
            }
        });

        // MainActivityMenu.dialog is a static field and must already exist when this view is
        // built, because it is dismissed here.
        MainActivityMenu.dialog.dismiss();
        return v;
    }

    /**
     * Affiche l'actualité chargée
     */
    private void showNews() {
        textTeam.setText(news.getTeamName());
        textTitle.setText(news.getTitle());
        // Jour, nom du mois en français et année
        textDate.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.FRENCH).format(news.getDate()));
        textContent.setText(news.getContent());

        // With hasImage false the image is hidden; otherwise a null, empty or "not_found" path
        // (compared ignoring case) shows the local not_found picture, and any other path is loaded
        // by Picasso, which falls back to that same picture on error.
        if (news.hasImage()) {
            imageNews.setVisibility(View.VISIBLE);
            if (news.getPathImage() == null || news.getPathImage().equalsIgnoreCase("") || news.getPathImage().equalsIgnoreCase("not_found")) {
                imageNews.setImageResource(R.drawable.not_found);
            } else {
                Picasso.with(getContext())
                        .load(news.getPathImage())
                        .error(R.drawable.not_found)
                        .into(imageNews);
            }
        } else {
            imageNews.setVisibility(View.GONE);
        }
    }

    /**
     * Compte le partage sur le serveur et ouvre le menu de partage
     */
    private void shareNews() {
        // The share count is sent without waiting for it: onSuccess is empty and the chooser opens
        // whatever the call's outcome.
        Call<ResponseBody> callShare = apiservice.shareNews(news.getIDNews());
        callShare.enqueue(new APICallback<ResponseBody>(getContext(), null) {
            @Override
            public void onSuccess(ResponseBody data) {
            }
        });

        // One reader loads both files into the same Properties object, so pClub and pGeneral are
        // that same object, and a key present in both files takes its value from
        // config.properties, which is loaded last.
        AssetsPropertyReader assetsPropertyReader = new AssetsPropertyReader(getContext());
        Properties pClub = assetsPropertyReader.getProperties("custom.properties");
        Properties pGeneral = assetsPropertyReader.getProperties("config.properties");
        // A missing key comes back null and is concatenated into the link as the text "null".
        String ID_Club = pClub.getProperty("IDClub");
        String ID_Sport = pClub.getProperty("IDSport");
        String urlShare = pGeneral.getProperty("URLPathShare");

        // Exemple : base + "/?type=news&club=12&sport=3&id=45"
        String link = urlShare + "/?type=news&club=" + ID_Club + "&sport=" + ID_Sport + "&id=" + news.getIDNews();
        // A null title becomes empty so the message does not start with "null"; the message is the
        // title, a line break, then the link.
        String title = news.getTitle() != null ? news.getTitle() : "";
        String message = title + "\n" + link;

        // A null bitmap makes Tools.shareImage send the message as text/plain only, under this
        // chooser title.
        Tools.shareImage(null, getActivity(), message, "Partager cette actualité");
    }

    /**
     * Affiche l'image de l'actualité en plein écran
     */
    public void showExpandedImage() {
        // Takes whatever the image view holds at that moment, whether the loaded picture or the
        // not_found picture; if it holds nothing yet, the tap does nothing.
        Drawable drawable = imageNews.getDrawable();
        if (!isImageExpanded && drawable != null) {
            imageExpanded.setImageDrawable(drawable);
            imageExpandedHolder.setVisibility(View.VISIBLE);
            isImageExpanded = true;
        }
    }

    /**
     * Ferme l'image en plein écran
     */
    public void closeExpandedImage() {
        if (isImageExpanded) {
            imageExpandedHolder.setVisibility(View.GONE);
            isImageExpanded = false;
        }
    }

    public boolean isImageExpanded() {
        return isImageExpanded;
    }

    /**
     * Returns MainActivityMenu's context rather than the fragment host's, so this method and the
     * callbacks that call it do not depend on the fragment still being attached.
     */
    @Override
    public Context getContext() {
        return MainActivityMenu.getContext();
    }
}
