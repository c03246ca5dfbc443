package app.java.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen that SplashActivity hands over to; its content is not in this code.
 */
public class FreeConnectActivity extends AppCompatActivity {
}
