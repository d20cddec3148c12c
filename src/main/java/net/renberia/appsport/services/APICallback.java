package net.renberia.appsport.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

import net.renberia.appsport.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback de base
 */

public abstract class APICallback<T> implements Callback<T> {

    @Nullable private DialogInterface.OnClickListener listener;
    private Context context;

    public APICallback(Context context, @Nullable DialogInterface.OnClickListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Génère une boîte de dialogue avec un message d'erreur
     * @param fromServer Vrai si l'erreur vient du serveur, sinon faux
     */
    public void generateDialog(boolean fromServer) {
        // The context must be able to host a dialog, such as an activity.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.err_title);
        // The listener may be null, in which case OK only dismisses the dialog.
        dialog.setPositiveButton(R.string.ok_text, listener);
        dialog.setMessage(fromServer ? R.string.err_server : R.string.err_network);
        dialog.create().show();
    }

    /**
     * En cas d'erreur
     * @param fromServer Vrai si l'erreur vient du serveur, sinon faux
     */
    public void onFail(boolean fromServer) {
        generateDialog(fromServer);
    }

    /**
     * Traite la réponse du serveur
     * @param response Réponse de Retrofit
     */
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // A successful status with an empty body counts as a server error, so onSuccess only ever
        // receives a non-null result.
        if (response.isSuccessful()) {
            T result = response.body();
            if (result != null) {
                onSuccess(result);
            } else {
                onFail(true);
            }
        } else {
            onFail(true);
        }
    }

    /**
     * En cas d'échec
     * @param throwable Informations sur le problème
     */
    @Override
    public void onFailure(Call<T> call, Throwable throwable) {
        // Retrofit calls this when no usable HTTP response was obtained, so it is shown as a
        // network error rather than a server one.
        onFail(false);
    }

    /**
     * @param result Non nul si succès pour manipuler le résultat
     */
    public abstract void onSuccess(T result);
}
