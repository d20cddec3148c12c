package net.renberia.appsport;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.renberia.appsport.activities.ErrorActivity;

/**
 * Permet de capturer les erreurs de l'appli  et de lancer une Activité pour afficher l'erreur les données de l'erreur.
 */
public final class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Context context;

	/**
	 * Constructeur
	 * @param c
	 */
	public DefaultExceptionHandler(Context c) {
		context = c;
	}

	/**
	 * Ensemble d'instructions handle le crash et lance l'activité ErrorActivity
	 *
	 * @param  t
	 * @param  e
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {

		Log.e("LSM", "L'appli a planté : \n" + e.getMessage());
		e.printStackTrace();

		Intent i = new Intent(context, ErrorActivity.class);

		// Every Throwable is Serializable, so the exception can travel as an Intent extra.
		i.putExtra("error", e);
		context.startActivity(i);

		// Exits only after startActivity has been called, so the error screen request is issued
		// before the crashed process ends.
		System.exit(2);
	}
}
