/*
 * Runs as a foreground service that lays a full-screen, touch-transparent window over other apps.
 * onCreate posts the ongoing notification and adds the PatternView window. Each later start
 * command only invalidates it, and onDestroy removes it. PatternView reads the shared preferences
 * on every draw, so redrawing is the way new settings take effect.
 */
package cat.urysoft.legacy.pixoff;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public final class PixelOverlayService extends Service {
  private WindowManager manager;
  private View overlay;

  @Override
  public void onCreate() {
    super.onCreate();
    Notification.Builder builder;
    // Channels exist only from API 26. Older versions use the builder without a channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      notifications.createNotificationChannel(OreoApi.createChannel("pixoff_filter", "Filtro Pixoff", NotificationManager.IMPORTANCE_LOW));
      builder = OreoApi.createBuilder(this, "pixoff_filter");
    } else {
      builder = new Notification.Builder(this);
    }
    // FLAG_IMMUTABLE is needed for PendingIntents on recent Android versions. The intent reopens
    // the settings screen.
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The notification id must be nonzero for startForeground.
    startForeground(45, builder
      .setSmallIcon(android.R.drawable.ic_menu_view)
      .setContentTitle("Pixoff Legacy activo")
      .setContentText("Toca para configurar o desactivar la trama.")
      .setContentIntent(open)
      .setOngoing(true)
      .build());
    manager = (WindowManager) getSystemService(WINDOW_SERVICE);
    overlay = new PatternView();
    // TYPE_APPLICATION_OVERLAY is required for overlays from API 26. Older versions use
    // TYPE_SYSTEM_ALERT.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    // Full-screen overlay that lets touches and focus pass through to the apps below
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT,
      type,
      WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      android.graphics.PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP | Gravity.START;
    manager.addView(overlay, params);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    // onStartCommand runs after onCreate, so overlay is normally set. The null check covers a
    // command arriving after onDestroy cleared it.
    if (overlay != null) overlay.invalidate();
    // START_STICKY asks the system to recreate the service if it is killed, which also rebuilds
    // the overlay.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    if (overlay != null) {
      manager.removeView(overlay);
      // Cleared so that a repeated onDestroy or a late start command does not touch a removed
      // view.
      overlay = null;
    }
    super.onDestroy();
  }

  private final class PatternView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final SharedPreferences prefs;

    PatternView() {
      super(PixelOverlayService.this);
      prefs = getSharedPreferences("pixoff", MODE_PRIVATE);
      setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      int density = prefs.getInt("density", 18);
      int size = prefs.getInt("size", 2);
      // Maps opacity percent to 0–255 alpha. The default of 35 gives 89.25, truncated to 89.
      int alpha = (int) (prefs.getInt("opacity", 35) * 2.55f);
      int mode = prefs.getInt("mode", 0);
      int warmth = prefs.getInt("warmth", 0);
      paint.setColor(Color.BLACK);
      paint.setAlpha(alpha);
      for (int y = 0; y < getHeight(); y += density)
        for (int x = 0; x < getWidth(); x += density) {
          // Modes: 0 every cell, 1 every other column, 2 every other row, 3 checkerboard
          boolean draw = mode == 0 || (mode == 1 && x % (density * 2) == 0)
            || (mode == 2 && y % (density * 2) == 0) || (mode == 3 && ((x / density + y / density) % 2 == 0));
          // Each dot is a size × size square in the top-left corner of its density-sized cell.
          if (draw) canvas.drawRect(x, y, x + size, y + size, paint);
        }
      // Warmth 0–100 maps to alpha 0–125. The orange tint is drawn over the whole view after the
      // dots.
      if (warmth > 0) canvas.drawColor(Color.argb((int) (warmth * 1.25f), 255, 150, 50));
    }
  }
}
