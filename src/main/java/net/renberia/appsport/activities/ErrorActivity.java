/*
 * Shows a crash screen with a fixed title and, when the launching intent carries a Throwable in
 * the "error" extra, that throwable's full stack trace as text.
 */
package net.renberia.appsport.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.renberia.appsport.R;

/**
 * Ecran affiché après un plantage de l'application (lancé par DefaultExceptionHandler)
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        TextView errorTitle = (TextView) findViewById(R.id.error_title);
        TextView errorText = (TextView) findViewById(R.id.error_text);

        errorTitle.setText("Une erreur est survenue");

        // L'erreur est transmise dans l'extra "error"
        Throwable error = (Throwable) getIntent().getSerializableExtra("error");
        // Without the extra, the text view keeps whatever the layout gave it and only the title is
        // set.
        if (error != null) {
            StringWriter stackTrace = new StringWriter();
            // printStackTrace writes through the PrintWriter into the StringWriter, so the whole
            // trace, causes included, becomes one string.
            error.printStackTrace(new PrintWriter(stackTrace));
            errorText.setText(stackTrace.toString());
        }
    }
}
