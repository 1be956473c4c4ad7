package androidx.appcompat.app;

/** Test-only: Mockito loads this class when it mocks Cordova's CordovaInterface. */
public class AppCompatActivity extends android.app.Activity {}
