/*
 * Builds a static About page from an inline HTML string and shows it in a WebView, filling in the
 * app name from resources and the version name read from the installed package's info. A return
 * button asks the host activity to swap in a new HomeFragment. The host is captured in onAttach
 * only when it implements FragmentInteractionInterface and is cleared in onDetach, so the button
 * relies on the fragment being attached to such a host.
 */
package net.renberia.appsport.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import net.renberia.appsport.R;
import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.interfaces.FragmentInteractionInterface;

public class AboutFragment extends Fragment {

    /**
     * Host callback used to switch fragments; it stays null if the host does not implement the
     * interface, and is reset to null on detach.
     */
    private FragmentInteractionInterface mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Looks up this app's own package through the static context held by MainActivityMenu;
        // flags of 0 ask only for the basic PackageInfo, which already carries versionName.
        PackageManager manager = MainActivityMenu.getContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(MainActivityMenu.getContext().getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // versionName is the human-readable version string from the manifest, shown in bold in the
        // first line of the page.
        String versionName = info.versionName;

        String appName = getString(R.string.app_name);

        String html;
        // The inline style block sets the font, size, black colour and left alignment for the
        // whole body, since the page carries no external stylesheet.
        html = "<head><style type='text/css'>";
        html += "body { font-family:'Roboto Condensed';";
        html += "   text-decoration:none;";
        html += "   font-size:14px;";
        html += "   color:#000000;";
        html += "   font-weight:normal;";
        html += "   text-align:left;";
        html += "}";
        html += "</style></head><body>";
        // The page text is French, which is why the charset is spelled out when the HTML is loaded
        // below.
        html += appName + " -  version <strong>" + versionName + " – version à usage privé, non commercial</strong>.<br /><br/>";
        html += "<strong>" + appName + "</strong> est une application pour téléphone mobile à destination des supporters du club et du grand public sans distinction. Elle permet de suivre en temps réel les informations relatives à une rencontre sportive du club (modification du score, pénalités,...). ";
        html += "L’application est alimentée en information en temps réel par le Staff du club et pour chaque rencontre à l’aide de l’application <strong>ScoreFlash</strong>. Vous recevez l’information soit sous forme de notification dans le téléphone, soit sous forme de flux d’information au sein de l’application.";
        html += "<br /><br />Vous souhaitez disposer d’une application similaire pour votre club sportif ? Contactez-nous sans attendre : <a href=\"mailto:contact@scoreflash.example\">contact@scoreflash.example</a> – <a href=\"tel:01 23 45 67 89\">01 23 45 67 89</a>.";
        html += "<br /><br />Suivez-nous sur Facebook : <a href=\"https://www.facebook.com/ScoreFlash.Example/\">https://www.facebook.com/ScoreFlash.Example/</a>";
        html += "<br />ScoreFlash est une marque déposée par Studio Exemple tous droit réservés.";
        html += "</body>";


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        WebView wView = (WebView)v.findViewById(R.id.text_about_content);
        // The charset is declared in both arguments so accented characters such as "à", "é" and
        // "’" render correctly. The page is given as is, not as a URL, so the '#' of the colour
        // does not end it.
        wView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);

        Button returnButton = (Button)v.findViewById(R.id.btnReturn);
        returnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replaces this page with a fresh HomeFragment under the tag "home"; no state from
                // this fragment is passed along.
                mainActivity.loadFragment(new HomeFragment(), "home");
            }
        });


        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast happens only after the instanceof check, so a host of another type leaves
        // mainActivity unset rather than throwing.
        if (context instanceof FragmentInteractionInterface) {
            mainActivity = (FragmentInteractionInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }
}
