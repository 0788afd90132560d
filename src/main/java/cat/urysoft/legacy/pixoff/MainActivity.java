/*
 * Builds the settings screen in code and saves each control's value to the "pixoff" preferences
 * file, which the overlay service reads when it draws. Seek bars run from zero, so each value is
 * shifted by its minimum when shown and when stored. After every change, refresh rewrites the
 * labels and, if the filter is active, restarts the service so the overlay redraws with the new
 * values. Turning the filter on needs the overlay permission. Without it, activate opens the
 * system settings and sets a flag, and onResume finishes the activation once the user returns with
 * the permission granted.
 */
package cat.urysoft.legacy.pixoff;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public final class MainActivity extends Activity {
  /**
   * bg fills the screen and doubles as the toggle's text colour, panel fills the cards, and accent
   * colours headings and the toggle's tint.
   */
  private final int bg = Color.rgb(13, 24, 34), panel = Color.rgb(24, 39, 51), accent = Color.rgb(100, 220, 200);
  private SharedPreferences prefs;
  private Spinner mode;
  private SeekBar density, size, opacity;
  private TextView densityLabel, sizeLabel, opacityLabel;
  /**
   * Set only by activate when it sends the user to grant the permission, and read by onResume.
   */
  private boolean activateAfterPermission;

  /**
   * Receives raw seek progress (0 to max - min), so each caller adds its own minimum back.
   */
  private interface Changed {
    void on(int value);
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // The same file name is read by the service's PatternView, and the keys written here (mode,
    // density, size, opacity, warmth) are the ones it reads.
    prefs = getSharedPreferences("pixoff", MODE_PRIVATE);
    render();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Finish an activation that was waiting for the overlay permission
    if (activateAfterPermission && Settings.canDrawOverlays(this)) {
      // Cleared so the pending activation runs once. If the permission is still missing, the flag
      // stays set and the next resume checks again.
      activateAfterPermission = false;
      // Sets true rather than toggling, because activate returned before flipping the flag.
      prefs.edit().putBoolean("active", true).apply();
      startFilterService();
      Toast.makeText(this, "Filtro activado", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Each stored value is loaded into its control before any listener is attached, so setting
   * initial positions writes nothing back.
   */
  private void render() {
    ScrollView scroller = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(28), dp(20), dp(32));
    root.setBackgroundColor(bg);
    scroller.addView(root);
    root.addView(text("Veltrano · LEGACY / 2016", 12, accent));
    TextView title = text("Pixoff", 32, Color.WHITE);
    title.setPadding(0, dp(8), 0, 0);
    root.addView(title);
    TextView subtitle = text("Recupera la trama de píxeles y el filtro de pantalla de la app original, con todos los controles desbloqueados.", 15, 0xffc3d0d7);
    subtitle.setPadding(0, dp(6), 0, dp(20));
    root.addView(subtitle);

    LinearLayout previewCard = card();
    previewCard.setGravity(Gravity.CENTER);
    previewCard.setOrientation(LinearLayout.VERTICAL);
    previewCard.setPadding(dp(16), dp(16), dp(16), dp(16));
    previewCard.addView(text("VISTA PREVIA", 11, accent));
    previewCard.addView(new PixelPreview(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(120)));
    previewCard.addView(text("La trama se aplica encima de otras apps al activar el filtro.", 12, 0xffaebdc7));
    root.addView(previewCard, margin(0, 0, 0, 14));

    LinearLayout pattern = card();
    pattern.setPadding(dp(16), dp(14), dp(16), dp(16));
    pattern.setOrientation(LinearLayout.VERTICAL);
    pattern.addView(text("FILTRO DE PÍXELES", 12, accent));
    mode = new Spinner(this);
    String[] modes = {"Cuadrícula", "Columnas", "Filas", "Malla"};
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, modes);
    mode.setAdapter(adapter);
    // The position order here matches the mode numbers PatternView tests: 0 grid, 1 columns, 2
    // rows, 3 mesh.
    mode.setSelection(prefs.getInt("mode", 0));
    pattern.addView(mode);
    // This placeholder is replaced by refresh at the end of render with the stored value.
    densityLabel = text("Densidad: 18 px", 14, Color.WHITE);
    pattern.addView(densityLabel);
    // Range 4–48 with default 18 gives max 44 and progress 14. Stored values outside the range are
    // clamped by the SeekBar.
    density = seek(pattern, 4, 48, prefs.getInt("density", 18));
    sizeLabel = text("Tamaño de trama: 2 px", 14, Color.WHITE);
    pattern.addView(sizeLabel);
    size = seek(pattern, 1, 8, prefs.getInt("size", 2));
    opacityLabel = text("Opacidad: 35 %", 14, Color.WHITE);
    pattern.addView(opacityLabel);
    opacity = seek(pattern, 5, 90, prefs.getInt("opacity", 35));
    root.addView(pattern, margin(0, 0, 0, 14));

    LinearLayout nightCard = card();
    nightCard.setPadding(dp(16), dp(14), dp(16), dp(16));
    nightCard.setOrientation(LinearLayout.VERTICAL);
    nightCard.addView(text("FILTRO NOCTURNO", 12, accent));
    nightCard.addView(text("Tinte cálido configurable para reducir el blanco de la pantalla.", 14, Color.WHITE));
    // The minimum is 0, so progress is already the stored warmth and needs no offset.
    SeekBar warmth = seek(nightCard, 0, 100, prefs.getInt("warmth", 0));
    warmth.setOnSeekBarChangeListener(change(value -> {
      prefs.edit().putInt("warmth", value).apply();
      refresh();
    }));
    root.addView(nightCard, margin(0, 0, 0, 14));

    Button toggle = new Button(this);
    toggle.setText("ACTIVAR / DESACTIVAR FILTRO");
    toggle.setTextColor(bg);
    toggle.setBackgroundTintList(ColorStateList.valueOf(accent));
    toggle.setOnClickListener(v -> activate());
    root.addView(toggle, margin(0, 0, 0, 8));
    root.addView(text("El permiso de superposición solo se pide al activar. No hay anuncios, compras ni funciones de pago.", 12, 0xffaebdc7));
    setContentView(scroller);

    mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        prefs.edit().putInt("mode", position).apply();
        refresh();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    // Seek bars start at zero, so the minimum is added back before storing
    density.setOnSeekBarChangeListener(change(value -> {
      // For example, progress 14 is stored as density 18.
      prefs.edit().putInt("density", value + 4).apply();
      refresh();
    }));
    size.setOnSeekBarChangeListener(change(value -> {
      prefs.edit().putInt("size", value + 1).apply();
      refresh();
    }));
    opacity.setOnSeekBarChangeListener(change(value -> {
      prefs.edit().putInt("opacity", value + 5).apply();
      refresh();
    }));
    // Fills all three labels from the stored values. It also restarts the service if the filter
    // was left active.
    refresh();
  }

  /**
   * Only user-driven changes reach the action, so setProgress calls made in code never write
   * preferences.
   */
  private SeekBar.OnSeekBarChangeListener change(Changed action) {
    return new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean user) {
        if (user) action.on(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {}

      @Override
      public void onStopTrackingTouch(SeekBar bar) {}
    };
  }

  /**
   * Shifts the range min..max to the SeekBar's 0..(max - min). For example, size 1–8 with value 2
   * gives max 7 and progress 1.
   */
  private SeekBar seek(LinearLayout parent, int min, int max, int value) {
    SeekBar bar = new SeekBar(this);
    bar.setMax(max - min);
    bar.setProgress(value - min);
    parent.addView(bar);
    return bar;
  }

  /**
   * Reads "active" back after apply(), which updates the in-memory preferences at once. That read
   * decides start or stop and the toast text, so the three always agree.
   */
  private void activate() {
    if (!Settings.canDrawOverlays(this)) {
      activateAfterPermission = true;
      // The package URI opens this app's own overlay-permission page. Without the permission the
      // method returns before anything is toggled.
      startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
      Toast.makeText(this, "Autoriza Pixoff Legacy y vuelve para activar el filtro.", Toast.LENGTH_LONG).show();
      return;
    }
    prefs.edit().putBoolean("active", !prefs.getBoolean("active", false)).apply();
    if (prefs.getBoolean("active", false)) startFilterService();
    else stopService(new Intent(this, PixelOverlayService.class));
    Toast.makeText(this, prefs.getBoolean("active", false) ? "Filtro activado" : "Filtro desactivado", Toast.LENGTH_SHORT).show();
  }

  private void startFilterService() {
    Intent intent = new Intent(this, PixelOverlayService.class);
    // On API 26 and later the service must be started as a foreground service. Its onCreate calls
    // startForeground to satisfy that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) OreoApi.startForeground(this, intent);
    else startService(intent);
  }

  /**
   * Labels show stored values, not raw progress. Starting an already running service only delivers
   * onStartCommand, which invalidates the overlay so it redraws from the preferences.
   */
  private void refresh() {
    if (densityLabel != null) densityLabel.setText("Densidad: " + prefs.getInt("density", 18) + " px");
    if (sizeLabel != null) sizeLabel.setText("Tamaño de trama: " + prefs.getInt("size", 2) + " px");
    if (opacityLabel != null) opacityLabel.setText("Opacidad: " + prefs.getInt("opacity", 35) + " %");
    if (prefs.getBoolean("active", false) && Settings.canDrawOverlays(this)) startFilterService();
  }

  private TextView text(String value, int sp, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    // setTextSize with a single argument takes sp units.
    view.setTextSize(sp);
    view.setTextColor(color);
    return view;
  }

  private LinearLayout card() {
    LinearLayout view = new LinearLayout(this);
    view.setBackgroundColor(panel);
    return view;
  }

  private LinearLayout.LayoutParams margin(int left, int top, int right, int bottom) {
    // The margins are raw pixels, not dp.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(left, top, right, bottom);
    return params;
  }

  private int dp(int value) {
    // Adding .5 before truncating rounds to the nearest pixel. For example, 13 dp at density 1.5
    // gives 19.5 + .5, which is 20.
    return (int) (value * getResources().getDisplayMetrics().density + .5f);
  }

  /**
   * A fixed sample with a 12 px step, 2 px squares and alpha 90. It does not read the preferences,
   * so the controls do not change it.
   */
  private final class PixelPreview extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    PixelPreview(Context context) {
      super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      canvas.drawColor(panel);
      paint.setColor(Color.WHITE);
      paint.setTextSize(dp(13));
      canvas.drawText("Veltrano", dp(18), dp(28), paint);
      paint.setColor(Color.BLACK);
      paint.setAlpha(90);
      for (int y = 0; y < getHeight(); y += 12)
        for (int x = 0; x < getWidth(); x += 12) canvas.drawRect(x, y, x + 2, y + 2, paint);
    }
  }
}
