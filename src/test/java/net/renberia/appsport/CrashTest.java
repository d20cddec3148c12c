/*
 * Builds ErrorActivity from an intent that carries a Throwable under the "error" extra. It checks
 * that the title is fixed and that the text begins with the exception's toString and includes a
 * stack frame of this test method.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import net.renberia.appsport.activities.ErrorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crash screen, reached by the intent DefaultExceptionHandler builds. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void errorActivityShowsTheError() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class);
        // The exception is created here, so its stack trace holds this test method's frame, which
        // the last assertion looks for.
        i.putExtra("error", new IllegalStateException("panne de test"));
        ErrorActivity a = Robolectric.buildActivity(ErrorActivity.class, i).setup().get();
        assertEquals("Une erreur est survenue", ((TextView) a.findViewById(R.id.error_title)).getText().toString());
        String shown = ((TextView) a.findViewById(R.id.error_text)).getText().toString();
        // Passing shown as the assertion message makes a failure print the whole displayed text.
        assertTrue(shown, shown.startsWith("java.lang.IllegalStateException: panne de test"));
        assertTrue(shown, shown.contains("CrashTest.errorActivityShowsTheError"));
    }
}
