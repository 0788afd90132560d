/*
 * The start command's host part: runs MainActivity in Robolectric as a launcher would (create,
 * start, resume), prints the screen's texts and writes target/main-activity.png. It then turns the
 * filter on and writes target/overlay.png, the service's overlay drawn over that screen. The tests
 * share its view walk and overlay drawing.
 */
package cat.urysoft.legacy.pixoff;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test
  public void start() throws Exception {
    View screen = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get().getWindow().getDecorView();
    Button toggle = null;
    for (View view : views(screen)) {
      if (view instanceof Button) toggle = (Button) view;
      if (view instanceof TextView) System.out.println(((TextView) view).getText());
    }
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    save(bitmap, "target/main-activity.png");
    ShadowSettings.setCanDrawOverlays(true);
    toggle.performClick();
    drawOverlay(bitmap);
    save(bitmap, "target/overlay.png");
  }

  /** The view and all views below it, parents first. */
  static List<View> views(View view) {
    List<View> views = new ArrayList<>();
    views.add(view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(views(((ViewGroup) view).getChildAt(i)));
    return views;
  }

  /** The overlay windows added through the service's window manager. */
  static List<View> overlays(Service service) {
    return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
  }

  /** Starts PixelOverlayService and draws its overlay over the whole bitmap. */
  static void drawOverlay(Bitmap bitmap) {
    List<View> overlays = overlays(Robolectric.setupService(PixelOverlayService.class));
    View overlay = overlays.get(overlays.size() - 1);
    overlay.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY));
    overlay.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
    overlay.draw(new Canvas(bitmap));
  }

  private static void save(Bitmap bitmap, String path) throws Exception {
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Wrote " + path);
  }
}
