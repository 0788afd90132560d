/*
 * Tests PixelOverlayService under Robolectric with native graphics. One group creates the service
 * through a controller and checks its foreground notification and channel, the single full-width,
 * untouchable overlay window, START_STICKY from start commands, redraw requests, and removal on
 * destroy. The other group stores settings, lets Launch.drawOverlay start the service and draw
 * over a white 40 × 40 bitmap, then reads pixels: dots() gives the cell pattern of each mode, and
 * single pixels give the effect of opacity and warmth.
 */
package cat.urysoft.legacy.pixoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PixelOverlayServiceTest {
  /**
   * Used only by the create/destroy tests; draw() starts its own service through
   * Launch.drawOverlay.
   */
  private final ServiceController<PixelOverlayService> controller = Robolectric.buildService(PixelOverlayService.class);

  /** Stores the settings, starts the service and draws its overlay on a 40 × 40 white screen. */
  private Bitmap draw(int mode, int opacity, int warmth) {
    // Preferences must be stored before the service starts so it draws with them; density 10 on 40
    // px gives the 4 × 4 cells that dots() reads.
    RuntimeEnvironment.getApplication().getSharedPreferences("pixoff", 0).edit()
      .putInt("mode", mode).putInt("density", 10).putInt("size", 2).putInt("opacity", opacity).putInt("warmth", warmth).commit();
    Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    Launch.drawOverlay(bitmap);
    return bitmap;
  }

  /** Marks with X each 10 px cell whose top-left dot is dark, row by row. */
  private String dots(Bitmap bitmap) {
    StringBuilder cells = new StringBuilder();
    for (int y = 0; y < 40; y += 10) {
      for (int x = 0; x < 40; x += 10) cells.append(bitmap.getPixel(x + 1, y + 1) == Color.BLACK ? 'X' : '.');
      // Rows end in '/', so "XXXX/..../" means the first row of cells is dark and the second
      // clear.
      cells.append('/');
    }
    return cells.toString();
  }

  @Test
  public void createPostsNotificationAndAddsOverlay() {
    PixelOverlayService service = controller.create().get();
    assertEquals(45, shadowOf(service).getLastForegroundNotificationId());
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("pixoff_filter", notification.getChannelId());
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // The channel is read back from the notification manager, so it must already exist once create
    // has run.
    NotificationChannel channel = ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("pixoff_filter");
    assertEquals("Filtro Pixoff", channel.getName());
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals(1, Launch.overlays(service).size());
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) Launch.overlays(service).get(0).getLayoutParams();
    assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
    assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
  }

  @Test
  public void startCommandRedrawsAndDestroyRemovesOverlay() {
    PixelOverlayService service = controller.create().get();
    View overlay = Launch.overlays(service).get(0);
    // Drawing once clears any pending invalidation, so isDirty afterwards can come only from
    // onStartCommand.
    overlay.measure(0, 0);
    overlay.layout(0, 0, 40, 40);
    overlay.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
    assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    assertTrue(overlay.isDirty());
    controller.destroy();
    assertEquals(0, Launch.overlays(service).size());
    // A start command after destroy still returns START_STICKY without throwing.
    assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
  }

  @Test
  public void modesPickCells() {
    // Mode 0 darkens every cell, 1 every other column, 2 every other row and 3 a checkerboard.
    assertEquals("XXXX/XXXX/XXXX/XXXX/", dots(draw(0, 100, 0)));
    assertEquals("X.X./X.X./X.X./X.X./", dots(draw(1, 100, 0)));
    assertEquals("XXXX/..../XXXX/..../", dots(draw(2, 100, 0)));
    assertEquals("X.X./.X.X/X.X./.X.X/", dots(draw(3, 100, 0)));
  }

  @Test
  public void opacityAndWarmthSetAlphaAndTint() {
    // Opacity 35 % of 255 is 89.25, giving alpha 89.
    Bitmap bitmap = draw(0, 35, 0);
    // Black at alpha 89 over white leaves 255 - 89 = 166, give or take rounding.
    assertEquals(166, Color.red(bitmap.getPixel(1, 1)), 1);
    // (5, 5) lies between dots, so with no warmth it stays pure white.
    assertEquals(Color.WHITE, bitmap.getPixel(5, 5));
    bitmap = draw(0, 35, 100);
    // Orange at alpha 125 over white: blue falls to about 255 - 125 * 205 / 255.
    assertEquals(155, Color.blue(bitmap.getPixel(5, 5)), 2);
    // The warm tint leaves red at full while lowering blue.
    assertEquals(255, Color.red(bitmap.getPixel(5, 5)));
  }
}
