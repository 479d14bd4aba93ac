// Stand-in for the Android support library's AppCompatActivity in this project:
// a plain framework Activity.
package android.support.v7.app;

/**
 * Extends Activity directly, unlike the support library's FragmentActivity-based class.
 */
public class AppCompatActivity extends android.app.Activity {
}
