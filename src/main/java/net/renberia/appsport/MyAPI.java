/*
 * Builds a Retrofit APIServices client for one authentication style. init loads the asset
 * properties once into static fields and derives the base URL. It then wires an OkHttp client
 * whose interceptor rewrites every request according to the auth argument. The private builders
 * copy the outgoing request and add headers. Basic and bearer both stamp a seconds timestamp;
 * basic adds an HMAC-SHA256 signature and bearer adds a stored token. basicAuthentification reads
 * the static URLPath and properties, so it relies on init having run first.
 */
package net.renberia.appsport;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.renberia.appsport.services.Tools;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyAPI {
    private static AssetsPropertyReader assetsPropertyReader;
    private static Properties properties;
    private static String ID_Sport;
    private static String URLPath;

    /**
     * objectClass decides how the data field of MyResponse replies is deserialized. auth must be
     * "no", "basic" or "bearer". A null auth makes the switch throw, and any other value leaves an
     * empty builder with no URL, whose build() throws.
     */
    public static APIServices init(final Context context, Class objectClass, final String auth) {

        /** Vérifie si l'utilisateur est connecté à internet sinon on montre un AlertDialog  **/
        if (!Tools.AppStatus.getInstance(context).isOnline()) {
            // This only shows a dialog; the client is still built and returned.
            Tools.showDialog(context);
        }

        /** On récupère les propriétés nécessaires au paramétrage d'OkHttpClient **/
        if(properties == null){
            assetsPropertyReader = new AssetsPropertyReader(context);
            properties = assetsPropertyReader.getProperties("config.properties");
            assetsPropertyReader.getProperties("custom.properties");
        }

        /** Les propriétes ID_Sport et URLPath sont reécrites à chaque appel **/
        ID_Sport = properties.getProperty("IDSport");
        // Retrofit needs a base URL ending with a slash. For example, a URLPath of base/ and an
        // IDSport of 3 give base/3/.
        URLPath = properties.getProperty("URLPath")+ID_Sport+"/";


        /** OkHttpClient pour la création de Retrofit **/
        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {

                        /** Request pour modifier la request **/
                        Request.Builder requestBuilder = new Request.Builder();

                        switch (auth) {
                            case "no":
                                requestBuilder = noAuthentification(chain);
                                break;
                            case "basic":
                                requestBuilder = basicAuthentification(chain);
                                break;
                            case "bearer":
                                requestBuilder = bearerAuthentification(chain, context);
                                break;
                        }

                        return chain.proceed(requestBuilder.build());
                    }

                });

        okClientBuilder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                return chain.proceed(chain.request());
            }
        });

        OkHttpClient okClient = okClientBuilder
                .readTimeout(1, TimeUnit.MINUTES)
                .connectTimeout(1, TimeUnit.MINUTES)
                .build();



        // The date pattern expects a zone offset such as +0200 after the seconds. Registering
        // DeserializerJson lets data take the objectClass type, either as one object or as a list.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .registerTypeAdapter(MyResponse.class, new DeserializerJson(objectClass))
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLPath)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okClient)
                .build();

        return retrofit.create(APIServices.class);
    }

    /** Pour ne pas avoir d'autentification **/
    private static Request.Builder noAuthentification(Interceptor.Chain chain) {
        return chain.request().newBuilder();
    }


    /** Pour l'authentification basic du web service **/
    private static Request.Builder basicAuthentification(Interceptor.Chain chain) {

        Request.Builder requestBuilder = chain.request().newBuilder();
        // The value is in seconds, so 123456789 ms gives 123456. The same value goes into the
        // header and into the signed string.
        Long t = System.currentTimeMillis() / 1000;
        requestBuilder.addHeader("X-Timestamp", t.toString());

        /** Code basic id:hash(METHOD URI t) **/
        String complete_URL = chain.request().url().toString();
        String method_URL = chain.request().method();
        /** On enlève l'URL de base **/
        String URL_to_hash = complete_URL.substring(URLPath.length() - 2);

        /** Concatenation de la URL, la méthode et la date **/
        String to_hash = method_URL + " " + URL_to_hash + " " + t;

        // If HmacSHA256 is unavailable, the Mac stays null and init below throws. The catch then
        // swallows that, and the header is sent as Basic with an empty value.
        Mac sha256_HMAC = null;
        try {
            sha256_HMAC = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        String Admin_Salt = properties.getProperty("WEBSERVICES_PWD");
        String Admin_User = properties.getProperty("WEBSERVICES_USER");

        String b64Auth = "";
        try {
            SecretKeySpec secret_key = new SecretKeySpec(Admin_Salt.getBytes("UTF-8"), "HmacSHA256");

            sha256_HMAC.init(secret_key);

            byte[] bytes = sha256_HMAC.doFinal(to_hash.getBytes("UTF-8"));

            StringBuffer hashbf = new StringBuffer();

            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF maps each signed byte to 0–255. Single digits are padded, so
                // 0x0a becomes 0a, and the 32-byte digest becomes 64 hex characters.
                String hex = Integer.toHexString(0xFF & bytes[i]);
                if (hex.length() == 1) {
                    hashbf.append('0');
                }
                hashbf.append(hex);
            }
            String hash = hashbf.toString();
            // NO_WRAP keeps line breaks out of the header value. getBytes here uses the platform
            // default charset.
            b64Auth = Base64.encodeToString((Admin_User + ":" + hash).getBytes(), Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }

        requestBuilder.addHeader("Authorization", "Basic " + b64Auth);
        return requestBuilder;
    }


    /** Pour l'authentification Bearer de type tokne au niveau du login/mdp **/
    private static Request.Builder bearerAuthentification(Interceptor.Chain chain, Context context) {
        Request.Builder requestBuilder = chain.request().newBuilder();

        Long t = System.currentTimeMillis() / 1000;
        requestBuilder.addHeader("X-Timestamp", t.toString());

        final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing token yields an empty string, so the header is then just Bearer followed by a
        // space.
        String token = sharedpreferences.getString("token", "");


        requestBuilder.addHeader("Authorization", "Bearer " + token);

        return requestBuilder;
    }
}
