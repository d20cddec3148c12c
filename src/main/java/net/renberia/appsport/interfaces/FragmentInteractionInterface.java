package net.renberia.appsport.interfaces;

import android.support.v4.app.Fragment;

/**
 * Permet aux fragments de demander à l'activité d'afficher un autre fragment
 */
public interface FragmentInteractionInterface {
    void loadFragment(Fragment f, String backName);
}
