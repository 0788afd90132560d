/*
 * The start command's host part: runs MainActivity in Robolectric as a launcher would (create,
 * start, resume), prints the screen's texts and writes target/main-activity.png. It then turns the
 * filter on and writes target/overlay.png, the service's overlay drawn over that screen.
 */
package cat.urysoft.legacy.pixoff;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.FileOutputStream;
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
  private Button toggle;

  @Test
  public void start() throws Exception {
    View screen = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get().getWindow().getDecorView();
    print(screen);
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    screen.draw(canvas);
    save(bitmap, "target/main-activity.png");
    ShadowSettings.setCanDrawOverlays(true);
    toggle.performClick();
    PixelOverlayService service = Robolectric.setupService(PixelOverlayService.class);
    List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    View overlay = overlays.get(overlays.size() - 1);
    overlay.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY));
    overlay.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
    overlay.draw(canvas);
    save(bitmap, "target/overlay.png");
  }

  private void print(View view) {
    if (view instanceof Button) toggle = (Button) view;
    if (view instanceof TextView) System.out.println(((TextView) view).getText());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }

  private static void save(Bitmap bitmap, String path) throws Exception {
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Wrote " + path);
  }
}
