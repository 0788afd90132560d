/*
 * Tests MainActivity under Robolectric. Each test may first set the overlay permission or the
 * "pixoff" preferences, then calls open() and finds controls by their place in the Launch.views
 * walk: one spinner, four seek bars (density, size, opacity and warmth, by the labels asserted)
 * and, as the first button, the toggle. Tests act through clicks, selections or drag() and then
 * check stored preferences, label texts, queued service starts and stops, toasts and requested
 * activities. Every helper below reads activity or views, so open() must run first.
 */
package cat.urysoft.legacy.pixoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * JUnit builds a new test instance for each test, so every test drives its own activity through
   * this controller, including the later pause/resume cycles.
   */
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
  private MainActivity activity;
  private List<View> views;

  private void open() {
    activity = controller.setup().get();
    // A snapshot taken once; texts() rereads the current text of these views, but views added
    // after open() are not in it.
    views = Launch.views(activity.getWindow().getDecorView());
  }

  /**
   * Results keep the walk order (parent first, then children by index), so get(0) and get(3)
   * depend on the layout's order.
   */
  private <T extends View> List<T> all(Class<T> type) {
    List<T> found = new ArrayList<>();
    for (View view : views) if (type.isInstance(view)) found.add(type.cast(view));
    return found;
  }

  private List<String> texts() {
    List<String> texts = new ArrayList<>();
    for (TextView view : all(TextView.class)) texts.add(view.getText().toString());
    return texts;
  }

  private SharedPreferences prefs() {
    return activity.getSharedPreferences("pixoff", 0);
  }

  /**
   * setProgress alone counts as a change made in code, which writes nothing (see
   * changesMadeInCodeWriteNothing), so the listener is called again with fromUser true to act as a
   * user drag.
   */
  private void drag(SeekBar bar, int progress) {
    bar.setProgress(progress);
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
  }

  /**
   * getNextStartedService and getNextStoppedService take one entry off a queue, so null means no
   * start or stop is left unread.
   */
  private ShadowApplication app() {
    return shadowOf(activity.getApplication());
  }

  @Test
  public void screenShowsStoredValues() {
    open();
    List<String> texts = texts();
    assertTrue(texts.contains("Pixoff"));
    assertTrue(texts.contains("VISTA PREVIA"));
    assertTrue(texts.contains("Densidad: 18 px"));
    assertTrue(texts.contains("Tamaño de trama: 2 px"));
    assertTrue(texts.contains("Opacidad: 35 %"));
    assertTrue(texts.contains("ACTIVAR / DESACTIVAR FILTRO"));
    assertEquals(1, all(Spinner.class).size());
    assertEquals(4, all(SeekBar.class).size());
    // The label shows 18 px while the bar sits at 14: the bar holds the density minus 4.
    assertEquals(14, all(SeekBar.class).get(0).getProgress());
  }

  @Test
  public void storedValuesFillControlsAndRestartActiveFilter() {
    ShadowSettings.setCanDrawOverlays(true);
    RuntimeEnvironment.getApplication().getSharedPreferences("pixoff", 0).edit()
      .putInt("mode", 3).putInt("density", 30).putInt("size", 5).putInt("opacity", 60).putInt("warmth", 40).putBoolean("active", true).commit();
    open();
    assertEquals(3, all(Spinner.class).get(0).getSelectedItemPosition());
    List<SeekBar> bars = all(SeekBar.class);
    // Stored values minus each bar's minimum: 30 - 4 = 26, 5 - 1 = 4, 60 - 5 = 55, while warmth 40
    // stays 40.
    assertEquals(26, bars.get(0).getProgress());
    assertEquals(4, bars.get(1).getProgress());
    assertEquals(55, bars.get(2).getProgress());
    assertEquals(40, bars.get(3).getProgress());
    assertTrue(texts().contains("Densidad: 30 px"));
    // With "active" stored and permission granted, opening the screen alone starts the service.
    assertEquals(PixelOverlayService.class.getName(), app().getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void spinnerStoresMode() {
    open();
    all(Spinner.class).get(0).setSelection(2);
    // Idling the main looper runs the pending selection callback before the preference is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, prefs().getInt("mode", 0));
  }

  @Test
  public void userChangesStoreValuePlusMinimumAndRewriteLabels() {
    open();
    List<SeekBar> bars = all(SeekBar.class);
    drag(bars.get(0), 10);
    drag(bars.get(1), 3);
    drag(bars.get(2), 0);
    // Progress plus minimum: 10 + 4 = 14, 3 + 1 = 4, 0 + 5 = 5.
    assertEquals(14, prefs().getInt("density", 0));
    assertEquals(4, prefs().getInt("size", 0));
    assertEquals(5, prefs().getInt("opacity", 0));
    List<String> texts = texts();
    assertTrue(texts.contains("Densidad: 14 px"));
    assertTrue(texts.contains("Tamaño de trama: 4 px"));
    assertTrue(texts.contains("Opacidad: 5 %"));
  }

  @Test
  public void changesMadeInCodeWriteNothing() {
    open();
    all(SeekBar.class).get(0).setProgress(30);
    assertFalse(prefs().contains("density"));
    assertTrue(texts().contains("Densidad: 18 px"));
  }

  @Test
  public void warmthBarStoresWarmth() {
    open();
    // Warmth is stored as the raw progress, with no minimum added.
    drag(all(SeekBar.class).get(3), 70);
    assertEquals(70, prefs().getInt("warmth", 0));
  }

  @Test
  public void toggleStartsThenStopsService() {
    ShadowSettings.setCanDrawOverlays(true);
    open();
    Button toggle = all(Button.class).get(0);
    toggle.performClick();
    assertTrue(prefs().getBoolean("active", false));
    assertEquals(PixelOverlayService.class.getName(), app().getNextStartedService().getComponent().getClassName());
    assertEquals("Filtro activado", ShadowToast.getTextOfLatestToast());
    toggle.performClick();
    assertFalse(prefs().getBoolean("active", true));
    assertEquals(PixelOverlayService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
    // The second click only stops; nothing is queued as started.
    assertNull(app().getNextStartedService());
    assertEquals("Filtro desactivado", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void withoutPermissionToggleAsksForItAndResumeFinishes() {
    ShadowSettings.setCanDrawOverlays(false);
    open();
    // Without permission the click asks for the overlay settings screen for this package, shows a
    // long toast and neither stores "active" nor starts the service.
    all(Button.class).get(0).performClick();
    Intent asked = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
    assertEquals("package:cat.urysoft.legacy.pixoff", asked.getDataString());
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    assertFalse(prefs().getBoolean("active", false));
    assertNull(app().getNextStartedService());
    controller.pause().resume();
    // Resuming while still denied starts nothing.
    assertNull(app().getNextStartedService());
    ShadowSettings.setCanDrawOverlays(true);
    controller.pause().resume();
    assertTrue(prefs().getBoolean("active", false));
    assertEquals(PixelOverlayService.class.getName(), app().getNextStartedService().getComponent().getClassName());
    assertEquals("Filtro activado", ShadowToast.getTextOfLatestToast());
    // Once granted, the first resume turns the filter on; a further resume starts nothing more.
    controller.pause().resume();
    assertNull(app().getNextStartedService());
  }

  @Test
  public void changesRestartServiceOnlyWhileActive() {
    ShadowSettings.setCanDrawOverlays(true);
    open();
    assertNull(app().getNextStartedService());
    // "active" is written directly, without a click, so any start seen next comes from the bar
    // change alone.
    prefs().edit().putBoolean("active", true).commit();
    drag(all(SeekBar.class).get(1), 5);
    assertEquals(PixelOverlayService.class.getName(), app().getNextStartedService().getComponent().getClassName());
    prefs().edit().putBoolean("active", false).commit();
    drag(all(SeekBar.class).get(1), 6);
    assertNull(app().getNextStartedService());
  }
}
