package host;

import android.app.Activity;

/** The activity a result contract builds its Intent with and launches it from. */
public class HostActivity extends Activity {
}
