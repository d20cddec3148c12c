package net.renberia.appsport;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Lit les fichiers properties du dossier assets.
 * Tous les fichiers lus par un même lecteur sont chargés dans le même objet Properties.
 */
public class AssetsPropertyReader {
    private Context context;
    private Properties properties;

    public AssetsPropertyReader(Context context) {
        this.context = context;
        properties = new Properties();
    }

    /**
     * Charge le fichier fileName (dossier assets) dans les propriétés du lecteur
     * @param fileName nom du fichier, par exemple "config.properties"
     * @return les propriétés du lecteur
     */
    public Properties getProperties(String fileName) {
        try {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(fileName);
            try {
                properties.load(new InputStreamReader(inputStream, "UTF-8"));
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }
}
